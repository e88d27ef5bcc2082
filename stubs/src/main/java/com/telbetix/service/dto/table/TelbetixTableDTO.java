// Stand-in for the service DTO library (com.telbetix.service.dto), which no registry serves: the few members the code uses.
package com.telbetix.service.dto.table;

import com.telbetix.service.dto.TelbetixDataStructureDTO;

import java.util.List;
import java.util.Map;

public class TelbetixTableDTO extends TelbetixDataStructureDTO {
    private List<Map<String, Object>> columns;
    private List<Map<String, Object>> rows;

    public void setColumns(List<Map<String, Object>> columns) {
        this.columns = columns;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
