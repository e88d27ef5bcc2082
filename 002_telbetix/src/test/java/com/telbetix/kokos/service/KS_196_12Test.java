/*
 * Checks that KS_196_12 answers the two-row table of script DEMO only after waiting the seconds
 * given in INPUT Delay.
 */
package com.telbetix.kokos.service;

import org.junit.jupiter.api.Test;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KS_196_12Test {

    @Test
    void answersTheTableOfAScriptAfterItsDelay() throws Exception {
        // An undelayed call runs before the clock starts, so time spent by a first call is kept
        // out of the measured span.
        executeFun("demo", "F(EXB;KS_196_12;WRK.SCP) 2(;;DEMO)");
        long start = System.nanoTime();
        assertEquals(2, executeFun("demo", "F(EXB;KS_196_12;WRK.SCP) 2(;;DEMO) INPUT(Delay(1))").get("rows").size());
        // Delay(1) must add at least one second, which is 1_000_000_000 nanoseconds, between start
        // and answer.
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
    }
}
