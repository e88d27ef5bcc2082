/*
 * Checks KS_196_06, which reads a script named by object 2 and answers it as a table (EXB) or a
 * tree (TRE). WRK.SCP reads the .set file and WRK.SXM reads the .xml file of the same name. A
 * missing script answers an error naming the file it looked for, and the LAY component is refused.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KS_196_06Test {

    @Test
    void tableOrTreeOfAScript() throws Exception {
        JsonNode table = executeFun("demo", "F(EXB;KS_196_06;WRK.SCP) 2(;;DEMO)");
        assertEquals(List.of("COD", "DES"), table.get("columns").findValuesAsText("name"));
        // Index 1 is the second data row; its code cell carries the object parameter CLI besides
        // its value.
        assertEquals("Bianchi", table.get("rows").get(1).get("cells").get("DES").get("value").asText());
        assertEquals("CLI", table.get("rows").get(1).get("cells").get("COD").get("obj").get("p").asText());
        JsonNode tree = executeFun("demo", "F(TRE;KS_196_06;WRK.SCP) 2(;;DEMO)").get("children");
        // The top nodes of the tree are the codes 0001 and 0002, and each one holds child nodes
        // with their decode text.
        assertEquals(List.of("0001", "0002"), List.of(tree.get(0).get("value").asText(), tree.get(1).get("value").asText()));
        assertEquals("Order A", tree.get(0).get("children").get(0).get("decode").asText());
    }

    @Test
    void tableOrTreeOfTheXmlForm() throws Exception {
        JsonNode table = executeFun("demo", "F(EXB;KS_196_06;WRK.SXM) 2(;;DEMO)");
        assertEquals("0001", table.get("rows").get(0).get("cells").get("COD").get("value").asText());
        JsonNode tree = executeFun("demo", "F(TRE;KS_196_06;WRK.SXM) 2(;;DEMO)").get("children");
        assertEquals("A", tree.get(0).get("children").get(0).get("value").asText());
    }

    @Test
    void missingScriptOrOtherComponent() throws Exception {
        // The script name gets the extension of the form asked for, so NOPE becomes NOPE.set here
        // and NOPE.xml on the next line.
        assertTrue(message(executeFun("demo", "F(EXB;KS_196_06;WRK.SCP) 2(;;NOPE)")).endsWith("Script NOPE.set not found"));
        assertTrue(message(executeFun("demo", "F(TRE;KS_196_06;WRK.SXM) 2(;;NOPE)")).endsWith("Script NOPE.xml not found"));
        // LAY is not an implemented data structure, so the call answers an error instead of a
        // layout.
        assertTrue(message(executeFun("demo", "F(LAY;KS_196_06;WRK.SCP) 2(;;DEMO)")).endsWith("TelbetixDataStructure LAY not implemented yet"));
    }
}
