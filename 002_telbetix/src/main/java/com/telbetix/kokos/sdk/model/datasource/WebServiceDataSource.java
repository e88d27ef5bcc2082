/*
 * A data source reached by URL; equality includes DataSource's fields.
 */
package com.telbetix.kokos.sdk.model.datasource;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class WebServiceDataSource extends DataSource {
    private String url;
}
