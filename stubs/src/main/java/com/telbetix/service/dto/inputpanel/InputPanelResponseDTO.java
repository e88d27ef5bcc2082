// Stand-in for the service DTO library (com.telbetix.service.dto), which no registry serves: the few members the code uses.
package com.telbetix.service.dto.inputpanel;

import com.telbetix.service.dto.TelbetixDataStructureDTO;

import java.util.List;
import java.util.Map;

public class InputPanelResponseDTO extends TelbetixDataStructureDTO {
    private List<Map<String, Object>> inputFields;

    public void setInputFields(List<Map<String, Object>> inputFields) {
        this.inputFields = inputFields;
    }
}
