/*
 * Reads a list of process serial numbers from a properties file and, for those in closed state 3,
 * prints SQL statements that would reopen each process, its chosen participant activity and its
 * work item, and restore a work assignment. main builds a JDBCHelper from the first argument.
 * loadCustomProperties then fills the shared processSNs set from the second argument, and only
 * after that can update run, because update iterates that set. update turns off auto-commit and
 * only executes queries; the statements it builds go to standard output. main commits on success,
 * rolls back on any exception, and releases the source resources in a finally block.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class RollBackProcessStatus {

    /**
     * System property naming a base directory; when it is set, the custom properties file is
     * looked up in its SUBDIR folder.
     */
    public final static String PROPERTY_PATH_KEY_VALUE = "archive.home" ;
    public final static String SUBDIR = "conf" ;

    private JDBCHelper jdbcHelper = null ;

    /**
     * Serial numbers to handle, filled by loadCustomProperties; it stays null until that runs, so
     * update must not be called first. Because it is a set, duplicate serials in the file collapse
     * to one.
     */
    private Set processSNs = null ;

    public RollBackProcessStatus( JDBCHelper pJDBCHelper )
    {
        jdbcHelper = pJDBCHelper;
    }

    public static void main(String[] args)
    {
        JDBCHelper tJDBCHelper = null;

        String tDBPropertiesFile = null;
        String tCustomPropertiesFile = null;

        // Echoes every argument; the first is the connection file, the second the custom
        // properties file, and any further arguments are ignored.
        for(int i=0;i<args.length;i++){
            System.out.println("Parameter "+ i +" : "+args[i]);

            if(i==0){
                tDBPropertiesFile = args[i];
            } else if(i==1){
                tCustomPropertiesFile = args[i];
            }
        }


        try
        {
            // Connection setup reads args[0] directly; a missing or unreadable file ends the run
            // before any database work.
            tJDBCHelper = getJDBCHelper(args[0]);
        }
        catch (FileNotFoundException e) {
            System.out.println("Connection File "+args[0]+" not found, please add this file.");
            return;
        }
        catch (IOException e) {
            System.out.println("Connection File "+args[0]+" not loaded, please check format of this file.");
            return;
        }
         
        RollBackProcessStatus tRollBackProcessStatus = new RollBackProcessStatus( tJDBCHelper );
        // The second argument is required; without it the run stops, since update depends on the
        // serial-number set loaded here.
        if(tCustomPropertiesFile != null && !"".equals(tCustomPropertiesFile)){
            try {
                tRollBackProcessStatus.loadCustomProperties( tCustomPropertiesFile.toString() );
            } catch (Exception e) {
                System.out.println("Load custom properties error.ErrMsg:"+e.getMessage());
                return;
            }
        } else {
            System.out.println("Please setting rollback.properties file.");
            return;
        }
         
        try
        {
            long tBeginTime = System.currentTimeMillis();
            // update only prints statements; the commit below ends the transaction it opened by
            // turning off auto-commit.
            tRollBackProcessStatus.update();

            try
            {
                tJDBCHelper.getSourceConnection().commit();
            }
            catch (SQLException e)
            {
                System.out.println("Commit Error.ErrMsg : " + e.getMessage());
            }

            long tEndTime = System.currentTimeMillis();
            // Elapsed time in milliseconds, the unit tranTime expects.
            long tSpentSeconds = tEndTime - tBeginTime;
            System.out.println("Spent "+tRollBackProcessStatus.tranTime(tSpentSeconds)+" to trans tRollbackProcess.");
        }
        catch (SQLException e)
        {
            System.out.println("Commit Error.ErrMsg : " + e.getMessage());
            try
            {
                tJDBCHelper.getSourceConnection().rollback();
            }
            catch (SQLException e1)
            {
                System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
            }
        }
        catch (Exception e)
        {
            System.out.println("Commit Error.ErrMsg : " + e.getMessage());
            try
            {
                tJDBCHelper.getSourceConnection().rollback();
            }
            catch (SQLException e1)
            {
                System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
            }
        }
        finally
        {
            // Reached on both the success and failure paths, because the early returns above all
            // happen before this try block.
            tJDBCHelper.releaseSourceResource();
        }
    }

    private static JDBCHelper getJDBCHelper(String pFileName)
            throws FileNotFoundException, IOException
    {
        return new JDBCHelper(pFileName);
    }

    /**
     * Loads the process serial numbers to handle from the "ProcessSerialNos"
     * entry of the given properties file under archive.home/conf.
     *
     * @param pFileName String. properties file name
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void loadCustomProperties(String pFileName) throws FileNotFoundException, IOException {

        // Without archive.home the name is used as given, relative to the working directory; with
        // it, the path becomes home/conf/name.
        String tFullPropertyFileName = pFileName;
        if (System.getProperty(PROPERTY_PATH_KEY_VALUE) != null) {
            tFullPropertyFileName = System.getProperty(PROPERTY_PATH_KEY_VALUE) + "/" + SUBDIR + "/" + pFileName;
        }
        System.out.println("CustomProperties file name " + tFullPropertyFileName);

        File tFile = new File(tFullPropertyFileName);
        FileInputStream tPropertyStream = new FileInputStream(tFile);

        Properties tCustomProperties = new Properties();
        tCustomProperties.load(tPropertyStream);
        // The stream is closed right after loading; if load throws, the close is skipped and the
        // IOException propagates to main.
        tPropertyStream.close();

        String tProcessSerials = tCustomProperties.getProperty("ProcessSerialNos");

        // A fresh empty set is assigned before the blank check, so a missing or blank entry leaves
        // update with an empty set rather than null.
        processSNs = new HashSet();

        if( tProcessSerials == null || "".equals( tProcessSerials.trim() ) ){
            return;
        }


        // Comma-separated list; blank pieces are skipped and the rest are trimmed, so " A1, ,A2 "
        // yields the set {A1, A2}.
        String tAryProcessSerialNumbers[] = tProcessSerials.split(",");

        for(int i=0;i<tAryProcessSerialNumbers.length;i++){
            if( tAryProcessSerialNumbers[i] == null || "".equals( tAryProcessSerialNumbers[i].trim() ) ){
                continue;
            }

            processSNs.add( tAryProcessSerialNumbers[i].trim() );
        }

    }


    // Prints the rollback SQL statements for the configured processes.
    private void update() throws Exception
    {

        // Holds copies of the process-level statements built in the first loop.
        List<String> tUpdateSQL = new ArrayList<String>();


        try {
            // Auto-commit is switched off so that main's commit or rollback governs this
            // connection; a failure here is only reported and processing continues.
            jdbcHelper.getSourceConnection().setAutoCommit(false);
        } catch (SQLException e) {
            System.out.println("Source connection set AutoCommit false error.");
        }


        // Prepared once and re-executed for each serial number by rebinding parameter 1.
        String tSQLSelectPPCommand = "Select OID, contextOID, currentState From ProcessInstance where serialNumber = ? ";
        PreparedStatement tSelectedPPStat = jdbcHelper.createSourcePrepareStatement(tSQLSelectPPCommand);

        ResultSet tRSProcess = null;
        Iterator tIterProcessSN = processSNs.iterator();
        String tProcessSN = null;

        while( tIterProcessSN.hasNext() ){

            tProcessSN = (String) tIterProcessSN.next();

            System.out.println("處理流程序號："+tProcessSN);

            tSelectedPPStat.setString( 1 , tProcessSN );
            tRSProcess = tSelectedPPStat.executeQuery();

            // Only the first matching row is examined; a serial with no row is reported and
            // skipped.
            if( tRSProcess.next() ){

                // State 3 is the only state acted on: it yields statements that set the state back
                // to 1 and delete the audit rows recording the change to 3. Any other state just
                // prints a message.
                if( tRSProcess.getInt("currentState") == 3 ){

                    System.out.println("Update ProcessInstance set currentState = 1 where serialNumber = '"+tProcessSN+"';" );
                    tUpdateSQL.add( "Update ProcessInstance set currentState = 1 where serialNumber = '"+tProcessSN+"';" );

                    String tProcessInstanceOID = tRSProcess.getString("OID");

                    System.out.println("Delete from ChangeProcessStateAudit where sourceOID = '"+tProcessInstanceOID+"' and newState = 3; ");
                    tUpdateSQL.add( "Delete from ChangeProcessStateAudit where sourceOID = '"+tProcessInstanceOID+"' and newState = 3; " );

                } else {
                    System.out.println("流程序號："+tProcessSN+" 不是結案的流程，因此不處理。" );
                }

            } else {
                System.out.println("流程序號："+tProcessSN+" 找不到流程。" );
            }

        }




        // Second pass: one query fetches every listed process still in state 3, with the set's
        // values joined into an IN list, so {A1, A2} gives in ('A1','A2').
        ResultSet tRS = jdbcHelper.createSourceStatement().executeQuery("Select OID, contextOID, processDefinitionId, serialNumber From ProcessInstance where currentState = 3 and serialNumber in ('" + String.join("','", processSNs) + "')");

        // Newest matching participant activity comes first, since the loop reads only the first
        // row.
        String tParticipantACTInst = "Select OID from ParticipantActivityInstance where contextOID = ? and definitionId = ? order by createdTime desc ";
        String tWorkItemOIDCommand = "Select WorkItem.* from WorkItem where containerOID = ? ";

        PreparedStatement tSelectedParticipantACTInstStat = jdbcHelper.createSourcePrepareStatement(tParticipantACTInst);
        PreparedStatement tSelectWorkItemStat = jdbcHelper.createSourcePrepareStatement(tWorkItemOIDCommand);

        ResultSet tPar = null;
        ResultSet tWorkItemRS = null;
        List tProcessInst = new ArrayList();
        // For each closed process, statements are printed for the process, then its latest
        // participant activity, then that activity's first work item. This order matters because
        // each lookup uses the OID found in the step before.
        while (tRS.next())
        {
            String tProcessInstanceOID = tRS.getString("OID");
            String tContextOID = tRS.getString("contextOID");
            String tProcessId = tRS.getString("processDefinitionId");
            String tSerialNumber = tRS.getString("serialNumber");
            tProcessInst.add(tSerialNumber);

            String tPartOID = null;

            System.out.println("Update ProcessInstance set currentState = 1 where serialNumber = '"+tSerialNumber+"';" );
            System.out.println("Delete from ChangeProcessStateAudit where sourceOID = '"+tProcessInstanceOID+"' and newState = 3; ");

            tSelectedParticipantACTInstStat.setString(1, tContextOID );
            // The activity definition id depends on the process definition: Expenses uses ACT14,
            // and every other definition uses ACT23.
            if(tProcessId.equals("Expenses")) {
               tSelectedParticipantACTInstStat.setString(2, "ACT14" );
            } else {
               tSelectedParticipantACTInstStat.setString(2, "ACT23" );
            }
            tPar = tSelectedParticipantACTInstStat.executeQuery();
            // A process without that activity aborts the whole update; main then rolls back, and
            // statements already printed stay on the console.
            if( tPar.next() )
            {
                tPartOID = tPar.getString("OID");
            }
            else
            {
                tPar.close();
                throw new Exception("Can not find ParticipantActivityInstance");
            }

            System.out.println("Update ParticipantActivityInstance set currentState = 1 where OID = '"+tPartOID+"';" );
            // Audit rows for both state 6 and state 3 of the activity are deleted.
            System.out.println("Delete from ChangeActivityStateAudit where sourceOID = '"+tPartOID+"' and newState = 6; " );
            System.out.println("Delete from ChangeActivityStateAudit where sourceOID = '"+tPartOID+"' and newState = 3; " );


            //Rollback ASSIGNMENT
            tSelectWorkItemStat.setString(1, tPartOID);
            tWorkItemRS = tSelectWorkItemStat.executeQuery();
            // Only the first work item of the activity is handled; if there is none, an error
            // marker is printed and the loop moves on to the next process.
            if( tWorkItemRS.next() )
            {
                String tWorkItemOID = tWorkItemRS.getString("OID");
                String tPerformerOID = tWorkItemRS.getString("performerOID");


                // The work item returns to state 0 with its performer, comment and completion time
                // cleared, and audit rows for any non-zero state are deleted.
                System.out.println(
                        "Update WorkItem set currentState = 0, performerOID = null, executiveComment = null, completedTime = null "
                            + " where OID = '"+tWorkItemOID+"';"
                );
                System.out.println("Delete from ChangeWorkItemStateAudit where sourceOID = '"+tWorkItemOID+"' and newState <> 0;");


                // Builds an assignment row that hands the work item back to its former performer:
                // the participant activity OID is reused as the assignment OID, objectVersion is
                // 1, and the last four columns are 0.
                StringBuilder tInser = new StringBuilder();
                tInser.append("Insert into WorkAssignment (OID,objectVersion,workItemOID,assigneeOID,assignmentType,isNotice,noticeType,viewTimes) values ");
                tInser.append("('");
                tInser.append( tPartOID );
                tInser.append("', ");
                tInser.append("1");
                tInser.append(", '");
                tInser.append( tWorkItemOID );
                tInser.append("', "+"'");
                tInser.append( tPerformerOID );
                tInser.append("', 0,0,0,0");
                tInser.append(");");
                System.out.println(tInser.toString());

                tWorkItemRS.close();

            }
            else
            {
                tWorkItemRS.close();

                System.out.println("_______________Error_______________");

            }

            // Closed on every iteration because the same prepared statement is executed again for
            // the next process.
            tPar.close();
        }

        // Lists the serials handled in the second pass, followed by their count.
        for(int i=0;i<tProcessInst.size();i++){
            System.out.println(tProcessInst.get(i));
        }
        System.out.println("Size:"+tProcessInst.size());

        tRS.close();
        tSelectWorkItemStat.close();
        tSelectedParticipantACTInstStat.close();

        tSelectedPPStat.close();
    }

    protected String getClob(ResultSet pRs, int pColumnIndex)
        throws SQLException
    {

        Clob tClob = pRs.getClob(pColumnIndex);
        // A null CLOB becomes an empty string; otherwise the whole content is read starting at
        // position 1, JDBC's first character, with the length cast to int.
        return tClob == null ? "" : tClob.getSubString(1L, (int) tClob.length());
    }

    /**
     * Formats a millisecond duration as hh:mm:ss, padding each part to two digits. Example:
     * 3,725,000 ms gives 1 hour with 125,000 ms left, then 2 minutes with 5,000 ms left, then 5
     * seconds, so "01:02:05". Hours of 100 or more print in full, and leftover milliseconds are
     * dropped.
     */
    private String tranTime(long pMinSecond)
    {
        long tMinSecond = pMinSecond;
        long tHours = tMinSecond / 3600000;
        tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;
        long tMinutes = (tMinSecond / 60000);
        tMinSecond = tMinSecond - tMinutes * 1000 * 60;
        long tSeconds = tMinSecond / 1000;

        StringBuffer tTime = new StringBuffer();
        if(tHours<10)
            tTime.append("0").append(tHours);
        else
            tTime.append(tHours);
        tTime.append(":");

        if(tMinutes<10)
            tTime.append("0").append(tMinutes);
        else
            tTime.append(tMinutes);
        tTime.append(":");

        if(tSeconds<10)
            tTime.append("0").append(tSeconds);
        else
            tTime.append(tSeconds);

        return tTime.toString();
    }

}
