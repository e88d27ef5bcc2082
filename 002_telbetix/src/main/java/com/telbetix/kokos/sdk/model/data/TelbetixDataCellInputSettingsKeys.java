/*
 * Keys allowed in a cell's inputSettings map.
 */
package com.telbetix.kokos.sdk.model.data;

public enum TelbetixDataCellInputSettingsKeys {
    CHECK_VALUE_ON_EXIT, CHECK_OBJECT
}
