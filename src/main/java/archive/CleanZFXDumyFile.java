/*
 * Reconciles three on-disk document trees (ISO PDFs, ISO sources and attachments) against database
 * rows, then deletes the files and empty folders that no row accounts for. main builds a JDBC
 * helper from the first argument and loads the tree roots from the second, then runs delete and
 * deleteAttachment before a single commit. delete walks all three roots into path sets held as
 * fields and removes from the PDF and source sets each path a document row matches. It also
 * collects the rows' source file OIDs and deletes whatever is left in the PDF and source sets.
 * deleteAttachment looks those OIDs up and does the same with the attachment sets, so it must run
 * after delete; the sets are filled once and never cleared.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class CleanZFXDumyFile {
    /**
     * Number of characters cut from a physical name for each folder level in
     * generateFullFileStoredPath.
     */
    private static final int DIR_NAME_LENGTH_LIMIT = 2;

    /**
     * Root of the ISO PDF tree; this default stays in effect unless the custom properties file
     * sets ISODir.
     */
    private String ISOPrefix = "D:\\Temp\\DocServer_BAK990818\\document\\ISO";
    /**
     * Root of the ISO source tree; replaced when the custom properties file sets ISOSourceDir.
     */
    private String ISOSourcePrefix = "D:\\Temp\\DocServer_BAK990818\\document\\ISOSOURCE";
    /**
     * Root of the attachment tree; replaced when the custom properties file sets attachmentDir.
     */
    private String AttachmentPrefix = "D:\\Temp\\DocServer_BAK990818\\document\\attachment";

    /**
     * Absolute paths of regular files found under each root; a path that a database row matches is
     * removed, and whatever is left is deleted.
     */
    private Set ISOPDFFileName = new HashSet();
    private Set ISOSOURCEFileName = new HashSet();
    private Set Attachment = new HashSet();

    /**
     * Folder paths under each root, kept in TreeSets so a parent sorts before its descendants (a
     * string sorts before any longer string it prefixes), which the reverse-order folder deletion
     * relies on.
     */
    private Set ISOPDFDir = new TreeSet();
    private Set ISOSOURCEDir = new TreeSet();
    private Set AttachmentDir = new TreeSet();

    /**
     * sourceFileOID values of the document rows read by delete; the set drops duplicates, and
     * deleteAttachment reads it afterwards.
     */
    private Set NoCmDocumentOID = new HashSet();

    private JDBCHelper jdbcHelper = null;

    private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
        return new JDBCHelper(pFileName);
    }

    /**
     * Only stores the helper; no query runs until delete or deleteAttachment is called.
     */
    public CleanZFXDumyFile(JDBCHelper pJDBCHelper) {
        jdbcHelper = pJDBCHelper;
    }

    public static void main(String[] args) {
        JDBCHelper tJDBCHelper = null;
        String tDBPropertiesFile = null;
        String tCustomPropertiesFile = null;

        // The first argument names the database properties file and the second the custom
        // properties file; further arguments are printed but otherwise ignored.
        for(int i = 0; i < args.length; i++) {
            System.out.println("Parameter " + i + " : " + args[i]);
            if(i == 0) {
                tDBPropertiesFile = args[i];
            } else if(i == 1) {
                tCustomPropertiesFile = args[i];
            }
        }

        try {
            tJDBCHelper = CleanZFXDumyFile.getJDBCHelper(tDBPropertiesFile);
        } catch(FileNotFoundException e) {
            System.out.println("Connection File " + args[0] + " not found, please add this file.");
        } catch(IOException e) {
            System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
        }
        // If the helper could not be built, the message above is the only output and the run ends
        // with nothing scanned or deleted.
        if (tJDBCHelper == null) {
            return;
        }

        CleanZFXDumyFile tCleanZFXDumyFile = new CleanZFXDumyFile(tJDBCHelper);
        try {
            long tBeginTime = System.currentTimeMillis();

            tCleanZFXDumyFile.loadCustomProperties(tCustomPropertiesFile);

            // Auto-commit is switched off so both passes are committed once below, or rolled back
            // if an SQLException escapes them.
            tJDBCHelper.getSourceConnection().setAutoCommit(false);

            // delete must come first: it walks the attachment root too and fills NoCmDocumentOID,
            // and deleteAttachment reads both.
            tCleanZFXDumyFile.delete();

            tCleanZFXDumyFile.deleteAttachment();

            try {
                tJDBCHelper.getSourceConnection().commit();
            } catch(SQLException e1) {
                System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
            }

            long tEndTime = System.currentTimeMillis();
            // The difference is in milliseconds, which is the unit tranTime takes.
            long tSpentSeconds = (tEndTime - tBeginTime);
            System.out.println("Spent " + tCleanZFXDumyFile.tranTime(tSpentSeconds) + " to notice .");
        } catch (SQLException e) {
            System.out.println("SQLException " + e.getMessage());
            try {
                tJDBCHelper.getSourceConnection().rollback();
            } catch(SQLException e1) {
                System.out.println("Rollback Error.");
            }
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println("Load custom properties error.ErrMsg:" + e.getMessage());
        } finally {
           // Reached on every path once the helper exists, so the helper's resources are released
           // whether the passes succeed or fail.
           tJDBCHelper.releaseResource();
        }
    }

    /**
     * Reads the roots from the custom properties file: ISODir, ISOSourceDir and attachmentDir.
     */
    private void loadCustomProperties(String pFileName) throws FileNotFoundException, IOException {
        String tFullPropertyFileName = pFileName;
        // With the archive.home system property set, the name resolves to <home>/conf/<name>;
        // otherwise it is used as given, relative to the working directory.
        if (System.getProperty("archive.home") != null) {
            tFullPropertyFileName = System.getProperty("archive.home") + "/" + "conf" + "/" + pFileName;
        }
        System.out.println("loadCustomProperties file name " + tFullPropertyFileName);
        Properties tCustomProperties = new Properties();
        FileInputStream tPropertyStream = new FileInputStream(new File(tFullPropertyFileName));
        tCustomProperties.load(tPropertyStream);
        tPropertyStream.close();
        // Each key falls back to the field's current value, so an absent key keeps the hard-coded
        // root.
        ISOPrefix = tCustomProperties.getProperty("ISODir", ISOPrefix);
        ISOSourcePrefix = tCustomProperties.getProperty("ISOSourceDir", ISOSourcePrefix);
        AttachmentPrefix = tCustomProperties.getProperty("attachmentDir", AttachmentPrefix);
        System.out.println("ISODir: " + ISOPrefix + ", ISOSourceDir: " + ISOSourcePrefix + ", attachmentDir: " + AttachmentPrefix);
    }

    /**
     * pType: 0--ISO pdf; 1:source files; 2:Attachment
     * @param pDirectory File
     */
    private void getFileList(File pDirectory, int pType) {
        // A path that is not a directory, or does not exist, adds nothing; every entry is stored
        // as the parent's absolute path plus separator plus child name.
        if (pDirectory.isDirectory()) {
            String[] s = pDirectory.list();
            for (int i = 0; i < s.length; i++) {
                File tFile = new File(pDirectory.getAbsolutePath() + File.separator + s[i]);
                if (tFile.isFile()) {
                    if(pType == 0) {
                        ISOPDFFileName.add(pDirectory.getAbsolutePath() + File.separator + tFile.getName());
                    } else if(pType == 1) {
                        ISOSOURCEFileName.add(pDirectory.getAbsolutePath() + File.separator + tFile.getName());
                    } else if(pType == 2) {
                        Attachment.add(pDirectory.getAbsolutePath() + File.separator + tFile.getName());
                    }
                } else {
                    // Anything that is not a regular file is treated as a folder: its path is
                    // recorded and the walk recurses into it, so the sets end up holding every
                    // descendant of the root.
                    if(pType == 0) {
                        ISOPDFDir.add(pDirectory.getAbsolutePath() + File.separator + tFile.getName());
                    } else if(pType == 1) {
                        ISOSOURCEDir.add(pDirectory.getAbsolutePath() + File.separator + tFile.getName());
                    } else if(pType == 2) {
                        AttachmentDir.add(pDirectory.getAbsolutePath() + File.separator + tFile.getName());
                    }
                    getFileList(tFile, pType);
                }
            }
        }
    }

    /**
     * pType:0--ISO pdf; 1:source files, 2:Attachment
     * @param pDBDataFullPath String
     * @param pType int
     * @return boolean
     */
    private boolean compareFileWithDB(String pDBDataFullPath, int pType) {
        // Picks the file set for pType; any value other than 0, 1 or 2 leaves the iterator null.
        Iterator tIterFileName = null;
        if(pType == 0) {
            tIterFileName = ISOPDFFileName.iterator();
        } else if(pType == 1) {
            tIterFileName = ISOSOURCEFileName.iterator();
        } else if(pType == 2) {
            tIterFileName = Attachment.iterator();
        }

        String tFileName = null;
        boolean tRtn = false;

        while(tIterFileName.hasNext()) {
            tFileName = (String)tIterFileName.next();
            // The match is by string prefix, so an expected path with no extension, such as
            // root\A1\2\abc, accepts root\A1\2\abc.pdf; only the first match in HashSet order is
            // removed, so one call accounts for at most one file.
            if(tFileName.startsWith(pDBDataFullPath)) {
                tRtn = true;

                if(pType == 0) {
                    ISOPDFFileName.remove(tFileName);
                } else if(pType == 1) {
                    ISOSOURCEFileName.remove(tFileName);
                } else if(pType == 2) {
                    Attachment.remove(tFileName);
                }

                // Breaking right after the removal means the iterator is never advanced over the
                // changed set, which would throw ConcurrentModificationException.
                break;
            }
        }

        return tRtn;
    }

    /**
     * pType:0--ISO pdf; 1:source files, 2:Attachment
     * @param pDBDataFullPath String
     * @param pType int
     * @return boolean
     */
    private boolean compareFolderWithDB(String pDBDataFullPath, int pType) {
        // Same prefix-match-and-remove scheme as compareFileWithDB, applied to the folder sets, so
        // a matched folder is kept out of deletion.
        Iterator tIterFileName = null;
        if(pType == 0) {
            tIterFileName = ISOPDFDir.iterator();
        } else if(pType == 1) {
            tIterFileName = ISOSOURCEDir.iterator();
        } else if(pType == 2) {
            tIterFileName =AttachmentDir.iterator();
        }

        String tFileName = null;
        boolean tRtn = false;

        while(tIterFileName.hasNext()) {
            tFileName = (String)tIterFileName.next();
            // Stored folder paths carry no trailing separator while the callers pass one, so an
            // entry matches only when it lies strictly below the expected folder, e.g. root\A1\2\x
            // for root\A1\2\, and never the folder's own entry.
            if(tFileName.startsWith(pDBDataFullPath)) {
                tRtn = true;

                if(pType == 0) {
                    ISOPDFDir.remove(tFileName);
                } else if(pType == 1) {
                    ISOSOURCEDir.remove(tFileName);
                } else if(pType == 2) {
                    AttachmentDir.remove(tFileName);
                }
                break;
            }
        }

        return tRtn;
    }

    /**
     *
     * @throws SQLException
     */
    private void deleteAttachment() throws SQLException {
        // Messages for attachments that no file under the attachment root matches, printed after
        // the query loop.
        List tAttachmentLostLog = new ArrayList();

        //1.select NoCmDocument
        String tSQLSelectNoCmDocument = null;
        tSQLSelectNoCmDocument = "Select NoCmDocument.OID, NoCmDocument.physicalName from NoCmDocument "
                          + " where OID = ? ";
        PreparedStatement tSelectNoCmDocumentPreparedStat = null;
        ResultSet tNoCmDocumentRS = null;
        int tAttachmentExistCount = 0;
        int tAttachmentFolderExistCount = 0;
        try {
            // One prepared statement serves every OID; only its parameter is rebound on each pass.
            tSelectNoCmDocumentPreparedStat = jdbcHelper.createSourcePrepareStatement(tSQLSelectNoCmDocument, false);

            Iterator tIterNoCmDocumentOIDs = NoCmDocumentOID.iterator();
            String tOID = null;
            String tPhysicalName = null;
            String tPath = null;

            while(tIterNoCmDocumentOIDs.hasNext()) {
                tOID = (String)tIterNoCmDocumentOIDs.next();
                tSelectNoCmDocumentPreparedStat.setString(1, tOID);
                // Each result set is closed at the end of its own iteration, and the finally block
                // releases the last one if an exception cuts the loop short.
                tNoCmDocumentRS = tSelectNoCmDocumentPreparedStat.executeQuery();
                if(tNoCmDocumentRS.next()) {
                    tPhysicalName = tNoCmDocumentRS.getString("physicalName");
                    if(tPhysicalName != null && !"".equals(tPhysicalName.trim())) {
                        int tIndexOfSeparateString = 0;
                        // Everything from the first dot on is dropped, e.g. abcdef12.doc becomes
                        // abcdef12, so the prefix match accepts any extension; a name such as .doc
                        // leaves an empty string, and generateFullFileStoredPath then throws
                        // IllegalArgumentException.
                        tIndexOfSeparateString = tPhysicalName.indexOf(".");
                        if(tIndexOfSeparateString > -1) {
                            tPhysicalName = tPhysicalName.substring(0, tIndexOfSeparateString);
                        }

                        // The folder path is derived from the name's own characters; see
                        // generateFullFileStoredPath for how they map to levels.
                        tPath = generateFullFileStoredPath(tPhysicalName);
                        boolean tRtn = compareFileWithDB(AttachmentPrefix + tPath + File.separator + tPhysicalName, 2);
                        if(tRtn) {
                            tAttachmentExistCount++;
                        } else {
                            tAttachmentLostLog.add(AttachmentPrefix + tPath + File.separator + tPhysicalName + " not exist in Attachment folder.");
                        }

                        // A folder match only feeds the count, but the matched entry also leaves
                        // the set and so escapes deletion.
                        tRtn =compareFolderWithDB(AttachmentPrefix + tPath + File.separator, 2);
                        if(tRtn) {
                            tAttachmentFolderExistCount++;
                        }
                    } else {
                        System.out.println("NoCmDocumentOID's (OID:" + tOID + ") PhysicalName is null.");
                    }
                } else {
                    System.out.println("No found NoCmDocumentOID :" + tOID);
                }
                tNoCmDocumentRS.close();
            }
        } catch(SQLException e) {
            System.out.println("Select NoCmDocument statement error." + e.getMessage());
            // Rethrown so main rolls back the transaction; the finally block still releases the
            // statement and result set.
            throw (e);
        } finally {
            JDBCHelper.releaseResultSet(tNoCmDocumentRS);
            JDBCHelper.releaseStatement(tSelectNoCmDocumentPreparedStat);
        }

        for(int i = 0; i < tAttachmentLostLog.size(); i++) {
            System.out.println(tAttachmentLostLog.get(i));
        }
        System.out.println("NoCmDocument size:" + NoCmDocumentOID.size() + "\n");
        System.out.println("AttachmentExistCount:" + tAttachmentExistCount + "\n");
        System.out.println("AttachmentDirExistCount:" + tAttachmentFolderExistCount + "\n");

        // Whatever compareFileWithDB did not remove from the attachment sets is deleted below.
        System.out.println("Will kill AttachmentCount:" + Attachment.size() + " files.\n");
        System.out.println("Will kill AttachmentDirCount:" + AttachmentDir.size() + " folders.\n");
        //kill files and empty folder
        Iterator tIterFileName = Attachment.iterator();
        while(tIterFileName.hasNext()) {
            killFileOrDir((String)tIterFileName.next());
        }

        // Folders go in reverse sorted order so descendants are tried before their parents;
        // killFileOrDir removes only empty folders, so a parent whose children were deleted first
        // can go in the same pass.
        Object[] tDirs = AttachmentDir.toArray();
        for(int i = (tDirs.length - 1); i >= 0; i--) {
            killFileOrDir((String)tDirs[i]);
        }
    }

    /**
     *
     * @throws SQLException
     */
    private void delete() throws SQLException { 
        List tPDFLostLog = new ArrayList();
        List tSourceLostLog = new ArrayList();

        // All three roots are walked here, including attachments, whose sets deleteAttachment
        // consumes later.
        getFileList(new File(ISOPrefix), 0);
        getFileList(new File(ISOSourcePrefix), 1);
        getFileList(new File(AttachmentPrefix), 2);

        System.out.println("ISO PDF " + ISOPDFFileName.size() + " files.\n");
        System.out.println("ISO Source " + ISOSOURCEFileName.size() + " files.\n");
        System.out.println("Attachment " + Attachment.size() + " files.\n");

        System.out.println("ISO Source Folder " + ISOSOURCEDir.size() + " files.\n");
        System.out.println("ISO PDF Folder " + ISOPDFDir.size() + " files.\n");
        System.out.println("Attachment Folder " + AttachmentDir.size() + " files.\n");

        //2.select ISODocCmItem-Documents
        String tSQLSelectDoc = null;
        // The join keeps documents whose item sits at a level of one fixed document type, ordered
        // by item id and version; each row yields one expected PDF path and one expected source
        // path.
        tSQLSelectDoc = "Select Documents.OID, ISODocCmItem.id, Documents.version, ISOFile.physicalName, ISOFile.sourceFileOID "
                       +" from ISODocCmItem, Documents, ISOFile, DocCmItem_ISODocLevel, ISODocLevel "
                       +" where ISODocCmItem.OID = Documents.containerOID and  "
                       +" ISODocCmItem.OID = DocCmItem_ISODocLevel.DocCmItemOID and "
                       +" DocCmItem_ISODocLevel.ISODocLevelOID = ISODocLevel.OID And  "
                       +" ISODocLevel.isoDocTypeOID = '2c94806f28f150d10128f75bfaa2005f' And  "
                       +" Documents.OID = ISOFile.documentOID  "
                       +" order by ISODocCmItem.id, Documents.version ";

        PreparedStatement tSelectDocPreparedStat = null;
        int tCount = 0;
        int tPDFExistCount = 0;
        int tSourceExistCount = 0;
        int tPDFFolderExistCount = 0;
        int tSourceFolderExistCount = 0;

        try {
            tSelectDocPreparedStat = jdbcHelper.createSourcePrepareStatement(tSQLSelectDoc, false);
            ResultSet tDocRS = tSelectDocPreparedStat.executeQuery();
            String tPath = null;
            String tPhysicalName = null;

            while(tDocRS.next()) {
                // Collected for every row before the name is checked, so a row with a missing name
                // still contributes its attachment OID.
                NoCmDocumentOID.add(tDocRS.getString("sourceFileOID"));

                tCount++;
                tPhysicalName = tDocRS.getString("physicalName");
                // For a null or blank name the row is still compared below; a null is concatenated
                // as the text null.
                if(tPhysicalName != null && !"".equals(tPhysicalName.trim())) {
                    int tIndexOfSeparateString = 0;
                    tIndexOfSeparateString = tPhysicalName.indexOf(".");
                    if(tIndexOfSeparateString > -1) {
                        tPhysicalName = tPhysicalName.substring(0, tIndexOfSeparateString);
                    }
                } else {
                    System.out.println("Document's (OID:" + tDocRS.getString("OID") + ") PhysicalName is null.");
                }
                // The expected folder is separator, id, separator, version under each root; e.g.
                // id A1 and version 3 give \A1\3 on Windows.
                tPath = File.separator + tDocRS.getString("id") + File.separator + tDocRS.getInt("version");

                //check file
                boolean tRtn = compareFileWithDB(ISOPrefix + tPath + File.separator + tPhysicalName, 0);
                // The PDF check consumes at most one file; a row with no match is logged as lost,
                // and its file is not deleted.
                if(tRtn) {
                    tPDFExistCount++;
                } else {
                    tPDFLostLog.add(ISOPrefix + tPath + File.separator + tPhysicalName + " not exist in PDF folder.");
                }

                // The same stripped name is looked up in the source tree, whose layout mirrors the
                // PDF tree.
                tRtn = compareFileWithDB(ISOSourcePrefix + tPath + File.separator + tPhysicalName, 1);
                if(tRtn) {
                    tSourceExistCount++;
                } else {
                    tSourceLostLog.add(ISOSourcePrefix + tPath + File.separator + tPhysicalName + " not exist in SOURCE folder.");
                }

                //check Folder
                tRtn = compareFolderWithDB(ISOPrefix + tPath + File.separator, 0);
                // Folder results only feed counts; see compareFolderWithDB for which entries a
                // trailing separator matches.
                if(tRtn) {
                    tPDFFolderExistCount ++;
                }

                tRtn = compareFolderWithDB(ISOSourcePrefix + tPath + File.separator, 1);
                if(tRtn) {
                    tSourceFolderExistCount ++;
                }
            }
            // On success both are closed here, and the finally block releases the statement again
            // on every path, including after an SQLException.
            tDocRS.close();
            tSelectDocPreparedStat.close();
        } catch(SQLException e) {
            // The message is printed before rethrowing so the failed query is visible even though
            // main only prints the exception message.
            System.out.println("Select ISODocCmItem\u3001Documents statement error." + e.getMessage());
            throw e;
        } finally {
            JDBCHelper.releaseStatement(tSelectDocPreparedStat);
        }

        for(int i = 0; i < tPDFLostLog.size(); i++) {
            System.out.println(tPDFLostLog.get(i));
        }

        for(int i = 0; i < tSourceLostLog.size(); i++) {
            System.out.println(tSourceLostLog.get(i));
        }

        System.out.println("DB Docs:" + tCount + "\n");
        System.out.println("PDFExistCount:" + tPDFExistCount + "\n");
        System.out.println("SourceExistCount:" + tSourceExistCount + "\n");
        System.out.println("PDFDirExistCount:" + tPDFFolderExistCount + "\n");
        System.out.println("SourceDirExistCount:" + tSourceFolderExistCount + "\n");

        // The set sizes after matching are exactly what the loops below try to delete.
        System.out.println("Will kill PDFCount:" + ISOPDFFileName.size() + " files.\n");
        System.out.println("Will kill SourceCount:" + ISOSOURCEFileName.size() + " files.\n");
        System.out.println("Will kill PDFDirCount:" + ISOPDFDir.size() + " folders.\n");
        System.out.println("Will kill SourceDirCount:" + ISOSOURCEDir.size() + " folders.\n");

        //kill files

        Iterator tIterFileName = ISOPDFFileName.iterator();
        // Files are removed before any folder so that folders emptied here can be removed in the
        // same run.
        while(tIterFileName.hasNext()) {
            killFileOrDir((String)tIterFileName.next());
        }

        tIterFileName = ISOSOURCEFileName.iterator();
        while(tIterFileName.hasNext()) {
            killFileOrDir((String)tIterFileName.next());
        }

        //kill empty folder
        Object[] tISOPDFDirs = ISOPDFDir.toArray();
        // Reverse sorted order removes descendants before their parents, as in deleteAttachment.
        for(int i = (tISOPDFDirs.length - 1); i >= 0; i--) {
            killFileOrDir((String)tISOPDFDirs[i]);
        }

        Object[] tISOSOURCEDirs = ISOSOURCEDir.toArray();
        for(int i = (tISOSOURCEDirs.length - 1); i >= 0; i--) {
            killFileOrDir((String)tISOSOURCEDirs[i]);
        }
    }

    /**
     * Deletes a file, or a directory only if it is empty.
     * @param pName String
     */
    private void killFileOrDir(String pName) {
        File tFile = new File(pName);
        // A missing path is only reported, e.g. a folder whose parent path was reached first.
        if (!tFile.exists()) {
            System.out.println("Delete: no such file or directory: " + pName);
            return;
        }

        // A path that cannot be written is reported and skipped without attempting deletion.
        if (!tFile.canWrite()) {
            System.out.println("Delete: write protected: " + pName);
            return;
        }

        if(tFile.isDirectory()) {
            String[] tFiles = tFile.list();
            // A non-empty folder is skipped without any message; only an empty folder or a regular
            // file reaches delete.
            if(tFiles.length > 0) {
                return ;
            }
        }

        // A false result is printed rather than thrown, so one failure never stops the remaining
        // deletions.
        boolean success = tFile.delete();
        if(!success) {
            System.out.println("Delete: deletion failed: " + pName);
        }
    }

    /**
     * Transfer Time : milliseconds => hh:mm:ss
     * @param pMinSecond long
     * @return String
     */
    private String tranTime(long pMinSecond) {
        long tMinSecond = pMinSecond;
        long tHours = 0;
        long tMinutes = 0;
        long tSeconds = 0;

        // Example: 3725000 ms gives 1 hour with 125000 left, then 2 minutes with 5000 left, then 5
        // seconds, printed as 01:02:05; any remainder under 1000 ms is dropped.
        tHours = tMinSecond / (1000 * 60 * 60 );
        tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;
        tMinutes = tMinSecond / (1000 * 60 );
        tMinSecond = tMinSecond - tMinutes * 1000 * 60;
        tSeconds = tMinSecond / 1000;

        StringBuffer tTime = new StringBuffer();
        // Each field is zero-padded only below 10, so hours of 100 or more print in full.
        if(tHours < 10) {
            tTime.append("0").append(tHours);
        } else {
            tTime.append(tHours);
        }
        tTime.append(":");
        if(tMinutes < 10) {
            tTime.append("0").append(tMinutes);
        } else {
            tTime.append(tMinutes);
        }
        tTime.append(":");
        if(tSeconds < 10) {
            tTime.append("0").append(tSeconds);
        } else {
            tTime.append(tSeconds);
        }

        return tTime.toString();
    }

    /**
     * Generate Sub-Path
     * @param pFileId String
     * @return String
     */
    private String generateFullFileStoredPath(String pFileId) {
        // An empty id is rejected here, which also catches names reduced to nothing by the dot
        // stripping in the callers.
        if(pFileId == null || "".equals(pFileId)) {
            throw new IllegalArgumentException("Argument pFileId cannot be null or empty string.");
        }
        String tTmpFileId = pFileId;
        java.util.Map tDirNames = new HashMap();
        String tDirName = null;
        int i = 0;
        // Cuts two-character chunks from the front while more than two characters remain, keying
        // them by index 0, 1, 2 and so on; the last one or two characters are never stored.
        while(tTmpFileId.length() > DIR_NAME_LENGTH_LIMIT) {
            tDirName = tTmpFileId.substring(0, DIR_NAME_LENGTH_LIMIT);
            tDirNames.put(String.valueOf(i), tDirName);
            tTmpFileId = tTmpFileId.substring(DIR_NAME_LENGTH_LIMIT);
            i++;
        }

        // The chunks are joined from the highest index down to 1, so chunk 0 is left out and the
        // order is reversed. Example: abcdefgh yields chunks ab, cd and ef, leaves gh, starts at
        // index 2 and returns \ef\cd; an id of four characters or fewer returns an empty string.
        i = i -1;
        StringBuffer tFileStoredFullPath = new StringBuffer();
        while(i > 0) {
            tDirName = (String)tDirNames.get(String.valueOf(i));
            // Each stored chunk has exactly two characters, so this check only stops the loop if a
            // key is absent from the map.
            if(tDirName == null || "".equals(tDirName)) {
                throw new IllegalArgumentException("Argument pFileId may includes space characters");
            }
            tFileStoredFullPath.append(File.separator).append(tDirName);
            i--;
        }

        return tFileStoredFullPath.toString();
    }

}
