/*
 * Finds process instances whose serial number starts with HRAAB, whose currentState is 3 and whose
 * HRAAB row has hdnCard 'N'. For each one it prints SQL statements that would reset the process,
 * its newest ACT5 participant activity and that activity's first work item, plus a WorkAssignment
 * insert. main loads a JDBCHelper from the file named by the first argument, runs update, commits,
 * and rolls back on any exception. update itself executes only selects, so the printed script is
 * its only output. The matched serial numbers and their count are printed last.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public class RollBackProcessInstance
{
    public static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
    public static final String SUBDIR = "conf";
    /**
     * Source of the connection and statements for update; main commits, rolls back and releases
     * it.
     */
    private JDBCHelper jdbcHelper = null;
    public RollBackProcessInstance(JDBCHelper pJDBCHelper)
    {
        jdbcHelper = pJDBCHelper;
    }

    public static void main(String[] args)
    {
        JDBCHelper tJDBCHelper = null;
        try
        {
            tJDBCHelper = getJDBCHelper(args[0]);
        }catch (FileNotFoundException e) {System.out.println("Connection File " + args[0] + " not found, please add this file.");} 
        catch (IOException e) {System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");}
        if (tJDBCHelper == null)
        {
            return;
        }
        RollBackProcessInstance tRollBackProcessInstance = new RollBackProcessInstance(tJDBCHelper);
        try 
        {
            long tBeginTime = System.currentTimeMillis();
            System.out.println("1");
            // update declares Exception, so both the SQLException catch and the general catch
            // below can be reached.
            tRollBackProcessInstance.update();
            System.out.println("2");
            try {tJDBCHelper.getSourceConnection().commit();} catch (SQLException e) { System.out.println("Commit Error.ErrMsg : " + e.getMessage()); }
            long tEndTime = System.currentTimeMillis();
            long tSpentSeconds = tEndTime - tBeginTime;
            System.out.println("Spent " + tRollBackProcessInstance.tranTime(tSpentSeconds)  + " to trans tRollBackProcessInstance.");
        } 
        catch (SQLException e) 
        {
            System.out.println("Commit Error.ErrMsg : " + e.getMessage());
            try {tJDBCHelper.getSourceConnection().rollback();} catch (SQLException e1) { System.out.println("Commit Error.ErrMsg : " + e1.getMessage()); }
        }
        catch (Exception e)
        {
            // Also catches the "Can not find ParticipantActivityInstance" exception, which ends
            // the whole run at that process. Statements already printed for earlier processes stay
            // in the output.
            System.out.println("Commit Error.ErrMsg : " + e.getMessage());
            try {tJDBCHelper.getSourceConnection().rollback();} catch (SQLException e1) { System.out.println("Commit Error.ErrMsg : " + e1.getMessage()); }
        }
        finally
        {
            tJDBCHelper.releaseSourceResource();
        }
    }
    
    private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException
    {
        return new JDBCHelper(pFileName);
    }
    
    // Only prints the rollback SQL statements; none of them is executed here.
    private void update() throws Exception
    {
        try
        {
            jdbcHelper.getSourceConnection().setAutoCommit(false);
        } 
        catch (SQLException e){System.out.println("Source connection set AutoCommit false error.");}

        // Has no parameters, so a plain Statement is used. The rest of the method works row by row
        // through this result.
        String tSQLSelectPPCommand = "Select ProcessInstance.OID, ProcessInstance.contextOID, ProcessInstance.serialNumber   From ProcessInstance inner join HRAAB on HRAAB.processSerialNumber=ProcessInstance.serialNumber where (ProcessInstance.serialNumber like 'HRAAB%' and ProcessInstance.currentState=3) and HRAAB.hdnCard='N'";
        
        Statement tSelectedPPStat = jdbcHelper.createSourceStatement();
        
        ResultSet tRS = tSelectedPPStat.executeQuery(tSQLSelectPPCommand);
        
        // Ordered by createdTime descending, so the first row is the newest ACT5 activity in the
        // process context.
        String tParticipantACTInst = "Select OID from ParticipantActivityInstance where contextOID = ? and definitionId = 'ACT5' order by createdTime desc ";
        
        String tWorkItemOIDCommand = "Select WorkItem.* from WorkItem where containerOID = ? ";
        
        // Both lookups are prepared once and rebound for every process row.
        PreparedStatement tSelectedParticipantACTInstStat = jdbcHelper.createSourcePrepareStatement(tParticipantACTInst);
            PreparedStatement tSelectWorkItemStat = jdbcHelper.createSourcePrepareStatement(tWorkItemOIDCommand);
        ResultSet tPar = null;
        ResultSet tWorkItemRS = null;
        // serial numbers of the matched process instances
        List tProcessInst = new ArrayList();
        
        while (tRS.next())
        {
            String tProcessInstanceOID = tRS.getString("OID");
            String tContextOID = tRS.getString("contextOID");
            String tSerialNumber = tRS.getString("serialNumber");
            // The serial number is added before the activity lookup, so the list also holds a
            // process whose lookup then throws.
            tProcessInst.add(tSerialNumber); 
            String tPartOID = null;
            // Values are placed inside quotes in the printed text, and each statement ends with a
            // semicolon so the output can be run as a script.
            System.out.println("Update ProcessInstance set currentState = 1 where serialNumber = '"+tSerialNumber+"';");
            System.out.println("Delete from ChangeProcessStateAudit where sourceOID = '"+tProcessInstanceOID+"' and newState = 3; ");
            tSelectedParticipantACTInstStat.setString(1, tContextOID);
            tPar = tSelectedParticipantACTInstStat.executeQuery();
            // Only the newest matching activity gets reset statements; older ACT5 activities are
            // left out.
            if(tPar.next())
            {
                tPartOID = tPar.getString("OID");
                System.out.println("Update ParticipantActivityInstance set currentState = 1 where OID = '"+tPartOID+"';");
                System.out.println("Delete from ChangeActivityStateAudit where sourceOID = '"+tPartOID+"' and newState = 6; ");
                System.out.println("Delete from ChangeActivityStateAudit where sourceOID = '"+tPartOID+"' and newState = 3; ");
            }
            else
            {
                tPar.close();
                // The result set is closed before throwing, but the exception ends update for all
                // remaining processes.
                throw new Exception("Can not find ParticipantActivityInstance");
            }
            // rollback statements for the WorkItem
            tSelectWorkItemStat.setString(1, tPartOID);
            tWorkItemRS = tSelectWorkItemStat.executeQuery();
            // Only the first work item of the activity is handled. Its OID keys the reset
            // statements, and its performerOID becomes the assignee in the insert below.
            if(tWorkItemRS.next())
            {
                String tWorkItemOID = tWorkItemRS.getString("OID");
                String tPerformerOID = tWorkItemRS.getString("performerOID");
                System.out.println("Update WorkItem set currentState = 0, performerOID = null, executiveComment = null, completedTime = null "+
                    " where OID = '"+tWorkItemOID+"';");
                   System.out.println("Update WorkStep set currentState = 0 where containerOID = '"+tWorkItemOID+"';");
                System.out.println("Delete from ChangeWorkItemStateAudit where sourceOID = '"+tWorkItemOID+"' and newState <> 0;");
                StringBuilder tInser = new StringBuilder();
                tInser.append("Insert into WorkAssignment (OID,objectVersion,workItemOID,assigneeOID,assignmentType,isNotice,noticeType,viewTimes) values ('");
                // The new WorkAssignment takes the activity OID as its own OID and the work item's
                // performerOID as its assignee, followed by four zero flags.
                tInser.append(tPartOID).append("', 1, '"+tWorkItemOID+"', '").append(tPerformerOID).append("', 0,0,0,0");
                tInser.append(");");
                System.out.println(tInser.toString());
                tWorkItemRS.close();
            }
            else
            {
                tWorkItemRS.close();
                // A missing work item prints only a marker and moves on, unlike a missing
                // activity, which aborts the run.
                System.out.println("_______________Error_______________");
            }
            tPar.close();
        }
        // The list is printed only when every process was handled without an exception.
        for (int i = 0; i<tProcessInst.size(); i++)
        {
            System.out.println(tProcessInst.get(i));
        }
        System.out.println("Size:"+tProcessInst.size());
        tRS.close();
        tSelectWorkItemStat.close();
        tSelectedParticipantACTInstStat.close();
        tSelectedPPStat.close();
    }
    
    private Element setChildNode(ResultSet pRS, String tName, Element pEle) throws Exception
    {
        String tRSValue = pRS.getString(tName);
        Element tItem = new DefaultElement("item");
        tItem.setAttributeValue("id",tName);
        tItem.setAttributeValue("dataType","java.lang.String");
        if(tRSValue!=null)
        {
            tItem.setText(tRSValue);
        }
        else
        {
            tItem.setText("");
        }
        pEle.add(tItem);
        return tItem;
    }
    
    protected String getClob(ResultSet pRs, int pColumnIndex) throws java.sql.SQLException
    {
        Clob tClob = pRs.getClob(pColumnIndex);
        return tClob == null ? "" : tClob.getSubString(1, (int) tClob.length());
    }
    
    /**
     * Same conversion from milliseconds to HH:MM:SS; for example, 59,999 ms gives "00:00:59",
     * because the leftover milliseconds are dropped.
     */
    private String tranTime(long pMinSecond)
    {
        long tMinSecond = pMinSecond;
        long tHours = tMinSecond/1000/60/60;
        tMinSecond = tMinSecond-tHours*1000*60*60;
        long tMinutes = tMinSecond/1000/60;
        tMinSecond = tMinSecond-tMinutes*1000*60;
        long tSeconds = tMinSecond/1000;
        StringBuffer tTime = new StringBuffer();
        if(tHours<10)
        {
            tTime.append("0").append(tHours);
        }
        else
        {
            tTime.append(tHours);
        }
        tTime.append(":");
        if(tMinutes<10)
        {
            tTime.append("0").append(tMinutes);
        }
        else
        {
            tTime.append(tMinutes);
        }
        tTime.append(":");
        if(tSeconds<10)
        {
            tTime.append("0").append(tSeconds);
        }
        else
        {
            tTime.append(tSeconds);
        }
        return tTime.toString();
    }
}
