/*
 * Tests the tools that rewrite form XML, scripts and definitions stored in the database. Each test
 * seeds rows holding XML or script text, runs one tool and compares the stored text afterwards.
 * Where the tool may reformat the XML, whitespace between tags is squeezed first. Failure paths
 * are checked by dropping the table a tool reads and expecting SQLException in its output. The
 * last test copies a form and process graph between two databases and checks the new identifiers.
 */
package archive;

import static archive.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormToolsTest {
    @TempDir
    Path home;

    @Test
    void formFieldAccessClearAddsTheAttachmentEntry() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // a1 has txtOldFile in PUR01 with no Attachment entry, and in PUR02 with one already.
            // a2 has the field and is expected to fail. a3 has no txtOldFile element.
            exec(tConn, "insert into FormFieldAccessDefinition(OID, formFieldAccessControl) values "
                    + "('a1', '<FormFieldAccessControl><PUR01><txtOldFile>ENABLED</txtOldFile><txtName>INVISIBLE</txtName></PUR01>"
                    + "<PUR02><txtOldFile>INVISIBLE</txtOldFile><Attachment>ENABLED</Attachment></PUR02></FormFieldAccessControl>'),"
                    + " ('a2', '<FormFieldAccessControl><PUR03><txtOldFile>READONLY</txtOldFile></PUR03></FormFieldAccessControl>'),"
                    + " ('a3', '<FormFieldAccessControl><PUR04><txtOther>ENABLED</txtOther></PUR04></FormFieldAccessControl>')");
            String tOut = run(home, FormFieldAccessClear.class, "db.properties", "OldFile");
            // Total:2 counts a1 and a2. Only PUR01 gains an Attachment entry, since PUR02 already
            // has one, hence 'add (1) element'.
            assertTrue(tOut.contains("OID:a1, add (1) element.") && tOut.contains("Total:2, Success:1") && tOut.contains("OID: a2, error."), tOut);
            // Whitespace between tags is removed so indentation written by the tool does not
            // affect the match.
            String tA1 = query(tConn, "select formFieldAccessControl from FormFieldAccessDefinition where OID = 'a1'").replaceAll(">\\s+<", "><");
            assertTrue(tA1.contains("<PUR01><txtOldFile>ENABLED</txtOldFile><txtName>INVISIBLE</txtName><Attachment>ENABLED</Attachment></PUR01>"), tA1);
            // Splitting with limit -1 yields one more piece than there are matches. a1 must end
            // with exactly two tags, PUR02's own plus the new one: 3 pieces minus 2 is 1.
            assertEquals(1, tA1.split("<Attachment>", -1).length - 2);
        }
    }

    @Test
    void formInstClearRemovesTheEmptyPoNo() throws Exception {
        try (Connection tConn = singleDatabase(home, "Oracle")) {
            String tPoNo = "<hdnPoNo id=\"hdnPoNo\" dataType=\"java.lang.String\"/>";
            // f1 and f2 use the two definition OIDs the tool handles; f3's definition is not one
            // of them, so its element stays. Total:2 counts f1 and f2, and only f1 actually holds
            // the element.
            exec(tConn, "insert into FormInstance(OID, definitionOID, serialNumber, fieldValues) values "
                    + "('f1', '1788aa75d34110048020945b436d9f09', 'PO0001', '<PUR01><txtA>x</txtA>" + tPoNo + "</PUR01>'),"
                    + " ('f2', 'e4216fc4d3341004872df13e382da1d5', 'PO0002', '<PUR01/>'),"
                    + " ('f3', 'ffff', 'PO0003', '<PUR01>" + tPoNo + "</PUR01>')");
            String tOut = run(home, FormInstClear.class, "oracle.properties");
            assertTrue(tOut.contains("Total:2, Success:1"), tOut);
            assertEquals("<PUR01><txtA>x</txtA></PUR01>,<PUR01/>,<PUR01>" + tPoNo + "</PUR01>",
                    query(tConn, "select fieldValues from FormInstance order by OID"));
            exec(tConn, "drop table FormInstance");
            // With the table gone, the next run hits an SQLException, which must show in its
            // output.
            assertTrue(run(home, FormInstClear.class, "oracle.properties").contains("SQLException"));
        }
    }

    @Test
    void formDefUpdateForMBrowserReplacesOldScript() throws Exception {
        try (Connection tConn = singleDatabase(home, "Oracle")) {
            // d1 carries both old markers; d2 has neither marker and a null script, and must come
            // back unchanged.
            exec(tConn, "insert into FormDefinition(OID, id, version, defSerialize, script) values "
                    + "('d1', 'PUR01', 2, '<style>.active-column{}</style>', 'var y = d.getYear();'),"
                    + " ('d2', 'PUR01', 1, '<form/>', null)");
            String tOut = run(home, FormDefUpdateForMBrowser.class, "oracle.properties");
            assertTrue(tOut.contains("Total:1"), tOut);
            // Worked case: '.active-column' becomes '.aw-column' and getYear() becomes
            // getFullYear(); the null script reads back as 'null'. Total:1 counts only d1.
            assertEquals("d1|<style>.aw-column{}</style>|var y = d.getFullYear();,d2|<form/>|null",
                    query(tConn, "select OID, defSerialize, script from FormDefinition order by OID"));
            exec(tConn, "drop table FormDefinition");
            assertTrue(run(home, FormDefUpdateForMBrowser.class, "oracle.properties").contains("SQLException"));
        }
    }

    @Test
    void reverseFormInstanceRebuildsTheFormFromTables() throws Exception {
        try (Connection tConn = singleDatabase(home, "Oracle")) {
            // Context c1 of p1 links three forms through LocalRelevantData. EXPENSES has rows only
            // for EXP0001 and EXP0002, so f7 has no source row and must stay as stored.
            exec(tConn, "insert into ProcessInstance(OID, serialNumber, contextOID) values ('p1', 'Expenses00000081', 'c1')",
                    "insert into LocalRelevantData(OID, containerOID, valueOID) values ('l1', 'c1', 'f9'), ('l2', 'c1', 'f8'), ('l3', 'c1', 'f7')",
                    "insert into FormInstance(OID, serialNumber, fieldValues) values ('f9', 'EXP0001', '<OldExp><txtAmt id=\"txtAmt\" "
                            + "dataType=\"java.lang.String\">1</txtAmt><grdShare id=\"grdShare\"/><grdGV id=\"grdGV\"/><grdAP id=\"grdAP\"/></OldExp>'),"
                            + " ('f8', 'EXP0002', '<OldExp><txtAmt>2</txtAmt></OldExp>'), ('f7', 'EXP0003', '<OldExp><txtAmt>3</txtAmt></OldExp>')",
                    "insert into EXPENSES(serialNumber, txtAmt) values ('EXP0001', '100'), ('EXP0002', '200')",
                    "insert into EXPENSES_GRDSHARE(FORMSERIALNUMBER, seq, txtShareUnit) values ('EXP0001', '1', 'U1')",
                    "insert into EXPENSES_GRDAP(FORMSERIALNUMBER, txtSerNo, txtAccFee) values ('EXP0001', '1', '50')");
            run(home, ReverseFormInstance.class, "oracle.properties");
            // f8 takes 200 from its EXPENSES row.
            assertEquals("<OldExp><txtAmt>3</txtAmt></OldExp>", query(tConn, "select fieldValues from FormInstance where OID = 'f7'"));
            assertTrue(query(tConn, "select fieldValues from FormInstance where OID = 'f8'").contains(">200</txtAmt>"));
            // f9 is rebuilt under a new root with values from the tables. Each grid row becomes a
            // record named by grid id and sequence, as in grdShare_1, and grdGV, which has no
            // rows, still gets an empty records element.
            String tXml = query(tConn, "select fieldValues from FormInstance where OID = 'f9'").replaceAll(">\\s+<", "><");
            assertTrue(tXml.contains("<Expenses><txtAmt id=\"txtAmt\" dataType=\"java.lang.String\">100</txtAmt>"), tXml);
            assertTrue(tXml.contains("<record id=\"grdShare_1\"><item id=\"seq\" dataType=\"java.lang.String\">1</item>"), tXml);
            assertTrue(tXml.contains("<grdGV id=\"grdGV\"><records/></grdGV>") && tXml.contains(">50</item>"), tXml);
        }
    }

    @Test
    void cloneTIPTOPCopiesProcessesAndFormsUnderNewOIDs() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "MSSQLServer")) {
            // All rows are seeded in the source only; the destination starts empty.
            exec(tSrc, "insert into FormCategory(OID, formCategoryName) values ('FC1', 'TIPTOP表單')",
                    "insert into FormDefinitionCmItem(OID, id, categoryOID, lastVersion) values ('FCM1', 'FORM01', 'FC1', 2)",
                    "insert into FormDefinition(OID, id, containerOID, version, defSerialize) values "
                            + "('FD1v2', 'FORM01', 'FCM1', 2, '<f><containerOID>FCM1</containerOID><version>2</version></f>')",
                    "insert into ProcessPackageCategory(OID, packageCategoryName) values ('PC1', 'TIPTOP流程')",
                    "insert into ProcessPackageCmItem(OID, id, categoryOID, lastVersion) values ('PPCM1', 'PKG01', 'PC1', 1)",
                    "insert into RedefinableHeader(OID, version, publicationStatus) values ('RH1', 1, 'RELEASED'), ('RH2', 3, 'RELEASED')",
                    "insert into ProcessPackage(OID, id, containerOID, redefinableHeaderOID, conformanceClassOID, headerOID) values "
                            + "('PP1', 'PKG01', 'PPCM1', 'RH1', 'CC1', 'PPH1')",
                    "insert into ConformanceClass(OID) values ('CC1')",
                    "insert into ProcessPackageHeader(OID) values ('PPH1')",
                    "insert into ProcessPackage_ProcessDef(ProcessPackageOID, ProcessDefinitionOID) values ('PP1', 'PD1')",
                    "insert into ProcessDefinition(OID, headerOID, redefinableHeaderOID, processViewInformationOID) values ('PD1', 'PDH1', 'RH2', 'PVI1')",
                    "insert into ProcessDefinitionHeader(OID, timeEstimationOID) values ('PDH1', 'TE1')",
                    "insert into TimeEstimation(OID) values ('TE1')",
                    "insert into ProcessViewInformation(OID, startActivityBoundInfoOID, endActivityBoundInfoOID) values ('PVI1', 'BVS', 'BVE')",
                    "insert into BoundViewInformation(OID) values ('BVS'), ('BVE'), ('BVA1')",
                    "insert into ActivityDefinition(OID, containerOID, activityTypeOID, boundViewInformationOID, formFieldAccessDefinitionOID, performerIds)"
                            + " values ('AD1', 'PD1', 'IMPL_T', 'BVA1', 'FFA1', 'user1')",
                    "insert into Implementation(OID) values ('IMPL_T')",
                    "insert into FormFieldAccessDefinition(OID, formFieldAccessControl) values ('FFA1', '<a/>')",
                    "insert into TiptopModel(OID) values ('TM1')");
            run(home, CloneTIPTOPProcessAndForm.class, "db.properties");
            // The second identical run must not add copies; every count below stays at one.
            run(home, CloneTIPTOPProcessAndForm.class, "db.properties");
            // New OIDs are a fixed prefix plus a running number, so the category gets ...10001 and
            // the CM item ...10002.
            assertEquals("TIPTOPDEFAULTDATA000000000010001", query(tDst, "select OID from FormCategory"));
            assertEquals("TIPTOPDEFAULTDATA000000000010002|TIPTOPDEFAULTDATA000000000010001|1",
                    query(tDst, "select OID, categoryOID, lastVersion from FormDefinitionCmItem"));
            // The form definition gets ...10003, and its containerOID, also inside defSerialize,
            // points at the new CM item. version is reset from 2 to 1, and the author name is set
            // by the tool.
            assertEquals("TIPTOPDEFAULTDATA000000000010003|TIPTOPDEFAULTDATA000000000010002|1|系統管理員|"
                    + "<f><containerOID>TIPTOPDEFAULTDATA000000000010002</containerOID><version>1</version></f>",
                    query(tDst, "select OID, containerOID, version, authorName, defSerialize from FormDefinition"));
            assertEquals("1", query(tDst, "select count(*) from ProcessDefinition"));
            // Both copied headers, from the package (version 1) and the definition (version 3),
            // end with version 1.
            assertEquals("1,1", query(tDst, "select version from RedefinableHeader"));
            // The copied activity carries the new prefix and still joins to copies of its
            // implementation, bound view, field access row and process definition.
            assertEquals("1", query(tDst, "select count(*) from ActivityDefinition a join Implementation i on a.activityTypeOID = i.OID"
                    + " join BoundViewInformation b on a.boundViewInformationOID = b.OID join FormFieldAccessDefinition f on a.formFieldAccessDefinitionOID = f.OID"
                    + " join ProcessDefinition p on a.containerOID = p.OID where a.OID like 'TIPTOPDEFAULTDATA%'"));
            assertEquals("1", query(tDst, "select count(*) from TiptopModel"));
        }
    }
}
