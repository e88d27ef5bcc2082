package com.telbetix.kokos.polyglot.rpg.syntaxchecker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The program being checked: its name, its source and the copies it includes, as "FILE,MEMBER".
 */
public class ProgramDefinition {

    private final String pgmName;
    private final Path path;
    private final List<String> copyList = new ArrayList<>();

    public ProgramDefinition(String pgmName, Path path) {
        this.pgmName = pgmName;
        this.path = path;
    }

    public String getPgmName() {
        return pgmName;
    }

    public Path getPath() {
        return path;
    }

    public List<String> getCopyList() {
        return copyList;
    }
}
