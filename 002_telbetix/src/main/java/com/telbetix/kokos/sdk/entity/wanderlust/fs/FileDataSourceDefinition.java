package com.telbetix.kokos.sdk.entity.wanderlust.fs;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

/**
 * A JSON file holding an array of documents; a relative path is looked for in the app libraries.
 */
public class FileDataSourceDefinition extends DataSourceDefinition {
    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
