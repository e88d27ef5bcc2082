// Stand-in for the service DTO library (com.telbetix.service.dto), which no registry serves: the few members the code uses.
package com.telbetix.service.dto.fbk;

import com.telbetix.service.dto.TelbetixDataStructureDTO;

import java.util.List;
import java.util.Map;

public class FBKDTO extends TelbetixDataStructureDTO {
    private List<Map<String, Object>> actions;

    public void setActions(List<Map<String, Object>> actions) {
        this.actions = actions;
    }
}
