/*
 * Logs test program timings to a dated CSV on the user's Desktop and summarises them into a second
 * dated CSV. createCSV appends one row per run, deriving the file name and operation columns from
 * underscore-separated parts of the program name. readCSV loads the same day's log back by column
 * name, and analysisAndCreateNewCSV groups its rows by test name and writes the run count and
 * average time for each. Both paths depend on today's local date, so rows logged on another day
 * are not read.
 */
package com.telbetix.runtimeproto.core.fileCSV;

import com.telbetix.runtimeproto.core.Program;
import com.telbetix.runtimeproto.core.ProgramInstructionsResults;
import com.telbetix.runtimeproto.core.StdoutExecutionContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class fileCSV {

	public static void createCSV(Program p, StdoutExecutionContext executionContext) throws IOException {
		Date date1 = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		String strDate = dateFormat.format(date1);              
		String filePath = System.getProperty("user.home") + "/Desktop/Test performance - " + strDate + ".csv";

		FileWriter fileWriter = null;

		File csvFile = new File(filePath);
		// The header row is written only when the file is new; its names carry a space after each
		// comma, which readCSV's trimming removes so lookups such as "Test name" still match.
		if (csvFile.isFile()) {
			fileWriter = new FileWriter(filePath, true);
		}
		else {
			fileWriter = new FileWriter(filePath);
			fileWriter.append("Time, Test name, File name, Type operation, Time elapsed (ms)");
			fileWriter.append("\n");
		}

		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		fileWriter.append(formatter.format(date));
		fileWriter.append(',');
		fileWriter.append(p.getProgramName());
		fileWriter.append(',');
		// Example: performance_CHAIN_NoFound_9L splits into four parts; the last, 9L, gives file
		// VERAPG9L and the second, CHAIN, gives operation CHAIN. Unlisted parts give an empty
		// column, and a name with no underscore makes operatorUsedInTest index past the array.
		String pgmArray[] = p.getProgramName().split("_");
		fileWriter.append(nameFileUseTest(pgmArray));
		fileWriter.append(',');
		fileWriter.append(operatorUsedInTest(pgmArray));
		fileWriter.append(',');
		// The elapsed time comes from the last instruction result, so the context must hold at
		// least one result.
		String elapsedTime = Long.toString(
				executionContext.getProgramInstructionsResults().get(executionContext.getProgramInstructionsResults().size() - 1)
				.getTimeElapsed());
		fileWriter.append(elapsedTime);
		fileWriter.append("\n");

		fileWriter.flush();
		fileWriter.close();

	}

	private static String nameFileUseTest(String[] pgmName) {
		String nameFile = "";
		switch (pgmName[pgmName.length-1]) {
		case "3L": nameFile = "VERAPG3L"; break;
		case "4L":nameFile = "VERAPG4L"; break;
		case "7L": nameFile = "VERAPG7L"; break;
		case "9L": nameFile = "VERAPG9L"; break;
		case "BRARTI2L": nameFile = "BRARTI2L"; break;
		}
		return nameFile;
	}

	private static String operatorUsedInTest(String[] pgmName) {
		String operatorFile = "";
		switch (pgmName[1]) {
		case "SetllAndReadE": operatorFile = "SETLL READE"; break;
		case "SetllAndRead": operatorFile = "SETLL READ"; break;
		case "SetGTAndReadPE": operatorFile = "SETGT READPE"; break;
		case "SetGTAndReadP": operatorFile = "SETGT READP"; break;
		case "CHAIN": operatorFile = "CHAIN"; break;
		}
		return operatorFile;
	}

	public static List<filePerformance> readCSV() throws IOException {
		Date date1 = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		String strDate = dateFormat.format(date1);              
		String filePath = System.getProperty("user.home") + "/Desktop/Test performance - " + strDate + ".csv";

		List<filePerformance> list = new ArrayList<>();

		// withFirstRecordAsHeader lets values be fetched by column name with case ignored. A
		// missing log file makes the reader throw, and a non-integer elapsed value throws
		// NumberFormatException.
		try (Reader reader = Files.newBufferedReader(Paths.get(filePath));
				CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT.withFirstRecordAsHeader()
						.withIgnoreHeaderCase()
						.withTrim());) {
			for (CSVRecord csvRecord : csvParser) {
				filePerformance n = new filePerformance();
				n.setTime(csvRecord.get("Time"));
				n.setTestName(csvRecord.get("Test name"));
				n.setFileName(csvRecord.get("File name"));
				n.setTypeOperation(csvRecord.get("Type operation"));
				n.setTimeElapsed(Integer.parseInt(csvRecord.get("Time elapsed (ms)")));
				list.add(n);
			}
		}
		return list;
	}

	public static void analysisAndCreateNewCSV(List<filePerformance> list, int nTime) throws IOException {
		List<String> testName = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			testName.add(list.get(i).getTestName());
		}

		// The HashSet removes duplicate test names, so tests are written in the set's iteration
		// order, not the log's order.
		Set<String> set = new HashSet<>(testName);
		testName.clear();
		testName.addAll(set);

		List<Integer> valTest = new ArrayList<>();

		Date date1 = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		String strDate = dateFormat.format(date1);              
		String filePath = System.getProperty("user.home") + "/Desktop/Result test performance - "  +  strDate + ".csv";
		FileWriter fileWriter = null;

		// The summary is overwritten on each call rather than appended, and its columns are
		// separated by semicolons.
		fileWriter = new FileWriter(filePath);
		fileWriter.append("Index code D5COSO; Test name; File name; Type operation; n time expected; n time effective; Average Time elapsed (ms)");
		fileWriter.append("\n");
		String fileName = null;
		String typeOperation = null;

		for (int j = 0; j < testName.size(); j++) {
			valTest.clear();
			for (int z = 0; z < list.size(); z++) {
				// All elapsed times of a test are kept, but file name and operation come from its
				// last matching row.
				if (testName.get(j).equals(list.get(z).getTestName())) {
					valTest.add(list.get(z).getTimeElapsed());
					fileName = list.get(z).getFileName();
					typeOperation = list.get(z).getTypeOperation();
				}
			}
			fileWriter.append(indexCode(testName.get(j)));
			fileWriter.append(';');
			fileWriter.append(testName.get(j));
			fileWriter.append(';');
			fileWriter.append(fileName);
			fileWriter.append(';');
			fileWriter.append(typeOperation);
			fileWriter.append(';');
			// nTime is the run count the caller expected and valTest.size() the count found, so
			// comparing the two columns shows missing runs.
			fileWriter.append(Integer.toString(nTime));
			fileWriter.append(';');
			fileWriter.append(Integer.toString(valTest.size()));
			fileWriter.append(';');
			Double average = averageTest(valTest);
			// The #.## pattern keeps at most two decimals and drops trailing zeros: times 10 and
			// 11 give 10.5, and 10, 11 and 12 give 11.
			String df = new DecimalFormat("#.##").format(average);
			fileWriter.append(df);
			fileWriter.append("\n");
		}	

		fileWriter.flush();
		fileWriter.close();

		System.out.println("Analysis done and create new file CSV");
	}

	private static double averageTest(List<Integer> valTest) {
		Double somma = 0.0;
		for (int i = 0; i < valTest.size(); i++) {
			somma += valTest.get(i);
		}
		// Divides in double arithmetic, so an empty list would give NaN; here each list has at
		// least one value because every test name came from the log.
		return somma/valTest.size();
	}

	private static String indexCode(String testName) {
		String indexCode = null;
		String[] substName = testName.split("_");
		String namePerf = "";
		// Rejoins all parts but the last, dropping the file suffix: performance_CHAIN_NoFound_9L
		// becomes performance_CHAIN_NoFound, which maps to 14. A name without an underscore leaves
		// namePerf empty and the substring call throws.
		for (int i = 0; i < (substName.length -1); i++) {
			namePerf += substName[i] + "_"; 
		}
		namePerf = namePerf.substring(0, namePerf.length()-1);
		System.out.println(namePerf);
		
		switch (namePerf) {
		case "performance_SetllAndReadE_SameKey_100": indexCode = "01"; break;
		case "performance_SetllAndReadE_2SameKey_100": indexCode = "02"; break;
		case "performance_SetllAndReadE_DiffKey_100": indexCode = "03"; break;
		case "performance_SetllAndReadE_2SameKey_NoExist": indexCode = "04"; break;
		case "performance_SetllAndRead_100": indexCode = "05"; break;
		case "performance_SetllAndRead_2keys_100": indexCode = "06"; break;
		case "performance_SetGTAndReadPE_SameKey_100": indexCode = "07"; break;
		case "performance_SetGTAndReadPE_2SameKey_100": indexCode = "08"; break;
		case "performance_SetGTAndReadPE_DiffKey_100": indexCode = "09"; break;
		case "performance_SetGTAndReadP_100": indexCode = "10"; break;
		case "performance_SetGTAndReadP_2keys_100": indexCode = "11"; break;
		case "performance_CHAIN_5Keys1Time": indexCode = "12"; break;
		case "performance_CHAIN_5Keys10Time": indexCode = "13"; break;
		case "performance_CHAIN_NoFound": indexCode = "14"; break;


		}
		// An unmatched name returns null, which Writer.append writes as the text null.
		return indexCode;
	}


}
