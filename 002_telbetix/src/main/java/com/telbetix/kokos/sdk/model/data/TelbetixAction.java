package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

/**
 * Something the client does, e.g. exec CLOSE.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixAction {
    private String exec;
}
