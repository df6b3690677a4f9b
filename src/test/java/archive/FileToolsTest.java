/*
 * Tests the attachment and document file tools against real files in the temporary home. Each test
 * seeds rows that reference some files, creates those files plus unreferenced ones, runs the tool
 * and checks which files moved, were copied or were removed. Some tools read their folders from a
 * properties file written by the test. Others use fixed Windows-style paths; on a Unix file system
 * such a string is one relative name full of backslashes. The tests therefore find the output by
 * resolving the same string under home, the directory runIn runs the tool in.
 */
package archive;

import static archive.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest {
    @TempDir
    Path home;

    /**
     * The relative path itself is written as the content, so a later byte comparison shows which
     * source file a tool copied to a destination.
     */
    private Path file(String pPath) throws Exception {
        Path tFile = home.resolve(pPath);
        Files.createDirectories(tFile.getParent());
        Files.write(tFile, pPath.getBytes(StandardCharsets.UTF_8));
        return tFile;
    }

    /**
     * Attachment files sit in folders taken from the physical name, for example n1 'abcdef' at
     * cd/abcdef.doc and n2 'abcdefgh' at ef/cd/abcdefgh.doc. orphan.txt has no row at all.
     */
    private void attachments(Connection pConn) throws Exception {
        exec(pConn, "insert into NoCmDocument(OID, physicalName, extentionName, createdTime) values "
                + "('n1', 'abcdef', 'doc', '2013-01-01 00:00:00'), ('n2', 'abcdefgh', 'doc', '2014-01-01 00:00:00')");
        file("att/cd/abcdef.doc");
        file("att/ef/cd/abcdefgh.doc");
        file("att/zz/orphan.txt");
    }

    @Test
    void archiveFileToolMovesOldAndUnreferencedFiles() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            attachments(tConn);
            // n1 is older than the cutoff and orphan.txt is unreferenced, so both should move
            // under archivedDir keeping their folders. n2 was created exactly at the cutoff and
            // stays, so the comparison is strictly before.
            writeConf(home, "attachment.properties", "attachmentDir=" + home.resolve("att") + "/\narchivedDir=" + home.resolve("arch")
                    + "\nbeforeDate=2014/01/01\n");
            run(home, ArchiveFileTool.class, "db.properties", "attachment.properties", "100", "true");
            assertTrue(Files.exists(home.resolve("arch/cd/abcdef.doc")) && Files.exists(home.resolve("arch/zz/orphan.txt")));
            assertTrue(Files.exists(home.resolve("att/ef/cd/abcdefgh.doc")));
            // Folders left empty by the move are removed, not only the files.
            assertFalse(Files.exists(home.resolve("att/cd")) || Files.exists(home.resolve("att/zz")));
        }
    }

    @Test
    void cleanAttachmentDumyFileDeletesUnreferencedFiles() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            attachments(tConn);
            // Only attachmentDir is set: unreferenced files are deleted in place, and referenced
            // ones stay whatever their age.
            writeConf(home, "attachment.properties", "attachmentDir=" + home.resolve("att") + "/\n");
            run(home, CleanAttachmentDumyFile.class, "db.properties", "attachment.properties");
            assertTrue(Files.exists(home.resolve("att/cd/abcdef.doc")) && Files.exists(home.resolve("att/ef/cd/abcdefgh.doc")));
            assertFalse(Files.exists(home.resolve("att/zz/orphan.txt")));
        }
    }

    @Test
    void attachmentPathGeneratorPrintsPathAndUpdate() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            exec(tConn, "insert into ISODocCmItem(OID, id, lastVersion, publicationStatus) values ('i2', '1-100-0001', 1, 'PUBLISHED')",
                    "insert into Documents(OID, containerOID, version) values ('d2', 'i2', 1)",
                    "insert into NoCmDocument(OID, id, physicalName, extentionName) values ('n2', '1-100-0001^^A', 'abcdefgh', 'doc')",
                    "insert into ISOFile(OID, documentOID, sourceFileOID, isConvert, requiredToConvertPDF) values ('f2', 'd2', 'n2', 1, 1)");
            // The output must give the attachment path built from the physical name, and an
            // ISOFile update line prefixed with the document id.
            String tOut = run(home, AttachmentPathGenerator.class, "db.properties");
            assertTrue(tOut.contains("attachment/ef/cd/abcdefgh.doc"), tOut);
            assertTrue(tOut.contains("1-100-0001  :  Update ISOFile set isConvert = 0 where OID = 'f2';"), tOut);
        }
    }

    @Test
    void reOrgISOFileCopiesIntoTheIsoTreeAndLogs() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // The logical name 'ISO-001^^A.doc' ties from/ISO-001^^A.pdf to n1. Then f1 and d1
            // give the target docNo/version folder and the stored name, so the expected copy is
            // to/ISO-001/1/abcdef.pdf.
            exec(tConn, "insert into NoCmDocument(OID, logicalName, physicalName) values ('n1', 'ISO-001^^A.doc', 'abcdef')",
                    "insert into ISOFile(OID, documentOID, sourceFileOID, physicalName) values ('f1', 'd1', 'n1', 'abcdef.pdf')",
                    "insert into Documents(OID, version, displayVersion, docNo) values ('d1', 1, 'A', 'ISO-001')");
            file("from/ISO-001^^A.pdf");
            // ISO-002^^B.pdf has no NoCmDocument row, so it must appear in Error.log instead of
            // being copied.
            file("from/ISO-002^^B.pdf");
            writeConf(home, "reorg.properties", "FromDir=" + home.resolve("from") + "\nToDir=" + home.resolve("to") + "\n");
            run(home, Re_orgISOFile.class, "db.properties", "reorg.properties");
            assertEquals("from/ISO-001^^A.pdf", new String(Files.readAllBytes(home.resolve("to/ISO-001/1/abcdef.pdf")), StandardCharsets.UTF_8));
            String tUpdate = readLog(home, "Update.sql");
            // Update.sql must hold a statement for ISOFile f1 and one setting requiredToConvertPDF
            // on document d1.
            assertTrue(tUpdate.contains("where OID = 'f1';") && tUpdate.contains("Update Documents set requiredToConvertPDF = 1 where OID = 'd1';"), tUpdate);
            assertTrue(readLog(home, "Error.log").contains("ISO-002^^B err--Can not find NoCmDocument."));
        }
    }

    @Test
    void reGenAttachmentFromISOCopiesMissingAttachments() throws Exception {
        // The source file is placed in the tool's fixed ISO source tree. The test expects the same
        // bytes under the fixed attachment tree at cd/abcdef.doc, the folder for physical name
        // abcdef.
        file("C:\\EFGP_new\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\ISOSOURCE\\/ISO-001/1/abcdef.doc");
        runIn(home, Collections.emptyMap(), ReGenAttachmentFromISO.class);
        assertEquals("C:\\EFGP_new\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\ISOSOURCE\\/ISO-001/1/abcdef.doc",
                new String(Files.readAllBytes(home.resolve("C:\\EFGP\\document\\attachment/cd/abcdef.doc")), StandardCharsets.UTF_8));
    }

    @Test
    void copySiguarNoConverterFileCopiesSourcesIntoBothTrees() throws Exception {
        try (Connection tConn = singleDatabase(home, "Oracle")) {
            // d1 and d0 share source n1 and requiredToConvertPDF 0, and differ only in number,
            // name and creation time. Only d1's file is expected to be copied; d0 must produce no
            // folder.
            exec(tConn, "insert into Documents(OID, docNo, version, createdTime) values ('d1', 'ISO-001', 1, timestamp '2013-01-01 00:00:00'),"
                            + " ('d0', 'ISO-000', 1, timestamp '2012-01-01 00:00:00')",
                    "insert into ISOFile(OID, documentOID, sourceFileOID, physicalName, requiredToConvertPDF) values "
                            + "('f1', 'd1', 'n1', 'abcdef.pdf', 0), ('f0', 'd0', 'n1', 'old.pdf', 0)",
                    "insert into NoCmDocument(OID, physicalName, extentionName) values ('n1', 'abcdef', 'doc')");
            file("E:\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\attachment/cd/abcdef.doc");
            runIn(home, Collections.emptyMap(), copySiguarNoConverterFile.class, "oracle.properties");
            // The source .doc is copied into both the ISOSOURCE and ISO trees under docNo/version,
            // named with the ISOFile physical name abcdef.pdf.
            assertTrue(Files.exists(home.resolve("E:\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\ISOSOURCE\\ISO-001/1/abcdef.pdf")));
            assertTrue(Files.exists(home.resolve("E:\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\ISO\\ISO-001/1/abcdef.pdf")));
            assertFalse(Files.exists(home.resolve("E:\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\ISO\\ISO-000")));
        }
    }

    @Test
    void cleanISODumyFileDeletesUnreferencedIsoFiles() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            exec(tConn, "insert into ISODocCmItem(OID, id) values ('i1', 'ISO-001')",
                    "insert into Documents(OID, containerOID, version) values ('d1', 'i1', 1)",
                    "insert into ISOFile(OID, documentOID, physicalName) values ('f1', 'd1', 'abcdef.pdf')");
            // Each tree gets a referenced file at item id/version/ISOFile name and an ISO-999 file
            // that no row points to.
            for (String tTree : new String[] {"ISO", "ISOSOURCE"}) {
                file(tTree + "/ISO-001/1/abcdef.pdf");
                file(tTree + "/ISO-999/1/zzz.pdf");
            }
            writeConf(home, "isodir.properties", "ISODir=" + home.resolve("ISO") + "\nISOSourceDir=" + home.resolve("ISOSOURCE") + "\n");
            run(home, CleanISODumyFile.class, "db.properties", "isodir.properties");
            for (String tTree : new String[] {"ISO", "ISOSOURCE"}) {
                assertTrue(Files.exists(home.resolve(tTree + "/ISO-001/1/abcdef.pdf")));
                assertFalse(Files.exists(home.resolve(tTree + "/ISO-999/1/zzz.pdf")));
            }
        }
    }

    @Test
    void cleanZFXDumyFileKeepsOnlyTheZfxTypesFiles() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // Item i1 reaches level l1, whose document type is the one the tool keeps. So its PDF,
            // its source .doc and its attachment must survive, while attachment/zz/x.doc has no
            // row.
            exec(tConn, "insert into ISODocCmItem(OID, id) values ('i1', 'ISO-001')",
                    "insert into Documents(OID, containerOID, version) values ('d1', 'i1', 1)",
                    "insert into ISOFile(OID, documentOID, physicalName, sourceFileOID) values ('f1', 'd1', 'abcdef.pdf', 'n1')",
                    "insert into DocCmItem_ISODocLevel(DocCmItemOID, ISODocLevelOID) values ('i1', 'l1')",
                    "insert into ISODocLevel(OID, isoDocTypeOID) values ('l1', '2c94806f28f150d10128f75bfaa2005f')",
                    "insert into NoCmDocument(OID, physicalName) values ('n1', 'abcdef')");
            file("ISO/ISO-001/1/abcdef.pdf");
            file("ISOSOURCE/ISO-001/1/abcdef.doc");
            file("attachment/cd/abcdef.doc");
            file("attachment/zz/x.doc");
            writeConf(home, "zfxdir.properties", "ISODir=" + home.resolve("ISO") + "\nISOSourceDir=" + home.resolve("ISOSOURCE")
                    + "\nattachmentDir=" + home.resolve("attachment") + "\n");
            run(home, CleanZFXDumyFile.class, "db.properties", "zfxdir.properties");
            assertTrue(Files.exists(home.resolve("ISO/ISO-001/1/abcdef.pdf")) && Files.exists(home.resolve("ISOSOURCE/ISO-001/1/abcdef.doc"))
                    && Files.exists(home.resolve("attachment/cd/abcdef.doc")));
            // The whole zz folder goes once its only file is removed.
            assertFalse(Files.exists(home.resolve("attachment/zz")));
        }
    }

    @Test
    void fileTranslatersConvertBig5ToUtf8() throws Exception {
        Files.createDirectories(home.resolve("C:/aaa"));
        Files.write(home.resolve("C:/aaa/utf-8.txt"), "測試".getBytes(StandardCharsets.UTF_8));
        // The leading 'a' puts every two-byte Big5 character at an odd offset, and 80 repetitions
        // make 641 bytes. A fixed even-size read buffer therefore ends inside a character, and the
        // round trip must still be exact.
        String tText = "a" + "測試中文".repeat(80);
        Files.write(home.resolve("C:/aaa/big5.txt"), tText.getBytes("Big5"));
        runIn(home, Collections.emptyMap(), FileTranslater.class);
        assertEquals(tText, new String(Files.readAllBytes(home.resolve("C:\\aaa\\NewUTF8.txt")), StandardCharsets.UTF_8));
        // The first tool's output is deleted so the second tool's file is checked on its own.
        Files.delete(home.resolve("C:\\aaa\\NewUTF8.txt"));
        runIn(home, Collections.emptyMap(), FileTranslater2.class);
        assertEquals(tText, new String(Files.readAllBytes(home.resolve("C:\\aaa\\NewUTF8.txt")), StandardCharsets.UTF_8));
        // FileTranslater2 also writes NewBig5.txt, which must decode back to the same text.
        assertEquals(tText, new String(Files.readAllBytes(home.resolve("C:\\aaa\\NewBig5.txt")), "Big5"));
    }

    @Test
    void rcpToolsCopyThroughTheStandIn() throws Exception {
        // ARCHIVE_RCP_ROOT points the rcp script in stubs/bin at home/remote, so remote files are
        // created under that folder.
        file("remote/u1/out/DOC-3627-20150710-090747.pdf");
        Files.createDirectories(home.resolve("conf"));
        Path tSua = Files.createDirectories(home.resolve("sua"));
        // The link's name is the tool's fixed Windows-style rcp path. On Unix that string contains
        // no '/', so it is looked up on PATH, where sua makes it resolve to the same script.
        Files.createSymbolicLink(tSua.resolve("C:\\Windows\\SUA\\bin\\rcp"), Paths.get("stubs/bin/rcp").toAbsolutePath());
        Map<String, String> tEnv = Map.of("PATH", Paths.get("stubs/bin").toAbsolutePath() + java.io.File.pathSeparator + tSua,
                "ARCHIVE_RCP_ROOT", home.resolve("remote").toString());
        String tOut = runIn(home, Collections.emptyMap(), TestFile.class);
        // Without the extra PATH the program cannot start, and the tool must report that instead
        // of failing with a NullPointerException.
        assertTrue(tOut.contains("Cannot run program \"rcp\"") && !tOut.contains("NullPointerException"), tOut);
        tOut = runIn(home, tEnv, TestFile.class);
        // With PATH set but zz_file.txt not yet on the remote side, the copy fails and its error
        // output is printed.
        assertTrue(tOut.contains("Error message is :") && tOut.contains("zz_file.txt"), tOut);
        file("remote/u1/usr/erpuser/zz_file.txt");
        tOut = runIn(home, tEnv, TestFile.class);
        // Once the file exists the copy succeeds and its content lands in aaa.txt. toRealPath
        // matches the working-directory path the tool prints, which has symbolic links resolved.
        assertTrue(tOut.contains("File:" + home.toRealPath() + "/NaNaDocuments/abc.txt") && tOut.contains("Result message is :"), tOut);
        assertEquals("remote/u1/usr/erpuser/zz_file.txt", new String(Files.readAllBytes(home.resolve("aaa.txt")), StandardCharsets.UTF_8));
        // testRCP prints nothing on success; its copy of the out PDF lands under conf with a name
        // the tool builds itself.
        assertEquals("", runIn(home, tEnv, testRCP.class));
        assertEquals("remote/u1/out/DOC-3627-20150710-090747.pdf",
                new String(Files.readAllBytes(home.resolve("conf/1cf94e8cda0310048d9a422adcc4bf04.tmp")), StandardCharsets.UTF_8));
        Path tTalkingRcp = file("talking/C:\\Windows\\SUA\\bin\\rcp");
        Files.write(tTalkingRcp, "#!/bin/sh\necho copied\n".getBytes(StandardCharsets.UTF_8));
        tTalkingRcp.toFile().setExecutable(true);
        // With a command of the same name that writes 'copied' to its output, testRCP must still
        // print nothing.
        assertEquals("", runIn(home, Map.of("PATH", tTalkingRcp.getParent().toString()), testRCP.class));
    }
}
