/*
 * Command-line entry point that runs one program file. main checks that exactly one argument names
 * an existing path. run then executes that file through Program, passing the
 * ProgramExecutorConcrete class name and a StdoutExecutionContext, and finally prints every
 * instruction result the context collected.
 */
package com.telbetix.runtimeproto.core;

import com.telbetix.dbnative.file.DBFile;
import com.telbetix.dbnative.file.RecordField;
import com.telbetix.dbnative.file.Result;
import com.telbetix.dbnative.sql.SQLDBMManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MainTest {

    public SQLDBMManager dbManager;
    public DBMemoryHandler dbMemoryHandler;
    public LinkedHashMap<String, DBFile> dbFiles = new LinkedHashMap<>();
    public LinkedHashMap<String, Result> results = new LinkedHashMap<>();
    public LinkedHashMap<String, String> variables = new LinkedHashMap<>();
    public LinkedHashMap<String, List<RecordField>> keys = new LinkedHashMap<>();
    public LinkedHashMap<String, Boolean> positioningResults = new LinkedHashMap<>();
    public List<ProgramInstructionsResults> programInstructionsResults = new ArrayList<>();
    public String libName;
    public ExecutionContext executionContext;


    private void run(File program) {
        try {


            executionContext = new StdoutExecutionContext();

            Program p = new Program();
            // The executor is passed by class name. The context gathers the results of each
            // instruction, and run prints them afterwards.
            p.execute(ProgramExecutorConcrete.class.getName(), executionContext, program);

        } catch (IOException e) {

            // Only IOException is caught. The failure is printed, the results of the instructions
            // run until then still are, and main still returns normally.
            e.printStackTrace();

        }
        //Dbgprint results
        executionContext.getProgramInstructionsResults().forEach(item -> System.out.println(item.toString()));
    }

    public static void main(String[] args) {

        MainTest m = new MainTest();


        // Any argument count other than one prints the usage and exits with status 1 before
        // anything runs.
        if (args.length != 1) {
            System.out.println("Source SPL file needed.");
            System.out.println("Usage: java -jar interpreter-runtime-core.jar \"/home/user/Foo/Test/Spl/Chain.txt\" ");
            java.lang.System.exit(1);
        }
        File program = new File(args[0]);
        // Only existence is checked, so a directory path also passes and reaches run.
        if(!program.exists()){
            System.out.println("File "+program.getAbsolutePath()+" does not exist");
            java.lang.System.exit(1);
        }else {

            System.out.println("Processing " + program.getAbsolutePath());
            m.run(program);

        }

    }



}
