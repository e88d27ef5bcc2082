package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Body of executeFun: the FUN text and the context.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecuteFunPayloadDTO {
    private String fun;
    private ExecutionContextDTO context;
}
