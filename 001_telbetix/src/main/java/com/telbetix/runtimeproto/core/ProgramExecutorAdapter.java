/*
 * Executes the instructions of an interpreted program against native database tables, a variable
 * store and HTTP or file resources. Most instructions record their step as a
 * ProgramInstructionsResults appended to the ExecutionContext, with a log line and result entries.
 * The boolean-returning ones report true when they could not run (variable asserts also when the
 * check fails). State flows through the context maps: OPEN puts a DBFile under the table name, KEY
 * stores ordered key fields, and CHAIN, READ, SETLL and SETGT store the latest outcome per table,
 * which ASSERT, RECFMT and DELETE read back. URLtoProperties must run before OPEN because it
 * builds the table factory, and COL and ROW act on the table named by the latest CREATETABLE, held
 * as JSON text in a variable.
 */
package com.telbetix.runtimeproto.core;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.dbnative.file.DBFile;
import com.telbetix.dbnative.file.Record;
import com.telbetix.dbnative.file.RecordField;
import com.telbetix.dbnative.file.Result;
import com.telbetix.dbnative.manager.DBFileFactory;
import com.telbetix.dbnative.metadata.file.PropertiesSerializer;
import com.telbetix.dbnative.model.Field;
import com.telbetix.dbnative.model.FileMetadata;
import com.telbetix.runtimeproto.core.nativeaccess.NativeAccessConfigFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ProgramExecutorAdapter extends ProgramExecutorUtils implements ProgramExecutor {

	/**
	 * Holds the FileMetadata of the table opened last, read from its DDS properties.
	 */
	private final DBMemoryHandler memoryHandler = new DBMemoryHandler();
	/**
	 * Built by URLtoProperties and used only by open; until a properties file has loaded, open
	 * finds no factory and opens no DBFile.
	 */
	private DBFileFactory dBFileFactory = null;
	/**
	 * Set by createTelbetixTableStatement; column and row statements always act on the table created
	 * last.
	 */
	private String lastTelbetixTableName;

	/**
	 * Loads connection settings from a properties file on disk (keys fileName, url, user, password
	 * and driver) into one ConnectionConfig with no impl and no extra properties. An IOException
	 * is logged and leaves any earlier factory in place, because the field is assigned only at the
	 * end of the try block.
	 */
	@Override
	public void URLtoProperties(String filePath) {
		Properties connectionProperties = new Properties();
		try {
			connectionProperties.load(new FileInputStream(filePath));

			String fileName = connectionProperties.getProperty("fileName");
			String url = connectionProperties.getProperty("url");
			String user = connectionProperties.getProperty("user");
			String password = connectionProperties.getProperty("password");
			String driver = connectionProperties.getProperty("driver");
			String impl = null;
			Map<String, String> properties = new HashMap<>();

			ConnectionConfig connectionConfig = new ConnectionConfig(fileName, url, user, password, driver, impl, properties);
			List<ConnectionConfig> connectionsConfig = new ArrayList<>();
			connectionsConfig.add(connectionConfig);
			DBNativeAccessConfig dBNativeAccessConfig = NativeAccessConfigFactory.getInstance(connectionsConfig);
			// Table names are mapped by replacing the first slash with a dot, so LIB/CUSTOMERS
			// becomes LIB.CUSTOMERS and A/B/C becomes A.B/C.
			dBFileFactory = new DBFileFactory(dBNativeAccessConfig, tableName -> tableName.replaceFirst("/", "\\."));

		} catch (IOException e) {
			Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Overwrites the named file (append false) with a fixed line of text. The output-file entry
	 * and the response are written even when the write failed, since the IOException is only
	 * logged.
	 */
	@Override
	public void writefile(String fileName, ExecutionContext executionContext) {
		File file = Utils.createFile(fileName);
		try {
			FileWriter fw = new FileWriter(file, false);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(
					"Nel mezzo del cammin di nostra vita, mi ritrovai per una selava oscura, che la dritta via era smarrita! Cit.");
			bw.flush();
			bw.close();
		} catch (IOException ex) {
			Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		Utils.writeInfoToOutputFile("Executed WRITE\n");
		executionContext.writeResponse("<h3>ESEGUITO WRITE!!!</h3>");
	}

	/**
	 * Reads a classpath resource, not a path on disk, and logs each line at INFO; the content is
	 * neither returned nor sent in the response.
	 */
	@Override
	public void readfile(String fileName, ExecutionContext executionContext) {
		try {
			InputStream inputStream = this.getClass().getClassLoader().getResource(fileName).openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = reader.readLine();
			while (line != null) {
				Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.INFO, line);
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException ex) {
			Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		Utils.writeInfoToOutputFile("Executed READ\n");
		executionContext.writeResponse("<h3>ESEGUITO READ!!!</h3>");
	}

	/**
	 * Performs an HTTP GET and logs the body as one string; readLine drops line breaks, so lines
	 * "a" and "b" log as "ab". Failures are logged and the response is still written, naming the
	 * URL escaped for HTML because it is placed inside markup.
	 */
	@Override
	public void get(String urlToRead, ExecutionContext executionContext) {
		StringBuilder result = new StringBuilder();
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlToRead);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
		} catch (ProtocolException ex) {
			Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.SEVERE, null, ex);
		} catch (MalformedURLException ex) {
			Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		// the connection stays null when the URL could not be opened
		if (null != conn) {
			try {
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				rd.close();
			} catch (IOException ex) {
				Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.INFO, result + "");
		Utils.writeInfoToOutputFile("Executed GET\n");
		executionContext.writeResponse("<h3>ESEGUITO GET " + escapeHtml(urlToRead) + "!!!</h3>");
	}

	/**
	 * Escapes the five HTML-special characters, and null becomes the text "null". Example: a<b &
	 * "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		// Characters are mapped one at a time, so text that is already escaped is escaped again:
		// &amp; becomes &amp;amp;.
		String value = String.valueOf(text);
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Sleeps for the given milliseconds, capped at 9000, and a negative value is treated like an
	 * oversized one. Examples: 4000 sleeps 4000, 12000 and -5 both sleep 9000, 0 returns at once.
	 * The INFO log shows the clamped value.
	 */
	@Override
	public void wait(int timeSleep, ExecutionContext executionContext) {
		if (timeSleep > 9000 || timeSleep < 0)
			timeSleep = 9000;
		try {
			Thread.sleep(timeSleep);
		} catch (InterruptedException ex) {
			Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		Logger.getLogger(ProgramExecutorAdapter.class.getName()).log(Level.INFO, "Tempo d'attesa di " + timeSleep);
		Utils.writeInfoToOutputFile("Executed WAIT\n");
		executionContext.writeResponse("<h3>ESEGUITO WAIT!!!</h3>");
	}

	/**
	 * Opens a table once per context; a name already in the context's DBFile map only gets a
	 * warning. Metadata is reused from memoryHandler when it belongs to the same table, otherwise
	 * it is read from the DDS properties and cached in place of the previous table's. Returns true
	 * only when tableName is null, which adds an empty log line.
	 */
	@Override
	public boolean open(String tableName, String[] dbParms, ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.OPEN);
		String log = "";

		if (null != tableName) {

			DBFile dBFile = executionContext.getDbFiles().get(tableName);

			if (null == dBFile) {

				if (null != dBFileFactory) {
					// Get fileMetadata from memory
					if (null == memoryHandler.getFileMetadata() || !tableName.equals(memoryHandler.getFileMetadata().getName())) {
						// Extract fileMetadata from DDS properties
						String pathToDDS = "src/main/resources/dds/properties/";
						// The DDS directory is a path relative to the process working directory,
						// not the classpath.
						FileMetadata fileMetadata = PropertiesSerializer.INSTANCE.propertiesToMetadata(pathToDDS,
								tableName);
						memoryHandler.setFileMetadata(fileMetadata);
					}
					// Open interface vs actual DS
					dBFile = dBFileFactory.open(tableName, memoryHandler.getFileMetadata());
				}
				pir.timeStampExecutionEnded();
				// The DBFile is stored under the name as given, before the slash-to-dot mapping,
				// and that is the key every later instruction uses to find it.
				executionContext.getDbFiles().put(tableName, dBFile);
				log = Level.INFO.toString() + " Table " + tableName + " correctly opened";
				errorOccurred = false;

			} else {

				log = Level.WARNING.toString() + " Table " + tableName + " already open";
				errorOccurred = false;

			}

		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	/**
	 * Closes the DBFile and removes it from the context, so a later OPEN opens a fresh one.
	 * Closing a table that is not open only warns and counts as success; only a null name returns
	 * true.
	 */
	@Override
	public boolean close(String tableName, ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.CLOSE);
		String log = "";

		if (null != tableName) {

			DBFile dBFile = executionContext.getDbFiles().get(tableName);
			pir.timeStampExecutionEnded();

			if (null == dBFile) {

				log = Level.WARNING.toString() + " Table " + tableName + " already close";
				errorOccurred = false;

			} else {

				dBFile.close();
				executionContext.getDbFiles().remove(tableName);
				log = Level.INFO.toString() + " Table " + tableName + " closed";
				errorOccurred = false;

			}

		} else {

			log = Level.SEVERE.toString() + " Error closing table " + tableName;

		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	/**
	 * Builds a named key as an ordered list of RecordFields, each named by its raw token and
	 * valued by that token evaluated through Utils.evaluateVariable. This order is the order of
	 * key values passed to CHAIN, SETLL, SETGT, READE and READPE. A repeated keyName replaces the
	 * earlier key.
	 */
	@Override
	public void key(String keyName, ExecutionContext executionContext, String... keyValues) {

		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.KEY);
		String log = "";

		if (null != executionContext.getKeys().get(keyName)) {

			executionContext.getKeys().remove(keyName);

		}

		// The declaration joins the raw tokens with a trailing space each, so tokens CODE and 10
		// give "CODE 10 "; no tokens give an empty declaration and an empty key.
		String keyDeclaration = "";

		for (int i = 0; i < keyValues.length; i++) {

			keyDeclaration = keyDeclaration + keyValues[i] + " ";

		}

		pir.getResults().put(keyName, keyDeclaration);

		LinkedList<RecordField> recordFields = new LinkedList<>();

		for (int i = 0; i < keyValues.length; i++) {

			String value = Utils.evaluateVariable(keyValues[i], executionContext);
			recordFields.add(new RecordField(keyValues[i], value));
			// Each evaluated value is also recorded under its token, so a token equal to keyName
			// overwrites the declaration entry.
			pir.getResults().put(keyValues[i], value);

		}

		pir.timeStampExecutionEnded();
		executionContext.getKeys().put(keyName, recordFields );
		log = Level.INFO.toString() + " Key " + keyName + " stored in memory";

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

	}

	/**
	 * Stores the value as given, without evaluation, replacing any earlier value of the same name.
	 */
	@Override
	public void var(String varName, String varValue, ExecutionContext executionContext) {

		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.VAR);
		String log = "";

		if (null != executionContext.getVariables().get(varName)) {

			executionContext.getVariables().remove(varName);

		}

		executionContext.getVariables().put(varName, varValue);
		pir.timeStampExecutionEnded();
		pir.getResults().put(varName, varValue);
		log = Level.INFO.toString() + " Var " + varName + " of value " + varValue + " stored in memory";

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

	}

	/**
	 * Adds an integer to a variable: the stored text and varValue are both parsed with
	 * Integer.parseInt, so "5" plus "3" stores "8", and non-numeric text throws
	 * NumberFormatException. The sum follows int arithmetic and wraps past Integer.MAX_VALUE.
	 */
	@Override
	public void add(String varName, String varValue, ExecutionContext executionContext) {

		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.ADD);
		String log = "";
		int sumVar = 0;

		if (null != executionContext.getVariables().get(varName)) {

			sumVar = Integer.parseInt(executionContext.getVariables().get(varName).toString()) + Integer.parseInt(varValue);
			varValue = String.valueOf(sumVar);

		}

		// Map.replace changes only a name that is present, so ADD on an undeclared variable stores
		// nothing while the result entry and log still show varValue.
		executionContext.getVariables().replace(varName, varValue);
		pir.timeStampExecutionEnded();
		pir.getResults().put(varName, varValue);
		log = Level.INFO.toString() + " Var " + varName + " of value " + varValue + " stored in memory";

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

	}

	/**
	 * Looks up one record by the stored key's values in key order and copies its fields into the
	 * step's results. The outcome is stored under the table name even when null, so a failed CHAIN
	 * hides any earlier record from ASSERT, RECFMT and DELETE. Returns true when the table is not
	 * open or no record matched.
	 */
	@Override
	public boolean chain(String tableName, String keyName, ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.CHAIN);
		String log = "";
		String keyFile = tableName;
		DBFile dBFile = executionContext.getDbFiles().get(keyFile);

		if (null == dBFile) {

			log = Level.SEVERE.toString() + "Error on table " + keyFile + " Maybe not open?";

		} else {

			List<String> values = new LinkedList<>();

			executionContext.getKeys().get(keyName).forEach(field -> {
				values.add(field.getValue());
			});

			Result result = dBFile.chain(values);
			pir.timeStampExecutionEnded();
			executionContext.getResults().put(keyFile, result);

			if (null == result) {

				log = Level.WARNING.toString() + " No record found on " + keyFile + " with key " + keyName;

			} else {

				log = Level.INFO.toString() + " Record found on " + keyFile + " with key " + keyName;
				result.getRecord().forEach((fldName, fldValue) -> {
					pir.getResults().put(fldName, fldValue);
				});

				errorOccurred = false;

			}

		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	@Override
	public boolean setll(String tableName, String keyName, ExecutionContext executionContext) {
		return cursorPositioning(Instruction.SETLL, tableName, keyName, executionContext);
	}

	@Override
	public boolean setgt(String tableName, String keyName, ExecutionContext executionContext) {
		return cursorPositioning(Instruction.SETGT, tableName, keyName, executionContext);
	}

	/**
	 * Shared body of SETLL and SETGT: both pass the key's values in order and differ only in the
	 * DBFile call. The Boolean goes to the positioning map, not the record results, so a record
	 * fetched earlier stays visible to ASSERT. The step's results map the instruction name to
	 * "true" or "false", and "false" is also recorded when the table is not open.
	 */
	private boolean cursorPositioning(Instruction instruction, String tableName, String keyName,
			ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = new ProgramInstructionsResults(instruction);
		String log = "";
		String keyFile = tableName;
		Boolean result = false;
		DBFile dBFile = executionContext.getDbFiles().get(keyFile);

		if (null == dBFile) {

			log = Level.SEVERE.toString() + "Error on table " + keyFile + " Maybe not open?";

		} else {

			List<String> values = new LinkedList<>();

			if (instruction.equals(Instruction.SETLL)) {
				executionContext.getKeys().get(keyName).forEach(field -> {
					values.add(field.getValue());
				});

				result = dBFile.setll(values);
			} else {
				executionContext.getKeys().get(keyName).forEach(field -> {
					values.add(field.getValue());
				});

				result = dBFile.setgt(values);
			}

			pir.timeStampExecutionEnded();
			executionContext.getPositioningResults().put(keyFile, result);

			if (result == false) {

				log = Level.WARNING.toString() + " No record found by " + instruction + " on " + keyFile + " with key " + keyName;

			} else {

				log = Level.INFO.toString() + " Record found on " + keyFile + " with key " + keyName;
				errorOccurred = false;

			}

		}

		pir.getLogs().add(log);
		pir.getResults().put(pir.getInstructionType().toString(), Boolean.toString(result));
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	/**
	 * Reads the next record (READ), the previous one (READP), or the next or previous one matching
	 * the key's values (READE, READPE); keyName is used only by the two equal forms and in the
	 * log. Any other instruction leaves the result null and is logged as no record found. As with
	 * CHAIN, the result replaces the table's previous one even when null.
	 */
	@Override
	public boolean read(Instruction instruction, String tableName, String keyName, ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = new ProgramInstructionsResults(instruction);
		String log = "";
		String keyFile = tableName;
		DBFile dBFile = executionContext.getDbFiles().get(keyFile);

		if (null == dBFile) {

			log = Level.SEVERE.toString() + "Error on table " + keyFile + " Maybe not open?";

		} else {

			Result result = null;
			List<String> values = new LinkedList<>();

			switch (instruction) {
			case READ:
				result = dBFile.read();
				break;
			case READE:
				executionContext.getKeys().get(keyName).forEach(field -> {
					values.add(field.getValue());
				});

				result = dBFile.readEqual(values);
				break;
			case READP:
				result = dBFile.readPrevious();
				break;
			case READPE:
				executionContext.getKeys().get(keyName).forEach(field -> {
					values.add(field.getValue());
				});

				result = dBFile.readPreviousEqual(values);
				break;
			}

			pir.timeStampExecutionEnded();
			executionContext.getResults().put(keyFile, result);

			if (null == result) {

				log = Level.WARNING.toString() + " No record found on " + keyFile + " with key " + keyName;

			} else {

				log = Level.INFO.toString() + " Record found on " + keyFile + " with key " + keyName;
				result.getRecord().forEach((fldName, fldValue) -> {
					pir.getResults().put(fldName, fldValue);
				});

				errorOccurred = false;

			}

		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	@Override
	public boolean assertion(Assertions assertion, String[] parms, ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = null;
		String log = "";
		boolean assertResult = false;
		String expected = "";
		String keyFile = parms[1];
		Result result = executionContext.getResults().get(keyFile);
		Boolean positioningResult = executionContext.getPositioningResults().get(keyFile);

		// The type is built from the assertion name, so EQ gives ASSERTEQ; each case then creates
		// a new result of that same type.
		pir = new ProgramInstructionsResults(Instruction.valueOf("ASSERT" + assertion));

		// A field needs a fetched record; the SETLL/SETGT flag serves only the @FOUND check.
		if (null == result && (null == positioningResult || !"@FOUND".equals(parms[2]))) {

			log = Level.SEVERE.toString() + " No record found on " + keyFile;

		} else {
			
			String actual = "";

			// Example: after SETLL set the flag true with nothing fetched, ASSERT EQ with @FOUND
			// reaches here and yields true, while the same call with a field name stops above as
			// no record found. When both a record and a flag exist, @FOUND checks the record, not
			// the flag.
			switch (assertion) {

			case EQ:
				pir = new ProgramInstructionsResults(Instruction.ASSERTEQ);
				if (!"@FOUND".equals(parms[2])) {
					// Comparisons are exact string matches on the field text, so "ROSSI" does not
					// equal "ROSSI ".
					actual = result.getRecord().get(parms[2]);
					assertResult = actual.equals(parms[3]);
					expected = parms[3];
					
					log = String.format("%1$s Assert %2$s %3$s %4$s is %5$s (Actual: %6$s Expected: %7$s)",
							Level.INFO.toString(), actual, assertion.toString(), expected, assertResult, actual, expected);
				} else {
					if (null != result) {
						// A record counts as found when its field map is non-empty; NE inverts
						// both this test and the flag.
						assertResult = !result.getRecord().isEmpty();
					} else {
						assertResult = positioningResult;
					}
					log = String.format("%1$s Assert record found (Actual: %3$s Expected: true)", Level.INFO.toString(),
							parms[2], assertResult);
				}
				errorOccurred = false;
				break;

			case NE:
				pir = new ProgramInstructionsResults(Instruction.ASSERTNE);
				if (!"@FOUND".equals(parms[2])) {
					actual = result.getRecord().get(parms[2]);
					assertResult = !actual.equals(parms[3]);
					expected = parms[3];

					log = String.format("%1$s Assert %2$s %3$s %4$s is %5$s (Actual: %6$s Expected: %7$s)", Level.INFO.toString(), actual,
							assertion.toString(), expected, assertResult, actual, expected);
				} else {
					if (null != result) {
						assertResult = result.getRecord().isEmpty();
					} else {
						assertResult = !positioningResult;
					}

					log = String.format("%1$s Assert record not found (Actual: %3$s Expected: true)",
							Level.INFO.toString(), parms[2], assertResult);
				}
				errorOccurred = false;
				break;

			// CN and NC test substring containment, so the actual "MARIO ROSSI" contains "ROSSI".
			case CN:
				pir = new ProgramInstructionsResults(Instruction.ASSERTCN);
				actual = result.getRecord().get(parms[2]);
				expected = parms[3];
				assertResult = actual.contains(expected);

				log = String.format("%1$s Assert %2$s %3$s %4$s is %5$s (Actual: %6$s)", Level.INFO.toString(), actual,
						assertion.toString(), expected, assertResult, actual);
				errorOccurred = false;
				break;

			case NC:
				pir = new ProgramInstructionsResults(Instruction.ASSERTNC);
				actual = result.getRecord().get(parms[2]);
				expected = parms[3];
				assertResult = !actual.contains(expected);

				log = String.format("%1$s Assert %2$s %3$s %4$s is %5$s (Actual: %6$s)", Level.INFO.toString(), actual,
						assertion.toString(), expected, assertResult, actual);
				errorOccurred = false;
				break;

			}

		}

		pir.timeStampExecutionEnded();
		if(null!=pir.getResults()) {
			pir.getResults().put(pir.getInstructionType().toString(), String.valueOf(assertResult));
		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	/**
	 * Declares a record format for an open table with one RecordField per metadata field, in
	 * metadata order. Each starts empty, or "0" when the second entry returned by
	 * typeFieldFromProperties is DECIMAL, and takes the same field's value from the record last
	 * fetched for the table if there is one. Example: CODE (CHAR) and AMT (DECIMAL) with nothing
	 * fetched give CODE "" and AMT "0".
	 */
	@Override
	public boolean recfmt(String recordFormatName, String tableName, ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.RECFMT);
		String log = "";
		if (null != tableName) {

			DBFile dBFile = executionContext.getDbFiles().get(tableName);
			String nameFileProperties = (null == dBFile) ? "" : dBFile.getName() + ".properties";

			if (null == dBFile) {

				log = Level.SEVERE.toString() + "Error on table " + tableName + " Maybe not open?";

			} else {

				Map<String, RecordField> recordFields = new LinkedHashMap<>();

				for (Field field : executionContext.getDbFiles().get(tableName).getFileMetadata().getFields()) {

					String inzValue = "";

					String[] typeField = typeFieldFromProperties(nameFileProperties, field);

					if (typeField[1].equals("DECIMAL")) {

						inzValue = "0";

					}

					Result result = executionContext.getResults().get(tableName);

					if (null != result && !result.getRecord().isEmpty()) {

						// The fetched value is read with toString, so a fetched record must
						// contain every metadata field name.
						inzValue = result.getRecord().get(field.getName()).toString();

					}

					recordFields.put(field.getName(), new RecordField(field.getName(), inzValue));

				}

				// putIfAbsent keeps a format already stored under this name, so a second RECFMT
				// with the same name does not refresh its values from a newer fetch, while it
				// still logs success.
				executionContext.getRecordFormatFields().putIfAbsent(recordFormatName, recordFields);
				pir.timeStampExecutionEnded();
				log = Level.INFO.toString() + " RecordFormatName " + recordFormatName + " correctly stored in memory.";
				errorOccurred = false;

			}

		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	/**
	 * Sets one field of a declared format. Map.replace changes only a name the format already
	 * holds, so an unknown field name is ignored while the step logs success and returns false;
	 * only a null, undeclared or empty format returns true.
	 */
	@Override
	public boolean recfld(String recordFormatName, String fieldName, String fieldValue,
			ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.RECFLD);
		String log = "";

		if (null != recordFormatName) {
			Map<String, RecordField> formatFields = executionContext.getRecordFormatFields().get(recordFormatName);

			if (null == formatFields || formatFields.isEmpty()) {
				log = Level.SEVERE.toString() + "Error on recordFormatName " + recordFormatName + " Maybe not declared/stored in memory?";
			} else {

				RecordField recordField = new RecordField(fieldName, fieldValue);
				formatFields.replace(fieldName, recordField);
				pir.timeStampExecutionEnded();
				log = Level.INFO.toString() + "Field " + fieldName + " of RecordFormatName " + recordFormatName + " correctly set and stored in memory.";
				errorOccurred = false;

			}

		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	/**
	 * Builds a Record from the format's fields in their stored order, which is metadata order when
	 * RECFMT set them up, and writes it; the fields of the returned record go into the step's
	 * results. A missing or empty format, or a table that is not open, adds an empty log line and
	 * returns true.
	 */
	@Override
	public boolean write(String recordFormatName, String tableName, ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.WRITE);
		String log = "";

		Map<String, RecordField> formatFields = executionContext.getRecordFormatFields().get(recordFormatName);
		DBFile dBFile = executionContext.getDbFiles().get(tableName);

		if (null != formatFields && !formatFields.isEmpty() && null != dBFile) {

			Record record = new Record();

			for (RecordField recfld : formatFields.values()) {
				record.add(recfld);
			}

			Result result = dBFile.write(record);

			if (null == result) {
				log = Level.WARNING.toString() + " Record " + recordFormatName + " not written";
			} else {

				log = Level.INFO.toString() + " Record " + recordFormatName + " written";
				result.getRecord().forEach((fldName, fldValue) -> {
					pir.getResults().put(fldName, fldValue);
				});

				errorOccurred = false;

			}

		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	/**
	 * Takes the same format and table checks as WRITE, but the format only has to exist and be
	 * non-empty; its field values are not sent.
	 */
	@Override
	public boolean delete(String recordFormatName, String tableName, ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.DELETE);
		String log = "";

		Map<String, RecordField> formatFields = executionContext.getRecordFormatFields().get(recordFormatName);
		DBFile dBFile = executionContext.getDbFiles().get(tableName);

		if (null != formatFields && !formatFields.isEmpty() && null != dBFile) {
			// This deletes the record last fetched into the results for this table, not the fields
			// of the format. Without a record fetched by a chain or read nothing is deleted.
			Result fetched = executionContext.getResults().get(tableName);

			Result result = null == fetched ? null : dBFile.delete(fetched.getRecord());

			if (null == result) {
				log = Level.WARNING.toString() + " Record " + recordFormatName + " not deleted";
			} else {

				log = Level.INFO.toString() + " Record " + recordFormatName + " deleted";
				result.getRecord().forEach((fldName, fldValue) -> {
					pir.getResults().put(fldName, fldValue);
				});

				errorOccurred = false;

			}

		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	/**
	 * Builds the Record from the format fields exactly as WRITE does and passes it to
	 * DBFile.update; unlike DELETE it sends the format's fields, not the fetched record.
	 */
	@Override
	public boolean update(String recordFormatName, String tableName, ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.UPDATE);
		String log = "";

		Map<String, RecordField> formatFields = executionContext.getRecordFormatFields().get(recordFormatName);
		DBFile dBFile = executionContext.getDbFiles().get(tableName);

		if (null != formatFields && !formatFields.isEmpty() && null != dBFile) {

			Record record = new Record();

			for (RecordField recfld : formatFields.values()) {
				record.add(recfld);
			}

			Result result = dBFile.update(record);

			if (null == result) {
				log = Level.WARNING.toString() + " Record " + recordFormatName + " not updated";
			} else {

				log = Level.INFO.toString() + " Record " + recordFormatName + " updated";
				result.getRecord().forEach((fldName, fldValue) -> {
					pir.getResults().put(fldName, fldValue);
				});

				errorOccurred = false;

			}

		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	/**
	 * Compares a variable with expected text: parms[1] is the variable name and parms[2] the
	 * expected value. Unlike ASSERT on records it returns true when the check fails as well as
	 * when the variable is undefined, and the results entry holds the opposite, "true" for a pass.
	 * Example: X = "ABC" with CN "B" passes and returns false; with NC "B" it fails and returns
	 * true.
	 */
	@Override
	public boolean assertionVar(Assertions assertion, String[] parms, ExecutionContext executionContext) {

		boolean errorOccurred = true;
		ProgramInstructionsResults pir = null;
		String log = "";
		String expected = "";
		String keyVar = parms[1];
		String result = executionContext.getVariables().get(keyVar);

		pir = new ProgramInstructionsResults(Instruction.valueOf("ASSERTVAR" + assertion));

		// A variable that ENTRY set to null counts as undefined here.
		if (null == result) {

			log = Level.SEVERE.toString() + " No variable found on " + keyVar;

		} else {

			switch (assertion) {

			case EQ:

				errorOccurred = false;
				pir = new ProgramInstructionsResults(Instruction.ASSERTVAREQ);
				expected = parms[2];
				if (result.equals(expected)) {
					// All four cases share the "Assert equal" wording; only "not verified!" tells
					// a failed check from a passed one.
					log = String.format("%1$s Assert equal (Actual: %2$s Expected: %3$s)", Level.INFO.toString(),
							result, expected);
				} else {
					log = String.format("%1$s Assert equal not verified! (Actual: %2$s Expected: %3$s)",
							Level.INFO.toString(), result, expected);
					errorOccurred = true;
				}

				break;

			case NE:

				errorOccurred = false;
				pir = new ProgramInstructionsResults(Instruction.ASSERTVARNE);
				expected = parms[2];
				if (! result.equals(expected)) {
					log = String.format("%1$s Assert equal (Actual: %2$s Expected: %3$s)", Level.INFO.toString(),
							result, expected);
				} else {
					log = String.format("%1$s Assert equal not verified! (Actual: %2$s Expected: %3$s)",
							Level.INFO.toString(), result, expected);
					errorOccurred = true;
				}

				break;

			case CN:

				errorOccurred = false;
				pir = new ProgramInstructionsResults(Instruction.ASSERTVARCN);
				expected = parms[2];
				if (result.contains(expected)) {
					log = String.format("%1$s Assert equal (Actual: %2$s Expected: %3$s)", Level.INFO.toString(),
							result, expected);
				} else {
					log = String.format("%1$s Assert equal not verified! (Actual: %2$s Expected: %3$s)",
							Level.INFO.toString(), result, expected);
					errorOccurred = true;
				}

				break;

			case NC:
				
				errorOccurred = false;
				pir = new ProgramInstructionsResults(Instruction.ASSERTVARNC);
				expected = parms[2];
				if (! result.contains(expected)) {
					log = String.format("%1$s Assert equal (Actual: %2$s Expected: %3$s)", Level.INFO.toString(),
							result, expected);
				} else {
					log = String.format("%1$s Assert equal not verified! (Actual: %2$s Expected: %3$s)",
							Level.INFO.toString(), result, expected);
					errorOccurred = true;
				}
				
				break;

			}

		}

		pir.timeStampExecutionEnded();
		if(null!=pir.getResults()) {
			pir.getResults().put(pir.getInstructionType().toString(), String.valueOf(!errorOccurred));
		}

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

		return errorOccurred;

	}

	/**
	 * Hands the variable's stored value to the context as the program output.
	 */
	@Override
	public void returnStatement(String variableName, ExecutionContext executionContext) {

		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.RETURN);
		String log = "";

		Object variableValue = executionContext.getVariables().get(variableName);
		executionContext.setProgramOutput(variableValue);

		pir.timeStampExecutionEnded();
		// An undefined variable, or one that ENTRY set to null, returns null and shows as "null".
		pir.getResults().put(variableName, String.valueOf(variableValue));
		log = Level.INFO.toString() + " Returned Var " + variableName;

		pir.getLogs().add(log);
		executionContext.getProgramInstructionsResults().add(pir);

	}

	/**
	 * Copies entry parameters into variables, taking names from parms[1] onward with index 0
	 * skipped. Each value is cast to String, so a non-String parameter throws ClassCastException,
	 * and a name missing from the map gets null. With no parameter map at all every name is set to
	 * null.
	 */
	@Override
	public void entryStatement(Map<String, Object> parameters, String[] parms, ExecutionContext executionContext) {

		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.ENTRY);
		pir.getLogs().add(Level.INFO.toString() + " Read entry parameters");
		for (int i = 1; i < parms.length; i++) {
			String parmName = parms[i];

			if (parameters != null) {
				executionContext.getVariables().put(parmName, (String) parameters.get(parmName));
			} else {
				executionContext.getVariables().put(parmName, null);
			}
		}

		executionContext.getProgramInstructionsResults().add(pir);

	}

	/**
	 * Starts a TelbetixTable as JSON text with type, an empty columns array and an empty rows
	 * array, stored in the variable named tableName, replacing any variable of that name, and
	 * makes it the target of the following COL and ROW instructions.
	 */
	@Override
	public void createTelbetixTableStatement(String tableName, ExecutionContext executionContext) {
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.CREATETABLE);
		pir.getLogs().add(Level.INFO.toString() + " Create and save TelbetixTable with name " + tableName);

		this.lastTelbetixTableName = tableName;
		JSONObject telbetixTable = new JSONObject();
		telbetixTable.put("type", "TelbetixTable");
		telbetixTable.put("columns", new JSONArray());
		telbetixTable.put("rows", new JSONArray());

		executionContext.getVariables().put(tableName, telbetixTable.toString());
		executionContext.getProgramInstructionsResults().add(pir);
	}

	/**
	 * Appends a column to the current TelbetixTable, parsing the JSON from the variable and
	 * writing it back as text on every call. parm[1] to parm[5] give code, txt, lun, io and ogg,
	 * so at least six entries are needed. If no table was created or its variable is gone, the
	 * column is dropped while the log line is still recorded.
	 */
	@Override
	public void createTelbetixTableColumnStatement(String[] parm, ExecutionContext executionContext) {
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.COL);
		pir.getLogs().add(Level.INFO.toString() + " Add column to TelbetixTable with name " + lastTelbetixTableName);
		if (lastTelbetixTableName != null && executionContext.getVariables().containsKey(lastTelbetixTableName)) {
			JSONObject telbetixTable = new JSONObject(executionContext.getVariables().get(lastTelbetixTableName));
			JSONObject column = new JSONObject();
			// Double quotes are removed from each value, so "NAME" in quotes is stored as NAME.
			column.put("code", parm[1].replaceAll("\"", "").toString());
			column.put("txt", parm[2].replaceAll("\"", "").toString());
			column.put("lun", parm[3].replaceAll("\"", "").toString());
			column.put("io", parm[4].replaceAll("\"", "").toString());
			column.put("ogg", parm[5].replaceAll("\"", "").toString());
			telbetixTable.getJSONArray("columns").put(column);

			executionContext.getVariables().put(lastTelbetixTableName, telbetixTable.toString());
		}
		executionContext.getProgramInstructionsResults().add(pir);
	}

	/**
	 * Appends a row whose cells follow the column order: parms[i+1] fills column i, so parms needs
	 * one entry per column after index 0, and extra entries are ignored.
	 */
	@Override
	public void createTelbetixTableRowStatement(String[] parms, ExecutionContext executionContext) {
		ProgramInstructionsResults pir = new ProgramInstructionsResults(Instruction.ROW);
		pir.getLogs().add(Level.INFO.toString() + " Add row to TelbetixTable with name " + lastTelbetixTableName);
		if (lastTelbetixTableName != null && executionContext.getVariables().containsKey(lastTelbetixTableName)) {
			JSONObject telbetixTable = new JSONObject(executionContext.getVariables().get(lastTelbetixTableName));
			JSONObject row = new JSONObject();
			JSONObject fields = new JSONObject();
			// With no values after index 0 the row is appended with empty fields, yet it still
			// counts toward the next row number.
			if (parms.length > 1) {

				// Row numbers are 1-based from the count of rows already stored: with three rows
				// the new row gets 4, shown in both the RowId and ID cells with tipo NR.
				int lastRowNumber = telbetixTable.getJSONArray("rows").length() + 1;
				JSONObject rowIdCell = new JSONObject();
				rowIdCell.put("name", "RowId");
				rowIdCell.put("telbetixObject", new JSONObject().put("tipo", "NR").put("parametro", "").put("codice",
						Integer.toString(lastRowNumber)));

				JSONObject idCell = new JSONObject();
				idCell.put("name", "ID");
				idCell.put("telbetixObject", new JSONObject().put("tipo", "NR").put("parametro", "").put("codice",
						Integer.toString(lastRowNumber)));
				fields.put("RowId", rowIdCell);
				fields.put("ID", idCell);

				for (int i = 0; i < telbetixTable.getJSONArray("columns").length(); i++) {
					String cellValue = parms[i + 1].replaceAll("\"", "");
					JSONObject column = telbetixTable.getJSONArray("columns").getJSONObject(i);
					JSONObject cell = new JSONObject();
					cell.put("name", column.getString("code"));
					cell.put("telbetixObject",
							new JSONObject().put("tipo", "").put("parametro", "").put("codice", cellValue));

					// Cells are keyed by column code, so a column coded RowId or ID replaces the
					// numbered cell of that name.
					fields.put(column.getString("code"), cell);
				}
			}
			row.put("fields", fields);
			telbetixTable.getJSONArray("rows").put(row);

			executionContext.getVariables().put(lastTelbetixTableName, telbetixTable.toString());
		}
		executionContext.getProgramInstructionsResults().add(pir);
	}

}
