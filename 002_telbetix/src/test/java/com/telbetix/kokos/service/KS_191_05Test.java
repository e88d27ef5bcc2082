/*
 * Checks KS_191_05 in the demo app: LET returns a member's source text, EDT.LNK returns a URL to
 * its folder in the development environment, and a missing member or unsupported file answers an
 * error message.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static com.telbetix.kokos.service.ExampleMe.LIB;
import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KS_191_05Test {

    @Test
    void memberTextAndItsDevelopmentLink() throws Exception {
        // The member MB;JASRC;MBDEMO is read from JASRC/MBDEMO.rpgle under LIB, and the first
        // child's value must equal that file's text.
        JsonNode text = executeFun("demo", "F(CDE;KS_191_05;LET) 1(MB;JASRC;MBDEMO)").get("children").get(0);
        assertEquals(Files.readString(LIB.resolve("JASRC/MBDEMO.rpgle")), text.get("value").asText());
        JsonNode link = executeFun("demo", "F(TRE;KS_191_05;EDT.LNK) 1(MB;JASRC;MBDEMO)").get("children").get(0);
        assertEquals("http://127.0.0.1:8443/?folder=" + LIB.resolve("JASRC"), link.get("value").asText());
        assertEquals("URL", link.get("obj").get("p").asText());
        // INPUT(root(YES)) makes the link point at the library root LIB instead of its JASRC
        // folder.
        JsonNode root = executeFun("demo", "F(TRE;KS_191_05;EDT.LNK) 1(MB;JASRC;MBDEMO) INPUT(root(YES))").get("children").get(0);
        assertEquals("http://127.0.0.1:8443/?folder=" + LIB, root.get("value").asText());
    }

    @Test
    void missingOrUnknownMemberAnswersItsError() throws Exception {
        assertTrue(message(executeFun("demo", "F(TRE;KS_191_05;EDT.LNK) 1(MB;JASRC;NOPE)")).endsWith("File JASRC/NOPE.rpgle not found"));
        assertTrue(message(executeFun("demo", "F(CDE;KS_191_05;LET) 1(MB;JASRC;NOPE)")).endsWith("File JASRC/NOPE.rpgle not found"));
        // DOCS is refused as unsupported, unlike the missing NOPE member of JASRC.
        assertTrue(message(executeFun("demo", "F(CDE;KS_191_05;LET) 1(MB;DOCS;MBDEMO)")).endsWith("MB;DOCS;MBDEMO not supported!"));
    }
}
