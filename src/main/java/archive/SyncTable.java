/*
 * Copies the rows of a list of tables from a source database to a destination database through a
 * JDBCHelper. main reads the connection settings from a file, disables auto-commit on both
 * connections, picks the table list, runs syncTable, and then either commits both connections or
 * rolls both back on SQLException. For each table, syncTable first deletes destination rows whose
 * key no longer exists in the source (except for Users). It then inserts source rows that are
 * missing from the destination and updates the ones already present, using statements built from
 * the destination's column metadata. The insertColumnName and updateColumnName fields carry the
 * column order from the generate methods to the per-row binding in setQueryParam.
 */
package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.sql.CLOB;

import org.apache.commons.io.FileUtils;

/**
 * Clone all general tables that include org model objects, pamodel objects and calendar objects.
 * The main usages of this tool is used to migration between source and destination DB.
 */

public class SyncTable
{
  /**
   * When this system property is set, the table-list file name is resolved under its conf
   * subdirectory instead of being used as given.
   */
  private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

  private static final String SUBDIR                  = "conf";

  private JDBCHelper          jdbcHelper              = null;
  /**
   * Holds the temporary Oracle CLOBs created while binding one row; they are released right after
   * that row's insert or update executes.
   */
  private List tempClobs = new ArrayList();

  /**
   * Destination column names in the order of the insert's placeholders, so entry i binds parameter
   * i+1; filled by generateInsertString.
   */
  private List                insertColumnName        = new ArrayList();

  /**
   * Column names in the order of the update's placeholders, with OID appended last for the where
   * clause; filled by generateUpdateString.
   */
  private List                updateColumnName        = new ArrayList();

  /**
   * Table names to copy, in order; one of the loadTableName overloads must set this before
   * syncTable runs.
   */
  private String[]            syncTable               = null;

  /**
   * Default table list, used when no list file is given or the file is blank. Group_User and
   * OrgUnit_OrgUnitProperty are keyed by two columns, and every other table by OID.
   */
  public static final String[] systemOrgTablesName =
  { "AbsenceRecord", "Employee", "FunctionDefinition", "FunctionLevel",
      "Functions", "Groups", "Organization", "OrganizationUnit",
      "OrganizationUnitLevel", "OrganizationUnitProperty",
      "ParticularRecord", "ParticularRule", "Role", "RoleDefinition", "Title",
      "TitleDefinition", "Users", "WorkCalendar", "WorkingHour",
      "Group_User", "OrgUnit_OrgUnitProperty" };

  public SyncTable(JDBCHelper pJDBCHelper)
  {
    this.jdbcHelper = pJDBCHelper;
  }

  /**
   * Program start point.
   * 
   * @param args
   *          Connection file name and table description list file name. or
   *          Connection file name args[0] : Connection file name args[1] :
   *          Table description list file name
   */
  public static void main(String args[])
  {
    // build JDBCHelper
    JDBCHelper tJDBCHelper = null;
    try
    {
      // args[0], the connection file name, must be present.
      tJDBCHelper = getJDBCHelper(args[0]);
    }
    catch (FileNotFoundException e)
    {
      System.out.println("Connection File " + args[0]
          + " not found, please add this file.");
    }
    catch (IOException e)
    {
      System.out.println("Connection File " + args[0]
          + " not loaded, please check format of this file.");
    }
    // A failed load leaves the helper null, so the program stops after printing the message.
    if (tJDBCHelper == null)
    {
      return;
    }
    try
    {
      // With auto-commit off, all deletes, inserts and updates across every table commit or roll
      // back together at the end.
      tJDBCHelper.getSourceConnection().setAutoCommit(false);
      tJDBCHelper.getDesConnection().setAutoCommit(false);
    }
    catch (SQLException e)
    {
      System.out.println("SQLException " + e.getMessage());
    }
    // start clone task
    SyncTable tSyncTable = new SyncTable(tJDBCHelper);
    // load table name
    if (args.length > 1)
    {
      // A second argument names a comma-separated table-list file.
      tSyncTable.loadTableName(args[1]);
    }
    else
    {
      tSyncTable.loadTableName();
    }
    try
    {
      long tBeginTime = System.currentTimeMillis();
      tSyncTable.syncTable();
      try
      {
        tJDBCHelper.getSourceConnection().commit();
        tJDBCHelper.getDesConnection().commit();

      }
      catch (SQLException e)
      {
        System.out.println("Commit Error.ErrMsg : " + e.getMessage());
      }
      long tEndTime = System.currentTimeMillis();
      // Despite the name, this is elapsed milliseconds; tranTime formats it as hh:mm:ss.
      long tSpentSeconds = tEndTime - tBeginTime;
      System.out.println("Spent " + tSyncTable.tranTime(tSpentSeconds)
          + " to backup data.");
    }
    catch (SQLException e)
    {
      System.out.println("SQLException " + e.getMessage());
      try
      {
        // Both connections are rolled back, so the destination changes from all tables processed
        // so far are undone.
        tJDBCHelper.getSourceConnection().rollback();
        tJDBCHelper.getDesConnection().rollback();
        System.out.println("Source and dest rollback.");
      }
      catch (SQLException e1)
      {
        System.out.println("Rollback Error.");
      }
    }
    finally
    {
      // Connections are released whether the sync succeeded or not.
      tJDBCHelper.releaseResource();
    }
  }

  private static JDBCHelper getJDBCHelper(String pFileName)
      throws FileNotFoundException, IOException
  {
    return new JDBCHelper(pFileName);
  }

  /**
   * Reads the whole file as UTF-8 and splits it on commas only, so "Role,\nTitle\n" gives "Role"
   * and "\nTitle\n"; syncTable trims each name before use. A read failure leaves an empty list, so
   * nothing is copied, and a blank file falls back to the default list.
   */
  private void loadTableName(String pFileName)
  {
    String tFullFileName = pFileName;
    if (System.getProperty(PROPERTY_PATH_KEY_VALUE) != null)
    {
      tFullFileName = System.getProperty(PROPERTY_PATH_KEY_VALUE) + "/"
          + SUBDIR + "/" + pFileName;
    }
    System.out.println("file name " + tFullFileName);
    String tTableNames = null;
    try
    {
      File tFile = new File(tFullFileName);
      tTableNames = FileUtils.readFileToString(tFile, "UTF-8");
    }
    catch (Exception e)
    {
      System.out.println("Read file error." + "ErrMsg:" + e.getMessage());
      syncTable = new String[0];
      return;
    }

    if (tTableNames == null || "".equals(tTableNames.trim()))
    {
      syncTable = systemOrgTablesName;

    }
    else
    {
      syncTable = tTableNames.split(",");
    }
  }

  private void loadTableName()
  {
    syncTable = systemOrgTablesName;
  }

  /**
   * A single source statement is reused for every table, and each result set is closed before the
   * next query runs. For every name, the destination is cleaned before the copy, so rows that were
   * just inserted are not checked for deletion.
   */
  public void syncTable() throws SQLException
  {

    StringBuffer tStringBuffer = new StringBuffer();
    tStringBuffer.append("select * from ");

    StringBuffer tSQL = new StringBuffer();
    Statement tSourceStatement = null;
    tSourceStatement = this.jdbcHelper.createSourceStatement();
    ResultSet tSourceRSet = null;
    for (int i = 0; i < syncTable.length; i++)
    {
      System.out.println("Sync general table, name " + syncTable[i].trim()
          + "(" + (i + 1) + "/" + syncTable.length + ")");
      tSQL = new StringBuffer();
      tSQL = tSQL.append(tStringBuffer).append(syncTable[i].trim());
      // Users rows are never deleted from the destination; they are only inserted or updated.
      if(!syncTable[i].trim().equals("Users"))
        {
          // cleanDest returns the number of destination rows it kept.
          int tResetCount = cleanDest(syncTable[i].trim());
          System.out.println("Final count :"+tResetCount+" in "+syncTable[i].trim());
        }
      tSourceRSet = tSourceStatement.executeQuery(tSQL.toString());
     
      syncToDestData(tSourceRSet,syncTable[i].trim());
      tSourceRSet.close();
    }

  }
  
  /**
   * Reads every key in the destination table and probes the source for each one with a prepared
   * select on the same key columns. Deletes are collected for destination rows that have no match
   * in the source. The return value is the number of destination rows scanned minus the deletes
   * queued; for example, 10 destination rows with 3 missing from the source give 7.
   */
  private int cleanDest(String pTableName) throws SQLException
  {
    List tPKs = new ArrayList();
    if(pTableName.equals("Group_User"))
     {
       tPKs.add("GroupOID");
       tPKs.add("UserOID");
     }
    else if(pTableName.equals("OrgUnit_OrgUnitProperty"))
    {
      tPKs.add("OrganizationUnitPropertyOID");
      tPKs.add("OrganizationUnitOID");
    }
    else 
      tPKs.add("OID");
    // For Group_User, the loop below builds "Select GroupOID, UserOID From ..." and " Where
    // GroupOID = ? and UserOID = ? ".
    StringBuilder tWhereCmd = new StringBuilder();
    tWhereCmd.append(" Where ");
    StringBuilder tCheckExist = new StringBuilder();
    tCheckExist.append("Select ");
    Iterator tIterPK = tPKs.iterator();
    int tCount = 0;
    String tPK = null;
    while(tIterPK.hasNext())
    {
      tPK = (String) tIterPK.next();
      if(tCount>0)
        {
          tCheckExist.append(", ");
          tWhereCmd.append("and ");
        }
      tCheckExist.append(tPK);
      tWhereCmd.append(tPK);
      tWhereCmd.append(" = ? ");
      tCount++;
    }
    tCheckExist.append(" From ");
    tCheckExist.append(pTableName);
    Statement tDestStatement = null;
    tDestStatement = this.jdbcHelper.createDesStatement();
    ResultSet tDestRSet = tDestStatement.executeQuery(tCheckExist.toString());
    // The destination key listing has already run with the shorter text; appending the where
    // clause now turns the same text into the source existence probe.
    tCheckExist.append(tWhereCmd);
    PreparedStatement tCheckSourcePS = this.jdbcHelper.createSourcePrepareStatement(tCheckExist.toString());
    ResultSet tCheckSourceExistRS = null;
    String tColumnName = null;
    tCount = 0;
    // A set, so an identical delete text produced twice is queued only once.
    Set tDeleteRecord = new HashSet();
    StringBuilder tDeleteCmd = null;
    while (tDestRSet.next())
    {
      tCount++;
      for(int i = 0; i < tPKs.size(); i++)
      {
        tCheckSourcePS.setObject(i+1, tDestRSet.getString((String)tPKs.get(i)));
      }
      tCheckSourceExistRS = tCheckSourcePS.executeQuery();
      if (!tCheckSourceExistRS.next())
      {
        tDeleteCmd =new StringBuilder();
        tDeleteCmd.append("Delete From ");
        tDeleteCmd.append(pTableName);
        tDeleteCmd.append(" where ");
        for(int i = 0; i<tPKs.size();i++)
        {
         if(i>0)
           tDeleteCmd.append(" and ");
         tDeleteCmd.append((String)tPKs.get(i));
         tDeleteCmd.append(" = '");
         // quotes inside the key value are doubled so the literal stays closed
         String tKeyValue = tDestRSet.getString((String)tPKs.get(i));
         // A null key value appends the text null, so the condition compares against the literal
         // 'null'.
         tDeleteCmd.append(tKeyValue == null ? null : tKeyValue.replace("'", "''"));
         tDeleteCmd.append("' ");
        }
        System.out.println("Delete cmd:"+tDeleteCmd);
        tDeleteRecord.add(tDeleteCmd.toString());
      }
     
      tCheckSourceExistRS.close();
    }
    tCheckSourcePS.close();
    tDestRSet.close();
    // The deletes run as one batch on the destination statement, after the destination key result
    // set has been closed.
    tDestStatement.clearBatch();
    Iterator tIterDeleteCmds = tDeleteRecord.iterator();
    while(tIterDeleteCmds.hasNext())
    {
      tDestStatement.addBatch((String)tIterDeleteCmds.next());
    }
    tDestStatement.executeBatch();
    return tCount - tDeleteRecord.size();
  }

  /**
   * Users keeps its listed columns out of the update, so the destination's values for them
   * survive, but they are still written on insert. Each source row is probed in the destination by
   * key: it is inserted if absent, and otherwise updated, unless its table is keyed by two columns
   * or it is the Users row whose Id is administrator.
   */
  private void syncToDestData(ResultSet pSourceResultSet, String pTableName) 
              throws SQLException
  {
    // Check not update colum in Users tab
    List tNonUpdateColumn = new ArrayList();
    if (pTableName.trim().equals("Users"))
      {
        tNonUpdateColumn.add("password");
        tNonUpdateColumn.add("enableSubstitute");
        tNonUpdateColumn.add("endSubstituteTime");
        tNonUpdateColumn.add("startSubstituteTime");
        tNonUpdateColumn.add("mailingFrequency");
        tNonUpdateColumn.add("phoneNumber");
        tNonUpdateColumn.add("localeString");
      }
    // build insert SQL command to destination.
    ResultSetMetaData tMeta = pSourceResultSet.getMetaData();
    // The always-false condition returns no rows but gives the destination's full column metadata.
    String tQuerySchemaString = "select * from " + pTableName+" where 1=2";
    Statement tDesSchema = this.jdbcHelper.createDesPrepareStatement(tQuerySchemaString);
    ResultSet tDesSchemaRS = ((PreparedStatement) tDesSchema).executeQuery();
    // build insert SQL command
    insertColumnName = null;
    updateColumnName = null;
    // Column names come from the destination, and setQueryParam looks each one up by name in the
    // source row, so every destination column must also exist in the source or findColumn throws.
    String tInsertSQLCommand = generateInsertString(tDesSchemaRS, pTableName);
    String tUpdateSQLCommand = generateUpdateString(tDesSchemaRS, pTableName,tNonUpdateColumn);
    
    tDesSchemaRS.close();
    tDesSchema.close();
    PreparedStatement tInsertDes = this.jdbcHelper
        .createDesPrepareStatement(tInsertSQLCommand);
    PreparedStatement tUpdateDes = null;
    List tPKs = new ArrayList();
    if(pTableName.equals("Group_User"))
     {
       tPKs.add("GroupOID");
       tPKs.add("UserOID");
     }
    else if(pTableName.equals("OrgUnit_OrgUnitProperty"))
    {
      tPKs.add("OrganizationUnitPropertyOID");
      tPKs.add("OrganizationUnitOID");
    }
    else 
      tPKs.add("OID");
    StringBuilder tWhereCmd = new StringBuilder();
    tWhereCmd.append(" Where ");
    StringBuilder tCheckExist = new StringBuilder();
    tCheckExist.append("Select ");
    Iterator tIterPK = tPKs.iterator();
    int tCount = 0;
    String tPK = null;
    while(tIterPK.hasNext())
    {
      tPK = (String) tIterPK.next();
      if(tCount>0)
        {
          tCheckExist.append(", ");
          tWhereCmd.append("and ");
        }
      tCheckExist.append(tPK);
      tWhereCmd.append(tPK);
      tWhereCmd.append(" = ? ");
      tCount++;
    }
    tCheckExist.append(" From ");
    tCheckExist.append(pTableName);
    tCheckExist.append(tWhereCmd);
    PreparedStatement tCheckDesPS = this.jdbcHelper.createDesPrepareStatement(tCheckExist.toString());
    ResultSet tCheckDestExistRS = null;
    String tColumnName = null;
    tCount = 0;
    while (pSourceResultSet.next())
    {
      for(int i = 0; i < tPKs.size(); i++)
      {
        // Key values are bound as strings read from the source row.
        tCheckDesPS.setObject(i+1, pSourceResultSet.getString((String)tPKs.get(i)));
      }
      tCheckDestExistRS = tCheckDesPS.executeQuery();
      if (!tCheckDestExistRS.next())
      {
        for (int i = 0; i < insertColumnName.size(); i++)
        {
          tColumnName = (String) insertColumnName.get(i);
          setQueryParam(pSourceResultSet, tMeta, tInsertDes, tColumnName,
              i + 1);
        }
        tInsertDes.execute();
        // The temporary CLOBs bound for this row are released only after execute has consumed
        // them.
        JDBCHelper.releaseClobs(tempClobs);
      }
      else
      {
        boolean tIsUpdate = true;
        // Tables keyed by two columns are only ever inserted, because the update's where clause
        // matches on OID.
        if(pTableName.equals("Group_User") || pTableName.equals("OrgUnit_OrgUnitProperty"))
        {
          tIsUpdate = false;
        }
        else if(pTableName.equals("Users"))
        {
          String tUserId = pSourceResultSet.getString("Id");
          if(tUserId.equals("administrator"))
           tIsUpdate = false;
        }
        if(tIsUpdate)
        {
          // The update is prepared again for each row that gets updated.
          tUpdateDes = this.jdbcHelper.createDesPrepareStatement(tUpdateSQLCommand);
          for (int i = 0; i < updateColumnName.size(); i++)
          {
            tColumnName = (String) updateColumnName.get(i);
            setQueryParam(pSourceResultSet, tMeta, tUpdateDes, tColumnName, i
                + 1);
          }
          tUpdateDes.execute();
          JDBCHelper.releaseClobs(tempClobs);
        }
      }
      tCheckDestExistRS.close();
    }
   
    tCheckDesPS.close();
    tInsertDes.close();
    // tUpdateDes is still null here if no row was updated.
    JDBCHelper.releaseStatement(tUpdateDes);
    
  }

  /**
   * For destination columns OID and Name, this returns "insert into Role(OID,Name) values (?,?)"
   * and leaves insertColumnName as [OID, Name].
   */
  private String generateInsertString(ResultSet pResultSet, String pTableName)
      throws SQLException
  {
    ResultSetMetaData tMeta = pResultSet.getMetaData();
    String tQueryString = "insert into " + pTableName + "(";
    String tColumnName = null;

    insertColumnName = new ArrayList();
    for (int i = 1; i <= tMeta.getColumnCount(); i++)
    {
      tColumnName = tMeta.getColumnName(i);
      tQueryString = tQueryString + tColumnName;
      insertColumnName.add(i - 1, tColumnName);
      if (i != tMeta.getColumnCount()) tQueryString = tQueryString + ",";
    }
    tQueryString = tQueryString + ") values (";
    for (int i = 1; i <= tMeta.getColumnCount(); i++)
    {
      tQueryString = tQueryString + "?";
      if (i != tMeta.getColumnCount()) tQueryString = tQueryString + ",";
    }
    tQueryString = tQueryString + ")";
    return tQueryString;
  }

  /**
   * Column names from the destination are skipped when they exactly match an entry in
   * pNonUpdateColumn. For columns OID and Name, the result is "Update Role set OID = ? ,Name = ?
   * where OID = ?" with updateColumnName [OID, Name, OID], so the source OID binds both the set
   * and the where placeholders.
   */
  private String generateUpdateString(ResultSet pResultSet,
      String pTableName,List pNonUpdateColumn) throws SQLException
  {
    ResultSetMetaData tMeta = pResultSet.getMetaData();
    StringBuffer tQueryString = new StringBuffer();
    tQueryString.append("Update " + pTableName + " set ");
    String tColumnName = null;
    updateColumnName = new ArrayList();
    if(pNonUpdateColumn.size()>0)
    {
      int tCount = 0;
      for(int i = 1; i <=tMeta.getColumnCount(); i++)
      {
        tColumnName = tMeta.getColumnName(i);
        if(!pNonUpdateColumn.contains(tColumnName))
        {
          updateColumnName.add(tCount,tColumnName);
          tCount++;
        }
      }
      for(int i = 0;i < updateColumnName.size(); i++)
      {
        tColumnName = (String) updateColumnName.get(i);
        tQueryString.append(tColumnName).append(" = ? ");
        if(i != updateColumnName.size()-1)
         tQueryString.append(",");
      }
    }
    else
    {
      for (int i = 1; i <= tMeta.getColumnCount(); i++)
      {
        tColumnName = tMeta.getColumnName(i);
        tQueryString.append(tColumnName).append(" = ? ");
        updateColumnName.add(i - 1, tColumnName);
        if (i != tMeta.getColumnCount()) tQueryString.append(",");
      }
    }
   
    int tSize = updateColumnName.size();
    updateColumnName.add(tSize, "OID");
    tQueryString.append(" where OID = ?");

    return tQueryString.toString();
  }

  /**
   * Finds the named column in the source row and picks the setter from the source metadata's JDBC
   * type, binding it to placeholder pIndex. An unhandled type throws SQLException naming the
   * column, its type name and its code, which makes main roll back.
   */
  private void setQueryParam(ResultSet pResultSet, ResultSetMetaData pMeta,
      PreparedStatement pQuery, String pColumnName, int pIndex)
      throws SQLException
  {

    int tColumnIndex = pResultSet.findColumn(pColumnName);
    String tColumnTypeName = pMeta.getColumnTypeName(tColumnIndex);
    int tColumnType = pMeta.getColumnType(tColumnIndex);
    // set param
    if (tColumnType == Types.BIGINT)
    {
      pQuery.setLong(pIndex, pResultSet.getLong(tColumnIndex));
    }
    else if (tColumnType == Types.INTEGER)
    {
      pQuery.setInt(pIndex, pResultSet.getInt(tColumnIndex));
    }
    else if (tColumnType == Types.SMALLINT)
    {
      pQuery.setShort(pIndex, pResultSet.getShort(tColumnIndex));
    }
    else if (tColumnType == Types.BIT || tColumnType == Types.BOOLEAN)
    {
      pQuery.setBoolean(pIndex, pResultSet.getBoolean(tColumnIndex));
    }
    else if (tColumnType == Types.NUMERIC || tColumnType == Types.DECIMAL)
    {
      pQuery.setBigDecimal(pIndex, pResultSet.getBigDecimal(tColumnIndex));
    }
    else if (tColumnType == Types.DOUBLE)
    {
      pQuery.setDouble(pIndex, pResultSet.getDouble(tColumnIndex));
    }
    else if (tColumnType == Types.REAL || tColumnType == Types.FLOAT)
    {
      pQuery.setFloat(pIndex, pResultSet.getFloat(tColumnIndex));
    }
    else if (tColumnType == Types.TIMESTAMP || tColumnType == Types.DATE)
    {
      // DATE values are also bound as timestamps, so any time part the driver returns is kept.
      pQuery.setTimestamp(pIndex, pResultSet.getTimestamp(tColumnIndex));
    }
    else if (tColumnType == Types.CHAR || tColumnType == Types.VARCHAR
        || tColumnType == Types.LONGVARCHAR
        || tColumnType == Types.NCHAR
        || tColumnType == Types.ROWID)
    {
      pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
    }
    else if (tColumnType == Types.BINARY || tColumnType == Types.VARBINARY
        || tColumnType == Types.LONGVARBINARY)
    {
      pQuery.setBytes(pIndex, pResultSet.getBytes(tColumnIndex));
    }
    else if (tColumnType == Types.NVARCHAR)
    {
      pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
    }
    else if (tColumnType == -10) // driver-specific type code, handled like a CLOB
    {
      // For an Oracle destination, the text is copied into a session-duration temporary CLOB
      // created on the destination connection and kept in tempClobs until the row has executed.
      if (this.jdbcHelper.desIsOracle())
      {
        CLOB tNewClob = CLOB.createTemporary(this.jdbcHelper
            .getDesConnection(), false, CLOB.DURATION_SESSION);
        tNewClob.setString(1, getClob(pResultSet, tColumnIndex));
        tempClobs.add(tNewClob);
        pQuery.setClob(pIndex, tNewClob);
      }
      else
      {
        pQuery.setString(pIndex, getClob(pResultSet, tColumnIndex));
      }
    }
    else if (tColumnType == Types.CLOB)
    {
      if (this.jdbcHelper.desIsOracle())
      {
        CLOB tNewClob = CLOB.createTemporary(this.jdbcHelper
            .getDesConnection(), false, CLOB.DURATION_SESSION);
        tNewClob.setString(1, getClob(pResultSet, tColumnIndex));
        tempClobs.add(tNewClob);
        pQuery.setClob(pIndex, tNewClob);
      }
      else
      {
        pQuery.setString(pIndex, getClob(pResultSet, tColumnIndex));
      }
    }
    else
    {
      throw new SQLException("Cannot handle Column :" + pColumnName
          + ", TypeName :" + tColumnTypeName + ", ColumnType: " + tColumnType);
    }
    // wasNull reflects the last read from the source row, so a NULL source value replaces whatever
    // was just bound.
    if (pResultSet.wasNull())
    {
      // setNull receives Types.CLOB instead of the driver-specific code.
      pQuery.setNull(pIndex, tColumnType == -10 ? Types.CLOB : tColumnType);
    }
  }

  /**
   * For example, 3,723,000 ms gives 1 hour, 2 minutes and 3 seconds, returned as "01:02:03".
   * Leftover milliseconds are dropped, and 100 hours or more print in full.
   */
  private String tranTime(long pMinSecond)
  {
    long tMinSecond = pMinSecond;
    long tHours = tMinSecond / (60 * 60 * 1000);
    tMinSecond -= tHours * 1000 * 60 * 60;
    long tMinutes = tMinSecond / (60 * 1000);
    tMinSecond -= tMinutes * 1000 * 60;
    long tSeconds = tMinSecond / 1000;
    StringBuffer tTime = new StringBuffer();
    if (tHours < 10)
    {
      tTime.append("0").append(tHours);
    }
    else
    {
      tTime.append(tHours);
    }
    tTime.append(":");
    if (tMinutes < 10)
    {
      tTime.append("0").append(tMinutes);
    }
    else
    {
      tTime.append(tMinutes);
    }
    tTime.append(":");
    if (tSeconds < 10)
    {
      tTime.append("0").append(tSeconds);
    }
    else
    {
      tTime.append(tSeconds);
    }
    return tTime.toString();
  }

  /**
   * Returns the whole CLOB as a string, or an empty string for SQL NULL; the length is cast to
   * int, so the content must fit within int range.
   */
  protected String getClob(ResultSet pRs, int pColumnIndex) throws SQLException
  {
    Clob tClob = pRs.getClob(pColumnIndex);
    return (tClob == null) ? "" : tClob.getSubString(1, (int) tClob.length());
  }
}
