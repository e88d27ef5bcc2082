package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.ApiVersion;

public class TelbetixDataStructurePrinterManager {

    /**
     * A new printer for one answer. The core response (Accept application/telbetix-json) and the
     * v2 answer have the same JSON form.
     */
    public static TelbetixDataStructurePrinter createPrinter(Boolean coreResponse, ApiVersion version) {
        return new TelbetixDataStructurePrinter();
    }
}
