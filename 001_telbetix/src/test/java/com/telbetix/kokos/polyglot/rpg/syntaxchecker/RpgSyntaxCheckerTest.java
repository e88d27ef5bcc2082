/*
 * Tests the RPG syntax checker, which writes one tab-separated report for all sources under the
 * given folders. `check` runs it into a temporary folder, requires a "Checking " progress message
 * and parses the report into rows of fields. The tests check three things: one row per error and
 * one passing row per good program, an error inside a copy reported once at the copy's own lines,
 * and quoting in the semicolon CSV format.
 */
package com.telbetix.kokos.polyglot.rpg.syntaxchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RpgSyntaxCheckerTest {

    @TempDir
    Path tmp;

    private List<List<String>> check(File sourceDir) throws Exception {
        File report = tmp.resolve("report").resolve("check.tsv").toFile();
        List<String> messages = new ArrayList<>();
        new RpgSyntaxChecker().checkAllSources(List.of(sourceDir), report, new RpgSyntaxCheckerCallback() {
            @Override
            public void onMessage(String message) {
                messages.add(message);
            }
        });
        assertTrue(messages.stream().anyMatch(message -> message.startsWith("Checking ")));
        // `split` drops trailing empty fields, so a row whose last columns are empty comes back
        // shorter.
        return Files.readAllLines(report.toPath()).stream().map(row -> List.of(row.split("\t"))).collect(Collectors.toList());
    }

    private static List<String> row(List<List<String>> rows, String program, String passed) {
        // Matches on the end of the program path and on the Passed column, and fails listing every
        // row unless exactly one matches.
        List<List<String>> found = rows.stream().filter(r -> r.get(0).endsWith(program) && r.get(1).equals(passed)).collect(Collectors.toList());
        assertEquals(1, found.size(), program + " " + passed + " in " + rows);
        return found.get(0);
    }

    @Test
    void examplesGiveARowPerErrorAndOneForEachGoodProgram() throws Exception {
        List<List<String>> rows = check(new File("../examples"));
        assertEquals(List.of("Program path", "Passed", "Source Id", "Source type", "Start line", "Start col", "End line", "End col", "Fragment", "Message"), rows.get(0));
        // Five rows: the header, BADPGM's two errors, and one passing row each for HELLO and
        // SUMPGM.
        assertEquals(5, rows.size(), rows.toString());
        List<List<String>> errors = rows.stream().filter(r -> r.get(1).equals("false")).collect(Collectors.toList());
        assertEquals(List.of(
                List.of("BADPGM", "Program", "3", "25", "3", "30", "MOVEX", "Unknown opcode MOVEX"),
                List.of("BADPGM", "Program", "4", "43", "4", "50", "UNKNOWN", "UNKNOWN is not defined")),
                errors.stream().map(r -> r.subList(2, 10)).sorted((a, b) -> a.get(2).compareTo(b.get(2))).collect(Collectors.toList()));
        assertEquals("HELLO", row(rows, "HELLO.rpgle", "true").get(2));
        assertEquals("SUMPGM", row(rows, "SUMPGM.rpgle", "true").get(2));
    }

    @Test
    void errorsInACopyAreReportedOnceOnTheCopyLines() throws Exception {
        // `getParent()` of the created QILEGEN folder gives the rpg folder, where the programs go,
        // while the copy goes into QILEGEN.
        Path rpg = Files.createDirectories(tmp.resolve("src").resolve("rpg").resolve("QILEGEN")).getParent();
        Files.writeString(rpg.resolve("QILEGEN").resolve("BAD.rpgle"), "     C* a copy with a bad expression\n     C                   EVAL      X = X +\n");
        Files.writeString(rpg.resolve("P1.rpgle"), "     D X               S              5  0\n      /COPY QILEGEN,BAD\n     C                   MOVEZ\n");
        Files.writeString(rpg.resolve("P2.rpgle"), "     D X               S              5  0\n      /COPY QILEGEN,BAD\n      /COPY QILEGEN,NONE\n");
        List<List<String>> rows = check(rpg.getParent().toFile());
        List<List<String>> errors = rows.stream().filter(r -> r.get(1).equals("false")).map(r -> r.subList(2, 8)).sorted((a, b) -> a.toString().compareTo(b.toString())).collect(Collectors.toList());
        assertEquals(List.of(
                List.of("P1", "Program", "3", "25", "3", "30"),
                List.of("P2", "Program", "3", "12", "3", "24"),
                List.of("QILEGEN,BAD", "Copy", "2", "42", "2", "43")), errors);
        // Each of the three rows is a failure, so neither program passes.
        assertEquals(3, rows.size() - 1, "no program passed: " + rows);
    }

    @Test
    void quotedCsvFieldsDoubleTheirQuotes() {
        // The field is wrapped in quotes and each inner quote is doubled: say "hi" becomes "say
        // ""hi""".
        assertEquals("\"say \"\"hi\"\"\"", RpgSyntaxCheckerOptions.CsvSep.Semicolon.getFormatter().apply("say \"hi\""));
    }
}
