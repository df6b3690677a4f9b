/*
 * Batch-rewrites stored form definitions over JDBC. main builds a JDBCHelper from the connection
 * file named in args[0] and runs updateReturn. It commits on success or rolls back on
 * SQLException, prints the elapsed time through tranTime, and then releases the helper's source
 * resources. updateReturn turns auto-commit off and scans every FormDefinition row, replacing
 * .active-column with .aw-column and .getYear() with .getFullYear() in both the defSerialize and
 * script CLOBs. Only rows where some replacement happened are written back, by OID, through Oracle
 * temporary CLOBs. The local replaceAll matches literally, so the dots and parentheses are not
 * read as regex.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.sql.CLOB;

/**
 * This class is used to translate the old formDefinition definition.
 * 
 */
public class FormDefUpdateForMBrowser {

  public static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
  
  public static final String SUBDIR = "conf";
  
  /**
   * Supplies the source connection and prepared statements; set once by the constructor and used
   * by every query and update.
   */
  private JDBCHelper jdbcHelper = null;
  
  /**
   * Constructor
   * @param pJDBCHelper
   */
  public FormDefUpdateForMBrowser(JDBCHelper pJDBCHelper){
    this.jdbcHelper = pJDBCHelper;
  }
  
  public static void main(String[] args) {
    JDBCHelper tJDBCHelper = null;
    
    try {
      // A missing or unreadable connection file leaves the helper null, so main prints a message
      // and returns without touching the database.
      tJDBCHelper = getJDBCHelper(args[0]);
    } catch (FileNotFoundException e) {
      System.out.println("Connection File "+args[0]+" not found, please add this file.");
    } catch (IOException e) {
      System.out.println("Connection File "+args[0]+" not loaded, please check format of this file.");
    }
    if (tJDBCHelper == null) {
      return;
    }
    
    FormDefUpdateForMBrowser tFormDefUpdateForMBrowser =  new FormDefUpdateForMBrowser(tJDBCHelper);
    
    try {
      long tBeginTime = System.currentTimeMillis();
      // updateReturn runs with auto-commit off, so no row change is kept until this commit; a
      // SQLException skips it and the catch below rolls back instead.
      Set tNonRemoveOIDs = tFormDefUpdateForMBrowser.updateReturn();
      try {
        //執行 commit
        tJDBCHelper.getSourceConnection().commit();
      } catch (SQLException e1) {
        System.out.println("Commit Error."+"ErrMsg : "+e1.getMessage() );
      }
      long tEndTime = System.currentTimeMillis();
      // Elapsed milliseconds, which tranTime formats as hours, minutes and seconds.
      long tSpentSeconds = tEndTime - tBeginTime;
      System.out.println("Spent "+ tFormDefUpdateForMBrowser.tranTime(tSpentSeconds) +" to trans FormInstance.");
      
      Iterator tIterOIDs = tNonRemoveOIDs.iterator();
      while(tIterOIDs.hasNext()){
        System.out.println("OID: "+ tIterOIDs.next()+", error.");
      }
    } catch (SQLException e2) {
      System.out.println("SQLException "+e2.getMessage());
      try {
        tJDBCHelper.getSourceConnection().rollback();
      } catch (SQLException e1) {
          System.out.println("Commit Error."+"ErrMsg : "+e1.getMessage() );
      }
    } finally {
      tJDBCHelper.releaseSourceResource();
    }
  }
  
  private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException , IOException  {
    return new JDBCHelper(pFileName);
  }
  
  /**
   * Splits milliseconds into hours, minutes and whole seconds, dropping the rest, and pads each to
   * two digits; e.g. 3725500 gives 1 h, 2 min and 5 s, printed "01:02:05", and 100 hours or more
   * print with three digits.
   */
  private String tranTime(long pMinSecond){
    long tMinSecond = pMinSecond;
    long tHours = tMinSecond / (1000 * 60 * 60);
    tMinSecond = tMinSecond - (tHours * 1000 * 60 * 60 );
    
    long tMinutes = tMinSecond / (1000 * 60);
    tMinSecond = tMinSecond - (tMinutes * 1000 * 60 );
    
    long tSeconds = tMinSecond / 1000;
    
    StringBuffer tTime = new StringBuffer();
    if(tHours < 10){
      tTime.append("0").append(tHours);
    }else{
      tTime.append(tHours);
    }
    tTime.append(":");
    
    if(tMinutes < 10){
      tTime.append("0").append(tMinutes);
    }else{
      tTime.append(tMinutes);
    }
    tTime.append(":");
    
    if(tSeconds < 10){
      tTime.append("0").append(tSeconds);
    }else{
      tTime.append(tSeconds);
    }
    
    return tTime.toString();
  }
  
  
  //return OID Set
  private Set updateReturn() throws SQLException {
       
    try {
      // With auto-commit off, all row updates join one transaction; if this call fails, only a
      // message is printed and the scan still runs.
      jdbcHelper.getSourceConnection().setAutoCommit(false);
    } catch (SQLException e) {
      System.out.println("Source connection set AutoCommit false error.");
    }
    
    Set tRtn = new HashSet();
    
    String tSQLSelectPPCommand = 
      "Select id, version, OID, defSerialize, script From FormDefinition order by id, version desc ";  
    String tSQLUpdatePPCommand =
      "Update FormDefinition set defSerialize = ?, script = ? where OID = ? ";
    // Both statements are prepared once; the update's three parameters are set afresh for each
    // changed row.
    PreparedStatement tSelectedPPStat = jdbcHelper.createSourcePrepareStatement(tSQLSelectPPCommand); 
    PreparedStatement tUpdatePPStat = jdbcHelper.createSourcePrepareStatement(tSQLUpdatePPCommand); 
       
    ResultSet tRS = null;
    
    tRS = tSelectedPPStat.executeQuery();
    int tCount = 0;
    String tFormDefValue = null;
    String tFormScriptValue = null;
    boolean tIsUpdate = false;
    while(tRS.next()){
      tIsUpdate = false;
      String tId = tRS.getString("id");
      int tVersion = tRS.getInt("version");
      String tOID = tRS.getString("OID");
      /**Read & Write FormDefinition**/
      int tColumnIndex = tRS.findColumn("defSerialize");
      // A null CLOB comes back as an empty string, so the indexOf checks below never see null.
      tFormDefValue  = this.getClob(tRS,tColumnIndex);
      tColumnIndex = tRS.findColumn("script");
      tFormScriptValue = this.getClob(tRS,tColumnIndex);
      // Any of the four checks can set tIsUpdate, but a row is written at most once, carrying
      // every replacement made.
      if(tFormDefValue.indexOf(".active-column")>=0){
        System.out.println("There must be update active-column formDef OID:"+tOID+", id:"+tId+", version:"+tVersion);
        tFormDefValue = replaceAll(tFormDefValue, ".active-column", ".aw-column");
        tIsUpdate = true;
      }
      if(tFormScriptValue.indexOf(".active-column")>=0){
        System.out.println("There must be update active-column formDef ScriptValue OID:"+tOID+", id:"+tId+", version:"+tVersion);
        tFormScriptValue = replaceAll(tFormScriptValue, ".active-column", ".aw-column");
        tIsUpdate = true;
      }
      if(tFormDefValue.indexOf(".getYear()")>=0){
        System.out.println("There must be update .getYear() formDef OID:"+tOID+", id:"+tId+", version:"+tVersion);
        tFormDefValue = replaceAll(tFormDefValue, ".getYear()", ".getFullYear()");
        tIsUpdate = true;
      }
      if(tFormScriptValue.indexOf(".getYear()")>=0){
        System.out.println("There must be update .getYear() formDef ScriptValue OID:"+tOID+", id:"+tId+", version:"+tVersion);
        tFormScriptValue = replaceAll(tFormScriptValue, ".getYear()", ".getFullYear()");
        tIsUpdate = true;
      }
      if(tIsUpdate){
        // Each new text is put in a session-duration temporary CLOB filled from position 1; both
        // are freed only after executeUpdate has used them.
        CLOB tNewFormDefValueClob = CLOB.createTemporary(jdbcHelper.getSourceConnection(),false,CLOB.DURATION_SESSION);
        tNewFormDefValueClob.setString(1,tFormDefValue);
        tUpdatePPStat.setClob(1,tNewFormDefValueClob);
        
        CLOB tNewFormScriptValueClob = CLOB.createTemporary(jdbcHelper.getSourceConnection(),false,CLOB.DURATION_SESSION);
        tNewFormScriptValueClob.setString(1,tFormScriptValue);
        tUpdatePPStat.setClob(2,tNewFormScriptValueClob);
        
        // The row is matched by OID, and both CLOB columns are overwritten together, even when
        // only one of them changed.
        tUpdatePPStat.setString(3,tOID);
        
        tUpdatePPStat.executeUpdate();  
        tNewFormDefValueClob.free();
        tNewFormScriptValueClob.free();
        tCount++;
      }
    }
    System.out.println("Total:"+tCount);
    return tRtn;
  }
  
  /**
   * CLOB positions start at 1, so getSubString(1, length) reads the whole value.
   */
  protected String getClob(ResultSet pRs ,int pColumnIndex)throws SQLException{
    Clob tClob = pRs.getClob(pColumnIndex);
    return (tClob == null ? "" : tClob.getSubString(1,(int)tClob.length()));
  }
  
  /**
   * Replaces every non-overlapping occurrence from left to right without regex; a null source or a
   * null or empty template returns the source unchanged, and a null replacement deletes matches.
   * Text already appended is not scanned again; e.g. "a.getYear().getYear()" with ".getYear()" and
   * ".getFullYear()" gives "a.getFullYear().getFullYear()".
   */
  public String replaceAll(String pSourceString,String pTemplateString,String pReplaceString){
    if(pSourceString == null || pTemplateString == null || "".equals(pTemplateString)){
      return pSourceString;
    }
    String tReplaceString = null;
    if(pReplaceString == null){
      tReplaceString = "";
    }else{
      tReplaceString = pReplaceString;
    }
    StringBuffer tBuffer = new StringBuffer();
    String tSource = pSourceString;
    int index = tSource.indexOf(pTemplateString);
    while(index >= 0){
      tBuffer.append(tSource.substring(0, index)).append(tReplaceString);
      tSource = tSource.substring(index + pTemplateString.length());
      index = tSource.indexOf(pTemplateString);
    }
    tBuffer.append(tSource);
    return tBuffer.toString();
  }
}
