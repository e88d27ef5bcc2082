package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Answer carrying text as it is (a manifest, an XML layout).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixRawData extends TelbetixDataStructure {
    private String data;
}
