/*
 * Enumerates application message keys: each constant keeps a dot-separated path, set once by its
 * constructor, and getPath returns it to any code that takes a LanguageMessageProvider.
 */
package com.telbetix.kokos.model;

import com.telbetix.kokos.sdk.model.lang.LanguageMessageProvider;

/**
 * Message to manage application's language
 */
public enum ApplicationMessage implements LanguageMessageProvider {
  OBJECT("Generic.obj"),
  T("Generic.t"),
  P("Generic.p"),
  K("Generic.k"),
  KS_203_04_OBJ_FIELD_LABEL("KS_203_04.objFieldLabel"),
  KS_203_04_STR_FIELD_LABEL("KS_203_04.stringFieldLabel"),
  KS_203_04_STR_FIELD_LABEL_FALLBACK("KS_203_04.stringFieldLabelFallback");
  /**
   * Final, so a constant's path cannot change after the enum is loaded.
   */
  private final String path;

  ApplicationMessage(String path) {
    this.path = path;
  }

  @Override
  public String getPath() {
    return path;
  }
}
