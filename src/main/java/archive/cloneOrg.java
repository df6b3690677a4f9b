/*
 * Copies one organization, chosen by its ID code, together with the rows that belong to it, back
 * into tables of the same names, giving every copied row a freshly generated OID. main sets up the
 * connections and runs cloneOrgData, which reads each table with select * and hands the result set
 * to a copy method that builds a matching insert from the result metadata. Each copy method
 * records old-to-new OID mappings in the instance maps, and later tables rewrite their references
 * through those maps, so the copy order is fixed: organization, definitions and levels, groups,
 * employees, units, then functions unit by unit. Auto-commit is off, and the run is committed once
 * at the end or rolled back on an SQLException.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sql.CLOB;

import tyrex.services.UUID;

/**
 * One instance holds the helper, the two organization codes and all OID maps for a single clone
 * run; loadCustomProperties has to run before cloneOrgData, otherwise the organization query looks
 * for an empty ID.
 */
public class cloneOrg
{
  /**
   * System property that, when set, names the home directory whose conf subdirectory holds the
   * custom properties file.
   */
  private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
  private static final String SUBDIR = "conf";
  /**
   * Supplies the source and destination connections, the statements and CLOB release; set once by
   * the constructor.
   */
  private JDBCHelper jdbcHelper = null;
  /**
   * Temporary Oracle CLOBs that setQueryParam creates while binding one row; handed to
   * JDBCHelper.releaseClobs after each insert executes.
   */
  private List tempClobs = new ArrayList();
  /**
   * Organization code to copy and the code the copy receives; they start empty and are replaced
   * from the oldOrgId and newOrgId keys in loadCustomProperties, becoming null if a key is absent.
   */
  private String OLD_ORG_ID = "";
  private String NEW_ORG_ID = "";
  
  /**
   * Old-to-new OID maps, one per copied table. Each is created fresh by its copy method and filled
   * as rows are inserted, and later copy methods read them to rewrite references, so a map is null
   * until its table has been copied.
   */
  private Map ORG_OID_MAPPING = null;
  private Map FUNCTIONDEFINITION_OID_MAPPING = null;
  private Map TITLEDEFINITION_OID_MAPPING = null;
  private Map ROLEDEFINITION_OID_MAPPING = null;
  private Map FUNCTIONLEVEL_OID_MAPPING = null;
  private Map ORGANIZATIONUNITLEVEL_OID_MAPPING = null;
  private Map GROUP_OID_MAPPING = null;
  private Map EMPLOYEE_OID_MAPPING = null;
  /**
   * Unlike the other maps, this one is built in a separate pass by getAllOUOIDMapping before any
   * unit is inserted, so a unit can point at a superior unit that is copied after it.
   */
  private Map OrganizationUnit_OID_MAPPING = null;
  
  

  /**
   * Column names of the current select, in result-set order; replaced on each generateInsertString
   * call. Position i here binds insert parameter i+1, so the list only fits the table whose insert
   * was generated last.
   */
  private List columnName = new ArrayList();

 /**
  * Takes the helper that supplies every connection and statement; no query runs until
  * cloneOrgData.
  */
 public cloneOrg(JDBCHelper pJDBCHelper)
  {
    jdbcHelper = pJDBCHelper;
  }

  /**
   * Builds the helper from the connection properties file; file and format errors propagate to
   * main, which reports them.
   */
  private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException
  {
    return new JDBCHelper(pFileName);
  }

  /**
   * Main program
   * @param args
   */
  public static void main(String args[])
  {
    JDBCHelper tJDBCHelper = null;
    String tDBPropertiesFile = null;
    String tCustomPropertiesFile = null;

    // The first argument names the database properties file and the second the custom properties
    // file; any further arguments are only printed.
    for (int i = 0; i < args.length; i++)
    {
      System.out.println("Parameter " + i + " : " + args[i]);
      if (i == 0)
      {
        tDBPropertiesFile = args[i];
      }
      else if (i == 1)
      {
        tCustomPropertiesFile = args[i];
      }
    }

    // When the connection file is missing or unreadable, the message is printed, the helper stays
    // null and the program returns below.
    try
    {
      tJDBCHelper = getJDBCHelper(tDBPropertiesFile);
    }
    catch (FileNotFoundException e)
    {
      System.out.println("Connection File " + args[0] +
                         " not found, please add this file.");
    }
    catch (IOException e)
    {
      System.out.println("Connection File " + args[0] +
                         " not loaded, please check format of this file.");
    }
    if (tJDBCHelper == null)
    {
      return;
    }
    // Set auto commit
    try
    {
        // Auto-commit is turned off on both connections so the clone is committed or rolled back
        // as one unit at the end; a failure here is only printed and the run continues.
        tJDBCHelper.getSourceConnection().setAutoCommit(false);
        tJDBCHelper.getDesConnection().setAutoCommit(false);
      
    }
    catch (SQLException e)
    {
      System.out.println("SQLException " + e.getMessage());
    }

    cloneOrg tCloneOrg = new cloneOrg(tJDBCHelper);

    // Without a custom properties file, OLD_ORG_ID and NEW_ORG_ID keep their empty defaults.
    if (tCustomPropertiesFile != null && !"".equals(tCustomPropertiesFile))
    {
      try
      {
        tCloneOrg.loadCustomProperties(tCustomPropertiesFile.toString());
      }
      catch (Exception e)
      {
        System.out.println("Load custom properties error." + "ErrMsg:" +
                           e.getMessage());
        return;
      }
    }

    try
    {
      long tBeginTime = System.currentTimeMillis();

      tCloneOrg.cloneOrgData();

      try
      {
        // Commits the source first, then the destination; if the first commit throws, the second
        // is not attempted and the error is only printed.
        tJDBCHelper.getSourceConnection().commit();
        tJDBCHelper.getDesConnection().commit();
      }
      catch (SQLException e1)
      {
        System.out.println("Commit Error." + "ErrMsg : " + e1.getMessage());
      }

      long tEndTime = System.currentTimeMillis();

      // The difference is in milliseconds, the unit that tranTime divides by.
      long tSpentSeconds = tEndTime - tBeginTime;
      System.out.println("Spent " + tCloneOrg.tranTime(tSpentSeconds) +
                         " to backup data.");

    }
    catch (SQLException e)
    {
      // Any SQLException from the copy rolls back both connections, discarding their uncommitted
      // inserts.
      System.out.println("SQLException " + e.getMessage());
      try
      {
        // rollback
        tJDBCHelper.getSourceConnection().rollback();
        tJDBCHelper.getDesConnection().rollback();
      }
      catch (SQLException e1)
      {
        System.out.println("Rollback Error.");
      }
    }
    finally
    {
      // close connection
      tJDBCHelper.releaseResource();
    }
  }

  /**
   * 备份所有的组织数据，并恢复
   * @throws SQLException
   */
  public void cloneOrgData() throws SQLException
  {
    // The organization is selected by its ID code; copyOrg returns the old OID of the last
    // matching row, and that OID selects every dependent table.
    StringBuffer tSQL = new StringBuffer();
    // OrgInfo
    tSQL.append("select * from Organization where id = '"+OLD_ORG_ID+"'");

    Statement tSourceStatement = null;
    tSourceStatement = jdbcHelper.createSourceStatement();

    ResultSet tResultSet = null;
    System.out.println("Backup general table, name: " + "Organization" + ".");
    // 获取组织信息
    tResultSet = tSourceStatement.executeQuery(tSQL.toString());

    // If no organization matches, copyOrg returns null and the following queries compare
    // organizationOID with the text null.
    String tOrgOID = copyOrg(tResultSet, "Organization");

    tResultSet.close();
    
    tSQL = new StringBuffer();
    // FunctionDefinition
    tSQL.append("select * from FunctionDefinition where organizationOID = '"+tOrgOID+"'");
    System.out.println("Backup general table, name: " + "FunctionDefinition" + ".");
    // 获取组织信息
    tResultSet = tSourceStatement.executeQuery(tSQL.toString());
    // The definition and level maps filled from here on are read later: FUNCTIONDEFINITION and
    // FUNCTIONLEVEL by copyFunctions, ORGANIZATIONUNITLEVEL by copyOrganizationUnit, so these
    // copies must stay ahead of units and functions.
    copyFunctionDefinition(tResultSet, "FunctionDefinition");

    tResultSet.close();
    
    tSQL = new StringBuffer();
    // TitleDefinition
    tSQL.append("select * from TitleDefinition where organizationOID = '"+tOrgOID+"'");
    System.out.println("Backup general table, name: " + "TitleDefinition" + ".");
    // 获取组织信息
    tResultSet = tSourceStatement.executeQuery(tSQL.toString());
    copyTitleDefinition(tResultSet, "TitleDefinition");

    tResultSet.close();
    
    tSQL = new StringBuffer();
    // RoleDefinition
    tSQL.append("select * from RoleDefinition where organizationOID = '"+tOrgOID+"'");
    System.out.println("Backup general table, name: " + "RoleDefinition" + ".");
    // 获取组织信息
    tResultSet = tSourceStatement.executeQuery(tSQL.toString());
    copyRoleDefinition(tResultSet, "RoleDefinition");

    tResultSet.close();
    
    tSQL = new StringBuffer();
    // FunctionLevel
    tSQL.append("select * from FunctionLevel where organizationOID = '"+tOrgOID+"'");
    System.out.println("Backup general table, name: " + "FunctionLevel" + ".");
    // 获取组织信息
    tResultSet = tSourceStatement.executeQuery(tSQL.toString());
    copyFunctionLevel(tResultSet, "FunctionLevel");

    tResultSet.close();
    
    
    tSQL = new StringBuffer();
    // OrganizationUnitLevel
    tSQL.append("select * from OrganizationUnitLevel where organizationOID = '"+tOrgOID+"'");
    System.out.println("Backup general table, name: " + "OrganizationUnitLevel" + ".");
    // 获取组织信息
    tResultSet = tSourceStatement.executeQuery(tSQL.toString());
    copyOrganizationUnitLevel(tResultSet, "OrganizationUnitLevel");

    tResultSet.close();
    
    
    tSQL = new StringBuffer();
    // Groups
    tSQL.append("select * from Groups where organizationOID = '"+tOrgOID+"'");
    System.out.println("Backup general table, name: " + "Groups" + ".");
    // 获取组织信息
    tResultSet = tSourceStatement.executeQuery(tSQL.toString());
    copyGroups(tResultSet, "Groups");

    tResultSet.close();
    
    tSQL = new StringBuffer();
    // Employee
    tSQL.append("select * from Employee where organizationOID = '"+tOrgOID+"'");
    System.out.println("Backup general table, name: " + "Employee" + ".");
    // 获取组织信息
    tResultSet = tSourceStatement.executeQuery(tSQL.toString());
    copyEmployee(tResultSet, "Employee");

    tResultSet.close();
    
    tSQL = new StringBuffer();
    // OrganizationUnit
    tSQL.append("select * from OrganizationUnit where organizationOID = '"+tOrgOID+"'");
    System.out.println("Backup general table, name: " + "OrganizationUnit" + ".");
    // 获取组织信息
    tResultSet = tSourceStatement.executeQuery(tSQL.toString());
    // 先生成所有部门的新老OID对照表
    getAllOUOIDMapping(tResultSet);
    // The unit query is run a second time because the first pass consumed its rows while building
    // the OID map; executing a new query on the same Statement closes the previous result set.
    tResultSet = tSourceStatement.executeQuery(tSQL.toString());
    
    copyOrganizationUnit(tResultSet, "OrganizationUnit");

    tResultSet.close();
    
    
    tSQL = new StringBuffer();
    // Functions
    tSQL.append("select * from Functions where organizationUnitOID = ? ");
    System.out.println("Backup general table, name: " + "Functions" + ".");

    
    PreparedStatement tSourcePreparedStatement = null;
    
    // 生成 query statement
    System.out.println("1"+"Backup general table, name: " + "Functions" + ".");
    tSourcePreparedStatement = jdbcHelper.createSourcePrepareStatement(tSQL.toString());
    
    System.out.println("2"+"Backup general table, name: " + "Functions" + ".");
    String tNewOID = null;
    String tOLDOID = null;
    // 遍历所有部门，将职位按部门备份并恢复
    Iterator tIterOldOUOID = OrganizationUnit_OID_MAPPING.keySet().iterator();
    while(tIterOldOUOID.hasNext()){
        System.out.println("3"+"Backup general table, name: " + "Functions" + ".");
        tOLDOID = (String) tIterOldOUOID.next();
        tNewOID = (String)OrganizationUnit_OID_MAPPING.get(tOLDOID);
        
        // Binds the old unit OID so only that unit's functions are selected.
        tSourcePreparedStatement.setString(1,tOLDOID);
        tResultSet = tSourcePreparedStatement.executeQuery();
        System.out.println("4"+"Backup general table, name: " + "Functions" + ".");
        
        copyFunctions(tResultSet, "Functions",tNewOID);

        tResultSet.close();
        }
  }

  /**
   * Inserts a copy of each function row of a single unit, with a fresh OID that is not recorded
   * anywhere, the unit set to pNewOUOID, and the definition and approval level rewritten through
   * FUNCTIONDEFINITION_OID_MAPPING and FUNCTIONLEVEL_OID_MAPPING, which must exist before this
   * runs.
   */
  private void copyFunctions(ResultSet pResultSet, String pTableName,String pNewOUOID) throws SQLException
  {
      ResultSetMetaData tMeta = pResultSet.getMetaData();
      // generateInsertString also resets columnName, which the loop below depends on for parameter
      // positions.
      String tInsertSQLCommand = this.generateInsertString(pResultSet,pTableName);
      
      PreparedStatement tInsertDes = jdbcHelper.createSourcePrepareStatement(tInsertSQLCommand,false);
        
      String tColumnName = null;

      while (pResultSet.next())
      {
          for (int i = 0; i < columnName.size(); i++)
          {
              tColumnName = (String)columnName.get(i);
              if (tColumnName.toUpperCase().equals("OID"))
              {
                  // 新OID，将唯一索引设为新OID
                  String tNewOID = UUID.create().replaceAll("-", "");
                  tInsertDes.setString(i + 1, tNewOID);
              }
              else if (tColumnName.toUpperCase().equals("ORGANIZATIONUNITOID"))
              {
                  // 职位部门对应新OID，重新设置其部门为新部门
                  tInsertDes.setString(i + 1, pNewOUOID);
              }
              else if (tColumnName.toUpperCase().equals("DEFINITIONOID"))
              {
                  // 职位定义对应新OID，重新设置其职位定义关联为新定义
                  String tOldDefinitionOID = pResultSet.getString("definitionOID");
                  // A definition OID absent from the map, including a null one, yields null, so
                  // the copied function gets no definition.
                  String tNewDefinitionOID = (String)FUNCTIONDEFINITION_OID_MAPPING.get(tOldDefinitionOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewDefinitionOID);
                  
              }
              else if (tColumnName.toUpperCase().equals("APPROVALLEVELOID"))
              {
                  // 审批层对应新OID，重新设置其审批层对应为新层次
                  String tOldLevelOID = pResultSet.getString("approvalLevelOID");
                  // Same lookup for the approval level; an unmapped level is bound as null.
                  String tNewLevelOID = (String)FUNCTIONLEVEL_OID_MAPPING.get(tOldLevelOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewLevelOID);
                  
              }
              else if (tColumnName.toUpperCase().equals("ISMAIN"))
              {                
                  // 强制设为副职位
                  tInsertDes.setInt(i + 1, 0);
                  
              }
              else
              {
                  // Any other column keeps its source value, converted by type in setQueryParam.
                  setQueryParam(pResultSet,tMeta,tInsertDes,tColumnName,i+1);
              }
          }
          // One insert per source row; the temporary CLOBs bound to it are released right after it
          // runs.
          tInsertDes.execute();
          JDBCHelper.releaseClobs(tempClobs);

      }
      
      tInsertDes.close();


  }

  /**
   * Inserts a copy of each unit row using the OIDs pre-generated by getAllOUOIDMapping, so the new
   * OID written here is the same one copyFunctions later assigns to the unit's functions.
   */
  private void copyOrganizationUnit(ResultSet pResultSet, String pTableName) throws SQLException
  {
      String tOldOID = null;
      ResultSetMetaData tMeta = pResultSet.getMetaData();
      String tInsertSQLCommand = this.generateInsertString(pResultSet,pTableName);
      
      PreparedStatement tInsertDes = jdbcHelper.createSourcePrepareStatement(tInsertSQLCommand);
        
      String tColumnName = null;

      while (pResultSet.next())
      {
          for (int i = 0; i < columnName.size(); i++)
          {
              tColumnName = (String)columnName.get(i);
              if (tColumnName.toUpperCase().equals("OID"))
              {
                  // 原OID
                  tOldOID = pResultSet.getString("OID");
                  // 获取对应新OID
                  String tNewOID = (String)OrganizationUnit_OID_MAPPING.get(tOldOID);
                  // No UUID is generated here; taking the OID from the map keeps superior-unit
                  // references and function references consistent.
                  tInsertDes.setString(i + 1, tNewOID);
              }
              else if (tColumnName.toUpperCase().equals("ORGANIZATIONOID"))
              {
                  // 组织对应新OID，重新设置其组织为新组织
                  String tOldOrganiztionOID = pResultSet.getString("organizationOID");
                  String tNewOrganiztionOID = (String)ORG_OID_MAPPING.get(tOldOrganiztionOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewOrganiztionOID);
              }
              else if (tColumnName.toUpperCase().equals("SUPERUNITOID"))
              {
                  // 上级部门对应新OID，重新设置其上级部门为新部门
                  String tOldSuperUnitOID = pResultSet.getString("superUnitOID");
                  // A unit whose superUnitOID is null, or names a unit outside this result, maps
                  // to null and becomes a top unit in the copy.
                  String tNewSuperUnitOID = (String)OrganizationUnit_OID_MAPPING.get(tOldSuperUnitOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewSuperUnitOID);
              }
              else if (tColumnName.toUpperCase().equals("LEVELOID"))
              {
                  // 层次对应新OID，重新设置其层次为新层次
                  String tOldLevelOID = pResultSet.getString("levelOID");
                  // Levels come from ORGANIZATIONUNITLEVEL_OID_MAPPING, filled earlier by
                  // copyOrganizationUnitLevel.
                  String tNewLevelOID = (String)ORGANIZATIONUNITLEVEL_OID_MAPPING.get(tOldLevelOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewLevelOID);
              }
              else
              {
                  setQueryParam(pResultSet,tMeta,tInsertDes,tColumnName,i+1);
              }
          }
          tInsertDes.execute();
          JDBCHelper.releaseClobs(tempClobs);

      }
      
      tInsertDes.close();


  }
 
  /**
   * 获取组织单位的新老OID对照表
   * @param pResultSet
   * @throws SQLException
   */
  private void getAllOUOIDMapping(ResultSet pResultSet) throws SQLException
  {

      String tOldOID = null;
      
      // Replaces any earlier map; one new OID is generated per source unit row and keyed by its
      // old OID, and no rows are written here. A repeated old OID keeps only the last value
      // generated for it.
      OrganizationUnit_OID_MAPPING = new HashMap();
      
      while (pResultSet.next())
      {            
            // 新OID
            String tNewOID = UUID.create().replaceAll("-", "");
            // 原OID
            tOldOID = pResultSet.getString("OID");
            // 保存新老OID对应值
            OrganizationUnit_OID_MAPPING.put(tOldOID, tNewOID);
      }


  }

  /**
   * Copies each employee row with a new OID and the organization reference rewritten through
   * ORG_OID_MAPPING; all other columns pass through setQueryParam unchanged.
   */
  private void copyEmployee(ResultSet pResultSet, String pTableName) throws SQLException
  {
      String tOldOID = null;
      
      // 初始化新老OID映射
      EMPLOYEE_OID_MAPPING = new HashMap();
      
      ResultSetMetaData tMeta = pResultSet.getMetaData();
      String tInsertSQLCommand = this.generateInsertString(pResultSet,pTableName);
      
      PreparedStatement tInsertDes = jdbcHelper.createSourcePrepareStatement(tInsertSQLCommand);
        
      String tColumnName = null;

      while (pResultSet.next())
      {
          for (int i = 0; i < columnName.size(); i++)
          {
              tColumnName = (String)columnName.get(i);
              // Column names compare case-insensitively, so OID matches however the driver cases
              // the name.
              if (tColumnName.toUpperCase().equals("OID"))
              {
                  // 新OID，将唯一索引设为新OID，并将当前ID对应新OID保存下来
                  String tNewOID = UUID.create().replaceAll("-", "");
                  tInsertDes.setString(i + 1, tNewOID);
                  // 原OID
                  tOldOID = pResultSet.getString("OID");
                  // 保存新老OID对应值
                  EMPLOYEE_OID_MAPPING.put(tOldOID, tNewOID);
              }
              else if (tColumnName.toUpperCase().equals("ORGANIZATIONOID"))
              {
                  // 组织对应新OID，重新设置其组织为新组织
                  String tOldOrganiztionOID = pResultSet.getString("organizationOID");
                  // Rows were selected by the copied organization's old OID, so this lookup finds
                  // the new organization OID.
                  String tNewOrganiztionOID = (String)ORG_OID_MAPPING.get(tOldOrganiztionOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewOrganiztionOID);                  
              }
              else
              {
                  setQueryParam(pResultSet,tMeta,tInsertDes,tColumnName,i+1);
              }
          }
          tInsertDes.execute();
          JDBCHelper.releaseClobs(tempClobs);

      }
      
      tInsertDes.close();


  }

  /**
   * Same row-by-row copy as for employees, recording old-to-new OIDs in GROUP_OID_MAPPING.
   */
  private void copyGroups(ResultSet pResultSet, String pTableName) throws SQLException
  {
      String tOldOID = null;
      
      // 初始化新老OID映射
      GROUP_OID_MAPPING = new HashMap();
      
      ResultSetMetaData tMeta = pResultSet.getMetaData();
      String tInsertSQLCommand = this.generateInsertString(pResultSet,pTableName);
      
      PreparedStatement tInsertDes = jdbcHelper.createSourcePrepareStatement(tInsertSQLCommand);
        
      String tColumnName = null;

      while (pResultSet.next())
      {
          for (int i = 0; i < columnName.size(); i++)
          {
              tColumnName = (String)columnName.get(i);
              if (tColumnName.toUpperCase().equals("OID"))
              {
                  // 新OID，将唯一索引设为新OID，并将当前ID对应新OID保存下来
                  String tNewOID = UUID.create().replaceAll("-", "");
                  tInsertDes.setString(i + 1, tNewOID);
                  // 原OID
                  tOldOID = pResultSet.getString("OID");
                  // 保存新老OID对应值
                  GROUP_OID_MAPPING.put(tOldOID, tNewOID);
              }
              else if (tColumnName.toUpperCase().equals("ORGANIZATIONOID"))
              {
                  // 组织对应新OID，重新设置其组织为新组织
                  String tOldOrganiztionOID = pResultSet.getString("organizationOID");
                  String tNewOrganiztionOID = (String)ORG_OID_MAPPING.get(tOldOrganiztionOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewOrganiztionOID);
                  
              }
              else
              {
                  setQueryParam(pResultSet,tMeta,tInsertDes,tColumnName,i+1);
              }
          }
          tInsertDes.execute();
          JDBCHelper.releaseClobs(tempClobs);

      }
      
      tInsertDes.close();


  }

  /**
   * Copies unit levels and fills ORGANIZATIONUNITLEVEL_OID_MAPPING, which copyOrganizationUnit
   * reads for levelOID; this must therefore run before units are copied.
   */
  private void copyOrganizationUnitLevel(ResultSet pResultSet, String pTableName) throws SQLException
  {
      String tOldOID = null;
      
      // 初始化新老OID映射
      ORGANIZATIONUNITLEVEL_OID_MAPPING = new HashMap();
      
      ResultSetMetaData tMeta = pResultSet.getMetaData();
      String tInsertSQLCommand = this.generateInsertString(pResultSet,pTableName);
      
      PreparedStatement tInsertDes = jdbcHelper.createSourcePrepareStatement(tInsertSQLCommand);
        
      String tColumnName = null;

      while (pResultSet.next())
      {
          for (int i = 0; i < columnName.size(); i++)
          {
              tColumnName = (String)columnName.get(i);
              if (tColumnName.toUpperCase().equals("OID"))
              {
                  // 新OID，将唯一索引设为新OID，并将当前ID对应新OID保存下来
                  String tNewOID = UUID.create().replaceAll("-", "");
                  tInsertDes.setString(i + 1, tNewOID);
                  // 原OID
                  tOldOID = pResultSet.getString("OID");
                  // 保存新老OID对应值
                  ORGANIZATIONUNITLEVEL_OID_MAPPING.put(tOldOID, tNewOID);
              }
              else if (tColumnName.toUpperCase().equals("ORGANIZATIONOID"))
              {
                  // 组织对应新OID，重新设置其组织为新组织
                  String tOldOrganiztionOID = pResultSet.getString("organizationOID");
                  String tNewOrganiztionOID = (String)ORG_OID_MAPPING.get(tOldOrganiztionOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewOrganiztionOID);
                  
              }
              else
              {
                  setQueryParam(pResultSet,tMeta,tInsertDes,tColumnName,i+1);
              }
          }
          tInsertDes.execute();
          JDBCHelper.releaseClobs(tempClobs);

      }
      
      tInsertDes.close();


  }

  /**
   * Copies function levels and fills FUNCTIONLEVEL_OID_MAPPING, which copyFunctions reads for
   * approvalLevelOID.
   */
  private void copyFunctionLevel(ResultSet pResultSet, String pTableName) throws SQLException
  {
      String tOldOID = null;
      
      // 初始化新老OID映射
      FUNCTIONLEVEL_OID_MAPPING = new HashMap();
      
      ResultSetMetaData tMeta = pResultSet.getMetaData();
      String tInsertSQLCommand = this.generateInsertString(pResultSet,pTableName);
      
      PreparedStatement tInsertDes = jdbcHelper.createSourcePrepareStatement(tInsertSQLCommand);
        
      String tColumnName = null;

      while (pResultSet.next())
      {
          for (int i = 0; i < columnName.size(); i++)
          {
              tColumnName = (String)columnName.get(i);
              if (tColumnName.toUpperCase().equals("OID"))
              {
                  // 新OID，将唯一索引设为新OID，并将当前ID对应新OID保存下来
                  String tNewOID = UUID.create().replaceAll("-", "");
                  tInsertDes.setString(i + 1, tNewOID);
                  // 原OID
                  tOldOID = pResultSet.getString("OID");
                  // 保存新老OID对应值
                  FUNCTIONLEVEL_OID_MAPPING.put(tOldOID, tNewOID);
              }
              else if (tColumnName.toUpperCase().equals("ORGANIZATIONOID"))
              {
                  // 组织对应新OID，重新设置其组织为新组织
                  String tOldOrganiztionOID = pResultSet.getString("organizationOID");
                  String tNewOrganiztionOID = (String)ORG_OID_MAPPING.get(tOldOrganiztionOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewOrganiztionOID);
                  
              }
              else
              {
                  setQueryParam(pResultSet,tMeta,tInsertDes,tColumnName,i+1);
              }
          }
          tInsertDes.execute();
          JDBCHelper.releaseClobs(tempClobs);

      }
      
      tInsertDes.close();


  }

  /**
   * Copies role definitions, recording old-to-new OIDs in ROLEDEFINITION_OID_MAPPING and moving
   * each row to the new organization.
   */
  private void copyRoleDefinition(ResultSet pResultSet, String pTableName) throws SQLException
  {
      String tOldOID = null;
      
      // 初始化新老OID映射
      ROLEDEFINITION_OID_MAPPING = new HashMap();
      
      ResultSetMetaData tMeta = pResultSet.getMetaData();
      String tInsertSQLCommand = this.generateInsertString(pResultSet,pTableName);
      
      PreparedStatement tInsertDes = jdbcHelper.createSourcePrepareStatement(tInsertSQLCommand);
        
      String tColumnName = null;

      while (pResultSet.next())
      {
          for (int i = 0; i < columnName.size(); i++)
          {
              tColumnName = (String)columnName.get(i);
              if (tColumnName.toUpperCase().equals("OID"))
              {
                  // 新OID，将唯一索引设为新OID，并将当前ID对应新OID保存下来
                  String tNewOID = UUID.create().replaceAll("-", "");
                  tInsertDes.setString(i + 1, tNewOID);
                  // 原OID
                  tOldOID = pResultSet.getString("OID");
                  // 保存新老OID对应值
                  ROLEDEFINITION_OID_MAPPING.put(tOldOID, tNewOID);
              }
              else if (tColumnName.toUpperCase().equals("ORGANIZATIONOID"))
              {
                  // 组织对应新OID，重新设置其组织为新组织
                  String tOldOrganiztionOID = pResultSet.getString("organizationOID");
                  String tNewOrganiztionOID = (String)ORG_OID_MAPPING.get(tOldOrganiztionOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewOrganiztionOID);
                  
              }
              else
              {
                  setQueryParam(pResultSet,tMeta,tInsertDes,tColumnName,i+1);
              }
          }
          tInsertDes.execute();
          JDBCHelper.releaseClobs(tempClobs);

      }
      
      tInsertDes.close();


  }
  
  /**
   * Copies title definitions the same way, filling TITLEDEFINITION_OID_MAPPING.
   */
  private void copyTitleDefinition(ResultSet pResultSet, String pTableName) throws SQLException
  {
      String tOldOID = null;
      
      // 初始化新老OID映射
      TITLEDEFINITION_OID_MAPPING = new HashMap();
      
      ResultSetMetaData tMeta = pResultSet.getMetaData();
      String tInsertSQLCommand = this.generateInsertString(pResultSet,pTableName);
      
      PreparedStatement tInsertDes = jdbcHelper.createSourcePrepareStatement(tInsertSQLCommand);
        
      String tColumnName = null;

      while (pResultSet.next())
      {
          for (int i = 0; i < columnName.size(); i++)
          {
              tColumnName = (String)columnName.get(i);
              if (tColumnName.toUpperCase().equals("OID"))
              {
                  // 新OID，将唯一索引设为新OID，并将当前ID对应新OID保存下来
                  String tNewOID = UUID.create().replaceAll("-", "");
                  tInsertDes.setString(i + 1, tNewOID);
                  // 原OID
                  tOldOID = pResultSet.getString("OID");
                  // 保存新老OID对应值
                  TITLEDEFINITION_OID_MAPPING.put(tOldOID, tNewOID);
              }
              else if (tColumnName.toUpperCase().equals("ORGANIZATIONOID"))
              {
                  // 组织对应新OID，重新设置其组织为新组织
                  String tOldOrganiztionOID = pResultSet.getString("organizationOID");
                  String tNewOrganiztionOID = (String)ORG_OID_MAPPING.get(tOldOrganiztionOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewOrganiztionOID);
                  
              }
              else
              {
                  setQueryParam(pResultSet,tMeta,tInsertDes,tColumnName,i+1);
              }
          }
          tInsertDes.execute();
          JDBCHelper.releaseClobs(tempClobs);

      }
      
      tInsertDes.close();


  }

  /**
   * Copies function definitions and fills FUNCTIONDEFINITION_OID_MAPPING, which copyFunctions
   * reads for definitionOID.
   */
  private void copyFunctionDefinition(ResultSet pResultSet, String pTableName) throws SQLException
  {
      String tOldOID = null;
      
      // 初始化新老OID映射
      FUNCTIONDEFINITION_OID_MAPPING = new HashMap();
      
      ResultSetMetaData tMeta = pResultSet.getMetaData();
      String tInsertSQLCommand = this.generateInsertString(pResultSet,pTableName);
      
      PreparedStatement tInsertDes = jdbcHelper.createSourcePrepareStatement(tInsertSQLCommand);
        
      String tColumnName = null;

      while (pResultSet.next())
      {
          for (int i = 0; i < columnName.size(); i++)
          {
              tColumnName = (String)columnName.get(i);
              if (tColumnName.toUpperCase().equals("OID"))
              {
                  // 新OID，将唯一索引设为新OID，并将当前ID对应新OID保存下来
                  String tNewOID = UUID.create().replaceAll("-", "");
                  tInsertDes.setString(i + 1, tNewOID);
                  // 原OID
                  tOldOID = pResultSet.getString("OID");
                  // 保存新老OID对应值
                  FUNCTIONDEFINITION_OID_MAPPING.put(tOldOID, tNewOID);
              }
              else if (tColumnName.toUpperCase().equals("ORGANIZATIONOID"))
              {
                  // 组织对应新OID，重新设置其组织为新组织
                  String tOldOrganiztionOID = pResultSet.getString("organizationOID");
                  String tNewOrganiztionOID = (String)ORG_OID_MAPPING.get(tOldOrganiztionOID);
                  // 按老OID去取
                  tInsertDes.setString(i + 1, tNewOrganiztionOID);
                  
              }
              else
              {
                  setQueryParam(pResultSet,tMeta,tInsertDes,tColumnName,i+1);
              }
          }
          tInsertDes.execute();
          JDBCHelper.releaseClobs(tempClobs);

      }
      
      tInsertDes.close();


  }
  /**
   * 根据查询到的数据备份到备份库
   * @param pResultSet
   * @param pTableName
   * @throws SQLException
   * @return 原组织OID
   */
  private String copyOrg(ResultSet pResultSet, String pTableName) throws SQLException
  {
      // Holds the OID of the most recent row, so when several organizations match only the last
      // one's old OID is returned.
      String tOldOID = null;
      
      // 初始化新老OID映射
      ORG_OID_MAPPING = new HashMap();
      
      ResultSetMetaData tMeta = pResultSet.getMetaData();
      String tInsertSQLCommand = this.generateInsertString(pResultSet,
                                                                 pTableName);
      
      PreparedStatement tInsertDes = jdbcHelper.createSourcePrepareStatement(tInsertSQLCommand);
      
      String tColumnName = null;
      while (pResultSet.next())
      {
          for (int i = 0; i < columnName.size(); i++)
          {
              tColumnName = (String)columnName.get(i);
              // Column names compare case-insensitively; the new OID replaces the source value and
              // the pair is kept in ORG_OID_MAPPING.
              if (tColumnName.toUpperCase().equals("OID"))
              {
                  // 新OID，将唯一索引设为新OID，并将当前ID对应新OID保存下来
                  String tNewOID = UUID.create().replaceAll("-", "");
                  tInsertDes.setString(i + 1, tNewOID);
                  // 原OID
                  tOldOID = pResultSet.getString("OID");
                  // 保存新老OID对应值
                  ORG_OID_MAPPING.put(tOldOID, tNewOID);
              }
              else if (tColumnName.toUpperCase().equals("ID"))
              {
                  // 需要改掉的部分，需要替换原编码成为新的编码
                  tInsertDes.setString(i + 1, NEW_ORG_ID);
                  
              }
              else
              {
                  // Columns other than OID and ID keep their source values, so the copy differs
                  // from the original only in those two.
                  setQueryParam(pResultSet,tMeta,tInsertDes,tColumnName,i+1);
              }
          }
          tInsertDes.execute();
          JDBCHelper.releaseClobs(tempClobs);

      }
      
      tInsertDes.close();

      // Returns null when the query matched no row.
      return tOldOID;

  }

  /**
   * 自动生成sql语句
   * @param pResultSet
   * @param pTableName
   * @return
   * @throws SQLException
   */
  private String generateInsertString(ResultSet pResultSet, String pTableName) throws
      SQLException
  {
    // Builds the column list and placeholders from the result metadata; for columns OID, ID and
    // NAME it returns insert into Organization(OID,ID,NAME) values (?,?,?).
    ResultSetMetaData tMeta = pResultSet.getMetaData();
    String tQueryString = "insert into " + pTableName + "(";

    String tColumnName = null;

    // columnName is replaced rather than cleared, so each copy method calls this before its row
    // loop, and two tables cannot be copied interleaved.
    columnName = new ArrayList();

    for (int i = 1; i <= tMeta.getColumnCount(); i++)
    {
      tColumnName = tMeta.getColumnName(i);
      // 字段拼装起
      tQueryString += tColumnName;
      // 将查询字段保存
      columnName.add(i - 1, tColumnName);
      // Commas go between names only, never after the last one.
      if (i != tMeta.getColumnCount())
      {
        tQueryString += ",";
      }
    }

    tQueryString += ") values (";

    for (int i = 1; i <= tMeta.getColumnCount(); i++)
    {
      tQueryString += "?";
      if (i != tMeta.getColumnCount())
      {
        tQueryString += ",";
      }
    }

    tQueryString += ")";

    return tQueryString;

  }

  /**
   * 载入参数文件
   * @param pFileName
   * @throws FileNotFoundException
   * @throws IOException
   */
  private void loadCustomProperties(String pFileName) throws
      FileNotFoundException, IOException
  {

    // With archive.home set to H and the name custom.properties, the path becomes
    // H/conf/custom.properties; otherwise the name is used as given, relative to the working
    // directory.
    String tFullPropertyFileName = pFileName;

    //Get property File name
    if (System.getProperty(PROPERTY_PATH_KEY_VALUE) != null)
    {
      tFullPropertyFileName = System.getProperty(PROPERTY_PATH_KEY_VALUE) + "/" +
          SUBDIR + "/" + pFileName;
    }

    System.out.println("CustomProperties file name " + tFullPropertyFileName);

    File tFile = new File(tFullPropertyFileName);
    // A missing file throws FileNotFoundException, which main reports before stopping.
    FileInputStream tPropertyStream = new FileInputStream(tFile);
    Properties tCustomProperties = new Properties();

    tCustomProperties.load(tPropertyStream);
    tPropertyStream.close();

    // 获取新老组织编码
    OLD_ORG_ID = tCustomProperties.getProperty("oldOrgId");
    NEW_ORG_ID = tCustomProperties.getProperty("newOrgId");
    

  }

  /**
   * 时间转换为时分秒
   * @param pMinSecond
   * @return
   */
  private String tranTime(final long pMinSecond)
  {
    // Splits milliseconds into hours, minutes and seconds, dropping leftover milliseconds: 3725000
    // gives 1 hour, the 125000 left give 2 minutes, the 5000 left give 5 seconds, so the result is
    // 01:02:05.
    long tMinSecond = pMinSecond;
    long tHours = tMinSecond / 3600000;
    tMinSecond -= tHours * 3600 * 1000;
    long tMinutes = tMinSecond / 60000;
    tMinSecond -= tMinutes * 60 * 1000;
    long tSeconds = tMinSecond / 1000;

    StringBuffer tTime = new StringBuffer();

    // Each part is padded to two digits; hours of 100 or more print all their digits.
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

  private void setQueryParam(ResultSet pResultSet, ResultSetMetaData pMeta,
                             PreparedStatement pQuery,
                             String pColumnName,
                             int pIndex) throws SQLException
  {
    // The column is looked up by name in the source row while pIndex is its insert position; they
    // line up because the insert was generated from this result set's own columns.
    int tColumnIndex = pResultSet.findColumn(pColumnName);
    String tColumnTypeName = pMeta.getColumnTypeName(tColumnIndex);
    int tColumnType = pMeta.getColumnType(tColumnIndex);

    // Picks the setter from the JDBC type code; TIMESTAMP and DATE are both bound as timestamps,
    // and NVARCHAR and ROWID as strings.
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
      pQuery.setBigDecimal(pIndex,
                           pResultSet.getBigDecimal(tColumnIndex));
    }
    else if (tColumnType == Types.DOUBLE)
    {
      pQuery.setDouble(pIndex, pResultSet.getDouble(tColumnIndex));
    }
    else if (tColumnType == Types.FLOAT || tColumnType == Types.REAL)
    {
      pQuery.setFloat(pIndex, pResultSet.getFloat(tColumnIndex));
    }
    else if (tColumnType == Types.TIMESTAMP || tColumnType == Types.DATE)
    {
      // A null timestamp is bound as a null timestamp.
      if (pResultSet.getTimestamp(tColumnIndex) != null)
      {
        pQuery.setTimestamp(pIndex,
                            pResultSet.getTimestamp(tColumnIndex));
      }
      else
      {
        pQuery.setTimestamp(pIndex, null);
      }

    }
    else if (tColumnType == Types.LONGVARCHAR ||
             tColumnType == Types.VARCHAR ||
             tColumnType == Types.CHAR)
    {
      pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
    }
    else if (tColumnType == Types.VARBINARY ||
             tColumnType == Types.LONGVARBINARY ||
             tColumnType == Types.BINARY)
    {
      pQuery.setBytes(pIndex, pResultSet.getBytes(tColumnIndex));
    }
    else if (tColumnType == Types.NVARCHAR || tColumnType == Types.ROWID)
    {
      pQuery.setString(pIndex,
                       pResultSet.getString(tColumnIndex));
    }
    else if (tColumnType == Types.CLOB)
    {
      // For an Oracle destination the text goes into a session-duration temporary CLOB on the
      // destination connection, kept in tempClobs until the row is inserted; other databases
      // receive the text as a plain string.
      if (jdbcHelper.desIsOracle())
      {
        CLOB tNewClob = CLOB.createTemporary(jdbcHelper.getDesConnection(),
                                             false, CLOB.DURATION_SESSION);

        tNewClob.setString(1, this.getClob(pResultSet, tColumnIndex));
        tempClobs.add(tNewClob);
        pQuery.setClob(pIndex, tNewClob);
      }
      else
      {
        pQuery.setString(pIndex,
                         this.getClob(pResultSet, tColumnIndex));
      }
    }
    else if (tColumnType == -10)
    {
      // -10: OracleTypes.CURSOR
      if (jdbcHelper.desIsOracle())
      {
        // Type code -10 is bound exactly like CLOB above.
        CLOB tNewClob = CLOB.createTemporary(jdbcHelper.getDesConnection(),
                                             false, CLOB.DURATION_SESSION);

        tNewClob.setString(1, this.getClob(pResultSet, tColumnIndex));
        tempClobs.add(tNewClob);
        pQuery.setClob(pIndex, tNewClob);
      }
      else
      {
        pQuery.setString(pIndex,
                         this.getClob(pResultSet, tColumnIndex));
      }

    }
    else
    {
      // Any other type code ends the copy with an SQLException naming the column, its type name
      // and code, which main turns into a rollback.
      throw new SQLException("Cannot handle Column :" + pColumnName +
                             ", TypeName :" + tColumnTypeName +
                             ", ColumnType: " + tColumnType);
    }
    // wasNull reports on the last read; if that value was SQL NULL, the value just bound, such as
    // 0 from getInt or the empty text from getClob, is replaced by a null of the column's type.
    if (pResultSet.wasNull())
    {
      pQuery.setNull(pIndex, tColumnType);
    }

  }

  /**
   * 获取Clob数据
   * @param pRs
   * @param pColumnIndex
   * @return
   * @throws SQLException
   */
  protected String getClob(ResultSet pRs, int pColumnIndex) throws SQLException
  {
    // A null CLOB becomes an empty string; otherwise the whole content is read from position 1,
    // the first character in JDBC, with the length cast to int.
    Clob tClob = pRs.getClob(pColumnIndex);

    return tClob == null ? "" : tClob.getSubString(1, (int) tClob.length());
  }


}
