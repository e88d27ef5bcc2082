package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer of an FBK FUN: messages only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixFeedback extends TelbetixDataStructure {
}
