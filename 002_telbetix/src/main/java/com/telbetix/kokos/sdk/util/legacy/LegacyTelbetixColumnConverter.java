package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;

import java.util.Arrays;

/**
 * Turns a legacy column (name, text and attributes) into a TelbetixDataColumn.
 */
public class LegacyTelbetixColumnConverter {

    /**
     * The object is the class of ogg (before any '|'); a blank ogg gives none.
     */
    public static TelbetixDataColumn convert(String name, String text, LegacyTelbetixColumnConverterArgs args) {
        TelbetixDataColumnBuilder builder = TelbetixDataColumnBuilder.builder().name(name).title(text);
        if (args.getOgg() != null && !args.getOgg().isBlank()) {
            builder.obj(RegexManager.getObjectizedColumn(args.getOgg())[0]);
        }
        return builder.build();
    }

    /**
     * The legacy IO codes of a column: O shows the value, I takes input in a text field.
     */
    public enum LegacyTelbetixColumnIO {
        OUTPUT("O", false, null),
        INPUT("I", true, "ITX");

        private final String legacyCode;
        private final boolean editable;
        private final String shape;

        LegacyTelbetixColumnIO(String legacyCode, boolean editable, String shape) {
            this.legacyCode = legacyCode;
            this.editable = editable;
            this.shape = shape;
        }

        /**
         * Null for an unknown code.
         */
        public static LegacyTelbetixColumnIO fromLegacyCode(String code) {
            return Arrays.stream(values()).filter(io -> io.legacyCode.equals(code)).findFirst().orElse(null);
        }

        public boolean isEditable() {
            return editable;
        }

        public String getShape() {
            return shape;
        }
    }
}
