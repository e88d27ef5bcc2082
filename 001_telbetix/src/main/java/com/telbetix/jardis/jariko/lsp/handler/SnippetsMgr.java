/*
 * Loads a JSON array of snippets from the classpath resource "/snippets.json" once, in the
 * constructor, and keeps them in a list. It also exposes the snippets' opcode patterns joined into
 * a single regular-expression alternation. Any read or parse failure is rethrown unchecked, so
 * construction fails instead of producing an empty manager.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telbetix.jardis.jariko.lsp.model.Snippet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SnippetsMgr {
    private final List<Snippet> snippets = new ArrayList<>();

    public SnippetsMgr() {

        // The resource is looked up through JarikoTextDocumentHandler's class and decoded as
        // UTF-8, and the reader is closed by try-with-resources.
        try (Reader reader = new InputStreamReader(JarikoTextDocumentHandler.class.getResourceAsStream("/snippets.json"), "utf-8")) {
            Type type = new TypeToken<ArrayList<Snippet>>(){}.getType();
            snippets.addAll(new Gson().fromJson(reader, type) );
        } catch (JsonIOException | JsonSyntaxException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public List<Snippet> getSnippets() {
        return snippets;
    }
    public List<String> getOpcodePatterns() {
        // Snippets without an opcode pattern are skipped, so the result can be shorter than the
        // snippet list.
        return getSnippets().stream().filter(snippet -> snippet.getOpcodePattern() != null).map(snippet -> snippet.getOpcodePattern()).collect(Collectors.toList());
    }
    public String getOpcodePatternsRegexp() {
        // With patterns "A" and "B" the result is "A|B", which a regex engine matches as either
        // alternative.
        return String.join("|", getOpcodePatterns());
    }

}
