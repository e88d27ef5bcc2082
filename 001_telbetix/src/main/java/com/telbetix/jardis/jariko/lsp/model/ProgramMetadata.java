package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.net.URI;
import java.util.Map;

/**
 * Metadata of a program: the diagnostics of its last check, by source id (the program and each
 * copy it includes); null while they are to be computed.
 */
public class ProgramMetadata extends DocumentMetadata {

    private Map<String, PublishDiagnosticsParams> sourceIdToPublishDiagnosticsParams;

    public ProgramMetadata(URI uri) {
        super(uri);
    }

    @Override
    public String getName() {
        return JarikoUtils.extractProgramName(getURI());
    }

    public Map<String, PublishDiagnosticsParams> getSourceIdToPublishDiagnosticsParams() {
        return sourceIdToPublishDiagnosticsParams;
    }

    public void setSourceIdToPublishDiagnosticsParams(Map<String, PublishDiagnosticsParams> sourceIdToPublishDiagnosticsParams) {
        this.sourceIdToPublishDiagnosticsParams = sourceIdToPublishDiagnosticsParams;
    }
}
