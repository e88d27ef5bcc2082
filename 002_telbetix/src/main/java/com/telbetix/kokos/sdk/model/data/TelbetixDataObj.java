package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An object class: type and parameter, e.g. J4 BTN.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataObj {
    private String t;
    private String p;

    /**
     * An object class: its first two characters are the type, the rest the parameter; none gives null.
     */
    public static TelbetixDataObj fromObjectClass(String objectClass) {
        return objectClass == null ? null : new TelbetixDataObj(objectClass.substring(0, Math.min(2, objectClass.length())),
                objectClass.length() > 2 ? objectClass.substring(2) : "");
    }
}
