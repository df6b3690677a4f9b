/*
 * Checks the small standalone tools: console-only programs, SQL file runners on the source or
 * destination database, and reports over seeded rows. Each test runs a tool's main with run in the
 * temporary home and checks the captured output together with the database state.
 */
package archive;

import static archive.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirstToolsTest {
    @TempDir
    Path home;

    @Test
    void plainToolsPrintTheirLines() throws Exception {
        String tHello = run(home, HelloWorld.class);
        // The console output must carry non-ASCII text intact.
        assertTrue(tHello.contains("Hello World") && tHello.contains("廣告網"), tHello);
        String tMap = run(home, TestMap.class);
        assertTrue(tMap.contains("Contain key '1'") && tMap.contains("Contain value 'b'"), tMap);
        // 'a' must not be reported as a key, while 'b' is reported as a value.
        assertFalse(tMap.contains("Contain key 'a'"), tMap);
        assertTrue(run(home, converTime.class).contains("a:"));
    }

    @Test
    void dbDeleterRunsEachStatementOnSource() throws Exception {
        String tDb = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tDb, tDb));
        // The '(1/2)' progress line shows the file is taken as two statements run in file order.
        // The second removes PC1 only because the first has already deleted PI1.
        writeConf(home, "delete.sql", "Delete From ProcessInstance Where OID = 'PI1';\n"
                + "Delete From ProcessContext Where containerOID not in (Select OID From ProcessInstance);\n");
        try (Connection tConn = connect(tDb, "MSSQLServer")) {
            exec(tConn, "insert into ProcessInstance(OID, contextOID) values ('PI1', 'PC1'), ('PI2', 'PC2')",
                    "insert into ProcessContext(OID, containerOID) values ('PC1', 'PI1'), ('PC2', 'PI2')");
            String tOut = run(home, DBDeleter.class, "db.properties", "delete.sql");
            assertTrue(tOut.contains("SQL:Delete From ProcessInstance Where OID = 'PI1'(1/2)") && !tOut.contains("SQLException"), tOut);
            assertEquals("PI2", query(tConn, "select OID from ProcessInstance"));
            assertEquals("PC2", query(tConn, "select OID from ProcessContext"));
            // Without the SQL file argument the tool must report that it cannot load the file.
            assertTrue(run(home, DBDeleter.class, "db.properties").contains("SQLException Can not load SQL file."));
        }
    }

    @Test
    void reIndexRunsTheFileAsOneBatchOnDes() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        writeConf(home, "reindex.sql", "create index ix_fu on Functions(occupantOID);\n"
                + "update Functions set isMain = 1 where OID = 'f1';\n");
        try (Connection tConn = connect(tDes, "MSSQLServer")) {
            exec(tConn, "insert into Functions(OID, isMain) values ('f1', 0), ('f2', 0)");
            // ReIndex runs on the destination; the count line reports both statements, and the
            // index lookup shows the DDL ran as well as the update.
            String tOut = run(home, ReIndex.class, "db.properties", "reindex.sql");
            assertTrue(tOut.contains("Total excute 2 statement(s)."), tOut);
            assertEquals("f1|1,f2|0", query(tConn, "select OID, isMain from Functions order by OID"));
            assertEquals("1", query(tConn, "select count(*) from INFORMATION_SCHEMA.INDEXES where INDEX_NAME = 'ix_fu'"));
        }
    }

    @Test
    void sqlTypesGetterPrintsTheTypeOfTestA() throws Exception {
        // The tool gets no arguments, so the test prepares a database named NaNa. Test is
        // recreated with a CLOB column, whose java.sql.Types code is 2005.
        newDatabase("NaNa", "MSSQLServer");
        try (Connection tConn = connect("NaNa", "MSSQLServer")) {
            exec(tConn, "drop table Test", "create table Test (A clob)");
        }
        assertTrue(run(home, SQLTypesGetter.class).contains("Type value:2005"));
    }

    @Test
    void testJDBCDriverPrintsTheActivitiesOfItsContainer() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // Only rows whose containerOID equals the fixed value the tool asks for are printed;
            // a2 is the negative case.
            exec(tConn, "insert into ActivityDefinition(OID, containerOID) values "
                    + "('a1', '008df82fc96410048568f410e305f981'), ('a2', 'other')");
        }
        String tOut = run(home, TestJDBCDriver.class, "db.properties");
        assertTrue(tOut.contains("OID: a1"), tOut);
        assertFalse(tOut.contains("OID: a2"), tOut);
        assertTrue(run(home, TestJDBCDriver.class, "missing.properties").contains("Connection File missing.properties not found"));
    }

    @Test
    void checkUpdateFormListsLatestFormsToUpdate() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // c1's lastVersion is 2, so d2 is the current F1 form. d2 holds 'persistentType' and
            // 'active-column', and it is reported in both modes. d1 is an older version, and d3
            // has neither marker.
            exec(tConn, "insert into FormDefinitionCmItem(OID, lastVersion) values ('c1', 2), ('c2', 1)",
                    "insert into FormDefinition(OID, id, formDefinitionName, containerOID, version, defSerialize, script)"
                            + " values ('d1', 'F1', 'One', 'c1', 1, 'persistentType', ''),"
                            + " ('d2', 'F1', 'One', 'c1', 2, 'persistentType', 'x.active-column-y'),"
                            + " ('d3', 'F2', 'Two', 'c2', 1, 'plain', '')");
        }
        String tDef = run(home, checkUpdateForm.class, "db.properties");
        assertTrue(tDef.contains("F1--One  version 2") && tDef.contains("Total  1 forms must update."), tDef);
        String tScript = run(home, checkUpdateForm.class, "db.properties", "script");
        assertTrue(tScript.contains("F1--One  version 2") && tScript.contains("Total  1 forms must update."), tScript);
    }
}
