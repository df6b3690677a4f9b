/*
 * Clones open work items in a workflow database so that users who hold no open work item each
 * receive one copy. main builds a JDBCHelper from the connection file named by its first argument,
 * runs loadData and then addData, and commits the source connection. On an SQLException it rolls
 * back both connections, and it releases resources in every case. loadData walks users by
 * descending count of open, non-notice assignments and records each user id in hasWorkItemUserId.
 * It also sorts each user's first PO1001 or SO1001 item that has exactly one assignment into one
 * of two OID sets, which addData then reads. addData pairs each of those items with the next user
 * from the Users query not yet in hasWorkItemUserId, then inserts a new WORKITEM, WorkAssignment
 * and WORKSTEP row copied from the old ones.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tyrex.services.UUID;

public class TestYosunData {
    /**
     * Supplies the source and destination connections; every insert goes through the source
     * connection, while main rolls back both.
     */
    private JDBCHelper jdbcHelper = null;

    public TestYosunData(JDBCHelper pJDBCHelper) {
        super();
        jdbcHelper = pJDBCHelper ;
    }

    /**
     * User ids that already hold an open work item (from loadData) or were just given a clone (in
     * addData); any id in this set is passed over when picking a recipient, so each user gets at
     * most one clone per run.
     */
    private Set hasWorkItemUserId = new HashSet();
    /**
     * OIDs of items whose process definition id is not exactly "SO1001" and that have a single
     * assignment; addData clones these first, in HashSet iteration order.
     */
    private Set noSOcloneWorkItemOID = new HashSet();
    /**
     * OIDs of items whose process definition id equals "SO1001" and that have a single assignment;
     * addData clones these after the other set, using the same user cursor.
     */
    private Set SOcloneWorkItemOID = new HashSet();
    public static void main( String[] args) {
        JDBCHelper tJDBCHelper = null;

        try
        {
            // args[0] must name the connection file; the catch blocks below print that same name.
            tJDBCHelper = getJDBCHelper(args[0]);
        } catch( FileNotFoundException tFileNotFoundException) {
            System.out.println("Connection File " + args[0] + " not found, please add this file.");
        } catch( IOException tIOException) {
            System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
        }
        // If the file was missing or unreadable, the helper stays null and the program ends
        // without touching the database.
        if (tJDBCHelper == null) {
            return;
        }

        Date tDate = new Date();
        tDate.toString();

        TestYosunData tTestYosunData = new TestYosunData(tJDBCHelper);
        try
        {
            long tBeginTime = System.currentTimeMillis();

            // loadData must run first because addData iterates the sets it fills; on empty sets
            // addData inserts nothing.
            tTestYosunData.loadData();
            tTestYosunData.addData();

            try
            {
                // Only the source connection is committed, since all inserts use source
                // statements; a commit failure is printed and not rethrown.
                tJDBCHelper.getSourceConnection().commit();
            } catch( SQLException e) {
                System.out.println("Commit Error.ErrMsg : " + e.getMessage());
            }

            long tEndTime = System.currentTimeMillis();
            // Both values come from currentTimeMillis, so the difference is in milliseconds.
            long tSpentSeconds = (tEndTime - tBeginTime);
             } catch( SQLException e) {
            // An SQLException from loadData or addData ends up here; both connections are rolled
            // back, and a rollback failure is only printed.
            System.out.println("SQLException : " + e.getMessage());
            try
            {
                tJDBCHelper.getSourceConnection().rollback();
                tJDBCHelper.getDesConnection().rollback();
            } catch( SQLException e1) {
                System.out.println("Rollback Error.");
            }
        } finally {
            // Runs whether the run succeeded or failed.
            tJDBCHelper.releaseResource();
        }
    }


    private static JDBCHelper getJDBCHelper( String pFileName) throws
        FileNotFoundException, IOException {
        // Lets main tell a missing file apart from an unreadable one through the two exception
        // types.
        return new JDBCHelper(pFileName);
    }


    /**
     * Prepares all statements on the source connection and opens the user query once, so one
     * forward-only cursor is shared by both loops. A user row, once read, is never revisited, so
     * if the first loop uses up the cursor, the second loop finds no recipient and stops at its
     * first item.
     */
    private void addData() throws SQLException{
        StringBuilder tInsertWorkItem = new StringBuilder();
        tInsertWorkItem.append("Insert into WORKITEM (OID, WORKITEMNAME, CURRENTSTATE, DISPATCHTYPE, CREATEDTIME, OBJECTVERSION, CONTAINEROID, CONTEXTOID, LIMITS) VALUES (?,?,?,?,?,?,?,?,?) ");
        StringBuilder tInsertWorkAssignment = new StringBuilder();
        tInsertWorkAssignment.append("Insert into WorkAssignment (OID, OBJECTVERSION, WORKITEMOID, ASSIGNEEOID, ASSIGNMENTTYPE, ISNOTICE, NOTICETYPE, VIEWTIMES) VALUES (?,?,?,?,?,?,?,?) ");
        StringBuilder tInsertWorkStep = new StringBuilder();
        tInsertWorkStep.append("Insert into WORKSTEP (OID, CURRENTSTATE, DEFINITIONID, CONTAINEROID, OBJECTVERSION, CONTEXTOID, EXCEPTIONHANDLEDEFINDEX, NUMOFEXCEPTIONHANDLE, WORKSTEPINDEX) VALUES (?,?,?,?,?,?,?,?,?) ");

        StringBuilder tSelectWorkItem = new StringBuilder();
        tSelectWorkItem.append("Select * from WORKITEM where OID = ? ");
        StringBuilder tSelectWorkAssignment = new StringBuilder();
        tSelectWorkAssignment.append("Select * from WorkAssignment where workItemOID = ? ");
        StringBuilder tSelectWorkStep = new StringBuilder();
        tSelectWorkStep.append("Select * from WORKSTEP where containerOID = ?  ");
        StringBuilder tSelectUser = new StringBuilder();
        // Excludes the id 'administrator' and anyone with a LEAVEDATE; with no ORDER BY, the order
        // in which users receive clones depends on the database's row order.
        tSelectUser.append("Select OID, id from Users where id <> 'administrator' and LEAVEDATE is null ");

        PreparedStatement tInsertWorkItemPS = null;
        PreparedStatement tInsertWorkAssignmentPS = null;
        PreparedStatement tInsertWorkStepPS = null;

        PreparedStatement tSelectWorkItemPS = null;
        PreparedStatement tSelectWorkAssignmentPS = null;
        PreparedStatement tSelectWorkStepPS = null;
        PreparedStatement tUserSourceStatement = null ;

        ResultSet tUserResultSet = null;
        ResultSet tTempResultSet = null;

        try
        {
            tInsertWorkItemPS = jdbcHelper.createSourcePrepareStatement(tInsertWorkItem.toString()) ;
            tInsertWorkAssignmentPS = jdbcHelper.createSourcePrepareStatement(tInsertWorkAssignment.toString()) ;
            tInsertWorkStepPS = jdbcHelper.createSourcePrepareStatement(tInsertWorkStep.toString()) ;

            tSelectWorkItemPS = jdbcHelper.createSourcePrepareStatement(tSelectWorkItem.toString()) ;
            tSelectWorkAssignmentPS = jdbcHelper.createSourcePrepareStatement(tSelectWorkAssignment.toString()) ;
            tSelectWorkStepPS = jdbcHelper.createSourcePrepareStatement(tSelectWorkStep.toString());
            tUserSourceStatement =   jdbcHelper.createSourcePrepareStatement(tSelectUser.toString());


            // Executed once before both loops; later steps advance this cursor rather than
            // rerunning the query.
            tUserResultSet = tUserSourceStatement. executeQuery();

            Iterator tIterNoSOcloneWorkItemOIDs = noSOcloneWorkItemOID.iterator();
            String tUserId = null;
            String tUserOID = null;
            String tWorkItemOID = null ;
            String tNewWorkItemOID = null;
            String tNewWorkAssignOID = null;
            String tNewWorkStepOID = null;
            while( tIterNoSOcloneWorkItemOIDs.hasNext()){
                tWorkItemOID = (String)tIterNoSOcloneWorkItemOIDs.next();
                //get a old workItem from worktable
                tSelectWorkItemPS.clearParameters();
                tSelectWorkItemPS.setString(1,tWorkItemOID);
                tTempResultSet = tSelectWorkItemPS.executeQuery();
                // An OID with no matching WORKITEM row is skipped without using up a user.
                if(!tTempResultSet.next()) { continue;}
                //Pick the next user who has no work item yet, none left ends the cloning
                tUserOID = null;
                // Example: cursor order A, B, C with A already in the set; the first item skips A
                // and takes B, the second takes C, and the third finds the cursor exhausted.
                while( tUserResultSet.next()) {
                    tUserId= tUserResultSet.getString("id");
                    if(!hasWorkItemUserId.contains(tUserId)){
                        hasWorkItemUserId.add(tUserId);
                         tUserOID = tUserResultSet.getString("OID");
                        break;
                    }
                }
                // The break ends the whole loop over these items, not just the current one.
                if (tUserOID == null) { break;}

                // The new OID is the UUID string with its hyphens removed.
                tNewWorkItemOID = UUID.create().replaceAll("-","");
                tInsertWorkItemPS.setString(1, tNewWorkItemOID);
                tInsertWorkItemPS.setString(2,tTempResultSet.getString("WORKITEMNAME"));
                // The clone gets CURRENTSTATE and OBJECTVERSION of 1; name, dispatch type,
                // creation time, container, context and limits are copied from the old row.
                tInsertWorkItemPS.setInt(3,1);
                tInsertWorkItemPS.setInt(4,tTempResultSet.getInt("DISPATCHTYPE"));
                tInsertWorkItemPS.setTimestamp(5, tTempResultSet.getTimestamp("CREATEDTIME"));
                tInsertWorkItemPS.setInt(6,1);
                tInsertWorkItemPS.setString(7,tTempResultSet.getString("CONTAINEROID"));
                tInsertWorkItemPS.setString(8,tTempResultSet.getString("CONTEXTOID"));
                tInsertWorkItemPS.setInt(9,tTempResultSet.getInt("LIMITS"));
                tInsertWorkItemPS.executeUpdate();
                // Closed before the variable is reused for the assignment query.
                tTempResultSet.close();

                //Use workItem's oid to get workAssignment
                tSelectWorkAssignmentPS.clearParameters();
                tSelectWorkAssignmentPS.setString(1,tWorkItemOID);
                tTempResultSet = tSelectWorkAssignmentPS.executeQuery();
                // Only the first assignment row is copied, since loadData admitted only items with
                // one assignment. The copy points at the new item and the chosen user instead of
                // the old assignee.
                if(tTempResultSet.next()) {

                tNewWorkAssignOID = UUID.create().replaceAll("-","");
                tInsertWorkAssignmentPS.setString(1, tNewWorkAssignOID);
                tInsertWorkAssignmentPS.setInt(2,1);
                tInsertWorkAssignmentPS.setString(3,tNewWorkItemOID);
                tInsertWorkAssignmentPS.setString(4,tUserOID);

                tInsertWorkAssignmentPS.setInt(5,tTempResultSet.getInt("ASSIGNMENTTYPE"));
                tInsertWorkAssignmentPS.setInt(6,tTempResultSet.getInt("ISNOTICE"));
                tInsertWorkAssignmentPS.setInt(7,tTempResultSet.getInt("NOTICETYPE"));
                tInsertWorkAssignmentPS.setInt(8,tTempResultSet.getInt("VIEWTIMES"));

                tInsertWorkAssignmentPS.executeUpdate();
                }
                tTempResultSet.close();

                //Use workItem's oid as containerOID to get WorkStep
                tSelectWorkStepPS.clearParameters();
                tSelectWorkStepPS.setString(1,tWorkItemOID);
                tTempResultSet = tSelectWorkStepPS.executeQuery();
                // Copies only the first step contained in the old item; the clone gets state and
                // version 1, the new item as its container, and both exception-handling fields
                // reset to 0.
                if(tTempResultSet.next()) {
                tNewWorkStepOID = UUID.create().replaceAll("-","");
                tInsertWorkStepPS.setString(1,tNewWorkStepOID);
                tInsertWorkStepPS.setInt(2,1);
                tInsertWorkStepPS.setString(3,tTempResultSet.getString("DEFINITIONID"));
                tInsertWorkStepPS.setString(4,tNewWorkItemOID);
                tInsertWorkStepPS.setInt(5,1);
                tInsertWorkStepPS.setString(6,tTempResultSet.getString("CONTEXTOID"));
                tInsertWorkStepPS.setInt(7,0);
                tInsertWorkStepPS.setInt(8,0);
                tInsertWorkStepPS.setInt(9,tTempResultSet.getInt("WORKSTEPINDEX"));
                tInsertWorkStepPS.executeUpdate();
                }
                tTempResultSet.close();

            }

            
                // Same copying for SO items; the user cursor continues from where the first loop
                // left it, so these items go to users after those used above.
                Iterator tIterSOcloneWorkItemOIDs = SOcloneWorkItemOID.iterator();

                while( tIterSOcloneWorkItemOIDs.hasNext()){

                    tWorkItemOID = (String)tIterSOcloneWorkItemOIDs.next();
                    //get a old workItem from worktable
                    tSelectWorkItemPS.setString(1,tWorkItemOID);
                    tTempResultSet = tSelectWorkItemPS.executeQuery();
                    tTempResultSet.next();
                //Pick the next user who has no work item yet, none left ends the cloning
                tUserOID = null;
                while( tUserResultSet.next()) {
                    tUserId= tUserResultSet.getString("id");
                    if(!hasWorkItemUserId.contains(tUserId)){
                        hasWorkItemUserId.add(tUserId);
                         tUserOID = tUserResultSet.getString("OID");
                        break;
                    }
                }
                // No user is left, so the remaining SO items are not cloned.
                if (tUserOID == null) { break;}
                    tNewWorkItemOID = UUID.create().replaceAll("-","");
                    tInsertWorkItemPS.setString(1, tNewWorkItemOID);
                    tInsertWorkItemPS.setString(2,tTempResultSet.getString("WORKITEMNAME"));
                    tInsertWorkItemPS.setInt(3,1);
                    tInsertWorkItemPS.setInt(4,tTempResultSet.getInt("DISPATCHTYPE"));
                    tInsertWorkItemPS.setTimestamp(5, tTempResultSet.getTimestamp("CREATEDTIME"));
                    tInsertWorkItemPS.setInt(6,1);
                    tInsertWorkItemPS.setString(7,tTempResultSet.getString("CONTAINEROID"));
                    tInsertWorkItemPS.setString(8,tTempResultSet.getString("CONTEXTOID"));
                    tInsertWorkItemPS.setInt(9,tTempResultSet.getInt("LIMITS"));
                    // Column values are taken from the row positioned by the next() call above.
                    tInsertWorkItemPS.executeUpdate();
                    tTempResultSet.close();

                    //Use workItem's oid to get workAssignment
                    tSelectWorkAssignmentPS.setString(1,tWorkItemOID);
                    tTempResultSet = tSelectWorkAssignmentPS.executeQuery();
                    tTempResultSet.next();
                    tNewWorkAssignOID = UUID.create().replaceAll("-","");
                    tInsertWorkAssignmentPS.setString(1, tNewWorkAssignOID);
                    tInsertWorkAssignmentPS.setInt(2,1);
                    tInsertWorkAssignmentPS.setString(3,tNewWorkItemOID);
                 tInsertWorkAssignmentPS.setString(4,tUserOID);
                    tInsertWorkAssignmentPS.setInt(5,tTempResultSet.getInt("ASSIGNMENTTYPE"));
                    tInsertWorkAssignmentPS.setInt(6,tTempResultSet.getInt("ISNOTICE"));
                    tInsertWorkAssignmentPS.setInt(7,tTempResultSet.getInt("NOTICETYPE"));
                    tInsertWorkAssignmentPS.setInt(8,tTempResultSet.getInt("VIEWTIMES"));

                    // As in the first loop, the new assignment names the new item and the chosen
                    // user.
                    tInsertWorkAssignmentPS.executeUpdate();
                    tTempResultSet.close();

                    //Use workItem's oid as containerOID to get WorkStep
                    tSelectWorkStepPS.setString(1,tWorkItemOID);
                    tTempResultSet = tSelectWorkStepPS.executeQuery();
                    tTempResultSet.next();
                    tNewWorkStepOID = UUID.create().replaceAll("-","");
                    tInsertWorkStepPS.setString(1,tNewWorkStepOID);
                    tInsertWorkStepPS.setInt(2,1);
                    tInsertWorkStepPS.setString(3,tTempResultSet.getString("DEFINITIONID"));
                    tInsertWorkStepPS.setString(4,tNewWorkItemOID);
                    tInsertWorkStepPS.setInt(5,1);
                    tInsertWorkStepPS.setString(6,tTempResultSet.getString("CONTEXTOID"));
                    tInsertWorkStepPS.setInt(7,0);
                    tInsertWorkStepPS.setInt(8,0);
                    tInsertWorkStepPS.setInt(9,tTempResultSet.getInt("WORKSTEPINDEX"));
                    // The step copy again takes the new item as its container and resets the
                    // exception-handling fields to 0.
                    tInsertWorkStepPS.executeUpdate();
                    tTempResultSet.close();

                }

          
        }
        catch( SQLException e) {
            // The trace is printed, then the exception is rethrown so main rolls back.
            e.printStackTrace() ;
            throw e;
        } finally {
            // Closes the user cursor and releases all seven prepared statements, on success or
            // failure.
            tUserResultSet.close();
            JDBCHelper.releaseStatement(tSelectWorkItemPS);
            JDBCHelper.releaseStatement(tSelectWorkAssignmentPS);
            JDBCHelper.releaseStatement(tSelectWorkStepPS);
            JDBCHelper.releaseStatement(tInsertWorkItemPS);
            JDBCHelper.releaseStatement(tInsertWorkAssignmentPS);
            JDBCHelper.releaseStatement(tInsertWorkStepPS);
            JDBCHelper.releaseStatement(tUserSourceStatement);
        }
    }

    /**
     * Fills hasWorkItemUserId and the two OID sets that addData consumes, and prints a summary of
     * what it found.
     */
    private void loadData() throws SQLException {
        //Select users with open tasks, then each user's first task from PO or SO
        StringBuilder tSQLSourceClause = new StringBuilder();
        StringBuilder tSQLSourceClause2 = new StringBuilder();
        // Counts, per user id, the open items (CURRENTSTATE below 2) held through non-notice
        // assignments, largest first; only users with at least one such item appear.
        tSQLSourceClause.append("select Users.Id , count(WorkItem.OID) as Nos from Users,WorkAssignment, WorkItem where Users.OID = WorkAssignment.ASSIGNEEOID and WorkAssignment.ISNOTICE = 0 and WorkAssignment.WORKITEMOID = WorkItem.OID and WorkItem.CURRENTSTATE <2 group by  Users.Id  order by Nos desc ");
        // For one user, lists open non-notice items whose process instance shares the item's
        // context and whose definition id starts with PO1001 or SO1001. Rows are sorted by
        // definition id and then by instance creation time, so under ordinary character order
        // PO1001 rows come before SO1001 rows.
        tSQLSourceClause2.append("select ProcessInstance.PROCESSDEFINITIONID, WorkItem.OID from Users, WorkAssignment, WorkItem, ProcessInstance ");
        tSQLSourceClause2.append(" where Users.OID = WorkAssignment.ASSIGNEEOID and WorkAssignment.ISNOTICE = 0 and " );
        tSQLSourceClause2.append(" WorkAssignment.WORKITEMOID = WorkItem.OID and WorkItem.CURRENTSTATE <2 and Users.Id = ? " );
        tSQLSourceClause2.append(" and ProcessInstance.contextOID = WorkItem.contextOID and ");
        tSQLSourceClause2.append(" (ProcessInstance.PROCESSDEFINITIONID like 'PO1001%' or ProcessInstance.PROCESSDEFINITIONID like 'SO1001%') order by ProcessInstance.PROCESSDEFINITIONID, ProcessInstance.createdTime");

        StringBuilder tSQLWorkAssignment = new StringBuilder();
        // Gives the number of assignments on an item, so that only items with exactly one
        // assignment are kept.
        tSQLWorkAssignment.append("Select count(OID) as countNo from WorkAssignment where workItemOID = ? ");

        Statement tSourceStatement = null;
        PreparedStatement tPreparedStatement = null;
        PreparedStatement tWorkAssignmentPreparedStatement = null;

        ResultSet tSourceClauseResultSet = null;

        ResultSet tSourceResultSet = null;
        ResultSet tWorkAssignmentResultSet = null;
        try
        {
            tSourceStatement = jdbcHelper.createSourceStatement();
            tPreparedStatement = jdbcHelper.createSourcePrepareStatement(tSQLSourceClause2.toString());
            tWorkAssignmentPreparedStatement = jdbcHelper.createSourcePrepareStatement(tSQLWorkAssignment.toString());

            tSourceClauseResultSet = tSourceStatement.executeQuery(tSQLSourceClause.toString());
            Map tMap = new HashMap();
            List tUserIds = new ArrayList();
            List tWorkItemOIDs = new ArrayList();
            String tUserId =  null;
            String tProcessDefId = null;
            String tWorkItemOID = null;
            int tCount = 0;
            int tTotal = 0;
            while( tSourceClauseResultSet.next())
            {
                tTotal++;
                tUserId = tSourceClauseResultSet.getString("Id");
                // Every listed user is marked, even one with no PO or SO item, so addData will not
                // pick them as a recipient.
                hasWorkItemUserId.add(tUserId) ;
                tPreparedStatement.setString(1,tUserId);
                tSourceResultSet = tPreparedStatement.executeQuery();
                // tMap holds user ids already handled; a repeated id is skipped after its query
                // has run.
                if( tMap.keySet().contains(tUserId))
                    continue;

                // Only the first row per user is used, so each user contributes at most one item
                // to the two sets.
                if( tSourceResultSet.next())
                {
                    tCount++;
                    tMap.put(tUserId,1);
                    tUserIds.add(tUserId);

                    // The item is recorded for printing before the assignment count decides
                    // whether it is kept.
                    tWorkItemOID = tSourceResultSet.getString("OID");
                    tWorkItemOIDs.add(tWorkItemOID);

                 tProcessDefId = tSourceResultSet.getString("PROCESSDEFINITIONID");
                // The whole id is compared with "SO1001"; an id like "SO1001A" that matched the
                // LIKE goes to the other branch.
                if ( !"SO1001".equals(tProcessDefId)){
                    //this workitem is not from SO clone
                    tWorkAssignmentPreparedStatement.setString(1,tWorkItemOID);
                    tWorkAssignmentResultSet = tWorkAssignmentPreparedStatement.executeQuery();
                    if(tWorkAssignmentResultSet.next()) {
                        // Kept only when the count is exactly 1; an item with two assignments
                        // enters neither set.
                        if(tWorkAssignmentResultSet.getInt("countNo") ==1)
                        noSOcloneWorkItemOID.add(tWorkItemOID);
                    }
                    tWorkAssignmentResultSet.close();
                }
                else{
                    //this workitem is from SO clone
                    tWorkAssignmentPreparedStatement.setString(1,tWorkItemOID);
                    tWorkAssignmentResultSet = tWorkAssignmentPreparedStatement.executeQuery();
                    if(tWorkAssignmentResultSet.next()) {
                        if(tWorkAssignmentResultSet.getInt("countNo") ==1)
                            SOcloneWorkItemOID.add(tWorkItemOID);
                    }
                    tWorkAssignmentResultSet.close();

                }
                                        

                }
                // The per-user result set is closed before the next user's query reuses the
                // variable.
                tSourceResultSet.close();
            }
            tSourceClauseResultSet.close();

            // Prints the selected users, then their items, in the order the queries found them.
            for( int i = 0 ; i < tUserIds.size(); i++)
                System.out.println(tUserIds.get(i));

            for( int i =0; i<tWorkItemOIDs.size(); i++)
                System.out.println(tWorkItemOIDs.get(i));

            // tCount is the number of users with a matching PO or SO item; tTotal is the number of
            // users from the first query.
            System.out.println("Count :" + tCount);
            System.out.println("Total :" + tTotal );
            System.out.println("User size :" +  hasWorkItemUserId.size());

            // The two size lines give the non-SO set, then the SO set.
            System.out.println("WorkItem size  :" +  noSOcloneWorkItemOID.size());
             System.out.println("WorkItem size  :" +  SOcloneWorkItemOID.size());

        }
        catch( SQLException e) {
            throw e;
        } finally {
            // Statements are released even when a query fails, and the exception still reaches
            // main.
            JDBCHelper.releaseStatement(tSourceStatement);
            JDBCHelper.releaseStatement(tPreparedStatement);
            JDBCHelper.releaseStatement(tWorkAssignmentPreparedStatement);

        }
    }
}
