/*
 * Checks the tools that copy ISO document data between two databases or repair it in place. Each
 * test seeds rows, runs a tool through run and compares query results, which come back as
 * pipe-separated columns and comma-separated rows, with SQL NULL shown as "null". The two copy
 * tests share DOCUMENT_ROWS and run each tool twice, so the expected counts also prove that a
 * second pass adds no duplicates.
 */
package archive;

import static archive.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IsoCopyTest {
    @TempDir
    Path home;

    /**
     * Level LZFX points at this fixed type OID and not at the row TZFX. The ZFX-only copy
     * therefore selects documents by this value, not by the type id.
     */
    private static final String ZFX = "2c94806f28f150d10128f75bfaa2005f";

    /**
     * Two documents with their full link chains: DZ1 in container CMZ under the ZFX level, with a
     * deployed server, access right, category and file NCZ, and D1v1 in CM1 under the QP level
     * with file NC1. Doc_Level makes DZ1 the upper document of D1v1, and NCX is a file record that
     * no ISOFile points to.
     */
    private static final String[] DOCUMENT_ROWS = {
        "insert into ISODocType(OID, id) values ('TZFX', 'ZFX'), ('T1', 'QP')",
        "insert into ISODocLevel(OID, isoDocTypeOID) values ('LZFX', '" + ZFX + "'), ('L1', 'T1')",
        "insert into ISODocCmItem(OID, id) values ('CMZ', 'Z-001'), ('CM1', 'QP-001')",
        "insert into DocCmItem_ISODocLevel(DocCmItemOID, ISODocLevelOID) values ('CMZ', 'LZFX'), ('CM1', 'L1')",
        "insert into Documents(OID, containerOID, docNo, docName, version) values ('DZ1', 'CMZ', 'Z-001', 'Zfx manual', 1),"
                + " ('D1v1', 'CM1', 'QP-001', 'Quality', 1)",
        "insert into ISOFile(OID, documentOID, sourceFileOID) values ('FZ', 'DZ1', 'NCZ'), ('F1', 'D1v1', 'NC1')",
        "insert into DeployDocServer(OID, documentOID) values ('DDSZ', 'DZ1')",
        "insert into DocCmItem_AccessRight(DocCmItemOID, AccessRightOID) values ('CMZ', 'AR1')",
        "insert into DocCmItem_Category(DocCmItemOID, CategoryOID) values ('CMZ', 'CAT1')",
        "insert into Doc_Level(upperDocOID, lowerDocOID) values ('DZ1', 'D1v1')",
        "insert into ISOClause(OID, clauseNo, clauseContent) values ('K1', '4.1', 'The scope')",
        "insert into NoCmDocument(OID, logicalName) values ('NCZ', 'z.pdf'), ('NC1', 'q.pdf'), ('NCX', 'x.pdf')"};

    @Test
    void insertDiffForISOCopiesTheRowsDesLacks() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        // The destination is Oracle and the source SQL Server, so the copy must write across
        // dialects. oracleDesConf writes the config naming both.
        String tDes = newDatabase("Oracle");
        writeConf(home, "iso.properties", oracleDesConf(tSource, tDes));
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "Oracle")) {
            exec(tSrc, DOCUMENT_ROWS);
            // D1v1 already exists in the destination with a different docName. The expected 'kept'
            // shows that an existing OID is left alone and only missing rows are inserted.
            exec(tDst, "insert into Documents(OID, docName) values ('D1v1', 'kept')");
            run(home, InsertDiffForISO.class, "iso.properties");
            // The second run must change nothing, or the row counts below would double.
            run(home, InsertDiffForISO.class, "iso.properties");
            assertEquals("D1v1|kept,DZ1|Zfx manual", query(tDst, "select OID, docName from Documents order by OID"));
            assertEquals("K1|The scope", query(tDst, "select OID, clauseContent from ISOClause"));
            assertEquals("DZ1|D1v1", query(tDst, "select upperDocOID, lowerDocOID from Doc_Level"));
            assertEquals("2", query(tDst, "select count(*) from DocCmItem_ISODocLevel"));
            // NCX, which no ISOFile references, is not copied, while both referenced file records
            // are.
            assertEquals("NC1,NCZ", query(tDst, "select OID from NoCmDocument order by OID"));
            // version comes across as 1, and requiredToConvertPDF stays null because the source
            // row never set it.
            assertEquals("1|null", query(tDst, "select version, requiredToConvertPDF from Documents where OID = 'DZ1'"));
        }
    }

    @Test
    void insertZFXISOCopiesOnlyTheZfxDocuments() throws Exception {
        String tSource = newDatabase("MSSQLServer");
        String tDes = newDatabase("MSSQLServer");
        writeConf(home, "db.properties", dbConf(tSource, tDes));
        try (Connection tSrc = connect(tSource, "MSSQLServer"); Connection tDst = connect(tDes, "MSSQLServer")) {
            exec(tSrc, DOCUMENT_ROWS);
            run(home, InsertZFXISO.class, "db.properties");
            run(home, InsertZFXISO.class, "db.properties");
            assertEquals("CMZ", query(tDst, "select OID from ISODocCmItem"));
            assertEquals("DZ1|1|null", query(tDst, "select OID, version, requiredToConvertPDF from Documents"));
            assertEquals("FZ", query(tDst, "select OID from ISOFile"));
            assertEquals("DDSZ", query(tDst, "select OID from DeployDocServer"));
            // select * shows that each link table row is copied with both columns, and only the
            // row for CMZ.
            assertEquals("CMZ|AR1", query(tDst, "select * from DocCmItem_AccessRight"));
            assertEquals("CMZ|CAT1", query(tDst, "select * from DocCmItem_Category"));
            assertEquals("CMZ|LZFX", query(tDst, "select * from DocCmItem_ISODocLevel"));
            assertEquals("NCZ", query(tDst, "select OID from NoCmDocument"));
        }
    }

    @Test
    void updateClauseDocMovesLinksToTheOwnTypesClause() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            exec(tConn, "insert into ISODocType(OID, id) values ('T9001', '9001'), ('TOLD', 'OLD')",
                    "insert into ISODocLevel(OID, isoDocTypeOID) values ('L9001', 'T9001')",
                    "insert into DocCmItem_ISODocLevel(DocCmItemOID, ISODocLevelOID) values ('CM1', 'L9001')",
                    "insert into Documents(OID, containerOID, docNo) values ('D1v2', 'CM1', 'DOC-001')",
                    "insert into ISOClause(OID, clauseNo, isoDocTypeOID) values ('CL_OLD', '4.2', 'TOLD'), ('CL_NEW', '4.2', 'T9001')",
                    "insert into Doc_Clause(docOID, clauseOID) values ('D1v2', 'CL_OLD')");
            run(home, UpdateClause_Doc.class, "db.properties");
            assertEquals("D1v2|CL_NEW", query(tConn, "select docOID, clauseOID from Doc_Clause"));
        }
    }

    @Test
    void updateISOValidToSetsOlderAndAbolishedVersions() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            exec(tConn, "insert into ISODocCmItem(OID, id, lastVersion, publicationStatus, ABOLISHEDDATE) values ('CM1', 'DOC-001', 2, 'ABOLISHED', '2014-05-01 00:00:00')",
                    "insert into Documents(OID, containerOID, docNo, version, validFrom) values ('D1v1', 'CM1', 'DOC-001', 1, '2012-01-01 08:00:00'),"
                            + " ('D1v2', 'CM1', 'DOC-001', 2, '2013-03-01 09:30:00')",
                    "insert into ISOCANCEL001(TEXTBOX_DOCNO, DATE_DEADDATE) values ('DOC-001', '2014-06-30 00:00:00')");
            run(home, UpdateISOValidTo.class, "db.properties");
            assertEquals("D1v1|2013-03-01 09:30:00,D1v2|null", query(tConn, "select OID, validTo from Documents order by OID"));
            // With the extra argument, the abolished item's latest version also gets a validTo.
            // That value comes from ISOCANCEL001's DATE_DEADDATE, matched on TEXTBOX_DOCNO, and
            // not from the item's ABOLISHEDDATE.
            run(home, UpdateISOValidTo.class, "db.properties", "true");
            assertEquals("2014-06-30 00:00:00", query(tConn, "select validTo from Documents where OID = 'D1v2'"));
        }
    }

    @Test
    void reAssignDocVaildToPrintsTheOracleUpdates() throws Exception {
        try (Connection tConn = singleDatabase(home, "Oracle")) {
            exec(tConn, "insert into ISODocCmItem(OID, id, lastVersion) values ('CM1', 'DOC-001', 2)",
                    "insert into Documents(OID, containerOID, version, validFrom) values ('D1v1', 'CM1', 1, timestamp '2012-01-01 08:00:00'),"
                            + " ('D1v2', 'CM1', 2, timestamp '2013-03-01 09:30:00')");
            String tOut = run(home, ReAssignDocVaildTo.class, "oracle.properties");
            assertTrue(tOut.contains("Update Documents set validTo = to_date('2013/03/01 09:29:59', 'YYYY/MM/DD HH24:MI:SS') where OID='D1v1';"), tOut);
            // Both validTo values are still null, which shows the printed updates are not run.
            assertEquals("null,null", query(tConn, "select validTo from Documents"));
        }
    }

    @Test
    void refillNoCmDocumentCreatesTheMissingFileRecords() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            exec(tConn, "insert into ISOFile(OID, documentOID, sourceFileOID, fileName, physicalName) values ('F1', 'D1v2', 'NC1', 'manual.v2.pdf', 'abc123.pdf')",
                    "insert into Documents(OID, authorOID, createdTime, docNo, displayVersion) values ('D1v2', 'U1', '2013-03-01 09:30:00', 'DOC-001', 'B')");
            run(home, refillNoCmDocument.class, "db.properties");
            // From fileName manual.v2.pdf the extension is "pdf", the part after the last dot, and
            // logicalName keeps the full name. physicalName abc123.pdf loses its extension. id is
            // docNo^^displayVersion^^0001. creatorOID comes from authorOID, typeOID is a fixed
            // value, and the empty last column means an empty description, not null.
            assertEquals("NC1|1|2013-03-01 09:30:00|pdf|DOC-001^^B^^0001|manual.v2.pdf|abc123|U1|000000000000000000000DocType0001|",
                    query(tConn, "select OID, objectVersion, createdTime, extentionName, id, logicalName, physicalName, creatorOID, typeOID, description from NoCmDocument"));
        }
    }
}
