package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import lombok.Data;

/**
 * The context a caller sends with a FUN: the user (with the key of its app) and, for a FUN of a
 * batch, the batch context.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutionContextDTO {
    private KokosUser user;
    private BatchContext batchContext;
}
