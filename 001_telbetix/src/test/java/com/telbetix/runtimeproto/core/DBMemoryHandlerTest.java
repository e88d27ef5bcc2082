/*
 * Tests the in-memory handler for CSV tables. The first test captures what its `main` prints and
 * checks every line of the form ">>> NAME must be X, is: Y". The second test checks that a column
 * declared without a length still gets its type.
 */
package com.telbetix.runtimeproto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telbetix.dbnative.file.Result;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DBMemoryHandlerTest {

	@Test
	void chainsFindTheRecordsOfTheCsvTables() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer and restored in `finally`, so a failing `main`
		// does not leave it redirected.
		System.setOut(new PrintStream(buffer, true));
		try {
			DBMemoryHandler.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		Matcher check = Pattern.compile(">>> (\\w+) must be (\\S+), is: (\\S*)").matcher(buffer.toString());
		int checks = 0;
		while (check.find()) {
			// Each printed check compares its expected value, group 2, with its actual value,
			// group 3, and the whole line is the failure message.
			assertEquals(check.group(2), check.group(3), check.group());
			checks++;
		}
		// Exactly 11 checks must appear, so a check missing from the output also fails.
		assertEquals(11, checks, buffer.toString());
	}

	@Test
	void columnsWithoutALengthGetTheirTypes() {
		try (DBMemoryHandler handler = new DBMemoryHandler()) {
			// Builds table TSTTYPES keyed by TSTID and chains on key 7; the date column must read
			// back as the text "2024-05-01".
			Result result = handler.createAndPopulateTable("TSTTYPES", List.of("TSTID")).chain(List.of("7"));
			assertEquals("2024-05-01", result.getRecord().get("TSTDAT"));
		}
	}
}
