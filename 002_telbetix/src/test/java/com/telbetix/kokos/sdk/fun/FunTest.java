/*
 * Checks that FUN text parses into its parts and prints back unchanged, and that the builder
 * writes the same text form.
 */
package com.telbetix.kokos.sdk.fun;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FunTest {

    @Test
    void parsesAndPrintsBackUnchanged() {
        // The P and INPUT parts contain nested parentheses, which the parser must keep whole for
        // the round trip to match.
        String text = "F(EXB;KS_203_05;LIS.SET) 1(CN;CLI;0001) 2(MB;SCP_SCH;X) P(Str(GRA_MAT) CurrentSetup(A(1) B(x(2)))) INPUT(FST(F(EXD;*SCO;) 2(MB;SCP_SCH;Y))) SS(Device(W)) G(NFIR)";
        Fun fun = Fun.fromString(text);

        assertEquals(text, fun.toString());
        assertEquals("KS_203_05", fun.getService());
        assertEquals("0001", fun.getObj1().getK());
        assertEquals("Str(GRA_MAT) CurrentSetup(A(1) B(x(2)))", fun.getP());
        assertEquals("FST(F(EXD;*SCO;) 2(MB;SCP_SCH;Y))", fun.getINPUT());
        assertEquals("W", fun.getFunSS().getDevice());
    }

    @Test
    void builderWritesTheFunText() {
        // Empty type and parameter on the fourth object still print as "4(;;EDIT)", and no
        // function prints as "F(EXD;*SCO;)".
        String text = Fun.builder().withComponent("EXD").withService("*SCO")
                .withObj2(FunObject.builder().type("MB").parameter("SCP_SCH").code("KS_203_05"))
                .withObj4(FunObject.builder().type("").parameter("").code("EDIT"))
                .withINPUT("Str(A) CurrentSetup([*CurrentSetup])").withG("NFIR").toString();

        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;KS_203_05) 4(;;EDIT) INPUT(Str(A) CurrentSetup([*CurrentSetup])) G(NFIR)", text);
        assertEquals(text, Fun.fromString(text).toString());
        // An empty function slot parses to the empty string, not null.
        assertEquals("", Fun.fromString(text).getFunction());
    }
}
