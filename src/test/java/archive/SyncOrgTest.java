/*
 * Runs the sync and clone tools end to end against fresh H2 databases in MSSQLServer mode, then
 * checks the rows they leave in des or the text they print. Each test writes its conf files under
 * a per-test temporary home and seeds source and des with exec. It then calls a tool's main
 * through TestSupport.run, which sets archive.home to that home and captures System.out. Results
 * are read back with query, which joins columns with '|' and rows with ',', so expected values are
 * written in that form and need an order by when several rows come back.
 */
package archive;

import static archive.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncOrgTest {
    /**
     * JUnit gives each test method its own empty folder here; run passes it as archive.home, and
     * writeConf puts files under its conf folder.
     */
    @TempDir
    Path home;

    @Test
    void syncTableMirrorsTheDefaultOrganizationTables() throws Exception {
        // Two separate databases, each new on the shared H2 server and loaded with
        // stubs/schema.sql, so source rows and des rows can differ.
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "MSSQLServer")) {
            // Source and des share OIDs o1, u1 and u2 but hold different values, and each side has
            // rows the other lacks (o2 only in source; o9, u9 and g9 only in des), so each
            // assertion below shows whether a table is replaced, updated or kept.
            exec(tSrc, "insert into Organization(OID, id) values ('o1', 'NEW'), ('o2', 'ADDED')",
                    "insert into Users(OID, Id, mailAddress, password, localeString) values "
                            + "('u1', 'administrator', 'new@mail.example', 'srcpw1', 'zh_TW'), ('u2', 'jack', 'jack@mail.example', 'srcpw2', 'zh_TW')",
                    "insert into Group_User(GroupOID, UserOID) values ('g1', 'u2')");
            exec(tDst, "insert into Organization(OID, id) values ('o1', 'OLD'), ('o9', 'GONE')",
                    "insert into Users(OID, Id, mailAddress, password, localeString) values "
                            + "('u1', 'administrator', 'old@mail.example', 'despw1', 'en_US'), ('u2', 'jack', 'old@mail.example', 'despw2', 'en_US'),"
                            + " ('u9', 'mary', 'mary@mail.example', 'despw9', 'en_US')",
                    "insert into Group_User(GroupOID, UserOID) values ('g9', 'u9')");
            // When a second argument names a file that does not exist under conf, the assertion
            // expects Organization untouched, so this run must change nothing in des.
            run(home, SyncTable.class, "db.properties", "missing.txt");
            assertEquals("o1|OLD,o9|GONE", query(tDst, "select OID, id from Organization order by OID"));
            run(home, SyncTable.class, "db.properties");
            // Organization ends as an exact copy of source: o1 takes the source id NEW, o2 is
            // added and the des-only o9 is removed.
            assertEquals("o1|NEW,o2|ADDED", query(tDst, "select OID, id from Organization order by OID"));
            // Users is not replaced: u9, found only in des, stays, and every row keeps its des
            // password and localeString; only jack (u2) takes the source mail address, while the
            // administrator row u1 keeps its des one.
            assertEquals("u1|old@mail.example|despw1|en_US,u2|jack@mail.example|despw2|en_US,u9|mary@mail.example|despw9|en_US",
                    query(tDst, "select OID, mailAddress, password, localeString from Users order by OID"));
            // Group_User ends with the source rows only, so the des-only pair g9|u9 is gone.
            assertEquals("g1|u2", query(tDst, "select * from Group_User"));
        }
    }

    @Test
    void insertDiffTableInsertsOnlyMissingRows() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        // The tables file names the two tables to compare on one comma-separated line.
        writeConf(home, "tables.txt", "Doc_Clause,Documents");
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "MSSQLServer")) {
            exec(tSrc, "insert into Doc_Clause(docOID, clauseOID) values ('d1', 'c1'), ('d1', 'c2')",
                    "insert into Documents(OID, docName, version) values ('d1', 'source', 2), ('d2', 'second', null)");
            exec(tDst, "insert into Doc_Clause(docOID, clauseOID) values ('d1', 'c1')",
                    "insert into Documents(OID, docName, version) values ('d1', 'kept', 1)");
            run(home, InsertDiffTable.class, "db.properties", "tables.txt");
            // Doc_Clause gains only the missing pair d1|c2; the existing d1|c1 is not duplicated.
            assertEquals("d1|c1,d1|c2", query(tDst, "select * from Doc_Clause order by clauseOID"));
            // The des row d1 keeps its own values kept and 1 rather than the source's, and d2 is
            // inserted with its null version carried over as null.
            assertEquals("d1|kept|1,d2|second|null", query(tDst, "select OID, docName, version from Documents order by OID"));
            // These rows go into source only, so any NoCmDocument row found in des afterwards can
            // come only from syncNoCmDocumentTable.
            exec(tSrc, "insert into ISOFile(OID, sourceFileOID) values ('f1', 'n1')", "insert into NoCmDocument(OID, logicalName) values ('n1', 'a.pdf')");
            // run is bypassed here, so archive.home is set the way run sets it before the helper
            // is built.
            System.setProperty("archive.home", home.toString());
            JDBCHelper tHelper = new JDBCHelper("db.properties");
            try {
                new InsertDiffTable(tHelper).syncNoCmDocumentTable();
            } finally {
                // Released in finally, so the helper's resources are freed even when the sync
                // throws, before des is queried.
                tHelper.releaseResource();
            }
            assertEquals("n1|a.pdf", query(tDst, "select OID, logicalName from NoCmDocument"));
        }
    }

    @Test
    void cloneOrgCopiesTheOrganizationUnderNewOIDs() throws Exception {
        String tDb = newDatabase("MSSQLServer");
        // One database serves as both source and des, so the clone is written beside the ORG_A
        // rows it copies.
        writeConf(home, "db.properties", dbConf(tDb, tDb));
        writeConf(home, "clone.properties", "oldOrgId=ORG_A\nnewOrgId=ORG_B\n");
        try (Connection tConn = connect(tDb, "MSSQLServer")) {
            exec(tConn, "insert into Organization(OID, id) values ('o1', 'ORG_A')",
                    "insert into FunctionDefinition(OID, organizationOID) values ('fd1', 'o1')",
                    "insert into TitleDefinition(OID, organizationOID) values ('td1', 'o1')",
                    "insert into RoleDefinition(OID, organizationOID) values ('rd1', 'o1')",
                    "insert into FunctionLevel(OID, organizationOID) values ('fl1', 'o1')",
                    "insert into OrganizationUnitLevel(OID, organizationOID) values ('ul1', 'o1')",
                    "insert into Groups(OID, organizationOID) values ('g1', 'o1')",
                    "insert into Employee(OID, organizationOID) values ('e1', 'o1')",
                    "insert into OrganizationUnit(OID, organizationOID, superUnitOID, levelOID) values ('ou1', 'o1', null, 'ul1'), ('ou2', 'o1', 'ou1', 'ul1')",
                    "insert into Functions(OID, organizationUnitOID, definitionOID, approvalLevelOID, isMain) values "
                            + "('f1', 'ou1', 'fd1', 'fl1', 1), ('f2', 'ou2', 'fd1', 'fl1', 1)");
            // A missing database conf file only makes the tool print a message containing "not
            // found"; main still returns normally, since a throw would surface from run.
            assertTrue(run(home, cloneOrg.class, "missing.properties", "clone.properties").contains("not found"));
            run(home, cloneOrg.class, "db.properties", "clone.properties");
            String tNewOrg = query(tConn, "select OID from Organization where id = 'ORG_B'");
            // Only the length of the generated OID is checked, because its value is not known
            // ahead.
            assertEquals(32, tNewOrg.length());
            for (String tTable : new String[] {"FunctionDefinition", "TitleDefinition", "RoleDefinition", "FunctionLevel",
                "OrganizationUnitLevel", "Groups", "Employee"}) {
                // Each of these seven tables held one row for o1, so each must now hold exactly
                // one row pointing at the new organization; the table name serves as the failure
                // message.
                assertEquals("1", query(tConn, "select count(*) from " + tTable + " where organizationOID = '" + tNewOrg + "'"), tTable);
            }
            // Of the copied units, exactly one has a parent, as ou2 had ou1; joining through
            // superUnitOID and levelOID to rows of the new organization shows both references
            // point at the copies, not at ou1 and ul1.
            assertEquals("1", query(tConn, "select count(*) from OrganizationUnit c join OrganizationUnit p on c.superUnitOID = p.OID"
                    + " join OrganizationUnitLevel l on c.levelOID = l.OID where c.organizationOID = '" + tNewOrg
                    + "' and p.organizationOID = '" + tNewOrg + "' and l.organizationOID = '" + tNewOrg + "'"));
            // Both f1 and f2 are copied, each joined to a copied unit, definition and level, and
            // the copies have isMain 0 although the originals had 1.
            assertEquals("2", query(tConn, "select count(*) from Functions f join OrganizationUnit u on f.organizationUnitOID = u.OID"
                    + " join FunctionDefinition d on f.definitionOID = d.OID join FunctionLevel l on f.approvalLevelOID = l.OID"
                    + " where u.organizationOID = '" + tNewOrg + "' and d.organizationOID = '" + tNewOrg + "' and l.organizationOID = '"
                    + tNewOrg + "' and f.isMain = 0"));
        }
    }

    @Test
    void insertSpecifiedManagerForOUPrintsTheUpdates() throws Exception {
        // singleDatabase writes conf/db.properties with one fresh database serving as both source
        // and des.
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            exec(tConn, "insert into OrganizationUnit(OID, superUnitOID, managerOID) values ('ou1', null, 'u1'), ('ou2', 'ou1', 'u2')",
                    "insert into Functions(OID, organizationUnitOID, occupantOID) values ('f1', 'ou1', 'u1'), ('f2', 'ou2', 'u2')");
            String tOut = run(home, InsertSpecifiedManagerForOU.class, "db.properties");
            // f2 sits in ou2, whose parent ou1 has manager u1, so its printed statement names u1.
            assertTrue(tOut.contains("Update Functions set specifiedManagerOID = 'u1' where OID = 'f2';"), tOut);
            // f1 sits in the root unit ou1, which has no parent, so no statement is printed for
            // it; only the printout is checked here, not the table.
            assertFalse(tOut.contains("where OID = 'f1';"), tOut);
        }
    }

    @Test
    void testYosunDataClonesWorkItemsForUsersWithoutOne() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // Of the seven users, u3 is administrator and u4 has a leave date, while u1, u2 and u7
            // already hold an assignment; that leaves u5 and u6 as the users with none.
            exec(tConn, "insert into Users(OID, Id, LEAVEDATE) values ('u1', 'jack', null), ('u2', 'mary', null), ('u3', 'administrator', null),"
                            + " ('u4', 'gone', '2012-01-01 00:00:00'), ('u5', 'tom', null), ('u6', 'sue', null), ('u7', 'kim', null)",
                    "insert into WorkItem(OID, workItemName, currentState, containerOID, contextOID) values ('w1', 'PO', 1, 'i1', 'c1'),"
                            + " ('w2', 'SO', 0, 'i2', 'c2'), ('w3', 'PO', 1, 'i3', 'c3'), ('w4', 'SO', 0, 'i2', 'c2')",
                    "insert into WorkAssignment(OID, assigneeOID, workItemOID, isNotice) values ('a1', 'u1', 'w1', 0), ('a2', 'u2', 'w2', 0), ('a3', 'u1', 'w3', 0),"
                            + " ('a4', 'u7', 'w4', 0)",
                    "insert into WorkStep(OID, definitionId, containerOID, contextOID, workStepIndex) values ('s1', 'act1', 'w1', 'c1', 3), ('s2', 'act2', 'w2', 'c2', 1),"
                            + " ('s4', 'act2', 'w4', 'c2', 1)",
                    "insert into ProcessInstance(OID, processDefinitionId, contextOID, createdTime) values "
                            + "('p1', 'PO1001_x', 'c1', '2012-01-01 00:00:00'), ('p2', 'SO1001', 'c2', '2012-01-02 00:00:00'), ('p3', 'PO1001_x', 'c3', '2012-01-03 00:00:00')");
            String tOut = run(home, TestYosunData.class, "db.properties");
            assertTrue(tOut.contains("jack") && tOut.contains("mary") && tOut.contains("w1") && tOut.contains("w2"), tOut);
            assertTrue(tOut.contains("Total :3") && tOut.contains("User size :3"), tOut);
            // The pattern 'a_' matches the four seeded assignment OIDs, so only rows the tool
            // added remain. u5 gets a copy of PO item w1 and u6 a copy of SO item w2, each keeping
            // the item's container and context and its step's definition, context and index. w3, a
            // PO item without a WorkStep row, is not the one copied.
            assertEquals("u5|PO|i1|c1|act1|c1|3,u6|SO|i2|c2|act2|c2|1", query(tConn, "select WorkAssignment.assigneeOID, WorkItem.workItemName,"
                    + " WorkItem.containerOID, WorkItem.contextOID, WorkStep.definitionId, WorkStep.contextOID, WorkStep.workStepIndex from WorkAssignment"
                    + " join WorkItem on WorkItem.OID = WorkAssignment.workItemOID join WorkStep on WorkStep.containerOID = WorkItem.OID"
                    + " where WorkAssignment.OID not like 'a_' order by WorkAssignment.assigneeOID"));
        }
    }
}
