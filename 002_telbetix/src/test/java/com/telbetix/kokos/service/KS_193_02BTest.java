/*
 * Runs the table functions of KS_193_02B against a real database schema. A one-time setup rebuilds
 * schema ks_193_02b with three rows. Each test then sends a FUN string through
 * ExampleMe.executeFun and checks the JSON answer. TAB.REA reads rows and TAB.STR reads column
 * structure; both take the table name from object 1 and the schema from object 2. Object 3 picks
 * another database, and error answers are read as message text through ExampleMe.message.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The table ks_193_02b.items in the database of the app's default relational data source
 * (PostgreSQL on 127.0.0.1, see .ci/run).
 */
class KS_193_02BTest {

    /**
     * Runs once before every test, so all tests share the same three rows; a test that wrote to
     * the table would break the row assertions of the others.
     */
    @BeforeAll
    static void createTable() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/telbetix?user=telbetix&password=telbetix");
             Statement statement = connection.createStatement()) {
            // Dropping with CASCADE first lets a rerun start from an empty schema, even if an
            // earlier run left the table behind.
            statement.execute("DROP SCHEMA IF EXISTS ks_193_02b CASCADE");
            statement.execute("CREATE SCHEMA ks_193_02b");
            statement.execute("CREATE TABLE ks_193_02b.items (code varchar(10), qty integer)");
            statement.execute("INSERT INTO ks_193_02b.items VALUES ('A', 1), ('B', 2), ('C', 3)");
        }
    }

    @Test
    void rowsUpToTheLimitFromTheDataSourceDatabase() throws Exception {
        // LIMIT(2) in INPUT caps the read, so of rows A, B and C only the first two are answered;
        // the rows flatten cell by cell to A, 1, B, 2.
        JsonNode answer = executeFun("demo", "F(EXB;KS_193_02B;TAB.REA) 1(;;items) 2(;;ks_193_02b) INPUT(LIMIT(2))");
        assertEquals(List.of("code", "qty"), answer.get("columns").findValuesAsText("name"));
        assertEquals(List.of("A", "1", "B", "2"), answer.get("rows").findValuesAsText("value"));
    }

    @Test
    void structureOfTheTable() throws Exception {
        JsonNode rows = executeFun("demo", "F(EXB;KS_193_02B;TAB.STR) 1(;;items) 2(;;ks_193_02b)").get("rows");
        // Each column answers name, type and size: varchar(10) reports 10, and integer is reported
        // as int4 with size 11.
        assertEquals(List.of("code", "varchar", "10", "qty", "int4", "11"), rows.findValuesAsText("value"));
    }

    @Test
    void missingTableOrNamesAnswerTheirError() throws Exception {
        // A missing table comes back as the database error text behind a fixed prefix, with the
        // position included.
        assertEquals("An unexpected error occurred during processing: ERROR: relation \"ks_193_02b.nope\" does not exist\n  Position: 15",
                message(executeFun("demo", "F(EXB;KS_193_02B;TAB.REA) 1(;;nope) 2(;;ks_193_02b)")));
        // Object 3 set to postgres runs the lookup in that database, where the schema is absent,
        // so a table that exists in the default database still gets the relation error.
        assertEquals("An unexpected error occurred during processing: ERROR: relation \"ks_193_02b.items\" does not exist\n  Position: 15",
                message(executeFun("demo", "F(EXB;KS_193_02B;TAB.STR) 1(;;items) 2(;;ks_193_02b) 3(;;postgres)")));
        // The database name is read as given, each of its characters included.
        assertEquals("An unexpected error occurred during processing: FATAL: database \"q1+q2\" does not exist",
                message(executeFun("demo", "F(EXB;KS_193_02B;TAB.STR) 1(;;items) 2(;;ks_193_02b) 3(;;q1+q2)")));
        // Without object 2 the function fails its own name check and answers the required-names
        // message, not a database error.
        assertEquals("Table (OBJ 1) and Schema (OBJ 2) names are required.", message(executeFun("demo", "F(EXB;KS_193_02B;TAB.REA) 1(;;items)")));
    }
}
