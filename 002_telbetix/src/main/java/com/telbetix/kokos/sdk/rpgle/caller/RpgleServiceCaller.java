/*
 * Runs a Fun request as an RPGLE program through JarikoCaller. The entry parameters come from a
 * program entry built from the "__ENTRY__" template, filled with the Fun's component, service,
 * function, six objects, parameter and input, and the program named by the service is called with
 * them. When the app sets a statistics base path, every dispatch, whether it succeeds or fails,
 * appends one row to a per-app, per-day TSV file. The row holds the outcome and the statement
 * count gathered by the callback handler. The ProgramCaller passed in supplies the execution
 * context, the template helper and the app settings.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.rpgle.JarikoCaller;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.rpgle.util.StatisticsFunTsvManager;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.UnlimitedStringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class RpgleServiceCaller {

    /**
     * Template name handed to getRpgProgramHelper; the entry it yields defines the parameter
     * layout that buildEntryValues fills.
     */
    private static final String RPGLE_ENTRY_TEMPLATE_FILE = "__ENTRY__";

    /**
     * Data structure name that every field written in buildEntryValues belongs to.
     */
    private static final String UIBDS = "£UIBDS";

    private final ProgramCaller programCaller;

    public RpgleServiceCaller(ProgramCaller programCaller) {
        this.programCaller = programCaller;
    }

    /**
     * The handler is created outside the try so the finally block can still read its statement
     * count after a failed call.
     */
    public void dispatch(Fun fun) throws Exception {
        JarikoCallbackHandler jarikoCallbackHandler = new JarikoCallbackHandler();
        boolean executed = true;
        try {
            new JarikoCaller(jarikoCallbackHandler).call(fun.getService(), buildEntryValues(fun), programCaller, null);
        } catch (Exception e) {
            // Marks the run as failed for the statistics row and then rethrows, so callers still
            // see the original exception.
            executed = false;
            throw e;
        } finally {

            // Read in finally so a statistics row is written for both successful and failing runs;
            // with no base path configured, nothing is written.
            String basePathFunStatistics = programCaller.getExecutionContext().getApp().getRpgle().getBasePathFunStatistics();
            if (basePathFunStatistics != null) {
                writeTsvForStatisticsFun(fun.toString(), executed, jarikoCallbackHandler.getStatementCount());
            }
        }
    }

    /**
     * Every field is always set: a null Fun value, or a null object holding T, P or K, becomes an
     * empty string. For example, a Fun whose getObj2() is null sets £UIBT2, £UIBP2 and £UIBK2 to
     * "". Component, service and function use StringValue, and all other fields use
     * UnlimitedStringValue.
     */
    private Map<String, Value> buildEntryValues(Fun funObj) {
        RpgProgramHelper.ProgramEntry entry = programCaller.getRpgProgramHelper(RPGLE_ENTRY_TEMPLATE_FILE).newProgramEntry();
        entry.setFieldValue(UIBDS, "£UIBPG", new StringValue(funObj.getComponent() != null ? funObj.getComponent() : "", false));
        entry.setFieldValue(UIBDS, "£UIBFU", new StringValue(funObj.getService() != null ? funObj.getService() : "", false));
        entry.setFieldValue(UIBDS, "£UIBME", new StringValue(funObj.getFunction() != null ? funObj.getFunction() : "", false));
        entry.setFieldValue(UIBDS, "£UIBT1", new UnlimitedStringValue(funObj.getObj1() != null && funObj.getObj1().getT() != null ? funObj.getObj1().getT() : ""));
        entry.setFieldValue(UIBDS, "£UIBP1", new UnlimitedStringValue(funObj.getObj1() != null && funObj.getObj1().getP() != null ? funObj.getObj1().getP() : ""));
        entry.setFieldValue(UIBDS, "£UIBK1", new UnlimitedStringValue(funObj.getObj1() != null && funObj.getObj1().getK() != null ? funObj.getObj1().getK() : ""));
        entry.setFieldValue(UIBDS, "£UIBT2", new UnlimitedStringValue(funObj.getObj2() != null && funObj.getObj2().getT() != null ? funObj.getObj2().getT() : ""));
        entry.setFieldValue(UIBDS, "£UIBP2", new UnlimitedStringValue(funObj.getObj2() != null && funObj.getObj2().getP() != null ? funObj.getObj2().getP() : ""));
        entry.setFieldValue(UIBDS, "£UIBK2", new UnlimitedStringValue(funObj.getObj2() != null && funObj.getObj2().getK() != null ? funObj.getObj2().getK() : ""));
        entry.setFieldValue(UIBDS, "£UIBT3", new UnlimitedStringValue(funObj.getObj3() != null && funObj.getObj3().getT() != null ? funObj.getObj3().getT() : ""));
        entry.setFieldValue(UIBDS, "£UIBP3", new UnlimitedStringValue(funObj.getObj3() != null && funObj.getObj3().getP() != null ? funObj.getObj3().getP() : ""));
        entry.setFieldValue(UIBDS, "£UIBK3", new UnlimitedStringValue(funObj.getObj3() != null && funObj.getObj3().getK() != null ? funObj.getObj3().getK() : ""));
        entry.setFieldValue(UIBDS, "£UIBPA", new UnlimitedStringValue(funObj.getP() != null ? funObj.getP() : ""));
        entry.setFieldValue(UIBDS, "£UIBT4", new UnlimitedStringValue(funObj.getObj4() != null && funObj.getObj4().getT() != null ? funObj.getObj4().getT() : ""));
        entry.setFieldValue(UIBDS, "£UIBP4", new UnlimitedStringValue(funObj.getObj4() != null && funObj.getObj4().getP() != null ? funObj.getObj4().getP() : ""));
        entry.setFieldValue(UIBDS, "£UIBK4", new UnlimitedStringValue(funObj.getObj4() != null && funObj.getObj4().getK() != null ? funObj.getObj4().getK() : ""));
        entry.setFieldValue(UIBDS, "£UIBT5", new UnlimitedStringValue(funObj.getObj5() != null && funObj.getObj5().getT() != null ? funObj.getObj5().getT() : ""));
        entry.setFieldValue(UIBDS, "£UIBP5", new UnlimitedStringValue(funObj.getObj5() != null && funObj.getObj5().getP() != null ? funObj.getObj5().getP() : ""));
        entry.setFieldValue(UIBDS, "£UIBK5", new UnlimitedStringValue(funObj.getObj5() != null && funObj.getObj5().getK() != null ? funObj.getObj5().getK() : ""));
        entry.setFieldValue(UIBDS, "£UIBT6", new UnlimitedStringValue(funObj.getObj6() != null && funObj.getObj6().getT() != null ? funObj.getObj6().getT() : ""));
        entry.setFieldValue(UIBDS, "£UIBP6", new UnlimitedStringValue(funObj.getObj6() != null && funObj.getObj6().getP() != null ? funObj.getObj6().getP() : ""));
        entry.setFieldValue(UIBDS, "£UIBK6", new UnlimitedStringValue(funObj.getObj6() != null && funObj.getObj6().getK() != null ? funObj.getObj6().getK() : ""));
        entry.setFieldValue(UIBDS, "£UIBSG", new UnlimitedStringValue(funObj.getSG() != null ? funObj.getSG() : ""));
        entry.setFieldValue(UIBDS, "£UIBSS", new UnlimitedStringValue(funObj.getSS() != null ? funObj.getSS() : ""));
        entry.setFieldValue(UIBDS, "£UIBD1", new UnlimitedStringValue(funObj.getINPUT() != null ? funObj.getINPUT() : ""));

        // The returned map is what dispatch passes to JarikoCaller.call as the program's entry
        // values.
        return entry.getParams();
    }

    /**
     * Builds the file name from the user's app and today's date in yyyyMMdd form, so app "X"
     * writes to "X-yyyyMMdd.tsv" under the base path, one file per app per day.
     */
    private void writeTsvForStatisticsFun(String fun, boolean statusExecution, long statementExecuted) throws IOException {
        Path basePath = new File(this.programCaller.getExecutionContext().getApp().getRpgle().getBasePathFunStatistics()).toPath();
        String filename = String.format("%s-%s", programCaller.getExecutionContext().getUser().getApp(), new SimpleDateFormat("yyyyMMdd").format(new Date()));
        File file = new File(basePath.toFile(), filename + ".tsv");
        // Creates the base directory and any missing parents on first use.
        if (!basePath.toFile().exists()) {
            Files.createDirectories(basePath);
        }
        // Checked before the FileWriter opens in append mode, because opening creates the file;
        // this tells the manager whether the file existed before this call.
        boolean isNew = !Files.exists(file.toPath());
        try (StatisticsFunTsvManager statisticsFunTsvManager = new StatisticsFunTsvManager(new FileWriter(file, true), fun, isNew)) {
            Long nStatements = statementExecuted;
            ArrayList<String> warnings = new ArrayList<>();
            // Outside develop mode the statement count is dropped (null) and a warning goes into
            // the row in its place.
            if (!this.programCaller.getExecutionContext().getApp().getDevelop()) {
                nStatements = null;
                warnings.add("If you set in your environment rpgle/basePathFunStatistics you have to set develop: true");
            }
            statisticsFunTsvManager.append(statusExecution, nStatements, warnings);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
