package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

/**
 * One named layout of several (a tab), with its title and icon.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LayoutNode {
    private String name;
    private String title;
    private String icon;
    private TelbetixLayout layout;
}
