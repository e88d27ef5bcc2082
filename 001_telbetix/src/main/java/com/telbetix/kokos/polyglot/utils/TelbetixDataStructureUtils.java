/*
 * Factories for empty response DTOs whose list fields are set to new empty ArrayLists instead of
 * null, so callers can serialize or append to them without null checks.
 */
package com.telbetix.kokos.polyglot.utils;

import com.telbetix.service.dto.fbk.FBKDTO;
import com.telbetix.service.dto.inputpanel.InputPanelResponseDTO;
import com.telbetix.service.dto.table.TelbetixTableDTO;
import com.telbetix.service.dto.tree.TelbetixTreeNodeDTO;

import java.util.ArrayList;

public class TelbetixDataStructureUtils {

    public static TelbetixTableDTO createEmptyTelbetixTable() {
        TelbetixTableDTO table = new TelbetixTableDTO();
        table.setColumns(new ArrayList<>());
        table.setRows(new ArrayList<>());
        return table;
    }

    /**
     * Only the children list is set; other fields keep the DTO's defaults.
     */
    public static TelbetixTreeNodeDTO createEmptyTelbetixTreeNode() {
        TelbetixTreeNodeDTO tree = new TelbetixTreeNodeDTO();
        tree.setChildren(new ArrayList<>());
        return tree;
    }

    public static FBKDTO createEmptyTelbetixFBK() {
        FBKDTO dto = new FBKDTO();
        dto.setMessages(new ArrayList<>());
        dto.setActions(new ArrayList<>());
        return dto;
    }

    /**
     * Only inputFields is initialized; other fields keep the DTO's defaults.
     */
    public static InputPanelResponseDTO createEmptyInputPanelResponse() {
        InputPanelResponseDTO dto = new InputPanelResponseDTO();
        dto.setInputFields(new ArrayList<>());
        return dto;
    }
}
