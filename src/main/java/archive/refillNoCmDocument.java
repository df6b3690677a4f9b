/*
 * Copies document records from a source database into a destination database as one batch job.
 * main builds a JDBCHelper from the connection file named in args[0] and turns off autocommit on
 * both connections. It then runs trans and commits both connections, or rolls both back if trans
 * throws. trans reads ISOFile rows joined to Documents through the source connection and writes
 * one NoCmDocument row per result through the destination connection. getMappingId and
 * loadMappingId parse comma-separated "old~~new" pairs into ISOTYPE_ID_MAPPING.
 */
package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class refillNoCmDocument
{
  private JDBCHelper jdbcHelper = null;
  /**
   * Maps old type ids to new ones, filled by loadMappingId; a repeated old id keeps the last new
   * id read.
   */
  private Map ISOTYPE_ID_MAPPING = new HashMap();
  private Map ISOClause_DOC = new HashMap();
  private List ISOClauseList = new ArrayList();
  private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
  private static final String SUBDIR = "conf";

  public refillNoCmDocument(JDBCHelper pJDBCHelper)
  {
    this.jdbcHelper = pJDBCHelper;
  }

  public static void main(String[] args)
  {
    JDBCHelper tJDBCHelper = null;
    try
    {
      // A missing or unreadable connection file leaves tJDBCHelper null, and the job stops below
      // after printing which case occurred.
      tJDBCHelper = getJDBCHelper(args[0]);
    }
    catch (FileNotFoundException e)
    {
      System.out.println(
        new StringBuilder("Connection File ").append(args[0]).append(" not found, please add this file.").toString());
    }
    catch (IOException e) {
      System.out.println(
        new StringBuilder("Connection File ").append(args[0]).append(" not loaded, please check format of this file.").toString());
    }
    if (tJDBCHelper == null) {
      return;
    }

    try
    {
      // Both connections must be in manual-commit mode so that all inserts made by trans land
      // together or are rolled back together; a failure here is printed and the job still
      // continues.
      tJDBCHelper.getSourceConnection().setAutoCommit(false);
      tJDBCHelper.getDesConnection().setAutoCommit(false);
    } catch (SQLException e) {
      System.out.println(new StringBuilder("SQLException ").append(e.getMessage()).toString());
    }
    refillNoCmDocument tRefillNoCmDocument = new refillNoCmDocument(tJDBCHelper);
    try {
      long tBeginTime = System.currentTimeMillis();
      tRefillNoCmDocument.trans();
      // A failed commit is only printed here; the rollback branch below runs only for
      // SQLExceptions thrown out of trans.
      try {
        tJDBCHelper.getSourceConnection().commit();
        tJDBCHelper.getDesConnection().commit();
      } catch (SQLException e1) {
        System.out.println(new StringBuilder("Commit Error.ErrMsg : ").append(e1.getMessage()).toString());
      }
      long tEndTime = System.currentTimeMillis();
      long tSpentSeconds = tEndTime - tBeginTime;
      System.out.println(new StringBuilder("Spent ").append(tRefillNoCmDocument.tranTime(tSpentSeconds)).append(" to trans data.").toString());
    }
    catch (SQLException e)
    {
      System.out.println(new StringBuilder("SQLException ").append(e.getMessage()).toString());
      try
      {
        tJDBCHelper.getSourceConnection().rollback();
        tJDBCHelper.getDesConnection().rollback();
        System.out.println("Source and dest rollback.");
      } catch (SQLException e1) {
        System.out.println("Rollback Error.");
      }
    } finally {
      // Resources are released on every path, including after a rollback.
      tJDBCHelper.releaseResource();
    }
  }

  // Inserts a NoCmDocument row for every ISOFile whose source file is not yet in NoCmDocument.
  public void trans() throws SQLException
  {
    StringBuilder tSQLNoCmItem = new StringBuilder();
    tSQLNoCmItem.append("select ISOFile.sourceFileOID, ISOFile.physicalName, ISOFile.fileName, Documents.authorOID, Documents.createdTime, Documents.docNo, Documents.displayVersion  from ISOFile inner join Documents on Documents.OID = ISOFile.documentOID where sourceFileOID not in (Select OID from NoCmDocument) ");

    StringBuilder tInsertSQL = new StringBuilder();
    tInsertSQL.append("Insert into NoCmDocument(OID, objectVersion, createdTime, extentionName, id, logicalName, physicalName, creatorOID, typeOID, description) ");
    tInsertSQL.append(" values (?, ?, ? ,? ,? ,?,?,?,?,? )");

    Statement tSourceStatement = null;
    PreparedStatement tInsert = null;
    ResultSet tSourceDS = null;
    try {
      tSourceStatement = this.jdbcHelper.createSourceStatement();
      tInsert = this.jdbcHelper.createDesPrepareStatement(tInsertSQL.toString(), false);
      tSourceDS = tSourceStatement.executeQuery(tSQLNoCmItem.toString());
      String tNoCmDocumentOID = null;
      String tFileName = null;
      String tDocNo = null;
      String tDisplayVersion = null;
      String tPhysicalName = null;
      while (tSourceDS.next()) {
        tNoCmDocumentOID = tSourceDS.getString("sourceFileOID");
        tFileName = tSourceDS.getString("fileName");
        tDocNo = tSourceDS.getString("docNo");
        tDisplayVersion = tSourceDS.getString("displayVersion");
        tPhysicalName = tSourceDS.getString("physicalName");

        tInsert.setString(1, tNoCmDocumentOID);
        tInsert.setInt(2, 1);
        tInsert.setTimestamp(3, tSourceDS.getTimestamp("createdTime"));

        // The extension is the text after the last dot of fileName: "report.v2.pdf" gives "pdf".
        // With no dot, the index is -1 and the whole name is used.
        int tIndex = tFileName.lastIndexOf(".");
        int tLength = tFileName.length();
        tInsert.setString(4, tFileName.substring(tIndex + 1, tLength));

        StringBuilder tString = new StringBuilder();
        // The id has the form docNo^^displayVersion^^0001, so docNo "D1" with version "3" gives
        // "D1^^3^^0001". A null column is appended as the text "null".
        tString.append(tDocNo).append("^^").append(tDisplayVersion).append("^^0001");
        tInsert.setString(5, tString.toString());
          tInsert.setString(6, tFileName);
        // physicalName is cut at its first dot, not its last: "abc.tmp.x" is stored as "abc".
        tIndex = tPhysicalName.indexOf(".");

        tInsert.setString(7, tIndex < 0 ? tPhysicalName : tPhysicalName.substring(0, tIndex));
        tInsert.setString(8, tSourceDS.getString("authorOID"));

        tInsert.setString(9,"000000000000000000000DocType0001");
        tInsert.setString(10, "");
        tInsert.executeUpdate();


      }

      // The result set is closed here only on success; the finally block releases the two
      // statements whatever happens.
      tSourceDS.close();
    }
    catch (SQLException e)
    {
      throw e;
    } finally {
      JDBCHelper.releaseStatement(tSourceStatement);
      JDBCHelper.releaseStatement(tInsert);
    }
  }

  private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException
  {
    return new JDBCHelper(pFileName);
  }

  /**
   * Formats a duration given in milliseconds as hh:mm:ss, padding each part below 10 with a zero.
   * For example, 3725000 gives 1 hour, then 125000 ms left gives 2 minutes, then 5000 ms left
   * gives 5 seconds, so the result is "01:02:05". Hours of 100 or more print in full.
   */
  private String tranTime(long pMinSecond)
  {
    long tMinSecond = pMinSecond;
    long tHours = tMinSecond / 3600000L;
    tMinSecond -= tHours * 1000L * 60L * 60L;
    long tMinutes = tMinSecond / 60000L;
    tMinSecond -= tMinutes * 1000L * 60L;
    long tSeconds = tMinSecond / 1000L;

    StringBuffer tTime = new StringBuffer();
    if (tHours < 10L)
      tTime.append("0").append(tHours);
    else {
      tTime.append(tHours);
    }
    tTime.append(":");
    if (tMinutes < 10L)
      tTime.append("0").append(tMinutes);
    else {
      tTime.append(tMinutes);
    }
    tTime.append(":");
    if (tSeconds < 10L)
      tTime.append("0").append(tSeconds);
    else {
      tTime.append(tSeconds);
    }
    return tTime.toString();
  }

  private void loadMappingId(String pFileName)
  {
    String tFullFileName = pFileName;
    // When the archive.home system property is set, the file is looked up under its conf
    // subfolder; otherwise pFileName is used as given.
    if (System.getProperty("archive.home") != null)
    {
      tFullFileName = new StringBuilder().append(System.getProperty("archive.home")).append("/").append("conf").append("/").append(pFileName).toString();
    }

    System.out.println(new StringBuilder("file name ").append(tFullFileName).toString());
    String tMappingString = null;
    try
    {
      File tFile = new File(tFullFileName);
      tMappingString = FileUtils.readFileToString(tFile, "UTF-8");
    } catch (Exception e) {
      System.out.println(new StringBuilder("Read file error.ErrMsg:").append(e.getMessage()).toString());
    }
    // A read error is printed and leaves the content null, so a missing file and a blank file both
    // leave the mapping unchanged.
    if ((tMappingString == null) || ("".equals(tMappingString.trim())))
      return;
    String[] tMappingItemString = tMappingString.split(",");
    for (int i = 0; i < tMappingItemString.length; ++i)
    {
      // Entries are trimmed inside getMappingId, so line breaks around commas are tolerated. An
      // entry without "~~" throws IllegalArgumentException out of this method.
      Map tMappingId = getMappingId(tMappingItemString[i]);
      this.ISOTYPE_ID_MAPPING.put(tMappingId.get("OldId"), tMappingId.get("NewId"));
    }
  }

  /**
   * Splits at the first "~~" only: " A~~B~~C " is trimmed and gives OldId "A" and NewId "B~~C". A
   * whitespace-only string passes the null/empty check but is then trimmed to "" and rejected for
   * having no separator.
   */
  public Map getMappingId(String pComboString)
  {
    String tComboString = pComboString;
    if ((tComboString == null) || ("".equals(tComboString))) {
      throw new IllegalArgumentException("The parameter 'pComboString' cannot be null or empty.");
    }

    tComboString = tComboString.trim();
    String tSeparateString = "~~";
    int tSeparateStringLength = tSeparateString.length();
    Map tRtn = new HashMap();
    int tIndexOfSeparateString = 0;
    tIndexOfSeparateString = tComboString.indexOf(tSeparateString);
    if (tIndexOfSeparateString == -1) {
      throw new IllegalArgumentException("The format of parameter 'pComboString' is illegal.");
    }
    String tOldId = tComboString.substring(0, tIndexOfSeparateString);

    String tNewId = tComboString.substring(tIndexOfSeparateString + tSeparateStringLength);

    tRtn.put("OldId", tOldId);
    tRtn.put("NewId", tNewId);
    return tRtn;
  }
}
