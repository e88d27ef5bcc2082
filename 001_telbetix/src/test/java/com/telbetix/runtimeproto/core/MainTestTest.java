/*
 * Tests the SPL interpreter through `MainTest.main`, whose console output is captured and searched
 * for result lines such as "Type: CHAIN - Results: ...". `runLines` writes a program into the
 * temporary folder and runs it. A trailing "VAR Y 3" is the probe: its "Y=3" appears only when the
 * run got past the earlier instruction. Other tests call `Program.execute` directly with an
 * executor class name.
 */
package com.telbetix.runtimeproto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTestTest {

	@TempDir
	Path dir;

	static String run(String program) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Output is captured with autoflush and restored in `finally`, even when the run throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			MainTest.main(new String[] { program });
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	String runLines(String... lines) throws Exception {
		Path program = dir.resolve("test.spl");
		Files.write(program, List.of(lines));
		return run(program.toString());
	}

	@Test
	void runsTheExampleOnATableOfAJdbcDatabase() {
		String out = run("../examples/spl/sample.spl");
		for (String expected : new String[] { "Type: ADD - Results: COUNT=8", "Type: ASSERTVAREQ - Results: ASSERTVAREQ=true",
				"Type: CHAIN - Results: NAZ=IT, CAP=67030, PREF=0864", "Type: UPDATE - Results: NAZ=IT, CAP=67031",
				"Type: CHAIN - Results: NAZ=IT, CAP=67031", "Type: WRITE - Results: NAZ=SM, CAP=47890",
				"Type: SETLL - Results: SETLL=true", "Type: READ - Results: NAZ=SM, CAP=47890", "Type: DELETE - Results: NAZ=SM",
				"Type: CREATETABLE", "Type: COL", "Type: ROW", "\"codice\":\"SM\"", "Type: TIME" }) {
			assertTrue(out.contains(expected), expected + " in\n" + out);
		}
		// Counts occurrences by splitting; this works only while some output follows the last
		// "ESEGUITO WAIT".
		assertEquals(2, out.split("ESEGUITO WAIT").length - 1);
		// No result may read "=false", so every assertion in the example must hold.
		assertFalse(out.contains("=false"), out);
	}

	@Test
	void aWrongInstructionStopsTheRunWithItsMessage() throws Exception {
		// A failed ASSERTVAREQ prints its actual and expected values, and the run stops before Y
		// is set.
		String out = runLines("VAR X 1", "ASSERTVAREQ X 2", "VAR Y 3");
		assertTrue(out.contains("Type: ASSERTVAREQ - Results: ASSERTVAREQ=false"), out);
		assertTrue(out.contains("Assert equal not verified! (Actual: 1 Expected: 2)"), out);
		assertFalse(out.contains("Y=3"), out);

		out = runLines("ASSERTEQ T @FOUND", "VAR Y 3");
		assertTrue(out.contains("Type: ASSERTEQ - Results: ASSERTEQ=false") && out.contains("SEVERE No record found on T"), out);
		assertFalse(out.contains("Y=3"), out);

		out = runLines("ASSERTVARNE Z 2", "VAR Y 3");
		assertTrue(out.contains("SEVERE No variable found on Z"), out);
		assertFalse(out.contains("Y=3"), out);
	}

	@Test
	void aRecordlessDeleteOrFieldAssertStopsTheRunANullReturnOrBlankLineDoesNot() throws Exception {
		// DELETE on a record format with no record read prints a warning and stops the run.
		String out = runLines("OPEN MUNICIPALITY file:../examples/spl/db.properties", "RECFMT F MUNICIPALITY", "DELETE F MUNICIPALITY", "VAR Y 3");
		assertTrue(out.contains("WARNING Record F not deleted"), out);
		assertFalse(out.contains("Y=3"), out);

		// SETLL only positions, so the following ASSERTEQ finds no current record and stops the
		// run.
		out = runLines("OPEN MUNICIPALITY file:../examples/spl/db.properties", "KEY K IT", "SETLL MUNICIPALITY K",
				"ASSERTEQ MUNICIPALITY CAP 67030", "VAR Y 3");
		assertTrue(out.contains("SEVERE No record found on MUNICIPALITY"), out);
		assertFalse(out.contains("Y=3"), out);

		// A blank line is skipped, and RETURN of an ENTRY parameter given no value prints P1=null
		// without stopping the run.
		out = runLines("ENTRY P1", "", "RETURN P1", "VAR Y 3");
		assertTrue(out.contains("Type: RETURN - Results: P1=null") && out.contains("Y=3"), out);
	}

	@Test
	void aFailingInstructionFailsTheRun() throws Exception {
		Path program = dir.resolve("fail.spl");
		Files.write(program, List.of("VAR X 1", "ASSERTVAREQ X 2"));
		String executor = ProgramExecutorConcrete.class.getName();
		// Both `execute` overloads turn the failed assertion into an `IOException`.
		assertThrows(IOException.class, () -> new Program().execute(executor, new StdoutExecutionContext(), program.toFile()));
		assertThrows(IOException.class, () -> new Program().execute(executor, new StdoutExecutionContext(), program.toFile(), Map.of()));
	}

	@Test
	void opensEachTableWithItsOwnFieldsAndReadsProgramsFromTheirFolder() throws Exception {
		// The two tables opened from the same properties file each keep their own fields, so
		// NATION's CHAIN returns NAME, a field MUNICIPALITY does not show.
		String out = runLines("OPEN MUNICIPALITY file:../examples/spl/db.properties", "OPEN NATION file:../examples/spl/db.properties",
				"KEY K IT", "CHAIN NATION K");
		assertTrue(out.contains("Type: CHAIN - Results: NAZ=IT, NAME=Italy"), out);

		Files.write(dir.resolve("P.txt"), List.of("VAR X 1"));
		Files.write(dir.resolve("P.properties"), List.of("i1=VAR X 1"));
		// "TXT" reads program P from P.txt line by line, and "PROP" reads it from the values in
		// P.properties; both yield "VAR X 1" first.
		assertEquals("VAR X 1", new IteratorFactory().getIterator("TXT", dir.toString(), "P").next());
		assertEquals("VAR X 1", new IteratorFactory().getIterator("PROP", dir.toString(), "P").next());
	}

	@Test
	void readsForwardAndBackFromAPosition() throws Exception {
		// After SETGT on FR: READP gives FR, READ moves forward to IT, and READPE with key FR
		// gives FR. READE then finds nothing, printing " -", and the run stops before Y is set.
		String out = runLines("OPEN MUNICIPALITY file:../examples/spl/db.properties", "KEY K FR", "SETGT MUNICIPALITY K",
				"READP MUNICIPALITY", "READ MUNICIPALITY", "READPE MUNICIPALITY K", "READE MUNICIPALITY K", "VAR Y 3");
		for (String expected : new String[] { "Type: SETGT - Results: SETGT=true", "Type: READP - Results: NAZ=FR",
				"Type: READ - Results: NAZ=IT", "Type: READPE - Results: NAZ=FR", "Type: READE - Results:  -" }) {
			assertTrue(out.contains(expected), expected + " in\n" + out);
		}
		assertFalse(out.contains("Y=3"), out);
	}

	/**
	 * Records the program names passed to `call` instead of running them. The list is static
	 * because `Program` receives only the class name, so the test holds no reference to the
	 * instance.
	 */
	public static class CallRecorder extends ProgramExecutorConcrete {
		static final List<String> calls = new ArrayList<>();

		@Override
		public void call(String program, ExecutionContext executionContext) {
			calls.add(program);
		}
	}

	@Test
	void entryDefinesTheParametersWithoutACall() throws Exception {
		Path program = dir.resolve("entry.spl");
		Files.write(program, List.of("ENTRY P1", "RETURN P1"));
		ExecutionContext context = new StdoutExecutionContext();
		// ENTRY takes P1 from the map ("v") and RETURN makes it the program output, without any
		// call reaching the executor.
		new Program().execute(CallRecorder.class.getName(), context, new File(program.toString()), Map.of("P1", "v"));
		assertEquals("v", context.getProgramOutput());
		assertTrue(CallRecorder.calls.isEmpty(), CallRecorder.calls.toString());
	}
}
