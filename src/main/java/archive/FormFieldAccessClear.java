/*
 * Rewrites the formFieldAccessControl column of FormFieldAccessDefinition rows whose value
 * contains a name given on the command line. main builds a JDBCHelper from a connection file and
 * runs addReturn with auto-commit off. It then commits, or rolls back if addReturn throws
 * SQLException, and always releases the helper's source resources. addReturn hands each matching
 * row to FormFieldAccessDefinition, writes back only changed rows, and returns the OIDs whose
 * conversion threw so main can list them.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FormFieldAccessClear {
  /**
   * Specify the property path key.
   */
  public static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

  /**
   * Specify the sub directory.
   */
  public static final String SUBDIR = "conf";
  
  private JDBCHelper  jdbcHelper  = null;
  
  public FormFieldAccessClear(JDBCHelper pJDBCHelper) {
    jdbcHelper  =   pJDBCHelper;
  }

  /**
   * Expects args[0] as the connection file path and args[1] as the name to search for. A missing
   * or unreadable file leaves the helper null, so the run stops after printing the reason.
   */
  public static void main(String[] args) {
    JDBCHelper tJDBCHelper  = null;
    try {
      tJDBCHelper = getJDBCHelper(args[0]);
    } catch (FileNotFoundException fnfe) {
      System.out.println("Connection File " + args[0] + " not found, please add this file.");
    } catch (IOException ioe) {
      System.out.println("Connection File " + args[0] + " not loaded, please check format of this file." );
    }
    if (tJDBCHelper == null) {
      return;
    }
    System.out.println("Like old name:" + args[1]);
    
    FormFieldAccessClear tFormFieldAccessClear  = new FormFieldAccessClear(tJDBCHelper);

    try {      
      long tBeginTime = System.currentTimeMillis();
      // The commit runs only after addReturn has handled every row, so the updates are committed
      // together. A commit failure is only printed and the report still follows.
      Set tNonRemoveOIDs  = tFormFieldAccessClear.addReturn(args[1]);
      try {
        tJDBCHelper.getSourceConnection().commit();
      } catch (SQLException e2) {
        System.out.println("Commit Error.ErrMsg : " + e2.getMessage());
      }
      long tEndTime = System.currentTimeMillis();
      long tSpentSeconds  = tEndTime - tBeginTime;
        System.out.println("Spent " + tFormFieldAccessClear.tranTime(tSpentSeconds) + " to trans FormInstance.");
        Iterator tIterOIDs  = tNonRemoveOIDs.iterator();
        while(tIterOIDs.hasNext()) {
          System.out.println("OID: " + tIterOIDs.next() + ", error.");
        }
    } catch (SQLException e1) {
      // An SQLException from the query or any update rolls back every update of this run.
      System.out.println("SQLException " + e1.getMessage());
      try {
        tJDBCHelper.getSourceConnection().rollback();
      } catch (SQLException e2) {
        System.out.println("Commit Error.ErrMsg : " + e2.getMessage());
      }
    } finally {
      tJDBCHelper.releaseSourceResource();
    }

  }

  private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
    return new JDBCHelper(pFileName);
  }

  /**
   * Splits milliseconds into hours, minutes and seconds, drops the leftover milliseconds, and pads
   * parts below 10 with a zero. For example 3723000 gives 1 h with 123000 left, then 2 min with
   * 3000 left, then 3 s, so "01:02:03".
   */
  private String tranTime(long pMinSecond) {
    long tMinSecond = pMinSecond;
    long tHours = tMinSecond/3600000;
    tMinSecond -= tHours*1000*60*60;
    long tMinutes = tMinSecond/60000;
    tMinSecond -= tMinutes*1000*60;
    long tSeconds = tMinSecond/1000;

    StringBuffer tTime = new StringBuffer();
    if(tHours < 10)
      tTime.append("0").append(tHours);
    else
      tTime.append(tHours);
    tTime.append(":");
    if(tMinutes < 10)
      tTime.append("0").append(tMinutes);
    else
      tTime.append(tMinutes);
    tTime.append(":");
    if(tSeconds < 10)
      tTime.append("0").append(tSeconds);
    else
      tTime.append(tSeconds);

    return tTime.toString();
  }

  /**
   * Auto-commit is switched off so that main decides between commit and rollback. If that call
   * fails, the error is only printed and processing goes on.
   */
  private Set addReturn (String pOldName) throws SQLException {
    try {
      jdbcHelper.getSourceConnection().setAutoCommit(false);
    }
    catch (SQLException ex) {
      System.out.println("Source connection set AutoCommit false error.");
    }
    Set tRtn  = new HashSet();
    String  tSQLSelectPPCommand =   "Select * " +
                                    "From FormFieldAccessDefinition " +
                                    "where formFieldAccessControl like ?";
    String  tSQLUpdatePPCommand  =  "Update FormFieldAccessDefinition " +
                                    "set formFieldAccessControl = ? " +
                                    "where OID = ? ";
    PreparedStatement tSelectedPPStat = jdbcHelper.createSourcePrepareStatement(tSQLSelectPPCommand);
    // The name is wrapped in % so that LIKE matches values containing it anywhere, and any % or _
    // inside the name also acts as a wildcard.
    tSelectedPPStat.setString(1, "%" + pOldName + "%");
    PreparedStatement tUpdatePPStat = jdbcHelper.createSourcePrepareStatement(tSQLUpdatePPCommand);
    ResultSet tRS = null;
    tRS = tSelectedPPStat.executeQuery();
    int     tCount    = 0;
    int     tSuccess  = 0;
    while(tRS.next()) {
      tCount++;
      String tOID = tRS.getString("OID");
      String tFieldValue  = tRS.getString("formFieldAccessControl");
      FormFieldAccessDefinition tFormFieldAccessDefinition  = new FormFieldAccessDefinition(pOldName, tOID, tFieldValue);
      try {
        tFormFieldAccessDefinition.trans();
      } catch (Exception e) {
        tRtn.add(tOID);
        continue;
      }
      // update FormFieldAccessDefinition.formFieldAccessControl
      if(tFormFieldAccessDefinition.isChanged) {
        String    tXMLString          = null;
        tXMLString  = tFormFieldAccessDefinition.getFormFieldAccessControl();
        tUpdatePPStat.setObject(1, tXMLString);
        tUpdatePPStat.setObject(2, tOID);
        tUpdatePPStat.executeUpdate();
        tSuccess++;
      }
    }
    // Total counts every matched row, while Success counts only rows actually updated.
    System.out.println("Total:" + tCount + ", Success:" + tSuccess);
    return tRtn;

  }

}
