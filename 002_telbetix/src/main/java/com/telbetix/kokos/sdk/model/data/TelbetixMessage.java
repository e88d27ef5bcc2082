package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

/**
 * gravity tells how serious the message is; mode how it is shown.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixMessage {
    private String message;
    private TelbetixMessageGravity gravity;
    private TelbetixMessageMode mode;

    public enum TelbetixMessageGravity {
        INFO, ERROR
    }

    public enum TelbetixMessageMode {
        PN, PM, TN, HH
    }
}
