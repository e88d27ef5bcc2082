package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.datasource.WebServiceDataSource;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.kokos.util.ExtensionDictionary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeMap;

import lombok.val;

@DocsService(name = "KS_191_05", description = "MB entity development")
public class KS_191_05 extends KokosService {

    public static final String DATASOURCE_ID = "default_development_environment";
    private static final String ROOT_PARMS = "ROOT";

    /**
     * Retrieve and return the content of a specific source file.
     * <p>
     * This method is triggered by the "LET" call with component code "CDE" for MB objects.
     * It locates the source file specified in Obj1 based on its folder and instance name,
     * determines the correct file extension, finds the file within the application's configured
     * library paths, and writes the full content of the file back as a data node.
     *
     * @param fun     The function call request containing the file coordinates (Obj1).
     * @param context The execution context providing access to application configuration
     *                and the configured libraries.
     * @throws Exception If the file extension mapping is missing
     *                   or if the file cannot be located within the defined libraries.
     */
    @ServiceMethod("LET")
    @DocsServiceMethod(
            component = "CDE",
            function = "LET",
            description = "Return the content of MB instance",
            obj1 = @DocsServiceParam(param = "MB;[P1];[K1]")
    )
    public void readSourceFileContent(Fun fun, ExecutionContext context) throws Exception {
        val ext = ExtensionDictionary.getExtensionByFolder(fun.getObj1().getP());
        if (ext == null) {
            throw new Exception("MB;" + fun.getObj1().getP() + ";" + fun.getObj1().getK() + " not supported!");
        }
        val filePath = Paths.get(fun.getObj1().getP(), fun.getObj1().getK() + ext);
        val path = findLibraryFile(context, filePath);
        if (path != null) {
            val content = new StringBuilder();
            Files.readAllLines(path).forEach(line -> content.append(line).append("\n"));
            writeDataNode(TelbetixDataNodeBuilder.builder().value(content.toString()).build(), false);
        } else {
            throw new Exception("File " + filePath + " not found");
        }
    }

    /**
     * Construct and return a clickable navigation link to open a specific source file's
     * folder within the configured development environment.
     * <p>
     * This method is triggered by the "EDT.LNK" call with component code "TRE".
     * It maps the extension of the instance in Obj1, locates the absolute path to
     * the corresponding source file, reads the development environment URL from the
     * default_development_environment datasource, and generates a URL that navigates
     * directly to that directory. By default, it returns the parent directory of the
     * file, unless the input parameter 'ROOT' is explicitly set to "yes".
     *
     * @param fun     The function call request containing the file coordinates (Obj1)
     *                and optional root path parameters (INPUT, e.g., ROOT(Yes)).
     * @param context The execution context providing access to application configuration,
     *                datasources and libraries.
     * @throws Exception If the file mapping is missing,
     *                   if the file cannot be located,
     *                   or if the development environment datasource has no URL.
     */
    @ServiceMethod("EDT.LNK")
    @DocsServiceMethod(
            component = "TRE",
            function = "EDT.LNK",
            description = "Return the link of development environment of MB instance",
            obj1 = @DocsServiceParam(param = "MB;[P1];[K1]"),
            input = @DocsServiceParam(param = "ROOT(Yes)",optional = true, description = "Return the root folder instead specified member folder")
    )
    public void sourceFileLink(Fun fun, ExecutionContext context) throws Exception {
        var args = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));

        val ext = ExtensionDictionary.getExtensionByFolder(fun.getObj1().getP());
        if (ext == null) {
            throw new Exception("MB;" + fun.getObj1().getP() + ";" + fun.getObj1().getK() + " not supported!");
        }

        val filePath = Paths.get(fun.getObj1().getP(), fun.getObj1().getK() + ext);
        val file = findLibraryFile(context, filePath);
        Path path = file == null ? null : args.containsKey(ROOT_PARMS) && args.get(ROOT_PARMS).equalsIgnoreCase("yes")
                ? file.getParent().getParent()
                :  file.getParent();

        val baseUrl = ((WebServiceDataSource) context.getApp().getDataSources().getOrDefault(DATASOURCE_ID, new WebServiceDataSource())).getUrl();
        if (baseUrl == null)
            throw new Exception("Datasource " + DATASOURCE_ID +  " not defined correctly");

        val url = baseUrl + "?folder=" + path;

        if (path != null) {
            writeDataNode(TelbetixDataNodeBuilder.builder().obj("J1", "URL").value(url).decode("OPEN DEVELOPMENT ENVIRONMENT").build(), false);
        } else {
            throw new Exception("File " + filePath + " not found");
        }
    }

    private static Path findLibraryFile(ExecutionContext context, Path filePath) {
        Path path = SourceManager.findFilePath(context.getApp().getLibraries(), filePath);
        if (path == null) {
            return null;
        }
        Path normalized = path.toAbsolutePath().normalize();
        for (var library : context.getApp().getLibraries().values()) {
            if (normalized.startsWith(library.getPath().toAbsolutePath().normalize())) {
                return path;
            }
        }
        return null;
    }

}
