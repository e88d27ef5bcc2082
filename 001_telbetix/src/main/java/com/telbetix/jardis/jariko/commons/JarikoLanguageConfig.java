/*
 * Carries the Jariko settings used by session handlers: a function that builds a
 * JarikoDebugeeContext per session, an optional local workspace directory, and the session-start
 * callbacks. getSourceSupplier combines them. It resolves a program or copy name through the
 * context's source path function. When a local workspace is set, it maps the server-side path into
 * the client's first workspace folder.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Function;

/**
 * It contains the specific configuration for Jariko.
 * It allows you to provide a launched program context supplier and a local workspace.
 */
public class JarikoLanguageConfig {
    private Function<JardisSession, JarikoDebugeeContext> launchedProgramContextSupplier;
    private String localWorkspace;

    /**
     * Enumeration of copy file names
     */
    public enum CopyFileName {
        QAPIGEN,
        QILEGEN,
        QPROGEN;

        /**
         * Uppercases the input before calling valueOf, so 'qilegen' and 'QiLeGen' both match. Any
         * other name throws inside valueOf and yields false, while a null string throws
         * NullPointerException.
         */
        public static boolean isCopy(String string) {
            try {
                CopyFileName.valueOf(string.toUpperCase());
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    private JarikoHandlerCallbacks jarikoHandlerCallbacks = new JarikoHandlerCallbacks();

    /**
     * The supplier must be set before this is called, and each call applies it anew to the given
     * session.
     */
    public JarikoDebugeeContext createLaunchedProgramContext(JardisSession session) {
        return launchedProgramContextSupplier.apply(session);
    }

    public void setLaunchedProgramContextSupplier(Function<JardisSession, JarikoDebugeeContext> launchedProgramContextSupplier) {
        this.launchedProgramContextSupplier = launchedProgramContextSupplier;
    }

    public String getLocalWorkspace() {
        return localWorkspace;
    }

    public void setLocalWorkspace(String localWorkspace) {
        this.localWorkspace = localWorkspace;
    }

    public Function<String, Source> getSourceSupplier(List<WorkspaceFolder> userWorkspaceFolders, JarikoDebugeeContext context) {
        return name -> {
            Source source = new Source();

            Path programPath = context.getSourcePathSupplier().apply(name);
            // Source not found
            if (programPath == null) {
                throw new IllegalArgumentException("Program: " + name + " not found");
            }

            source.setName(programPath.getFileName().toString());

            // There is not local workspace
            if (getLocalWorkspace() == null) {
                source.setPath(programPath.toString());
            } else {
                Path relativePath = Paths.get(getLocalWorkspace()).relativize(programPath);
                // Only the first user workspace folder is used
                Path userWorkspacePath = Paths.get(URI.create(userWorkspaceFolders.get(0).getUri()));
                source.setPath(userWorkspacePath.resolve(relativePath).toString());
            }

            return source;
        };
    }

    public JarikoHandlerCallbacks getJarikoHandlerCallbacks() {
        return jarikoHandlerCallbacks;
    }

    public void setJardisCallbackHandlers(JardisCallbackHandlers jardisCallbackHandlers) {
        this.jarikoHandlerCallbacks = jardisCallbackHandlers;
    }

    @Override
    public String toString() {
        return "JarikoLanguageConfig{" +
                "jarikoConfig=" + launchedProgramContextSupplier +
                ", localWorkspace=" + localWorkspace +
                '}';
    }
}
