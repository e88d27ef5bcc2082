package com.telbetix.kokos.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A null or empty batchJobId means the FUN does not run in a batch.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchContext {
    private String batchJobId;
    private String parentBatchJobId;
}
