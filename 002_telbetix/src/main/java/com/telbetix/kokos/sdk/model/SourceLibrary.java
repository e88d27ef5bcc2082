package com.telbetix.kokos.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.nio.file.Path;

/**
 * A folder of sources (JASRC, SCP_LAY, SCP_SCH, …) of an app.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SourceLibrary {
    private Path path;
}
