/*
 * Fluent builder that fills one TelbetixMessage with its text, gravity and mode, the kind of
 * object the printer collects through printMessage; build returns the same message.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

public class TelbetixMessageBuilder {
    private final TelbetixMessage message = new TelbetixMessage();

    public static TelbetixMessageBuilder builder() {
        return new TelbetixMessageBuilder();
    }

    public TelbetixMessageBuilder message(String text) {
        message.setMessage(text);
        return this;
    }

    public TelbetixMessageBuilder gravity(TelbetixMessage.TelbetixMessageGravity gravity) {
        message.setGravity(gravity);
        return this;
    }

    public TelbetixMessageBuilder mode(TelbetixMessage.TelbetixMessageMode mode) {
        message.setMode(mode);
        return this;
    }

    public TelbetixMessage build() {
        return message;
    }
}
