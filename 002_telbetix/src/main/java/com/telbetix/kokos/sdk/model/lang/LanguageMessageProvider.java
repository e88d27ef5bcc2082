package com.telbetix.kokos.sdk.model.lang;

/**
 * A message whose text is found in the message bundle under getPath().
 */
public interface LanguageMessageProvider {
    String getPath();
}
