package com.telbetix.kokos.sdk.model.lang;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the message bundle lang/messages, the arguments put in its {0}, {1}, … places; a key
 * the bundle lacks gives the key itself.
 */
public class Language {
    private final ResourceBundle bundle = ResourceBundle.getBundle("lang/messages");

    public String translate(LanguageMessageProvider message, String... args) {
        String text = bundle.containsKey(message.getPath()) ? bundle.getString(message.getPath()) : message.getPath();
        return MessageFormat.format(text, (Object[]) args);
    }
}
