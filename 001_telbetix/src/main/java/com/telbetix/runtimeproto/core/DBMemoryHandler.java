/*
 * Builds in-memory HSQLDB tables from classpath CSV files and opens them as DBFile objects for
 * record access. The constructor feeds one connection configuration to both a file factory and an
 * admin manager. createAndPopulateTable then uses the inherited csvToTable and createFile,
 * registers the metadata, opens the file and writes the data rows into it. Row 0 of the converted
 * table is the header: its keys give the field list, and populate skips it. The private chain_
 * methods and main run this flow on sample tables and print expected and actual values side by
 * side.
 */
package com.telbetix.runtimeproto.core;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.dbnative.file.DBFile;
import com.telbetix.dbnative.file.Record;
import com.telbetix.dbnative.file.RecordField;
import com.telbetix.dbnative.file.Result;
import com.telbetix.dbnative.manager.DBFileFactory;
import com.telbetix.dbnative.model.Field;
import com.telbetix.dbnative.model.FileMetadata;
import com.telbetix.dbnative.sql.SQLDBMManager;
import com.telbetix.runtimeproto.core.create.CreateFile;
import com.telbetix.runtimeproto.core.nativeaccess.NativeAccessConfigFactory;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DBMemoryHandler extends CreateFile implements AutoCloseable{

    /**
     * Both this and adminManager are built from the same ConnectionConfig, so the files opened
     * here and the metadata the manager registers share one connection setup.
     */
    private final DBFileFactory fileFactory;
    private final SQLDBMManager adminManager;
    /**
     * Holds the metadata of the latest createAndPopulateTable call or setFileMetadata value.
     * openFile does not change it.
     */
    private FileMetadata fileMetadata; 

    public DBMemoryHandler() {
        //1. create connection
        ConnectionConfig connectionConfig =
                new ConnectionConfig("*",
                        "jdbc:hsqldb:mem:TEST",
                        "user", "pass", "org.hsqldb.jdbcDriver", null, new HashMap<>());
        DBNativeAccessConfig nativeAccessConfig = NativeAccessConfigFactory.getInstance(Arrays.asList(connectionConfig), true);
        // The lambda passed here returns its input unchanged.
        fileFactory = new DBFileFactory(nativeAccessConfig, s -> s);
        //2. create admin manager
        adminManager = new SQLDBMManager(connectionConfig);
    }

    /**
     * Create&Populate table from CSV file ('tableName.csv)
     * @param tableName
     * @param primaryKey
     * @return DBFile
     */
    public DBFile createAndPopulateTable(String tableName, List<String> primaryKey) {
        //Load test data
        URL csv = getClass().getResource("/csv/"+tableName+".csv");
        //CSV to "table" conversion
        LinkedHashMap<Long, LinkedHashMap<Field, RecordField>> table = csvToTable(csv);
        //create metadata
        FileMetadata metadata = new FileMetadata(tableName, tableName.substring(0, 6)+"R", getFields(table.get(0l)), primaryKey);
        //create physical table
        try {
            // The record format name built above is the first six characters plus R, so TSTTAB
            // gives TSTTABR and MUNICIPALITY gives MUNICIR. A name shorter than six characters
            // throws StringIndexOutOfBoundsException before this call. If the CSV resource is
            // missing, getResource has returned null and that null is what reaches csvToTable and
            // createFile.
            createFile(metadata, fileFactory, adminManager, tableName, csv);
        } catch (SQLException e) {
            // Without its table the file is neither registered, opened nor populated.
            throw new IllegalStateException("Table " + tableName + " not created", e);
        }
        //Register fileMetadata in administration system
        adminManager.registerMetadata(metadata, true);
        //Keep the memory fileMetadata
        this.fileMetadata = metadata;
        //> DBFile by fileFactory
        DBFile dBFile =  fileFactory.open(tableName, metadata);
        //Populate memory file
        populate(table, dBFile);
        // The returned file is already registered and holds every CSV data row.
        return dBFile;
    }

    /**
     * Writes each data row as one Record whose fields follow the row's column order. Rows go in
     * CSV order because the map is a LinkedHashMap.
     */
    private void populate(LinkedHashMap<Long, LinkedHashMap<Field, RecordField>> table, DBFile dBFile){

        //dump table content
        table.forEach((rowNr, row) -> {
            // rowNr is a Long compared with the primitive 0l, so it is unboxed and compared by
            // value. Row 0 is the header used for the metadata and is never written.
            if(rowNr != 0l) {
                Record record = new Record();
                row.forEach((dBfield, recordField) -> {
                    record.add(recordField);
                });
                //write in memory table
                dBFile.write(record);
            }
        });
    }

    /**
     * open File by metadata
     * @param tableName
     * @param _fileMetadata
     * @return
     */
    public DBFile openFile(String tableName, FileMetadata _fileMetadata){
        // Only opens the file. Unlike createAndPopulateTable, it neither registers the metadata
        // nor updates fileMetadata.
        return fileFactory.open(tableName, _fileMetadata);
    }


    @Override
    public void close(){
        // The file factory is closed before the admin manager. Through try-with-resources, main
        // reaches this even when a test throws.
        fileFactory.close();
        adminManager.close();
    }

    //Metadata is created from first 'table' element (cont_##long##, where ##long## = 0)
    private List<Field> getFields(LinkedHashMap<Field, RecordField> header) {
        // Fields keep the header's column order, the same order populate uses to add RecordFields,
        // so the metadata and the records line up.
        List<Field> fields = new ArrayList<>();
        header.forEach((dbField, recordField)-> {
            fields.add(dbField);
        });
        return fields;
    }

    private void tableToString(LinkedHashMap<Long, LinkedHashMap<Field, RecordField>> table){
        System.out.println("Memory table content:");
        //dump table content
        table.forEach((rowNr, row)->{
            System.out.println(">> Row #"+rowNr);
            row.forEach((dBfield, recordField)->{
                System.out.println(">>>> Recordfield name="+recordField.getName()+" value="+recordField.getValue());
            });
        });
    }

    /*
    *
    * TESTS
    *
    * */
    private void chain_TSTTAB(){
        String tableName = "TSTTAB";
        List<String> primaryKey = new ArrayList<>();
        primaryKey.add("TSTFLDCHR");
        //Create & populate table by metadata
        DBFile table = createAndPopulateTable(tableName, primaryKey);
        //Chain
        Result result = table.chain(Arrays.asList("XXX"));
        // The checks are only printed as expected and actual values. Nothing compares them or
        // fails the run.
        System.out.println("Chain on "+tableName+" with key: TSTFLDCHR=XXX ");
        System.out.println(">>> TSTFLDCHR must be XXX, is: "+result.getRecord().get("TSTFLDCHR"));
        System.out.println(">>> TSTFLDNBR must be 123.45, is: "+result.getRecord().get("TSTFLDNBR"));
    }

    private void chain_TST2TAB(){
        String tableName = "TST2TAB";
        List<String> primaryKey = new ArrayList<>();
        primaryKey.add("TSTFLDCHR");
        // The chain values are given in this same order: ABC for TSTFLDCHR, then 12.00 for
        // TSTFLDNBR.
        primaryKey.add("TSTFLDNBR");
        //Create & populate table by metadata
        DBFile table = createAndPopulateTable(tableName, primaryKey);
        //Chain
        Result result = table.chain(Arrays.asList("ABC", "12.00"));
        System.out.println("Chain on "+tableName+" with key: TSTFLDCHR=ABC, TSTFLDNBR=12.00 ");
        System.out.println(">>> TSTFLDCHR must be ABC, is: "+result.getRecord().get("TSTFLDCHR"));
        System.out.println(">>> TSTFLDNBR must be 12.00, is: "+result.getRecord().get("TSTFLDNBR"));
        System.out.println(">>> DESTST must be ABC12, is: "+result.getRecord().get("DESTST"));
    }

    private void chain_MUNICIPALITY(){
        String tableName = "MUNICIPALITY";
        List<String> primaryKey = new ArrayList<>();
        primaryKey.add("NAZ");
        //Create & populate table by metadata
        DBFile table = createAndPopulateTable(tableName, primaryKey);
        //Chain
        Result result = table.chain(Arrays.asList("IT"));
        System.out.println("Chain on "+tableName+" with key: NAZ=IT ");
        System.out.println(">>> CAP must be 67030, is: "+result.getRecord().get("CAP"));
        System.out.println(">>> PREF must be 0864, is: "+result.getRecord().get("PREF"));
    }

    private void chain_SMALLMUNICIPALITY(){
        String tableName = "SMALLMUNICIPALITY";
        List<String> primaryKey = new ArrayList<>();
        primaryKey.add("NAZ");
        primaryKey.add("REG");
        primaryKey.add("PROV");
        // The four chain values below follow this key order: NAZ, REG, PROV, CITTA.
        primaryKey.add("CITTA");
        //Create & populate table by metadata
        DBFile table = createAndPopulateTable(tableName, primaryKey);
        //Chain
        Result result = table.chain(Arrays.asList("IT", "ABR", "AQ", "ACCIANO"));
        System.out.println("Chain on "+tableName+" with key: NAZ=IT, REG=ABR, PROV=AQ, CITTA=ACCIANO ");
        System.out.println(">>> CAP must be 67020, is: "+result.getRecord().get("CAP"));
        System.out.println(">>> PREF must be 0864, is: "+result.getRecord().get("PREF"));
        System.out.println(">>> COMUNE must be A018, is: "+result.getRecord().get("COMUNE"));
        System.out.println(">>> ISTAT must be 066001, is: "+result.getRecord().get("ISTAT"));
    }

    public static void main(String[] args) {

        // All four tests share one handler, so every table is created through the same connection
        // setup, and fileMetadata ends up holding SMALLMUNICIPALITY's metadata.
        try(DBMemoryHandler handler = new DBMemoryHandler()) {
            //TSTTAB
            handler.chain_TSTTAB();
            //TST2TAB
            handler.chain_TST2TAB();
            //MUNICIPALITY
            handler.chain_MUNICIPALITY();
            //SMALLMUNICIPALITY
            handler.chain_SMALLMUNICIPALITY();
        }

    }

    /**
     * Returns null until createAndPopulateTable or setFileMetadata has run.
     */
    public FileMetadata getFileMetadata() {
        return fileMetadata;
    }

    public void setFileMetadata(FileMetadata fileMetadata) {
        this.fileMetadata = fileMetadata;
    }

}
