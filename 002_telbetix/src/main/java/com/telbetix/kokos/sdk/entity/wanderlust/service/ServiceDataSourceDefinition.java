package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

/**
 * A Kokos service serving FND.ALL, FND.BID, INS.NEW, UPD.BID and DEL.BID for the entity.
 */
public class ServiceDataSourceDefinition extends DataSourceDefinition {
    private String service;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }
}
