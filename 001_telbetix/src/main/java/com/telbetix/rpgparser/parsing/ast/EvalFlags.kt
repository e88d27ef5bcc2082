/*
 * Bundles three boolean options into one immutable value that kotlinx.serialization can encode.
 */
package com.telbetix.rpgparser.parsing.ast

import kotlinx.serialization.Serializable

/**
 * Each flag defaults to false when left out of the constructor or the decoded input.
 */
@Serializable
data class EvalFlags(
    val halfAdjust: Boolean = false,
    val maximumNumberOfDigitsRule: Boolean = false,
    val resultDecimalPositionRule: Boolean = false
)
