package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

/**
 * A component of a scheda: the FUN whose answer it shows (the FUN's component names its kind).
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSchComponent {
    private String title;
    private String fun;
}
