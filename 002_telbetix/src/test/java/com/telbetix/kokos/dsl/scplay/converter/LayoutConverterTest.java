/*
 * Parses a small lay script into a layout, then writes it back as XML. The test checks section
 * nesting, the attributes of one field, and that the FUN reaches the output.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LayoutConverterTest {

    @Test
    void sectionsAndFieldsOfALayFile() throws Exception {
        // The assertions below show that A1 and AB become subsections of A, and that the Fld line
        // after A1 belongs to A1.
        List<String> lines = List.of(
                "::Fmt Nam=\"F1\" Txt=\"First\"",
                "::Sez Pos=\"A\" Dim=\"50%\"",
                "::Sez Pos=\"A1\" Dim=\"30%\"",
                "::Fld Nam=\"COD\" Txt=\"Code\" Ogg=\"CNCLI\" Cmp=\"ITX\" Lun=\"10\" Vte=\"0001\"",
                "::Sez Pos=\"AB\"");
        LayoutConverter converter = new LayoutConverter();
        Fun fun = Fun.fromString("F(LAY;KS_203_03;LAY) 2(;;L1)");

        TelbetixLayout layout = converter.parseLayout(lines, fun);

        TelbetixLayoutSection a = layout.getSections().getFirst();
        assertEquals("50%", a.getDim());
        assertTrue(a.isHorizontal());
        assertEquals(List.of("A1", "AB"), a.getSections().stream().map(TelbetixLayoutSection::getId).toList());
        TelbetixLayoutField cod = a.getSections().getFirst().getContent().getFirst();
        assertEquals("Code", cod.getTitle());
        // Ogg "CNCLI" is expected to split into type "CN" and parameter "CLI".
        assertEquals(new TelbetixDataObj("CN", "CLI"), cod.getObj());
        assertEquals(10, cod.getAbsoluteLength());
        // Attributes without a dedicated getter, such as Vte, are expected in the field's data map
        // under their original names.
        assertEquals("0001", cod.getData().get("Vte"));

        String xml = converter.layoutToXml(layout, fun);
        // The XML is expected to give the section a Name of "S" plus its Pos and a Left value, and
        // to write the field's attributes back in their original order.
        assertTrue(xml.contains("<Sez Name=\"SA1\" Pos=\"A1\" Left=\"30%\" Dim=\"30%\"><Fld Nam=\"COD\" Txt=\"Code\" Ogg=\"CNCLI\" Cmp=\"ITX\" Lun=\"10\" Vte=\"0001\" /></Sez>"), xml);
        assertTrue(xml.contains("Funzione=\"F(LAY;KS_203_03;LAY) 2(;;L1)\""), xml);
    }
}
