// Stand-in for the service DTO library (com.telbetix.service.dto), which no registry serves: the few members the code uses.
package com.telbetix.service.dto.tree;

import com.telbetix.service.dto.TelbetixDataStructureDTO;

import java.util.List;

public class TelbetixTreeNodeDTO extends TelbetixDataStructureDTO {
    private List<TelbetixTreeNodeDTO> children;

    public void setChildren(List<TelbetixTreeNodeDTO> children) {
        this.children = children;
    }
}
