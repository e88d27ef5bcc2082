/*
 * Checks that LegacyTelbetixCellConverter turns a legacy cell value into a TelbetixDataCell shaped
 * by its object class, and that class, I/O and extension attributes given in brackets are read
 * from other cells of the row.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LegacyTelbetixCellConverterTest {

    /**
     * Comma is the decimal separator and dot the grouping one, so "1.234,5-" reads as -1234.5 with
     * its trailing minus.
     */
    static TelbetixDataCell convert(String value, String ogg) throws Exception {
        LegacyTelbetixCellConverterArgs args = new LegacyTelbetixCellConverterArgs();
        args.setOgg(ogg);
        args.setDecimalSeparator(",");
        args.setGroupingSeparator(".");
        return LegacyTelbetixCellConverter.convert(value, null, args);
    }

    @Test
    void valuesTakeTheFormOfTheirObjectClass() throws Exception {
        // D8*YYMD "20240131" becomes ISO "2024-01-31"; I13 "930" is padded to "09:30"; the colour
        // code R255G007B010 becomes an rgb() string in the data map.
        assertEquals("2024-01-31", convert("20240131", "D8*YYMD").getValue());
        assertEquals("-1234.5", convert("1.234,5-", "NR").getValue());
        assertEquals("09:30", convert("930", "I13").getValue());
        assertEquals("rgb(255, 7, 10)", convert("R255G007B010", "J1COL").getData().get("initialValue"));

        // The button value splits on semicolons: the first three fields make the icon, the fourth
        // the title and the fifth the FUN, leaving the value empty.
        TelbetixDataCell button = convert("J1;ICO;OK;Confirm;F(FBK;KS_1;OK)", "J4BTN");
        assertEquals("", button.getValue());
        assertEquals("J1;ICO;OK", button.getIcon());
        assertEquals("F(FBK;KS_1;OK)", button.getFun());
        assertEquals("Confirm", button.getData().get("title"));
    }

    @Test
    void dynamicAttributesComeFromTheOtherCells() throws Exception {
        LegacyTelbetixCellConverterArgs args = new LegacyTelbetixCellConverterArgs();
        // A name in brackets is looked up in referenceCellValues, so [CLS] gives CNCLI and the obj
        // CN/CLI.
        args.setOgg("[CLS]");
        args.setIo("[IO]");
        args.setExt("[EXT]");
        args.setReferenceCellValues(Map.of("CLS", "CNCLI", "IO", "I", "EXT", "ImgWdt(40)"));

        TelbetixDataCell cell = LegacyTelbetixCellConverter.convert("0001", null, args);

        assertEquals(new TelbetixDataObj("CN", "CLI"), cell.getObj());
        // IO "I" makes the cell editable with shape ITX, and ImgWdt(40) gives sizeX "40px".
        assertTrue(cell.getEditable());
        assertEquals("ITX", cell.getShape());
        assertEquals("40px", cell.getData().get("sizeX"));

        // With IO "?" editable stays null rather than false.
        args.setReferenceCellValues(Map.of("CLS", "CNCLI", "IO", "?", "EXT", ""));
        assertNull(LegacyTelbetixCellConverter.convert("0001", null, args).getEditable());
    }
}
