/*
 * Checks the tools that refactor process definitions and repair data of running processes. Each
 * test seeds a database, runs one tool and checks database rows, the returned text or SQL files
 * read back with readLog from the home directory. Some tools change the database only when given
 * an extra argument and otherwise just write or print SQL, so several tests check both the file
 * and the unchanged rows. count tallies statements or inserts in those files.
 */
package archive;

import static archive.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessToolsTest {
    @TempDir
    Path home;

    /**
     * split with limit -1 keeps trailing empty parts, so n occurrences always give n+1 parts. For
     * example, "a;\nb;\n" split on ";\n" gives "a", "b" and "", so the result is 2. Pattern.quote
     * makes characters such as '(' match literally.
     */
    private static int count(String pText, String pPart) {
        return pText.split(java.util.regex.Pattern.quote(pPart), -1).length - 1;
    }

    @Test
    void applicationReFactoryWritesAndRunsItsSql() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // FT1 and FT2 share formDefinitionId F1, and FT2 is the one that parameters and data
            // definitions use.
            exec(tConn, "insert into FormType(OID, formDefinitionId) values ('FT1', 'F1'), ('FT2', 'F1')",
                    "insert into FormalParameter(OID, containerOID, dataTypeOID) values ('FP1', 'PD1', 'FT2')",
                    "insert into RelevantDataDefinition(OID, dataTypeOID) values ('RD1', 'FT2')",
                    "insert into ByValueParameter(dataTypeOID) values ('FT2')",
                    "insert into LocalRelevantData(OID, dataTypeOID) values ('LD1', 'FT1')",
                    "insert into WebApplication(OID, id, globalApplication, isDefault) values ('WebApplicationDefinition1', 'DefaultWeb', 0, 0),"
                            + " ('APP1', 'AppA', 0, 0), ('APP2', 'AppB', 0, 0), ('APP3', 'AppA', 0, 0), ('APP4', 'AppD', 0, 0)",
                    "insert into ProcessPackage(OID, headerOID, id) values ('PP1', 'H1', 'P1'), ('PP2', 'H2', 'P2')",
                    "insert into CustomProcessPackage(OID, headerOID, id) values ('CPP1', 'H1', 'P1c')",
                    "insert into ProcessPackage_ProcessDef(ProcessPackageOID, ProcessDefinitionOID) values ('PP1', 'PD1'), ('CPP1', 'CPD1'),"
                            + " ('PP2', 'PD2'), ('PP2', 'PD3')",
                    "insert into ProcessDefinition(OID, id) values ('PD1', 'P1'), ('CPD1', 'P1'), ('PD2', 'Q1'), ('PD3', 'Q2')",
                    "insert into ActivityDefinition(OID, containerOID, activityTypeOID) values ('AD1', 'PD1', 'IMPL1'), ('AD2', 'PD2', 'IMPL2')",
                    "insert into Tool(OID, containerOID, applicationDefinitionId) values ('T1', 'IMPL1', 'AppA'), ('T2', 'IMPL2', 'AppX')",
                    "insert into IAppDefContainer_AppDef(IAppDefContainerOID, ApplicationDefinitionOID) values ('PD1', 'APP1'), ('PD1', 'APP2'), ('CPD1', 'APP3'),"
                            + " ('PD3', 'APP4')");
            run(home, ApplicationReFactory.class, "db.properties", "true");
            // CPD1's link to APP3 now points to APP1, the other AppA. PD1's link to APP2 is gone,
            // and PD3 keeps APP4.
            assertEquals("CPD1|APP1,PD1|APP1,PD3|APP4", query(tConn, "select * from IAppDefContainer_AppDef order by 1"));
            // APP2 and APP3 are deleted, while WebApplicationDefinition1 stays even though no
            // definition links to it.
            assertEquals("APP1,APP4,WebApplicationDefinition1", query(tConn, "select OID from WebApplication order by OID"));
            // FT2 is removed and its references now point to FT1.
            assertEquals("FT1", query(tConn, "select OID from FormType"));
            assertEquals("FT1", query(tConn, "select dataTypeOID from FormalParameter"));
            // The SQL file name starts with the current date in yyyyMMdd form.
            String tFile = readLog(home, new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_OrgApplication.sql");
            // The file must hold exactly 16 statements, each ending in ";\n".
            assertEquals(16, count(tFile, ";\n"), tFile);
        }
    }

    @Test
    void decisionRuleReFactorySharesTheStandardList() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // CPP1 shares header H1 with PP1, so CPD1 is the custom copy of PD1. Both hold
            // activity ACT1, which uses its own rule list: DRL1 in the standard definition and
            // DRL2 in the custom one.
            exec(tConn, "insert into ProcessPackage(OID, headerOID, id) values ('PP1', 'H1', 'P1')",
                    "insert into CustomProcessPackage(OID, headerOID) values ('CPP1', 'H1')",
                    "insert into ProcessPackage_ProcessDef(ProcessPackageOID, ProcessDefinitionOID) values ('PP1', 'PD1'), ('CPP1', 'CPD1')",
                    "insert into ProcessDefinition(OID, id) values ('PD1', 'P1'), ('CPD1', 'P1')",
                    "insert into ActivityDefinition(OID, id, containerOID, decisionRuleListOID) values ('AD1', 'ACT1', 'PD1', 'DRL1'), ('CAD1', 'ACT1', 'CPD1', 'DRL2')",
                    "insert into DecisionRuleList(OID) values ('DRL1'), ('DRL2')",
                    "insert into DecisionLevel(OID, containerOID) values ('DL1', 'DRL1'), ('DL2', 'DRL2')",
                    "insert into DecisionCondition(OID, containerOID) values ('DC1', 'DRL1'), ('DC2', 'DRL2')",
                    "insert into DecisionRule(OID, decisionLevelOID, decisionConditionOID) values ('DR1', 'DL1', 'DC1'), ('DR2', 'DL2', 'DC2')");
            run(home, DecisionRuleReFactory.class, "db.properties", "true");
            // The custom activity now uses the standard list DRL1.
            assertEquals("DRL1", query(tConn, "select decisionRuleListOID from ActivityDefinition where OID = 'CAD1'"));
            // listagg joins each table's OIDs into one value, so each column shows that only the
            // DRL1 chain remains and the DRL2 chain is deleted.
            assertEquals("DRL1|DL1|DC1|DR1", query(tConn, "select (select listagg(OID) from DecisionRuleList), (select listagg(OID) from DecisionLevel),"
                    + " (select listagg(OID) from DecisionCondition), (select listagg(OID) from DecisionRule)"));
            String tFile = readLog(home, new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_OrgDecisionRuleList.sql");
            // The file must hold exactly 8 statements.
            assertEquals(8, count(tFile, ";\n"), tFile);
        }
    }

    @Test
    void cleanDecisionRuleListPrintsAndRunsItsUpdatesWithY() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // Rule R1 pairs DL1, which is held by XX, with DC1 of DRL1. Rule R3 pairs DL3 of DRL1
            // with DC3, which is held by YY.
            exec(tConn, "insert into DecisionRuleList(OID) values ('DRL1')",
                    "insert into DecisionCondition(OID, containerOID) values ('DC1', 'DRL1'), ('DC3', 'YY')",
                    "insert into DecisionLevel(OID, containerOID) values ('DL1', 'XX'), ('DL3', 'DRL1')",
                    "insert into DecisionRule(OID, decisionLevelOID, decisionConditionOID) values ('R1', 'DL1', 'DC1'), ('R3', 'DL3', 'DC3')");
            String tOut = run(home, CleanDecisionRuleList.class, "db.properties");
            // Without "Y" the update to move DL1 under DRL1 is only printed.
            assertTrue(tOut.contains("Update DecisionLevel set containerOID = 'DRL1' where OID = 'DL1'"), tOut);
            // DL1 is still under XX, so the printed update has not been run.
            assertEquals("XX", query(tConn, "select containerOID from DecisionLevel where OID = 'DL1'"));
            run(home, CleanDecisionRuleList.class, "db.properties", "Y");
            assertEquals("DRL1", query(tConn, "select containerOID from DecisionLevel where OID = 'DL1'"));
            // With "Y" both stray parts move to the list their rule's other part belongs to.
            assertEquals("DRL1", query(tConn, "select containerOID from DecisionCondition where OID = 'DC3'"));
        }
    }

    @Test
    void insertWorkStepWritesTheMissingSteps() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // WI1 is a work item in state 3 of instance PAI1, which runs ACT1. ACT1's
            // implementation IMPL1 has two tools with toolIndex 0 and 1.
            exec(tConn, "insert into ProcessContext(OID, processPackageOID) values ('CTX1', 'PP1')",
                    "insert into ProcessPackage_ProcessDef(ProcessPackageOID, ProcessDefinitionOID) values ('PP1', 'PD1')",
                    "insert into ActivityDefinition(OID, id, containerOID, activityTypeOID) values ('AD1', 'ACT1', 'PD1', 'IMPL1')",
                    "insert into Tool(OID, id, containerOID, toolIndex) values ('T1', 'tool1', 'IMPL1', 0), ('T2', 'tool2', 'IMPL1', 1)",
                    "insert into ParticipantActivityInstance(OID, contextOID, definitionId) values ('PAI1', 'CTX1', 'ACT1')",
                    "insert into WorkItem(OID, currentState, containerOID, contextOID) values ('WI1', 3, 'PAI1', 'CTX1')");
            run(home, InsertWorkStep.class, "db.properties");
            String tFile = readLog(home, "InsertWorkStepSQL.sql");
            assertEquals(2, count(tFile, "Insert into WorkStep"), tFile);
            // One insert per tool, and the last value in each insert is that tool's toolIndex.
            assertTrue(tFile.contains("VALUES (") && tFile.contains(",1, 'tool1', 'WI1', 1, 'CTX1', 0, 0,0)")
                    && tFile.contains(",1, 'tool2', 'WI1', 1, 'CTX1', 0, 0,1)"), tFile);
            // The empty result shows the steps are only written to the file, not inserted.
            assertEquals("", query(tConn, "select OID from WorkStep"));
            assertTrue(run(home, InsertWorkStep.class, "missing.properties").contains("not found"));
        }
    }

    @Test
    void insertWorkItemWritesTheMissingItems() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // PI1 is in state 1 with two activity instances in CTX1. PI2 is in state 3 with one in
            // CTX2.
            exec(tConn, "insert into ProcessInstance(OID, contextOID, currentState, requesterOID) values ('PI1', 'CTX1', 1, 'U1'), ('PI2', 'CTX2', 3, 'U2')",
                    "insert into ParticipantActivityInstance(OID, contextOID, createdTime) values ('PAI1', 'CTX1', '2012-01-01 08:00:00'),"
                            + " ('PAI2', 'CTX1', '2012-01-01 09:00:00'), ('PAI3', 'CTX2', '2012-01-02 00:00:00')");
            run(home, InsertWorkItem.class, "db.properties");
            String tFile = readLog(home, "InsertWorkItemSQL.sql");
            assertEquals(2, count(tFile, "Insert into WorkItem"), tFile);
            assertEquals(1, count(tFile, "Insert into WorkAssignment"), tFile);
            // The file must contain this literal Chinese text.
            assertTrue(tFile.contains("填表人"), tFile);
            String tList = readLog(home, "ProcessInstance.txt");
            // The list names every process and ends with the total, spelled "Tatal" as the tool
            // writes it.
            assertTrue(tList.contains("ProcessOID=PI1") && tList.contains("ProcessOID=PI2") && tList.contains("Tatal Process=2"), tList);
            assertTrue(run(home, InsertWorkItem.class, "missing.properties").contains("not found"));
        }
    }

    @Test
    void insertALLWorkItemCopiesTheReferenceItem() throws Exception {
        try (Connection tConn = singleDatabase(home, "Oracle")) {
            // PI_E and PI_C run the same definition P1 for the same requester. PI_C's activity
            // instances already have work items, and PI_E's do not.
            exec(tConn, "insert into ProcessInstance(OID, contextOID, requesterOID, relationalManOID, processDefinitionId, createdTime) values "
                            + "('PI_E', 'CTX_E', 'U1', 'M1', 'P1', timestamp '2012-03-01 00:00:00'), ('PI_C', 'CTX_C', 'U1', 'M1', 'P1', timestamp '2012-01-15 00:00:00')",
                    "insert into ParticipantActivityInstance(OID, contextOID, definitionId, currentState, createdTime) values "
                            + "('PAI_E1', 'CTX_E', 'ACT1', 3, timestamp '2012-03-01 08:00:00'), ('PAI_C1', 'CTX_C', 'ACT1', 3, timestamp '2012-01-15 08:00:00'),"
                            + " ('PAI_E2', 'CTX_E', 'ACT2', 4, timestamp '2012-03-02 08:00:00'), ('PAI_C2', 'CTX_C', 'ACT2', 3, timestamp '2012-01-16 08:00:00')",
                    "insert into ChangeActivityStateAudit(OID, sourceOID, createdTime) values ('A1', 'PAI_E1', timestamp '2012-03-01 09:00:00')",
                    "insert into WorkItem(OID, containerOID, workItemName, currentState, performerOID, limits) values ('WI_C1', 'PAI_C1', 'Approve', 3, 'U5', 2),"
                            + " ('WI_C2', 'PAI_C2', 'Notice', 3, null, 0)",
                    "insert into WorkAssignment(OID, workItemOID, assigneeOID) values ('WA_C2', 'WI_C2', 'U7')");
            run(home, InsertALLWorkItem.class, "oracle.properties");
            String tFile = readLog(home, "InsertAllWorkItemSQL.sql");
            // The copy of WI_C1 keeps name, state, performer U5 and limits 2. Its time is one
            // second before the audit A1 of PAI_E1, and the null performer of WI_C2 must not be
            // written as the text 'null'.
            assertTrue(tFile.contains("'Approve',3") && tFile.contains("to_date('2012/03/01 08:59:59'")
                    && tFile.contains("'PAI_E1', 'CTX_E', 'U5', 2)") && !tFile.contains("'null'"), tFile);
        }
    }

    @Test
    void rollBackProcessInstancePrintsTheReopenSql() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // PI1's HRAAB form has hdnCard 'N', and PI2's has 'Y'.
            exec(tConn, "insert into ProcessInstance(OID, contextOID, serialNumber, currentState) values ('PI1', 'CTX1', 'HRAAB0001', 3), ('PI2', 'CTX2', 'HRAAB0002', 3)",
                    "insert into HRAAB(processSerialNumber, hdnCard) values ('HRAAB0001', 'N'), ('HRAAB0002', 'Y')",
                    "insert into ParticipantActivityInstance(OID, contextOID, definitionId) values ('PAI1', 'CTX1', 'ACT5')",
                    "insert into WorkItem(OID, containerOID, performerOID) values ('WI1', 'PAI1', 'U9')");
            String tOut = run(home, RollBackProcessInstance.class, "db.properties");
            // Only PI1 is selected, its work item WI1 is reissued to performer U9, and "Size:1"
            // counts one process.
            assertTrue(tOut.contains("where serialNumber = 'HRAAB0001'") && tOut.contains("'WI1', 'U9'") && tOut.contains("Size:1"), tOut);
            assertFalse(tOut.contains("HRAAB0002"), tOut);
        }
    }

    @Test
    void rollBackProcessStatusReopensTheClosedProcessesOfTheList() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // The serial list has spaces around its entries, and the expected messages name SN2
            // and SN3 exactly, so each entry is trimmed.
            writeConf(home, "rollback.properties", "ProcessSerialNos=SN1, SN2 ,SN3\n");
            exec(tConn, "insert into ProcessInstance(OID, contextOID, serialNumber, currentState, processDefinitionId) values "
                            + "('PI1', 'CTX1', 'SN1', 3, 'Expenses'), ('PI2', 'CTX2', 'SN2', 1, 'Expenses')",
                    "insert into ParticipantActivityInstance(OID, contextOID, definitionId) values ('PAI1', 'CTX1', 'ACT14')",
                    "insert into WorkItem(OID, containerOID, performerOID) values ('WI1', 'PAI1', 'U9')");
            // SN1 is closed (state 3), SN2 is still running (state 1), and SN3 does not exist.
            String tOut = run(home, RollBackProcessStatus.class, "db.properties", "rollback.properties");
            assertTrue(tOut.contains("流程序號：SN2 不是結案的流程") && tOut.contains("流程序號：SN3 找不到流程"), tOut);
            // For the closed SN1, the activity instance goes back to state 1 and a new work item
            // row is built from WI1 and its performer U9.
            assertTrue(tOut.contains("Update ParticipantActivityInstance set currentState = 1 where OID = 'PAI1';")
                    && tOut.contains("('PAI1', 1, 'WI1', 'U9', 0,0,0,0);"), tOut);
            assertFalse(tOut.contains("Error"), tOut);
        }
    }

    @Test
    void rollbackProcessPrintsTheReopenSqlOfTheWindow() throws Exception {
        try (Connection tConn = singleDatabase(home, "Oracle")) {
            // Both processes were closed on the same day, one hour apart.
            exec(tConn, "insert into ProcessInstance(OID, contextOID, serialNumber, processDefinitionId) values ('PI1', 'CTX1', 'E001', 'Expenses'), ('PI2', 'CTX2', 'E002', 'Expenses')",
                    "insert into ChangeProcessStateAudit(OID, sourceOID, newState, createdTime) values "
                            + "('A1', 'PI1', 3, timestamp '2013-03-15 07:00:00'), ('A2', 'PI2', 3, timestamp '2013-03-15 08:00:00')",
                    "insert into ParticipantActivityInstance(OID, contextOID, definitionId) values ('PAI1', 'CTX1', 'ACT14')",
                    "insert into WorkItem(OID, containerOID, performerOID) values ('WI1', 'PAI1', 'U9')");
            String tOut = run(home, RollbackProcess.class, "oracle.properties");
            // The closing of E001 falls inside the tool's time window and that of E002 does not,
            // so only E001 is printed.
            assertTrue(tOut.contains("where serialNumber = 'E001'") && tOut.contains("'WI1', 'U9'") && tOut.contains("Size:1"), tOut);
            assertFalse(tOut.contains("E002"), tOut);
        }
    }

    @Test
    void recoverProcessDefinitionInsertsTheMissingDefinition() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // The package links to definition ABCDEFGHIJKLMN, which does not exist. The header
            // rows share its OID with the eighth character H replaced by 1, 2 and 3.
            exec(tConn, "insert into ProcessPackage(OID, headerOID, id, processPackageName) values ('PP1', 'H1', 'P1', 'Pkg 1')",
                    "insert into ProcessPackage_ProcessDef(ProcessPackageOID, ProcessDefinitionOID) values ('PP1', 'ABCDEFGHIJKLMN')",
                    "insert into ProcessDefinitionHeader(OID) values ('ABCDEFG1IJKLMN')",
                    "insert into RedefinableHeader(OID) values ('ABCDEFG2IJKLMN')",
                    "insert into ProcessViewInformation(OID) values ('ABCDEFG3IJKLMN')");
            String tOut = run(home, RecoverProcessDefinition.class, "db.properties");
            assertTrue(tOut.contains("Total insert 1 data."), tOut);
            // The rebuilt definition takes id P1 and its name from the package, and each header
            // OID is found by replacing that character: 1 for the definition header, 2 for the
            // redefinable header and 3 for the view information.
            assertEquals("ABCDEFGHIJKLMN|P1|ABCDEFG1IJKLMN|Pkg 1|ABCDEFG2IJKLMN|ABCDEFG3IJKLMN", query(tConn,
                    "select OID, id, headerOID, processDefinitionName, redefinableHeaderOID, processViewInformationOID from ProcessDefinition"));
        }
    }

    @Test
    void updatePatch33CopiesPerformType() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // PI1 is running (state 1), and its context leads through package PP1 to definition
            // PD1.
            exec(tConn, "insert into ProcessInstance(OID, contextOID, currentState) values ('PI1', 'CTX1', 1)",
                    "insert into ProcessContext(OID, processPackageOID) values ('CTX1', 'PP1')",
                    "insert into ProcessPackage_ProcessDef(ProcessPackageOID, ProcessDefinitionOID) values ('PP1', 'PD1')",
                    "insert into ParticipantActivityInstance(OID, contextOID, definitionId, performType) values "
                            + "('PAI1', 'CTX1', 'ACT1', 'NORMAL'), ('PAI2', 'CTX1', 'ACT2', 'NORMAL')",
                    "insert into ActivityDefinition(OID, id, containerOID, performType) values ('AD1', 'ACT1', 'PD1', 'ANY'), ('AD2', 'ACT2', 'PD1', 'NORMAL')");
            run(home, UpdatePatch33.class, "db.properties");
            // PAI1 takes performType ANY from ActivityDefinition AD1, matched on id ACT1 within
            // PD1, and PAI2 keeps NORMAL.
            assertEquals("PAI1|ANY,PAI2|NORMAL", query(tConn, "select OID, performType from ParticipantActivityInstance order by OID"));
        }
    }
}
