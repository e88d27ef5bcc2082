package com.telbetix.kokos.polyglot.config;

/**
 * Where the RPG programs' symbol tables are kept between calls; no setting is read yet.
 */
public class SymbolTableConfiguration {
}
