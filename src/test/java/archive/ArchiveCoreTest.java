/*
 * Tests the archiving tools end to end. Each test creates its own databases through the
 * TestSupport helpers and writes properties files into the temporary home. It then starts a tool's
 * main class with run and checks the result by querying the databases or reading the logs the tool
 * left under home. PROCESS_ROWS seeds one small process graph whose four instances differ in
 * state, creation time and child rows, so each selection rule picks a different subset. Copy tests
 * use separate source and destination databases, while the cleaner test uses the single database
 * from singleDatabase.
 */
package archive;

import static archive.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveCoreTest {
    /**
     * JUnit gives each test its own fresh directory, so config files and logs from one test are
     * never seen by another.
     */
    @TempDir
    Path home;

    /**
     * Each string is one multi-row insert, run in order by exec. PI1 is closed (state 3), created
     * before the cutoff used below and has the full set of children. PI2 is still in state 1, and
     * PI3 is closed but created after the cutoff. PI4 is closed and old but has no activity, work
     * item or audit rows. AD9 points at PD9, which has no row, so a copy that follows PD1's
     * children must leave AD9 behind.
     */
    private static final String[] PROCESS_ROWS = {
        "insert into ProcessInstance(OID, contextOID, serialNumber, currentState, createdTime) values "
                + "('PI1', 'PC1', 'SN1', 3, '2012-01-10 00:00:00'), ('PI2', 'PC2', 'SN2', 1, '2012-01-10 00:00:00'),"
                + " ('PI3', 'PC3', 'SN3', 3, '2014-01-10 00:00:00'), ('PI4', 'PC4', 'SN4', 3, '2012-02-10 00:00:00')",
        "insert into ProcessContext(OID, containerOID, processPackageOID) values ('PC1', 'PI1', 'PP1'),"
                + " ('PC2', 'PI2', 'PP1'), ('PC3', 'PI3', 'PP1'), ('PC4', 'PI4', 'PP1')",
        "insert into ParticipantActivityInstance(OID, contextOID) values ('PAI1', 'PC1'), ('PAI2', 'PC2')",
        "insert into WorkItem(OID, containerOID, contextOID) values ('WI1', 'PAI1', 'PC1'), ('WI2', 'PAI2', 'PC2')",
        "insert into WorkAssignment(OID, workItemOID) values ('WA1', 'WI1'), ('WA2', 'WI2')",
        "insert into WorkStep(OID, containerOID, contextOID) values ('WS1', 'WI1', 'PC1')",
        "insert into ChangeProcessStateAudit(OID, sourceOID) values ('CA1', 'PI1')",
        "insert into LocalRelevantData(OID, containerOID, valueOID) values ('LD1', 'PC1', 'FI1')",
        "insert into FormInstance(OID, fieldValues) values ('FI1', '<Form/>'), ('FI2', '<Form/>')",
        "insert into ProcessPackage(OID, id) values ('PP1', 'Pkg')",
        "insert into ProcessPackage_ProcessDef(ProcessPackageOID, ProcessDefinitionOID) values ('PP1', 'PD1')",
        "insert into ProcessDefinition(OID, id) values ('PD1', 'Def')",
        "insert into ActivityDefinition(OID, id, containerOID) values ('AD1', 'ACT1', 'PD1'), ('AD9', 'ACT9', 'PD9')",
        "insert into TransitionDefinition(OID, containerOID) values ('TD1', 'PD1')"};

    @Test
    void replicationArchivesClosedInstancesBeforeTheDate() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        // archiveMaxProcesses=1 caps a run at one instance. Of the two closed instances before the
        // cutoff, PI1 and PI4, the test expects PI1, the earlier-created one.
        writeConf(home, "archive.properties", "beforeDate=2013/01/01\narchiveMaxProcesses=1\n");
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "MSSQLServer")) {
            exec(tSrc, PROCESS_ROWS);
            run(home, ReplicationProcessInst.class, "db.properties", "archive.properties");
            // The second identical run must neither duplicate PI1 nor move on to PI4: every
            // destination table below still holds exactly one row.
            run(home, ReplicationProcessInst.class, "db.properties", "archive.properties");
            assertEquals("PI1", query(tDst, "select OID from ProcessInstance"));
            assertEquals("PC1", query(tDst, "select OID from ProcessContext"));
            assertEquals("PAI1", query(tDst, "select OID from ParticipantActivityInstance"));
            assertEquals("WI1", query(tDst, "select OID from WorkItem"));
            assertEquals("WA1", query(tDst, "select OID from WorkAssignment"));
            assertEquals("WS1", query(tDst, "select OID from WorkStep"));
            assertEquals("CA1", query(tDst, "select OID from ChangeProcessStateAudit"));
            assertEquals("LD1", query(tDst, "select OID from LocalRelevantData"));
            assertEquals("FI1", query(tDst, "select OID from FormInstance"));
            // The link table has no OID column, so the whole row is read; query joins columns with
            // '|' and rows with ','.
            assertEquals("PP1|PD1", query(tDst, "select * from ProcessPackage_ProcessDef"));
            assertEquals("PD1", query(tDst, "select OID from ProcessDefinition"));
            // Only AD1 arrives, because AD9 belongs to PD9, which is not part of the copied
            // package.
            assertEquals("AD1", query(tDst, "select OID from ActivityDefinition"));
            assertEquals("TD1", query(tDst, "select OID from TransitionDefinition"));
            // Replication leaves the source untouched; all four instances are still there.
            assertEquals("4", query(tSrc, "select count(*) from ProcessInstance"));
            writeConf(home, "archive.properties", "archiveMaxProcesses=all\n");
            // A non-numeric limit fails while the tool parses it, and the tool's output carries
            // the standard NumberFormatException text 'For input string'.
            assertTrue(run(home, ReplicationProcessInst.class, "db.properties", "archive.properties").contains("For input string"));
            assertTrue(run(home, ReplicationProcessInst.class, "missing.properties").contains("not found"));
            // Neither failed run may change what the earlier runs wrote to the destination.
            assertEquals("PI1", query(tDst, "select OID from ProcessInstance"));
        }
    }

    @Test
    void closedInstancesAreChosenBySerialNumberAndExclusion() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        // No cutoff is set, so selection is by serial number alone. SN2 maps to PI2, which is not
        // closed and is dropped, leaving PI4 and PI3. These are listed by creation time, so PI4
        // comes first.
        writeConf(home, "archive.properties", "processID=SN2,SN3,SN4\n");
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "MSSQLServer")) {
            exec(tSrc, PROCESS_ROWS);
            run(home, ReplicationProcessInst.class, "db.properties", "archive.properties");
            assertEquals("PI4,PI3", query(tDst, "select OID from ProcessInstance order by createdTime"));
        }
    }

    @Test
    void deletingSourceRunsAndLogsTheGeneratedCommands() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        // The helper is built in this JVM rather than through run, so archive.home is set before
        // it is constructed; db.properties and the log checked below both live under this home.
        System.setProperty("archive.home", home.toString());
        JDBCHelper tHelper = new JDBCHelper("db.properties");
        try (Connection tSrc = connect(tSource, "MSSQLServer")) {
            exec(tSrc, PROCESS_ROWS);
            transInstance tTrans = new transInstance(tHelper);
            // The other filters are left empty, and PI3 is passed in the last set. The result
            // below shows PI3 kept although it is closed, while PI1 and PI4 are removed and open
            // PI2 stays.
            tTrans.loadClosedProcessInstance(null, -1, new java.util.HashSet(), java.util.Set.of("PI3"));
            // The date string becomes the prefix of the SQL log file name, which is read back
            // below.
            tTrans.transProcessInstance(true, false, "20130101");
            assertEquals("PI2,PI3", query(tSrc, "select OID from ProcessInstance order by OID"));
            // The contexts of the deleted instances go too, so deletion removes child rows as well
            // as the ProcessInstance row.
            assertEquals("PC2,PC3", query(tSrc, "select OID from ProcessContext order by OID"));
            assertTrue(readLog(home, "20130101_DeleteProcessInstance.sql").contains("Delete From ProcessInstance Where OID = 'PI1';"));
        } finally {
            // The helper is outside the try-with-resources, so it is released in finally even when
            // an assertion fails.
            tHelper.releaseResource();
        }
    }

    @Test
    void customPDCleanerRemovesUnusedActivities() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // Both closed instances use package CPP1, whose definition PD1 has three activities.
            // Only ACT1 and ACT3 have ParticipantActivityInstance rows, so ACT2 is the unused one.
            exec(tConn, "insert into ProcessInstance(OID, contextOID, createdTime, currentState) values ('PI1', 'PC1', '2012-01-10 00:00:00', 3),"
                            + " ('PI2', 'PC2', '2012-01-11 00:00:00', 3)",
                    "insert into ProcessContext(OID, processPackageOID) values ('PC1', 'CPP1'), ('PC2', 'CPP1')",
                    "insert into CustomProcessPackage(OID) values ('CPP1')",
                    "insert into ProcessPackage_ProcessDef(ProcessPackageOID, ProcessDefinitionOID) values ('CPP1', 'PD1')",
                    "insert into ProcessDefinition(OID) values ('PD1')",
                    "insert into ActivityDefinition(OID, id, containerOID, activityTypeOID, performerIds) values "
                            + "('AD1', 'ACT1', 'PD1', 'IMP1', 'P1'), ('AD2', 'ACT2', 'PD1', 'IMP2', 'P2'), ('AD3', 'ACT3', 'PD1', 'IMP3', 'P1')",
                    "insert into Implementation(OID) values ('IMP1'), ('IMP2'), ('IMP3')",
                    "insert into Tool(OID, containerOID) values ('T2', 'IMP2')",
                    "insert into ParticipantDefinition(OID, containerOID, id, participantType) values "
                            + "('PA1', 'PD1', 'P1', 'HUMAN'), ('PA2', 'PD1', 'P2', 'HUMAN')",
                    "insert into TransitionDefinition(OID, containerOID, fromActivityDefinitionId, toActivityDefinitionId) values ('TD1', 'PD1', 'ACT1', 'ACT2')",
                    "insert into ParticipantActivityInstance(OID, definitionId, contextOID) values ('PAI1', 'ACT1', 'PC1'), ('PAI2', 'ACT3', 'PC2')");
            // The second argument is the cutoff; both instances were created before it.
            run(home, CustomPDCleaner.class, "db.properties", "2013/01/01");
            // Worked case: AD2 is removed together with what only it uses. That means
            // Implementation IMP2 and Tool T2 under it, participant P2 performed only by AD2, and
            // TD1 because its target is ACT2. P1 survives because AD1 and AD3 still name it.
            assertEquals("AD1,AD3", query(tConn, "select OID from ActivityDefinition order by OID"));
            assertEquals("IMP1,IMP3", query(tConn, "select OID from Implementation order by OID"));
            assertEquals("PA1", query(tConn, "select OID from ParticipantDefinition"));
            assertEquals("", query(tConn, "select OID from TransitionDefinition"));
            assertEquals("", query(tConn, "select OID from Tool"));
        }
    }

    @Test
    void fileListerWritesEveryFileUnderTheFolder() throws Exception {
        // Files at two depths show that the lister walks into subdirectories and writes full paths
        // to filelist.txt.
        Path tDir = Files.createDirectories(home.resolve("files/sub"));
        Files.write(tDir.resolve("a.txt"), new byte[0]);
        Files.write(home.resolve("files/b.txt"), new byte[0]);
        run(home, FileLister.class, home.resolve("files").toString());
        String tList = readLog(home, "filelist.txt");
        assertTrue(tList.contains(tDir.resolve("a.txt").toString()) && tList.contains(home.resolve("files/b.txt").toString()), tList);
    }
}
