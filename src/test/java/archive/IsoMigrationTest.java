/*
 * Checks the tools that move ISO data from the source tables isoead, isoebe, isoebg, isoebc and
 * isoeba into the document schema of a destination database. Documents are matched by docNo
 * together with displayVersion. Source type codes are turned into destination type ids through a
 * map file of lines written as "source~~destination". Each test seeds both sides, runs the tool
 * and compares the destination rows or the returned text.
 */
package archive;

import static archive.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IsoMigrationTest {
    @TempDir
    Path home;

    @Test
    void isoClauseTranserCopiesClausesThroughTheMapping() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("Oracle");
        writeConf(home, "iso.properties", oracleDesConf(tSource, tDes));
        // The source type OLDQP maps to the destination type id QP, which resolves to OID T1.
        writeConf(home, "map.txt", "OLDQP~~QP");
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "Oracle")) {
            // Each isoead row holds type code, clause number, name and content. Type XX has no
            // mapping, so it must be named in the output rather than inserted.
            exec(tSrc, "insert into isoead(isoead001, isoead002, isoead003, isoead004) values ('OLDQP', '4.1', 'Scope', 'The scope clause text'),"
                    + " ('XX', '9', 'Orphan', 'no type')",
                    "insert into isoebe(isoebe001, isoebe002, isoebe003, isoebe004) values ('QP-001', '2', 'OLDQP', '4.1')");
            exec(tDst, "insert into ISODocType(OID, id) values ('T1', 'QP')",
                    "insert into Documents(OID, docNo, displayVersion) values ('D2', 'QP-001', '2')");
            String tOut = run(home, ISOClauseTranser.class, "iso.properties", "map.txt");
            assertTrue(tOut.contains("XX"), tOut);
            String tClause = query(tDst, "select OID, objectVersion, clauseNo, clauseName, clauseContent, isoDocTypeOID from ISOClause");
            // The clause OID is generated as 32 lowercase hex characters and objectVersion starts
            // at 1. The type resolves OLDQP to QP to T1.
            assertTrue(tClause.matches("[0-9a-f]{32}\\|1\\|4.1\\|Scope\\|The scope clause text\\|T1"), tClause);
            // D2 is found by QP-001 with display version 2 and linked to the generated clause OID.
            assertEquals("D2|" + tClause.substring(0, 32), query(tDst, "select docOID, clauseOID from Doc_Clause"));
        }
    }

    @Test
    void insertClauseForGIGAAddsMissingLinks() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        writeConf(home, "map.txt", "OLDQP~~QP");
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "MSSQLServer")) {
            // Four cases: OLDQP 4.1 maps to QP and clause K1, QP-009 has no destination document,
            // QP 7.7 is clause K2, and QP 8.8 has no clause in the destination.
            exec(tSrc, "insert into isoebe(isoebe001, isoebe002, isoebe003, isoebe004) values ('QP-001', '2', 'OLDQP', '4.1'),"
                    + " ('QP-009', '1', 'QP', '4.1'), ('QP-001', '2', 'QP', '7.7'), ('QP-001', '2', 'QP', '8.8')");
            exec(tDst, "insert into ISODocType(OID, id) values ('T1', 'QP')",
                    "insert into ISOClause(OID, clauseNo, isoDocTypeOID) values ('K1', '4.1', 'T1'), ('K2', '7.7', 'T1')",
                    "insert into Documents(OID, docNo, displayVersion) values ('D2', 'QP-001', '2')");
            run(home, InsertClauseForGIGA.class, "db.properties", "map.txt");
            // The first run inserts the links, so the second run's text must still report the
            // missing 8.8 clause and hold no "Isert" line, meaning nothing new was inserted.
            String tOut = run(home, InsertClauseForGIGA.class, "db.properties", "map.txt");
            assertTrue(tOut.contains("ClauseNo:8.8, SourceTypeId :QP not in EF GP.") && !tOut.contains("Isert"), tOut);
            // Two runs still leave exactly two links, so existing links are not added again.
            assertEquals("D2|K1,D2|K2", query(tDst, "select docOID, clauseOID from Doc_Clause order by clauseOID"));
        }
    }

    @Test
    void isoDocVersionReFactoryRenumbersVersions() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // C1's two documents have display versions '10' and '9'. C8 has one document at
            // version 9. C9 has the display versions '1.0' and '1'.
            exec(tConn, "insert into ISODocCmItem(OID, id, lastVersion) values ('C1', 'QP-001', 2), ('C8', 'CNT-1', 3), ('C9', 'BAD-1', 3)",
                    "insert into Documents(OID, docNo, displayVersion, containerOID, version) values ('D1', 'QP-001', '10', 'C1', 5),"
                            + " ('D2', 'QP-001', '9', 'C1', 7), ('D8', 'CNT-1', '1', 'C8', 9), ('D9', 'BAD-1', '1.0', 'C9', 1), ('D10', 'BAD-1', '1', 'C9', 2)");
            String tOut = run(home, ISODocVersionReFactory.class, "db.properties");
            // The BAD-1 document id must be reported.
            assertTrue(tOut.contains("BAD-1"), tOut);
            // D2 ('9') becomes version 1 and D1 ('10') version 2, so display versions are ordered
            // as numbers, not as text, where '10' would come first. D8 stays at 9, and BAD-1's
            // rows keep their versions.
            assertEquals("D1|2,D10|2,D2|1,D8|9,D9|1", query(tConn, "select OID, version from Documents order by OID"));
        }
    }

    @Test
    void cleanISODocTypeCopiesTheLevelsOfTheCategoryTree() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // CAT3 sits under CAT2, which sits under the fixed category OID. CATX has no parent.
            exec(tConn, "insert into DocCategory(OID, SUPERCATEGORYOID) values ('CAT2', '2c94806f28e9dabd0128ec8d2c0500bf'), ('CAT3', 'CAT2'), ('CATX', null)",
                    "insert into DocCmItem_Category(DocCmItemOID, CategoryOID) values ('C1', 'CAT3'), ('C2', 'CATX')",
                    "insert into DocCmItem_ISODocLevel(DocCmItemOID, ISODocLevelOID) values ('C1', 'L1'), ('C2', 'L2')");
            run(home, CleanISODocType.class, "db.properties");
            // Only C1, whose category chain reaches the fixed OID, has its level link copied into
            // the _B table.
            assertEquals("C1|L1", query(tConn, "select * from DOCCMITEM_ISODOCLEVEL_B"));
        }
    }

    @Test
    void insertISORefDocLinksTheLatestVersions() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "MSSQLServer")) {
            exec(tDst, "insert into ISODocCmItem(OID, id, lastVersion) values ('C1', 'QP-001', 2), ('C2', 'WI-001', 1)",
                    "insert into Documents(OID, docNo, displayVersion, containerOID, version) values ('D2', 'QP-001', '2', 'C1', 2), ('D3', 'WI-001', '1', 'C2', 1)");
            // Each isoebg row names a document, its version and a referenced document id. NOPE-1
            // exists nowhere in the destination.
            exec(tSrc, "insert into isoebg(isoebg001, isoebg002, isoebg003) values ('QP-001', '2', 'WI-001'), ('QP-001', '2', 'NOPE-1')");
            String tOut = run(home, InsertISORefDoc.class, "db.properties");
            assertTrue(tOut.contains("Can not find Ref Doc OID by doc id:NOPE-1"), tOut);
            // The link joins containers, C1 to C2, not document versions, and the unknown
            // reference gives no row.
            assertEquals("C1|C2", query(tDst, "select DocCmItemOID, RefDocOID from DocCmItem_RefDoc"));
        }
    }

    @Test
    void insertLowAndUpperDocLinksLowerToUpper() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "MSSQLServer")) {
            exec(tDst, "insert into Documents(OID, docNo, displayVersion) values ('D2', 'QP-001', '2'), ('D3', 'WI-001', '1')");
            // The row reads lower document WI-001 version 1 under upper document QP-001 version 2,
            // so the lower side is D3 and the upper D2.
            exec(tSrc, "insert into isoebc(isoebc001, isoebc002, isoebc003, isoebc004) values ('WI-001', '1', 'QP-001', '2')");
            run(home, InsertLowAndUpperDoc.class, "db.properties");
            assertEquals("D3|D2", query(tDst, "select lowerDocOID, upperDocOID from Doc_Level"));
        }
    }

    @Test
    void updateISOCreatedTimeTakesTheEarlierDate() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "MSSQLServer")) {
            exec(tDst, "insert into Documents(OID, docNo, displayVersion) values ('D1v1', 'DOC-001', 'A'), ('D1v2', 'DOC-001', 'B')");
            // isoeba010 and isoeba011 hold slash-separated dates. For version A the isoeba010 date
            // is earlier, for version B the isoeba011 date.
            exec(tSrc, "insert into isoeba(isoeba001, isoeba002, isoeba010, isoeba011) values ('DOC-001', 'A', '2011/12/15', '2012/01/01'),"
                    + " ('DOC-001', 'B', '2013/03/05', '2013/02/20')");
            run(home, UpdateISOCreatedTime.class, "db.properties");
            // Each version gets the earlier of its two dates as createdTime, at midnight in dash
            // format.
            assertEquals("D1v1|2011-12-15 00:00:00,D1v2|2013-02-20 00:00:00", query(tDst, "select OID, createdTime from Documents order by OID"));
        }
    }
}
