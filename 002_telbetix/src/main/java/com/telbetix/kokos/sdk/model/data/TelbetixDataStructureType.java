/*
 * Only EXB and TRE have an entry here, mapped to the table class and the tree class respectively.
 */
package com.telbetix.kokos.sdk.model.data;

/**
 * FUN components and the structure class their JSON reads into.
 */
public enum TelbetixDataStructureType {
    EXB(TelbetixDataTable.class),
    TRE(TelbetixDataTree.class);

    /**
     * The subclass that a component's JSON answer is read into.
     */
    private final Class<? extends TelbetixDataStructure> managementClass;

    TelbetixDataStructureType(Class<? extends TelbetixDataStructure> managementClass) {
        this.managementClass = managementClass;
    }

    public Class<? extends TelbetixDataStructure> getManagementClass() {
        return managementClass;
    }
}
