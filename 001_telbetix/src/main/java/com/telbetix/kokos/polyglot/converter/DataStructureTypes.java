/*
 * Pairs each component code a FUN can name with a type name and the DTO class of its answer.
 * DTOConverter matches a FUN's component against the constant's name exactly, with case counting,
 * and parses a JSON answer into getDtoClass; a component with no constant here gets raw data.
 */
package com.telbetix.kokos.polyglot.converter;

import com.telbetix.service.dto.TelbetixDataStructureDTO;
import com.telbetix.service.dto.fbk.FBKDTO;
import com.telbetix.service.dto.inputpanel.InputPanelResponseDTO;
import com.telbetix.service.dto.table.TelbetixTableDTO;
import com.telbetix.service.dto.tree.TelbetixTreeNodeDTO;

/**
 * The components a FUN can name, each with the structure it answers with and the type name of that structure.
 */
public enum DataStructureTypes {
    /**
     * Of these four, only EXB also accepts an XML answer, which DTOConverter builds into a table
     * itself instead of going through Gson.
     */
    EXB("TelbetixTable", TelbetixTableDTO.class),
    TRE("TelbetixTreeNode", TelbetixTreeNodeDTO.class),
    FBK("FBK", FBKDTO.class),
    INP("InputPanelResponse", InputPanelResponseDTO.class);

    private final String description;
    private final Class<? extends TelbetixDataStructureDTO> dtoClass;

    DataStructureTypes(String description, Class<? extends TelbetixDataStructureDTO> dtoClass) {
        this.description = description;
        this.dtoClass = dtoClass;
    }

    public String getDescription() {
        return description;
    }

    public Class<? extends TelbetixDataStructureDTO> getDtoClass() {
        return dtoClass;
    }
}
