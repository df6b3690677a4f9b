/*
 * Finds attachment files under a configured source folder that no kept document row references,
 * and moves them into an archive folder. main reads the settings and runs move, which first scans
 * the source tree, recording files and folders into two maps. It then queries NoCmDocument for
 * rows to keep and removes each row's expected file path from the file map. Whatever remains is
 * copied to the archive tree and deleted from the source. An optional last pass deletes folders
 * left empty, deepest paths first.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class ArchiveFileTool {
  /**
   * Width of each folder-name chunk cut from a physical name by generateFullFileStoredPath.
   */
  private static final int DIR_NAME_LENGTH_LIMIT = 2;
  private String ATTACHMENT_FILE_DIR = "";

  private String ARCHIVED_ATTACHMENT_FILE_DIR = "";

  private java.sql.Timestamp beforeDate = null;

  /**
   * Lower-cased absolute path mapped to the path as found on disk; after the query loop in move,
   * only files that no selected row points to remain.
   */
  private Map AttachmentFileName = new HashMap();
  private Set excludeFormIds = new HashSet();
  /**
   * Upper bound on files moved in one run; stays Integer.MAX_VALUE unless a count argument is
   * given.
   */
  private int COUNT = Integer.MAX_VALUE;
  /**
   * Counts empty folders that killFileOrDir found and tried to delete; printed by removeEmptyDir.
   */
  private int KILLEDFOLDER = 0;
  /**
   * Folder paths grouped by path length (Integer key), so the TreeMap iterates from shortest to
   * longest path.
   */
  private Map AttachmentDir = new TreeMap();
  private JDBCHelper jdbcHelper = null;

  private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
    return new JDBCHelper(pFileName);
  }

  public ArchiveFileTool(JDBCHelper pJDBCHelper, String pCOUNT) {
    jdbcHelper = pJDBCHelper;
    if (pCOUNT != null) {
      // A non-numeric count makes parseInt throw NumberFormatException out of the constructor.
      COUNT = Integer.parseInt(pCOUNT);
    }
    KILLEDFOLDER = 0;
    System.out.println("Move COUNT :" + COUNT);
  }

  public static void main(String[] args) {
    JDBCHelper tJDBCHelper = null;
    String tDBPropertiesFile = null;
    String tCustomPropertiesFile = null;
    String tCOUNT = null;
    boolean tIsDeleteEmptyDir = false;
    // Arguments are positional: connection properties file, custom properties file, move count,
    // and a boolean for empty-folder cleanup; any later arguments are only printed.
    for (int i = 0; i < args.length; i++) {
        System.out.println("Parameter "+i+" : "+args[i]);
        if (i == 0) {
            tDBPropertiesFile = args[i];
        } else if (i == 1) {
            tCustomPropertiesFile = args[i];
        } else if (i == 2) {
            tCOUNT = args[i];
        } else if (i == 3) {
          tIsDeleteEmptyDir = Boolean.parseBoolean(args[i]);
        }
    }
    try {
      tJDBCHelper = getJDBCHelper(tDBPropertiesFile);
    }catch (FileNotFoundException e) {
      System.out.println("Connection File " + args[0] + " not found, please add this file.");
    }
    catch (IOException e) {
      System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
    }
    // A failed load of the connection file only prints a message, so this check ends the run.
    if (tJDBCHelper == null) {
      return;
    }
    ArchiveFileTool tArchiveFileTool = new ArchiveFileTool(tJDBCHelper,tCOUNT);
    if(tCustomPropertiesFile == null || "".equals(tCustomPropertiesFile)){
      System.out.println("Please setting attachment.properties file.");
    }else{
      try{

          long tBeginTime = System.currentTimeMillis();
          tArchiveFileTool.loadCustomProperties(tCustomPropertiesFile.toString());
          // Auto-commit is switched off so that the commit after move, or the rollback on
          // SQLException, controls the source connection.
          tJDBCHelper.getSourceConnection().setAutoCommit(false);
          tArchiveFileTool.move();

          try {
              tJDBCHelper.getSourceConnection().commit();
          }
          catch (SQLException e1) {
              System.out.println("Commit Error." + "ErrMsg : " +  e1.getMessage());
          }
          long tEndTime = System.currentTimeMillis();
          long tSpentSeconds = tEndTime - tBeginTime;
          System.out.println("Spent " + tArchiveFileTool.tranTime(tSpentSeconds) + " to move file " + ".");
    }
    catch (SQLException e) {
            System.out.println("SQLException " + e.getMessage());
            try {
                tJDBCHelper.getSourceConnection().rollback();
            }
            catch (SQLException e1) {
                System.out.println("Rollback Error." );
            }
        }
        catch(Exception e){
            e.printStackTrace();
            System.out.println("Load custom properties error." + "ErrMsg:" + e.getMessage());
        }finally {
            tJDBCHelper.releaseResource();
        }
        // Runs after the connection is released and only if the custom properties file was given;
        // it uses the folders recorded during move's scan, so the map is empty if move failed
        // before scanning.
        if (tIsDeleteEmptyDir) {
          long tBeginTime = System.currentTimeMillis();

          tArchiveFileTool.removeEmptyDir();
          long tEndTime = System.currentTimeMillis();
          long tSpentSeconds = tEndTime - tBeginTime;
          System.out.println("Spent " + tArchiveFileTool.tranTime(tSpentSeconds) + " to clean folder " + ".");
        }
    }
  }

  private void move() throws SQLException, IOException {
    File tDir = new File(ATTACHMENT_FILE_DIR);
    this.getFileList(tDir);
    System.out.println("ATTACHMENT: " + AttachmentFileName.size() + " files.\n");
    StringBuilder tSQLSelectAttachment = new StringBuilder();

    System.out.println("ExcludeFormIds size:" + this.excludeFormIds.size());

    // With exclusions, a row is kept if it is recent enough or belongs to a form instance whose
    // definition id is in excludeFormIds; each id gets its own placeholder.
    if (this.excludeFormIds.size() > 0) {
    tSQLSelectAttachment.append("Select OID, NoCmDocument.physicalName, NoCmDocument.extentionName from NoCmDocument ");
      tSQLSelectAttachment.append("where createdTime >= ? or  ");
      tSQLSelectAttachment.append(
          "(formInstanceOID is not null and formInstanceOID in (select FormInstance.OID from FormInstance, FormDefinition where FormInstance.definitionOID = FormDefinition.OID   ");
      tSQLSelectAttachment.append(" and (");

      Iterator tIter = this.excludeFormIds.iterator();
      int tCount = 0;
      while (tIter.hasNext()) {
        tIter.next();
        if (tCount != 0) {
          tSQLSelectAttachment.append(" or FormDefinition.id = ?");
        } else {
          tSQLSelectAttachment.append("  FormDefinition.id = ?");
        }
        tCount++;
      }
      tSQLSelectAttachment.append(" )");
      tSQLSelectAttachment.append("))");
    } else {
    tSQLSelectAttachment.append("Select OID, NoCmDocument.physicalName, NoCmDocument.extentionName from NoCmDocument ");
      tSQLSelectAttachment.append("where createdTime >= ?  ");
    }
    System.out.println("Select NoCmDocument statement:" + tSQLSelectAttachment);

    PreparedStatement tSelectAttStat = null;
    int tCount = 0;
    try {
      tSelectAttStat = jdbcHelper.createSourcePrepareStatement(tSQLSelectAttachment.toString(), false);
      // Placeholder 1 is always the createdTime cutoff, so the id placeholders start at index 2.
      tSelectAttStat.setTimestamp(1, beforeDate);
      // bind the excluded form ids in the same order as their placeholders
      int tParamIndex = 2;
      Iterator tParamIter = this.excludeFormIds.iterator();
      while (tParamIter.hasNext()) {
        tSelectAttStat.setString(tParamIndex++, (String) tParamIter.next());
      }
      ResultSet tAttachmentRS = tSelectAttStat.executeQuery();
      StringBuilder tFullPath = null;
      String tFullPathName = null;
      String tPhysicalName = null;
      String tExtentionName = null;

      System.out.println("Before remove Files number :" + AttachmentFileName.size() + "\n");

      while (tAttachmentRS.next()) {

        tPhysicalName = tAttachmentRS.getString("physicalName");
        tExtentionName = tAttachmentRS.getString("extentionName");
        if (tPhysicalName != null && !"".equals(tPhysicalName.trim())){
        tFullPath = new StringBuilder();
          // Expected location is source dir plus the chunk path plus the physical name, plus "."
          // and the extension only when it is not blank; e.g. physical name "abcdefg" with
          // extension "pdf" gives dir/ef/cd/abcdefg.pdf.
          tFullPath.append(this.ATTACHMENT_FILE_DIR).append(this.generateFullFileStoredPath(tPhysicalName)).append(File.separator).append(tPhysicalName);
          if(tExtentionName != null && !"".equals(tExtentionName.trim())){
            tFullPath.append(".").append(tExtentionName);
          }
        // Lower-casing on both sides makes the match with the scanned files case-insensitive.
        tFullPathName = tFullPath.toString().toLowerCase();
          if (AttachmentFileName.containsKey(tFullPathName)) {
          AttachmentFileName.remove(tFullPathName);
        }else{
          // Counts kept rows whose file is not found in the scan; these are only reported, never
          // moved.
          tCount++;
          System.out.println("NoCmDocument's (OID:" + tAttachmentRS.getString("OID") + ") file loss.");
        }
      }else{
          System.out.println("Document's (OID:" + tAttachmentRS.getString("OID") + ") PhysicalName is null.");
        }

      }
      tAttachmentRS.close();
      tSelectAttStat.close();
      System.out.println("NoCmDocument lose " + tCount + " file.");
    }
    catch (SQLException e) {
      System.out.println("Select NoCmDocument statement error." + e.getMessage());
      throw e;
    }
    finally {

      JDBCHelper.releaseStatement(tSelectAttStat);
    }

    System.out.println("After remove Files number :" + AttachmentFileName.size() + "\n");

    Iterator tIterFileName = AttachmentFileName.keySet().iterator();
    String tFileName = null;
    try {
      int tMoveCount = 0;
      // Stops after COUNT files even if more unreferenced files remain in the map.
      while (tIterFileName.hasNext() && tMoveCount < COUNT) {
        tMoveCount++;
        String tKey = (String) tIterFileName.next();
        tFileName = (String) AttachmentFileName.get(tKey);
        // The archive path is the source path with every occurrence of the absolute source dir
        // replaced by archivedDir.
        String tDestFileName = this.replaceAll(tFileName, this.ATTACHMENT_FILE_DIR, this.ARCHIVED_ATTACHMENT_FILE_DIR);
        System.out.println("Source :" + tFileName);
        System.out.println("Dest :" + tDestFileName);
        this.checkDirAndMake(tDestFileName);
        this.copyFile(tFileName, tDestFileName);
        // The source file is deleted only after copyFile returns without an exception.
        this.killFileOrDir(tFileName);
      }
    }
    catch (IOException e) {
      System.out.println("Copy " + tFileName + " error.");
    }

  }

  /**
   * Remove all of empty sub folders of source folder.
   */
  private void removeEmptyDir() {
    Object[] tKeyObjs = this.AttachmentDir.keySet().toArray();
    int tSize = tKeyObjs.length;
    // A child folder's path is always longer than its parent's, so going from the largest length
    // key down lets a parent be emptied before it is checked.
    for (int i = tSize - 1; i >= 0; i--) {
      Object tKey = tKeyObjs[i];
      Set tDirList = (Set) this.AttachmentDir.get(tKey);
      Iterator tIter = tDirList.iterator();
      String tDir = null;
      while (tIter.hasNext()) {
        tDir = (String) tIter.next();
        this.killFileOrDir(tDir);
      }
    }

    System.out.println("Total clean " + KILLEDFOLDER + " folder.");
  }

  private void checkDirAndMake(String pFileName){
    File tFile = new File(pFileName);
    String tFileAbsolutePath = tFile.getAbsolutePath();
    // Everything up to and including the last separator is the parent folder of the target file.
    int tIndexDir = tFileAbsolutePath.lastIndexOf(File.separator);
    String tDirName = tFileAbsolutePath.substring(0, tIndexDir + 1);
    File tDir = new File(tDirName);
    if (!tDir.exists()) {
      // mkdirs creates every missing level of the archive folder tree; its boolean result is not
      // checked.
      tDir.mkdirs();
    }
  }

  /**
   * Walks the tree depth-first, adding each regular file to AttachmentFileName and each other
   * entry to AttachmentDir before descending into it.
   */
  private void getFileList(File pDirectory) {
    if (pDirectory.isDirectory()) {
      String[] fileNames = pDirectory.list();
      for (int i = 0; i < fileNames.length; i++) {
        File tFile = new File(pDirectory.getAbsolutePath() + File.separator + fileNames[i]);
        if (tFile.isFile()) {
          String tFullName = pDirectory.getAbsolutePath() + File.separator + tFile.getName();
          AttachmentFileName.put(tFullName.toLowerCase(), tFullName);
        }
        else {
          String tFullDir = pDirectory.getAbsolutePath() + File.separator + tFile.getName();
          int tLength = tFullDir.length();
          // Folders whose paths have the same length share one set under that length key.
          Set tDirList = (Set) AttachmentDir.get(tLength);
          if (tDirList == null) {
            tDirList = new HashSet();
          }
          tDirList.add(pDirectory.getAbsolutePath() + File.separator + tFile.getName());
          AttachmentDir.put(tLength, tDirList);

          getFileList(tFile);
        }
      }

    }
  }

  /**
   * Formats a millisecond span as hh:mm:ss; e.g. 3,723,000 ms gives 1 h, 2 min and 3 s, so
   * "01:02:03". Hours do not wrap, so 100 hours or more print three digits.
   */
  private String tranTime(long pMinSecond) {

    long tHours, tMins, tSecs;
    long tMinSecond = pMinSecond;
    tHours = (tMinSecond / (1000 * 60 * 60));
    tMinSecond -= tHours * 1000 * 60 * 60;
    tMins = tMinSecond / (1000 * 60);
    tMinSecond -= tMins * 1000 * 60;
    tSecs = tMinSecond / 1000;
    StringBuffer tTime = new StringBuffer();
    // build ultimately "hh:mm:ss" String
    if (tHours < 10) {
      tTime.append("0").append(tHours);
    }
    else {
      tTime.append(tHours);
    }
    tTime.append(":");
    if (tMins < 10) {
      tTime.append("0").append(tMins);
    }
    else {
      tTime.append(tMins);
    }
    tTime.append(":");
    if (tSecs < 10) {
      tTime.append("0").append(tSecs);
    }
    else {
      tTime.append(tSecs);
    }

    return tTime.toString();
  }

  private void loadCustomProperties(String pFileName) throws FileNotFoundException, IOException, SQLException {
    String tFullPropertyFileName = pFileName;
    // When the archive.home system property is set, the name is resolved inside its conf folder
    // instead of the working directory.
    if (System.getProperty("archive.home") != null) {
      tFullPropertyFileName = System.getProperty("archive.home") + "/" + "conf" + "/" + pFileName;
    }
    System.out.println("loadCustomProperties file name " + tFullPropertyFileName);
    File tFile = new File(tFullPropertyFileName);
    FileInputStream tPropertyStream = new FileInputStream(tFile);
    Properties tCustomProperties = new Properties();
    tCustomProperties.load(tPropertyStream);
    tPropertyStream.close();

    // Made absolute because the scanned keys are absolute paths and replaceAll uses this exact
    // prefix for the archive paths.
    this.ATTACHMENT_FILE_DIR = new File(tCustomProperties.getProperty("attachmentDir")).getAbsolutePath();
    System.out.println("ATTACHMENT_FILE_DIR: " + ATTACHMENT_FILE_DIR);
    this.ARCHIVED_ATTACHMENT_FILE_DIR = tCustomProperties.getProperty("archivedDir");
    System.out.println("ARCHIVED_ATTACHMENT_FILE_DIR: " + ARCHIVED_ATTACHMENT_FILE_DIR);

    String tExcludeFormDefIds = tCustomProperties.getProperty("excludeFormDefIds");
    String tBeforeDate = tCustomProperties.getProperty("beforeDate");

    if (tBeforeDate != null) {
      SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy/MM/dd");
      SimpleDateFormat tDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
      java.util.Date tDateValue = null;
      try {
        // Date-and-time format is tried first and the date-only format is the fallback; if both
        // fail, the value is dropped and the default below applies.
        tDateValue = tDateTimeFormat.parse(tBeforeDate);
      }
      catch (ParseException e) {
        try {
          tDateValue = tDateFormat.parse(tBeforeDate);
        }
        catch (ParseException e1) {
          System.out.println(
              "Fail to convert 'beforeDate' to the datetime type, because the value is " + tBeforeDate);
          tDateValue = null;
        }
      }
      if (tDateValue != null) {
        beforeDate = new java.sql.Timestamp(tDateValue.getTime());
      }
    }
    // Missing or unparseable beforeDate defaults to two years before now.
    if (this.beforeDate == null) {
      java.util.Calendar tCalendar = java.util.Calendar.getInstance();
      tCalendar.add(java.util.Calendar.YEAR, -2);
      beforeDate = new java.sql.Timestamp(tCalendar.getTimeInMillis());
    }

    this.excludeFormIds = new HashSet();
    // Ids are split on commas and trimmed; blank entries are skipped and the set drops duplicates.
    if (tExcludeFormDefIds != null && !"".equals(tExcludeFormDefIds.trim())) {
      String[] tAryProcessDefIDs = tExcludeFormDefIds.split(",");
      for (int i = 0; i < tAryProcessDefIDs.length; i++) {
        if (tAryProcessDefIDs[i] != null && !"".equals(tAryProcessDefIDs[i].trim())) {
          this.excludeFormIds.add(tAryProcessDefIDs[i].trim());
        }
      }
    }
  }

  /**
   * Generate the folder path which will store the attachment file or archived attachment file.
   *
   * @param pFileId the id of attachment.
   * @return the folder path.
   */
  private String generateFullFileStoredPath(String pFileId) {
    if (pFileId == null || "".equals(pFileId)) {
      throw new IllegalArgumentException("Argument pFileId cannot be null or empty string.");
    }

    String tTmpFileId = pFileId;

    HashMap tDirNames = new HashMap();
    int i = 0;
    // Cuts two-character chunks while more than two characters remain; "abcdefg" gives chunks 0
    // "ab", 1 "cd", 2 "ef", leaves "g" and ends with i at 3.
    while (tTmpFileId.length() > this.DIR_NAME_LENGTH_LIMIT) {
      tDirNames.put(String.valueOf(i), tTmpFileId.substring(0, this.DIR_NAME_LENGTH_LIMIT));
      tTmpFileId = tTmpFileId.substring(this.DIR_NAME_LENGTH_LIMIT);
      i++;
    }

    // Chunks are appended from the last one down to index 1, so chunk 0 and the remainder are
    // never used; "abcdefg" yields separator+"ef"+separator+"cd", and names of three or four
    // characters give an empty path.
    i--;
    StringBuffer tFileStoredFullPath = new StringBuffer();
    while (i > 0) {
      String tDirName = (String) tDirNames.get(String.valueOf(i));

      //if the dir name is empty or white characters, it may be wrong because the argument pFileId includes spaces.
      if (tDirName == null || "".equals(tDirName)) {
        throw new IllegalArgumentException("Argument pFileId may includes space characters");
      }
      tFileStoredFullPath.append(File.separator).append(tDirName);
      i--;
    }

    return tFileStoredFullPath.toString();
  }

  /**
   * Delete the file or folder.
   *
   * @param pName is the file or folder full name.
   */
  private void killFileOrDir(String pName) {
    File tFile = new File(pName);
    // A missing or read-only path is only logged, so removeEmptyDir can pass folders that were
    // already deleted.
    if (!tFile.exists()) {
      System.out.println("Delete: no such file or directory: " + pName);
      return;
    }
    if (!tFile.canWrite()) {
      System.out.println("Delete: write protected: " + pName);
      return;
    }

    // If it is a folder, check the content of this folder. if content is empty, delete it or keep it.
    if (tFile.isDirectory()) {
      String[] tFiles = tFile.list();
      // Folders with any entries are kept; only empty folders and plain files reach delete.
      if (tFiles.length > 0) {
        System.out.println("Keep dir: " + pName);
        return;
      }else{
          // Incremented before delete is attempted, so a failed deletion is still counted.
          KILLEDFOLDER++;
          System.out.println(KILLEDFOLDER + ":Delete dir: " + pName);
      }
    }

    boolean success = tFile.delete();
    if (!success) {
      System.out.println("Delete: deletion failed: " + pName);
    }
  }

  /**
   * Copies the whole file through NIO channels; FileOutputStream creates the target or truncates
   * an existing one, and the parent folder must already exist.
   */
  public void copyFile(String pSrcFile, String pDstFile) throws IOException {

    FileChannel tSrcChannel = new FileInputStream(pSrcFile).getChannel();

    FileChannel tDstChannel = new FileOutputStream(pDstFile).getChannel();

    tDstChannel.transferFrom(tSrcChannel, 0, tSrcChannel.size());

    tSrcChannel.close();

    tDstChannel.close();

  }

  /**
   * Literal, non-regex replacement of every non-overlapping occurrence, scanning left to right;
   * null source or null or empty template returns the source unchanged, and a null replacement
   * counts as empty.
   */
  public String replaceAll(String pSourceString, String pTemplateString, String pReplaceString) {
    if (pSourceString == null || pTemplateString == null || "".equals(pTemplateString)) {
      return pSourceString;
    }

    String tReplaceString = null;

    if (pReplaceString == null) {
      tReplaceString = "";
    }
    else {
      tReplaceString = pReplaceString;
    }

    StringBuffer tBuffer = new StringBuffer();
    String tSource = pSourceString;
    // E.g. source "/d/att/x/f", template "/d/att" and replacement "/arch" match at 0; the
    // remainder "/x/f" has no match, so the result is "/arch/x/f".
    int index = tSource.indexOf(pTemplateString);
    while (index >= 0) {
      // append char before index.
      tBuffer.append(tSource.substring(0, index)).append(tReplaceString);
      // drop the consumed part up to and including the template string.
      tSource = tSource.substring(index + pTemplateString.length());
      index = tSource.indexOf(pTemplateString);
    }
    tBuffer.append(tSource);
    return tBuffer.toString();
  }
}
