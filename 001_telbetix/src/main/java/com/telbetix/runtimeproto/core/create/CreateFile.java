/*
 * Builds and runs a CREATE TABLE statement from a CSV whose header cells describe columns, such as
 * Name="CODE";Type=VARCHAR(10), and also parses such a CSV into rows of Field to RecordField
 * pairs. csvToMapFieldType reads the header through getFieldProperty, createSQL matches those
 * names against the metadata fields, and createFile executes the result on the admin manager's
 * connection. csvToTable keeps the parsed header as row 0 and resolves each data cell's field by
 * its column position.
 */
package com.telbetix.runtimeproto.core.create;

import com.telbetix.dbnative.file.RecordField;
import com.telbetix.dbnative.manager.DBFileFactory;
import com.telbetix.dbnative.model.Field;
import com.telbetix.dbnative.model.FileMetadata;
import com.telbetix.dbnative.sql.SQLDBMManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CreateFile {

	public static void createFile(FileMetadata metadata, DBFileFactory fileFactory, SQLDBMManager adminManager,
			String tableName, URL csv) throws SQLException {
		// The whole statement is built before a connection is taken, so a malformed header fails
		// here before any SQL is sent.
		String sql = createSQL(metadata, adminManager, tableName, csv);
		Connection con = adminManager.getConnection();
		try (Statement stmt = con.createStatement()) {
			stmt.execute(sql);
		}
	}

	/**
	 * Create SQL String
	 */
	public static String createSQL(FileMetadata metadata, SQLDBMManager adminManager, String tableName, URL csv) {
		LinkedHashMap<String, String> tableType = csvToMapFieldType(csv);
		String sql = "CREATE TABLE " + tableName + "( ";

		for (int i = 0; i < metadata.getFields().size(); i++) {
			Field field = metadata.getFields().get(i);
			String nameField = field.getName();
			// Header names keep their surrounding quotes as map keys, so the first and last
			// characters are cut before comparing. Columns follow metadata order, and metadata
			// fields absent from the CSV are left out.
			for (Map.Entry m : tableType.entrySet()) { 
				int n = m.getKey().toString().length() - 1;
				if (field.getName().equals(m.getKey().toString().substring(1, n))) {
					String typeField = m.getValue().toString();
					sql += field.getName() + " " + typeField + ", ";
				}

			}
		}
		// Drops the comma and space after the last column, so "CREATE TABLE T( A INT, " becomes
		// "CREATE TABLE T( A INT" before the closing parenthesis is added.
		int nsql = sql.length() - 2;
		sql = sql.substring(0, nsql);
		sql += ")";
		System.out.println(sql);
		return sql;
	}
	
	/**
	 * Read a CSV file and transform it in a LinkedHashMap (field name, Field Type)
	 */
	public static LinkedHashMap<String, String> csvToMapFieldType(URL csv) {
		String line = "";
		// Cells are split on plain commas with no quote handling, which is why DECIMAL and FLOAT
		// lengths use a colon, as 7:2.
		String splitBy = ",";
		LinkedHashMap<String, String> tableType = new LinkedHashMap<String, String>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(csv.openStream()))) {
			Long rowNr = 0L, fieldNr = 0L;
			String[] head = null;
			String[] row = null;
			while ((line = br.readLine()) != null) {
				// Only the first line is parsed and later lines are just counted. A repeated name
				// replaces the earlier type but keeps the first position in the map.
				if (rowNr == 0) {
					head = line.split(splitBy);
					fieldNr = 0L;
					for (String h : head) {
						String name = (String) getFieldProperty("Name", h);
						String type = (String) getFieldProperty("Type", h);
						
						tableType.put(name, type);
						fieldNr++;
					}
				}
				rowNr++;
			}
		} catch (IOException e) {
			// On a read error the trace is printed and whatever was collected is returned,
			// possibly an empty map.
			e.printStackTrace();
		}
		return tableType;
	}

	/**
	 * Read a CSV file and transform it in a LinkedHashMap (Row number, Field Map (Field, RecordField))
	 */
	public LinkedHashMap<Long, LinkedHashMap<Field, RecordField>> csvToTable(URL csv) {
		String line = "";
		String splitBy = ",";
		LinkedHashMap<Long, LinkedHashMap<Field, RecordField>> table = new LinkedHashMap<Long, LinkedHashMap<Field, RecordField>>();
		LinkedHashMap<Field, RecordField> header = new LinkedHashMap<Field, RecordField>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(csv.openStream()))) {
			Long rowNr = 0L, fieldNr = 0L;
			String[] head = null;
			String[] row = null;
			while ((line = br.readLine()) != null) {
				if (rowNr == 0) {
					head = line.split(splitBy);
					fieldNr = 0L;
					for (String h : head) {
						String name = (String) getFieldProperty("Name", h);

						String text = "";
						// Each header entry maps the column to a RecordField whose value is the
						// unquoted column name, and this same map becomes row 0.
						Field dbf = new Field(evaluateVariable(name), text);
						RecordField rf = new RecordField(dbf.getName(), evaluateVariable(name));
						header.put(dbf, rf);
						fieldNr++;
					}
					table.put(rowNr, header);
				} else {
					LinkedHashMap<Field, RecordField> fields = new LinkedHashMap<Field, RecordField>();

					row = line.split(splitBy);
					fieldNr = 0L;
					for (String r : row) {
						// The column is found by cell position, so a data row must not have more
						// cells than the header. The header Field supplies only its name, and each
						// row gets fresh Field objects.
						String name = (String) getFieldProperty("Name", head[Math.toIntExact(fieldNr)]);
						Field dbf = getFieldDefinitionByName(evaluateVariable(name), header);
						dbf = new Field(dbf.getName(), "");
						RecordField rf = new RecordField(dbf.getName(), evaluateVariable(r));
						fields.put(dbf, rf);
						fieldNr++;
					}
					table.put(rowNr, fields);
				}
				rowNr++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return table;
	}


	/**
	 * Removes one pair of surrounding double quotes, so a quoted ABC becomes ABC; other text is
	 * returned unchanged.
	 */
	private static String evaluateVariable(String cellContent) {
		if (isString(cellContent)) {
			return cellContent.substring(1, cellContent.length() - 1);
		} else {
			return cellContent;
		}
	}

	private Field getFieldDefinitionByName(String dBFieldName, LinkedHashMap<Field, RecordField> header) {
		List<Field> dBfields = new ArrayList<>();
		header.forEach((dbField, recordField) -> {
			if (dbField.getName().equals(dBFieldName)) {
				dBfields.add(dbField);
			}
		});
		// Returns the first header field with that name; if none matches, get(0) on the empty list
		// throws IndexOutOfBoundsException.
		return dBfields.get(0);
	}

	private static boolean isString(String cellContent) {
		return cellContent.startsWith("\"") && cellContent.endsWith("\"");
	}
	
	/**
	 * extraction of Field property name, type or not-null flag
	 */
	public static Object getFieldProperty(String attributeName, String attributes) {

		Object object = null;
		// Parts are read by fixed position, name first, type second and not-null flag third,
		// taking the text after '='; the keys are not checked. An unknown attributeName returns
		// null.
		String definitions[] = attributes.split(";");
		switch (attributeName) {
		case "Name":
			String name = definitions[0].split("=")[1];
			object = new String(name);
			break;
		case "Type":
			String typeAndLength = definitions[1].split("=")[1];
			String type = typeAndLength.split("\\(")[0];
			// The length is the text in parentheses, empty for a type without one such as DATE.
			// Example: "DECIMAL(7:2)" gives length "7:2" and "DECIMAL(7,2) DEFAULT 0 NOT NULL".
			String length = typeAndLength.contains("(") ? typeAndLength.split("\\(")[1] : "";
			if (!length.isEmpty()) length = length.substring(0, length.length() - 1);


			// An unlisted type leaves the result null. VARCHAR and CHARACTER need an integer
			// length and DECIMAL and FLOAT a p:s pair, or parsing throws; VARCHAR(10) yields
			// VARCHAR(10) DEFAULT '' NOT NULL.
			switch (type) {
			case "VARCHAR":
				int varcharLen = Integer.valueOf(length);
				object = "VARCHAR(" + varcharLen + ") DEFAULT '' NOT NULL";
				break;
			case "CHARACTER":
				int characterLen = Integer.valueOf(length);
				object = "CHAR(" + characterLen + ") DEFAULT '' NOT NULL";
				break;
			case "DECIMAL":
				int intDecimalLen = Integer.valueOf(length.split(":")[0]);
				int decDecimalLen = Integer.valueOf(length.split(":")[1]);
				object = "DECIMAL(" + intDecimalLen + "," + decDecimalLen + ") DEFAULT 0 NOT NULL";
				break;
			case "SMALLINT":
				object = "SMALLINT";
				break;
			case "INTEGER":
				object = "INT";
				break;
			case "BIGINT":
				object = "BIGINT";
				break;
			case "BOOLEAN":
				object = "BOOLEAN";
				break;
			case "FLOAT":
				int intFloatLen = Integer.valueOf(length.split(":")[0]);
				int decFloatLen = Integer.valueOf(length.split(":")[1]);
				object = "FLOAT(" + intFloatLen + "," + decFloatLen + ") DEFAULT 0 NOT NULL";
				break;
			case "DOUBLE":
				object = "DOUBLE DEFAULT 0 NOT NULL";
				break;
			case "TIMESTAMP":
				object = "TIMESTAMP";
				break;
			case "DATE":
				object = "DATE";
				break; 
			case "TIME":
				object = "TIME";
				break; 
			}

			break;
		case "NotNull":
			String notNull = definitions[2].split("=")[1];
			// Boolean.valueOf gives true only for "true" in any letter case.
			object = Boolean.valueOf(notNull);
			break;


		}



		return object;
	}

}
