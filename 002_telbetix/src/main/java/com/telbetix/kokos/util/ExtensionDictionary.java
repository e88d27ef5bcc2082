/*
 * Holds a fixed table from source folder names to file extensions, filled once in a static block.
 * It answers lookups both ways: folder to extension directly, extension to folders by a full scan.
 */
package com.telbetix.kokos.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtensionDictionary {
    /**
     * Extensions keep their leading dot, and two folders can share one, as JASRC and QILEGEN both
     * give .rpgle.
     */
    private static final Map<String, String> extDictionary = new HashMap<>();

    static {
        extDictionary.put("SCP_SCH", ".sch");
        extDictionary.put("SCP_LAY", ".lay");
        extDictionary.put("SCP_SET", ".set");
        extDictionary.put("SCP_CLO", ".clo");
        extDictionary.put("JASRC", ".rpgle");
        extDictionary.put("QILEGEN", ".rpgle");
        extDictionary.put("DSPF", ".dspf");
        extDictionary.put("ENTITIES", ".yaml");
        extDictionary.put("RELOAD_METADATA", ".json");
        extDictionary.put("COBOL", ".cbl");
        extDictionary.put("SCP_K21", ".k21");
        extDictionary.put("MCP_TOOLS", ".yaml");
    }

    public static String getExtensionByFolder(String folder) {
        // Returns null for an unknown folder; matching is case-sensitive.
        return extDictionary.get(folder);
    }

    public static List<String> getFoldersByExtension(String extension) {
        List<String> folders = new ArrayList<>();
        // The order of the result follows HashMap iteration and is not fixed; an unmatched or null
        // extension gives an empty list.
        for (Map.Entry<String, String> entry : extDictionary.entrySet()) {
            if (entry.getValue().equals(extension)) {
                folders.add(entry.getKey());
            }
        }
        return folders;
    }
}
