package com.telbetix.kokos.dsl.scpsch.model;

import lombok.Data;

import java.util.List;

/**
 * A scheda to interpret: the script (SCP_SCH/<scriptName>.sch) it comes from, its name (the script's
 * or a sub-scheda's) and its lines.
 */
@Data
public class ScpSch {
    private String scriptName;
    private String schName;
    private List<String> content;
}
