package com.telbetix.kokos.sdk.util.legacy;

import lombok.Data;

/**
 * The legacy attributes of a column: object class (ogg), component (cmp), extension (ext) and
 * length (lun, "*HI" for a very long one).
 */
@Data
public class LegacyTelbetixColumnConverterArgs {
    private String ogg;
    private String cmp;
    private String ext;
    private String lun;
}
