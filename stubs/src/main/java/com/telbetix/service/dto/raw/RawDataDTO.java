// Stand-in for the service DTO library (com.telbetix.service.dto), which no registry serves: the few members the code uses.
package com.telbetix.service.dto.raw;

import com.telbetix.service.dto.TelbetixDataStructureDTO;

public class RawDataDTO extends TelbetixDataStructureDTO {
    private String data;

    public void setData(String data) {
        this.data = data;
    }
}
