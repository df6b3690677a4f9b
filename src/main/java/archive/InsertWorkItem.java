/*
 * Finds each process context that has ParticipantActivityInstance rows but no WorkItem, and looks
 * up its ProcessInstance and its earliest participant activity. It builds SQL text for a "填表人"
 * work item: when the process state is 3 or more, a closed item performed by the requester.
 * Otherwise it builds an open item, a WorkAssignment to the requester, and an update moving the
 * activity to state 6. The statements are collected in generation order, joined, and passed to
 * cleanCustom.logDeleteCommand together with a list of process OIDs; none of them are executed.
 * main reads the connection file from the first argument, disables auto-commit on the source
 * connection, runs insertWorkItem, and commits, or rolls back on an SQLException.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.Set;

import tyrex.services.UUID;

public class InsertWorkItem {
    /**
     * 默认设置文件在系统环境变量中的属性名称.
     */
    private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

    /**
     * 连接文件存放目录
     */
    private static final String SUBDIR = "conf";    
    
    /**
     * 生成的SQL语句
     */
    private Set insetCommand = new LinkedHashSet();
    
    /**
     * Provides the source connection that every query in insertWorkItem runs on.
     */
    private JDBCHelper jdbcHelper = null;
    
    public InsertWorkItem(JDBCHelper pJDBCHelper){
    	jdbcHelper = pJDBCHelper;
    }
    
    public static void main(String[] args) {
    	JDBCHelper tJDBCHelper = null;
        try{
        	// The first argument is required; FileNotFoundException must be caught before its
        	// superclass IOException.
        	tJDBCHelper = getJDBCHelper(args[0]); 
        } catch (FileNotFoundException e) {
            System.out.println(new StringBuilder("Connection File ")
                                    .append(args[0])
                                    .append(" not found, please add this file.").toString());
        } catch (IOException e) {
            System.out.println(new StringBuilder("Connection File ")
                                    .append(args[0])
                                    .append(" not loaded, please check format of this file.")
                                    .toString());
        }
        if (tJDBCHelper == null) {
            return;
        }

        try {
        	// Only the source connection is used by this class; a failure here is printed and the
        	// run continues.
        	tJDBCHelper.getSourceConnection().setAutoCommit(false);
        } catch (SQLException e) {
            System.out.println(new StringBuilder("SQLException ").append(e.getMessage()).toString());
        }
        
        //---------transfer ---------
        InsertWorkItem tInsertWorkItem = new InsertWorkItem(tJDBCHelper);
        try {
            //get beginTime
            long tBeginTime = System.currentTimeMillis();
            System.out.println("1");
            tInsertWorkItem.insertWorkItem();
            // "2" appears only when insertWorkItem finished without an SQLException.
            System.out.println("2");
            //commit
            try {                
            	tJDBCHelper.getSourceConnection().commit();
            } catch (SQLException e) {
                System.out.println(new StringBuilder("Commit Error.ErrMsg : ")
                                            .append(e.getMessage()).toString());
            }
            //get endTime
            long tEndTime = System.currentTimeMillis();
            //get time
            long tSpentSeconds = tEndTime - tBeginTime;        

        } catch (SQLException e) {
            System.out.println(new StringBuilder("SQLException ").append(e.getMessage()).toString());
            try {
            	// Only the source connection is rolled back, despite the wording of the message.
            	tJDBCHelper.getSourceConnection().rollback();
                System.out.println("Source and dest rollback.");
            } catch (SQLException e1) {
                System.out.println("Rollback Error.");
            }
        } finally {
        	// Runs on every path after the helper was created.
        	tJDBCHelper.releaseResource();
        }
        
        
    }
    
    /**
     * 
     * <T>Title: getJDBCHelper</T>
     * @param pFileName
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
        return new JDBCHelper(pFileName);
    }
    
    /**
     * 
     * <T>Title: insertWorkItem</T>
     * @throws SQLException 
     */
    public void insertWorkItem() throws SQLException {
    	// Gets one "ProcessOID=" line for each context that receives statements.
    	StringBuilder tProcessInfo = new StringBuilder();
    	StringBuffer tSQL = new StringBuffer();
        // Selects each context once that has participant activity rows but no WorkItem row.
        tSQL.append("Select distinct ParticipantActivityInstance.contextOID from ParticipantActivityInstance where contextOID not in (Select contextOID from WorkItem) ");
        
        Statement tSourceStatement = jdbcHelper.createSourceStatement();

        ResultSet tSourceRSet = tSourceStatement.executeQuery(tSQL.toString());

        // Both lookups are prepared once and re-executed for each context.
        PreparedStatement tProcessInst = jdbcHelper.createSourcePrepareStatement("select requesterOID,currentState, OID from ProcessInstance where contextOID = ? ");
        ResultSet tProcessInstRS = null;
        int tProcessInstState = 0;
        String tProcessContextOID = null;
        String tRequesterOID = null;
        String tParInstOID = null;
        // Ordering by createdTime makes the first row the earliest activity, and only that row is
        // used.
        PreparedStatement tParticipantActivityInstanceInst = jdbcHelper.createSourcePrepareStatement("select OID, createdTime from ParticipantActivityInstance where contextOID = ? order by createdTime");
        ResultSet tParticipantActivityInstanceRS = null;
        
        StringBuilder tStringBuilder = null;
        SimpleDateFormat tSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Timestamp tCreatedTime = null;
        
        int tCount = 0;
        String tProcessOID = null;
        while(tSourceRSet.next()) {     
        	tProcessContextOID = tSourceRSet.getString("contextOID");
        	tProcessInst.setString(1, tProcessContextOID);
        	tProcessInstRS = tProcessInst.executeQuery();        
        	// Only the first ProcessInstance row is read; it is closed at once so the statement
        	// can run again for the next context.
        	if(tProcessInstRS.next()){
        		tProcessInstState = tProcessInstRS.getInt("currentState");
				tRequesterOID = tProcessInstRS.getString("requesterOID");   
				tProcessOID = tProcessInstRS.getString("OID");
				tProcessInstRS.close();
				tParticipantActivityInstanceInst.setString(1, tProcessContextOID);
				tParticipantActivityInstanceRS = tParticipantActivityInstanceInst.executeQuery();
				if(tParticipantActivityInstanceRS.next()){
					tParInstOID = tParticipantActivityInstanceRS.getString("OID");
					tCreatedTime = tParticipantActivityInstanceRS.getTimestamp("createdTime");
					tParticipantActivityInstanceRS.close();
					//生成workItemOID, workAssignmentOID
					tStringBuilder = new StringBuilder();
					// Fresh UUIDs with the hyphens removed serve as the new primary keys.
					String tWorkOID = UUID.create().replaceAll("-","");
					String tWorkAssignmentOID = UUID.create().replaceAll("-","");
					tStringBuilder = new StringBuilder();
					tProcessInfo.append("ProcessOID=").append(tProcessOID).append("\n");
					// Counts contexts that receive statements, not statements; skipped contexts
					// are not counted.
					tCount ++;
					// States 3 and above produce a single closed item with state 3, a completed
					// time equal to its created time, and the requester as performer. Lower states
					// produce the open item with state 1 plus its assignment and the activity
					// update.
					if(tProcessInstState >= 3){//如果是运行到了占位之后的请对WorkItem的运行状态Closed						
						//可以直接生成一条CloseWorkItem
						tStringBuilder.append("Insert into WorkItem (OID, workItemName, currentState, dispatchType, createdTime, completedTime, objectVersion, containerOID, contextOID, performerOID, limits)  VALUES ('");
						tStringBuilder.append(tWorkOID).append("', '填表人', 3, 0, ");
						// The Java pattern "yyyy/MM/dd HH:mm:ss" and the to_date mask 'yyyy/mm/dd
						// hh24:mi:ss' match field by field, so the database reads back the same
						// instant.
						tStringBuilder.append("to_date('").append(tSimpleDateFormat.format(tCreatedTime)).append("', 'yyyy/mm/dd hh24:mi:ss'), ");
						tStringBuilder.append("to_date('").append(tSimpleDateFormat.format(tCreatedTime)).append("', 'yyyy/mm/dd hh24:mi:ss'), ");
						tStringBuilder.append("1, '");
						tStringBuilder.append(tParInstOID).append("', '");
						tStringBuilder.append(tProcessContextOID).append("', '");
						tStringBuilder.append(tRequesterOID).append("', 0)");
						System.out.println(new StringBuilder("SQL:").append(tStringBuilder).toString());
						insetCommand.add(tStringBuilder.toString());
					}else {
						//插入[WorkItem]
						tStringBuilder.append("Insert into WorkItem (OID, workItemName, currentState, dispatchType, createdTime, objectVersion, containerOID, contextOID, limits)  VALUES ('");
						tStringBuilder.append(tWorkOID).append("', '填表人', 1, 0, ");
						tStringBuilder.append("to_date('").append(tSimpleDateFormat.format(tCreatedTime)).append("', 'yyyy/mm/dd hh24:mi:ss'), ");
						tStringBuilder.append("1, '");
						tStringBuilder.append(tParInstOID).append("', '");
						tStringBuilder.append(tProcessContextOID).append("',0)");
						insetCommand.add(tStringBuilder.toString());
						System.out.println(new StringBuilder("SQL:").append(tStringBuilder).toString());
                        
                        //插入[WorkAssignment]
						tStringBuilder = new StringBuilder();
						// Links the new open work item to the requester through its workItemOID.
						tStringBuilder.append("Insert into WorkAssignment (OID, objectVersion, workItemOID, assigneeOID, assignmentType, isNotice, noticeType, viewTimes) VALUES ('");
						tStringBuilder.append(tWorkAssignmentOID).append("', 1, '");
						tStringBuilder.append(tWorkOID).append("', '");
						tStringBuilder.append(tRequesterOID).append("', 0, 0, 0, 1)");
						System.out.println(new StringBuilder("SQL:").append(tStringBuilder).toString());
						insetCommand.add(tStringBuilder.toString());
						
						//修改Activity转移走
						tStringBuilder = new StringBuilder();
						// Paired with the open work item; the closed branch leaves the activity's
						// state unchanged.
						tStringBuilder.append("Update ParticipantActivityInstance set currentState = 6 where OID = '").append(tParInstOID).append("'");
						System.out.println(new StringBuilder("SQL:").append(tStringBuilder).toString());
						insetCommand.add(tStringBuilder.toString());
					}
				}else{
					// Contexts without an activity row get no statements and are only reported.
					System.out.println(new StringBuilder("Not found ParticipantActivityInstanceInst, Context OID:").append(tProcessContextOID).toString());
					tParticipantActivityInstanceRS.close();
				}				        		
        	}else{
        		// Contexts without a ProcessInstance row are only reported.
        		System.out.println(new StringBuilder("Not found ProcessInstOID, Context OID:").append(tProcessContextOID).toString());
        		tProcessInstRS.close();
        	}
		}
        // The two lookup statements are closed after the loop; the first statement stays open
        // until after the join.
        tSourceRSet.close();
        tProcessInst.close();
        tParticipantActivityInstanceInst.close();
        System.out.println(new StringBuilder("Begin Insert WorkItem. Size:").append(tCount).toString());
        Iterator tIter = insetCommand.iterator();
		StringBuilder tInsertSQL = new StringBuilder();
		// The set keeps insertion order, so each WorkAssignment insert follows the WorkItem insert
		// it refers to; every statement ends with ";\r\n".
		while(tIter.hasNext()){
		    tInsertSQL.append((String)tIter.next()).append(";\r\n");
		}
		tSourceStatement.close();
		tProcessInfo.append("Tatal Process=").append(tCount).append("\r\n");
		// The SQL script and the process list are handed over under the file names
		// "InsertWorkItemSQL.sql" and "ProcessInstance.txt".
		cleanCustom.logDeleteCommand("InsertWorkItemSQL.sql",tInsertSQL);
		cleanCustom.logDeleteCommand("ProcessInstance.txt",tProcessInfo);
    }
    
}
