package com.telbetix.runtimeproto.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File helpers of the instructions, and the evaluation of an operand.
 */
public class Utils {

	private static final String OUTPUT_FILE = "OutputInstructions.txt";

	/**
	 * Creates the file, relative to the working directory, or empties it when it exists.
	 */
	public static File createFile(String fileName) {
		File file = new File(fileName);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try {
			new FileWriter(file, false).close();
		} catch (IOException e) {
			Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
		}
		return file;
	}

	/**
	 * Appends the text to OutputInstructions.txt in the working directory.
	 */
	public static void writeInfoToOutputFile(String info) {
		try (FileWriter writer = new FileWriter(OUTPUT_FILE, true)) {
			writer.write(info);
		} catch (IOException e) {
			Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * A quoted token gives its text without the quotes; the name of a variable that holds a value
	 * gives that value; any other token is itself. Example: after VAR NAT IT, NAT gives IT and
	 * "NAT" gives NAT.
	 */
	public static String evaluateVariable(String token, ExecutionContext executionContext) {
		if (token.length() > 1 && token.startsWith("\"") && token.endsWith("\"")) {
			return token.substring(1, token.length() - 1);
		}
		String value = executionContext.getVariables().get(token);
		return null == value ? token : value;
	}

}
