/*
 * Recreates missing WorkItem and WorkAssignment rows as SQL text. It finds
 * ParticipantActivityInstance rows that no WorkItem points to and groups them by contextOID. For
 * each one it finds a reference instance: same process definition, requester, relationalManOID and
 * activity definition, whose WorkItems exist. It then copies those WorkItems' name, limits and
 * performer or assignees into new insert statements. The statements build up in the shared
 * insetCommand list and are handed as one script to cleanCustom.logDeleteCommand; none of them is
 * executed here.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tyrex.services.UUID;

/**
 * 将遗漏的workitem、workAssignment补充
 */
public class InsertALLWorkItem {

	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

	private static final String SUBDIR = "conf";
	
	/**
	 * Holds every generated insert string, in generation order; it is never cleared, so calling
	 * insertWorkItem twice on one instance emits the first run's statements again.
	 */
	private List insetCommand = new ArrayList();
	private JDBCHelper jdbcHelper = null;

	/**
	 * All queries in insertWorkItem go through this helper's source connection and statement
	 * factories.
	 */
	public InsertALLWorkItem(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}

	/**
	 * Expects the connection file path in args[0]; the helper is built from it, then the whole
	 * scan runs as one transaction on the source connection.
	 */
	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		try {
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0] + " not found, please add this file.");

		} catch (IOException e) {
			System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
		}		
		// A missing or unreadable connection file has already been reported above, so the program
		// just stops.
		if (tJDBCHelper == null) {
			return;
		}
		try {
			// Turning off auto-commit lets the explicit commit or rollback below decide the
			// outcome of everything done on the source connection.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());
		}

		InsertALLWorkItem tInsertWorkItem = new InsertALLWorkItem(tJDBCHelper);
		try {
			long tBeginTime = System.currentTimeMillis();	
			System.out.println("1");
			tInsertWorkItem.insertWorkItem();
			System.out.println("2");
		    try {
		    	// A commit failure is only printed; it does not trigger the rollback branch, which
		    	// handles SQLExceptions thrown by insertWorkItem.
		    	tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e1) {
				System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
		    
	        long tEndTime = System.currentTimeMillis();
	        long tSpentSeconds = tEndTime - tBeginTime;

		} catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());
			try {
				// Any SQLException from insertWorkItem undoes the source connection's work before
				// the resources are released.
				tJDBCHelper.getSourceConnection().rollback();
				System.out.println("Source and dest rollback.");
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally {
			// Runs on success and failure alike, so the helper's connections are released once the
			// run ends.
			tJDBCHelper.releaseResource();
		}

	}

	private static JDBCHelper getJDBCHelper(String pFileName)
			throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}

	/**
	 * Builds all its prepared statements first, loads the affected context OIDs, and then walks
	 * each context, each orphaned activity instance and each reference WorkItem in nested loops.
	 * Skipped cases print a message and continue rather than throw. Only SQLException escapes to
	 * the caller.
	 */
	public void insertWorkItem() throws SQLException {
		StringBuffer tContextSQL = new StringBuffer();
		// Context OIDs of every activity instance with no WorkItem whose containerOID is its OID;
		// each one marks a process needing repair.
		tContextSQL.append("Select distinct ParticipantActivityInstance.contextOID");
		tContextSQL.append(" from ParticipantActivityInstance where OID not in (Select containerOID from WorkItem) ");
		Statement tSourceStatement = jdbcHelper.createSourceStatement();
		ResultSet tSourceContextRSet = tSourceStatement.executeQuery(tContextSQL.toString());
		
		
		StringBuffer tProcessInstanceSQL = new StringBuffer();
		// Supplies the requester, relationalManOID and process definition that the reference
		// lookup must match.
		tProcessInstanceSQL.append("Select requesterOID, relationalManOID, createdTime, processDefinitionId");
		tProcessInstanceSQL.append(" from ProcessInstance where contextOID = ? ");
		PreparedStatement tErrorProcessInstanceInstPS = jdbcHelper.createSourcePrepareStatement(tProcessInstanceSQL.toString());
		ResultSet tErrorProcessRSet = null;
		
		StringBuffer tErrParticipantActivityInstanceSQL = new StringBuffer();
		tErrParticipantActivityInstanceSQL.append("Select OID, currentState, createdTime, definitionId");
		// Lists the orphaned instances of one context, oldest first, with the state and definition
		// used to choose the insert shape.
		tErrParticipantActivityInstanceSQL.append(" from ParticipantActivityInstance where contextOID = ? and OID not in (");
		tErrParticipantActivityInstanceSQL.append("Select containerOID from WorkItem) order by createdTime ");
		PreparedStatement tErrParticipantActivityInstancePS = jdbcHelper.createSourcePrepareStatement(tErrParticipantActivityInstanceSQL.toString());
		ResultSet tErrorParticipantActivityInstanceRSet = null;
		
		StringBuffer tErrActivityInstanceChangeAuditSQL = new StringBuffer();
		// Sorted newest first, so the first row read is the latest state-change audit of the
		// activity.
		tErrActivityInstanceChangeAuditSQL.append("Select createdTime from ChangeActivityStateAudit where sourceOID = ?");
		tErrActivityInstanceChangeAuditSQL.append(" order by createdTime desc");
		PreparedStatement tErrActivityInstanceChangeAuditPS = jdbcHelper.createSourcePrepareStatement(tErrActivityInstanceChangeAuditSQL.toString());
		ResultSet tErrorActivityInstanceChangeAuditRSet = null;
		
		StringBuffer tCorrectParticipantActivityInstanceSQL = new StringBuffer();
		// Oracle query: ROWNUM < 2 applied after the inner ORDER BY keeps exactly one row. That
		// row is the newest matching instance in state 3 with a WorkItem, from a process created
		// before the fixed cutoff timestamp.
		tCorrectParticipantActivityInstanceSQL.append("SELECT * FROM (Select ParticipantActivityInstance.OID from ");
		tCorrectParticipantActivityInstanceSQL.append("ParticipantActivityInstance inner join ProcessInstance on ");
		tCorrectParticipantActivityInstanceSQL.append("ParticipantActivityInstance.contextOID = ProcessInstance.contextOID ");
		tCorrectParticipantActivityInstanceSQL.append("inner join WorkItem on ParticipantActivityInstance.OID = WorkItem.containerOID ");
		tCorrectParticipantActivityInstanceSQL.append("where WorkItem.OID is not null and ProcessInstance.processDefinitionId = ? ");
		tCorrectParticipantActivityInstanceSQL.append("and ProcessInstance.requesterOID = ? and ProcessInstance.relationalManOID = ? and ");
		tCorrectParticipantActivityInstanceSQL.append("ParticipantActivityInstance.definitionId = ? and ProcessInstance.createdTime < ");
		tCorrectParticipantActivityInstanceSQL.append("to_date('2012/02/02 00:00:01', 'yyyy/mm/dd hh24:mi:ss') and ParticipantActivityInstance.currentState = 3 ");
		tCorrectParticipantActivityInstanceSQL.append("order by ProcessInstance.createdTime desc, ParticipantActivityInstance.createdTime desc) where ROWNUM < 2 ");
		PreparedStatement tCorrectParticipantActivityInstancePS = jdbcHelper.createSourcePrepareStatement(tCorrectParticipantActivityInstanceSQL.toString());
		ResultSet tCorrectParticipantActivityInstanceRSet = null;
		
		StringBuffer tCorrectWorkItemSQL = new StringBuffer();
		tCorrectWorkItemSQL.append("Select WorkItem.* from WorkItem inner join ParticipantActivityInstance on WorkItem.containerOID = ParticipantActivityInstance.OID ");
		tCorrectWorkItemSQL.append("  where ParticipantActivityInstance.OID = ?");
		PreparedStatement tCorrectWorkItemPS = jdbcHelper.createSourcePrepareStatement(tCorrectWorkItemSQL.toString());
		ResultSet tCorrectWorkItemRSet = null;
		
		StringBuffer tCorrectWorkAssignmentSQL = new StringBuffer();
		tCorrectWorkAssignmentSQL.append("Select assigneeOID from WorkAssignment where workItemOID = ? ");
		PreparedStatement tCorrectWorkAssignmentPS = jdbcHelper.createSourcePrepareStatement(tCorrectWorkAssignmentSQL.toString());
		ResultSet tCorrectWorkAssignmentRSet = null;
		
		StringBuilder tStringBuilder = null;
		// The pattern has no milliseconds, so the ±100 ms offsets below change the written time
		// only when they cross a second boundary.
		SimpleDateFormat tSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Timestamp tCreatedTime = null;
		Timestamp tCompletedTime = null;
		
		// Loading all context OIDs into a set first closes that result set before the nested
		// queries run; iteration order of the set is unspecified.
		Set tContextOIDSet = new HashSet();
		while(tSourceContextRSet.next()) {
			tContextOIDSet.add(tSourceContextRSet.getString("contextOID"));  
		}
		tSourceContextRSet.close();
		
		System.out.println("Tatal error process is :" + tContextOIDSet.size());
		
		Iterator tIterContextOID = tContextOIDSet.iterator();
		String tProcessContextOID = null;
		String tRequesterOID = null;
		String tRelationManOID = null;
		String tProcessDefinitionId = null;
		String tPerformerOID = null;
		String tParInstOID = null;
		String tWorkOID = null;
		
		int tActInstanceCurrentState = 0;
		while(tIterContextOID.hasNext()) {
			tProcessContextOID = (String)tIterContextOID.next();
			tErrorProcessInstanceInstPS.setString(1, tProcessContextOID);
			tErrorProcessRSet = tErrorProcessInstanceInstPS.executeQuery();
			// Only the first ProcessInstance row for the context is used; a context without one is
			// reported and skipped.
			if(tErrorProcessRSet.next()) {
				tRelationManOID = tErrorProcessRSet.getString("relationalManOID");
				tRequesterOID = tErrorProcessRSet.getString("requesterOID");
				tProcessDefinitionId = tErrorProcessRSet.getString("processDefinitionId");
				tErrorProcessRSet.close();
			} else {
				System.out.println("Not found ProcessInstOID, Context OID:" + tProcessContextOID);
				tErrorProcessRSet.close();
				continue;
			}
			tErrParticipantActivityInstancePS.setString(1, tProcessContextOID);
			tErrorParticipantActivityInstanceRSet = tErrParticipantActivityInstancePS.executeQuery();
			while(tErrorParticipantActivityInstanceRSet.next()) {
				tParInstOID = tErrorParticipantActivityInstanceRSet.getString("OID");
				tCreatedTime = tErrorParticipantActivityInstanceRSet.getTimestamp("createdTime");
				// New WorkItems start 100 ms after the activity instance. Example: created
				// 10:00:00.950 gives 10:00:01.050, written as 10:00:01.
				tCreatedTime = new Timestamp(tCreatedTime.getTime() + 100);
				
				//查找Activity原本Workitem完成时间
				tErrActivityInstanceChangeAuditPS.setString(1, tParInstOID);
				tErrorActivityInstanceChangeAuditRSet = tErrActivityInstanceChangeAuditPS.executeQuery();
				// Completion is 100 ms before the latest state-change audit. With no audit it
				// falls back to five minutes (300000 ms) after the adjusted creation time, e.g.
				// 10:00:01.050 becomes 10:05:01.050.
				if(tErrorActivityInstanceChangeAuditRSet.next()) {
					tCompletedTime = tErrorActivityInstanceChangeAuditRSet.getTimestamp("createdTime");
					tCompletedTime = new Timestamp(tCompletedTime.getTime() - 100 );
				} else {
					tCompletedTime = new Timestamp(tCreatedTime.getTime() + 5*60*1000);
				}
				tErrorActivityInstanceChangeAuditRSet.close();
				// This state of the orphaned instance, not the reference WorkItem's state, picks
				// which insert shape is generated further down.
				tActInstanceCurrentState = tErrorParticipantActivityInstanceRSet.getInt("currentState");
				//去正确的部分查找此activityInstance，以及对应的WorkItem
				tCorrectParticipantActivityInstancePS.setString(1, tProcessDefinitionId);
				tCorrectParticipantActivityInstancePS.setString(2, tRequesterOID);
				tCorrectParticipantActivityInstancePS.setString(3, tRelationManOID);
				// The activity definition comes from the current orphaned row, so each orphaned
				// activity is matched against a reference of the same step.
				tCorrectParticipantActivityInstancePS.setString(4, tErrorParticipantActivityInstanceRSet.getString("definitionId"));
				tCorrectParticipantActivityInstanceRSet = tCorrectParticipantActivityInstancePS.executeQuery();
				String tCorrectActInstOID = null;
				if(tCorrectParticipantActivityInstanceRSet.next()) {
					tCorrectActInstOID = tCorrectParticipantActivityInstanceRSet.getString("OID");
					tCorrectParticipantActivityInstanceRSet.close();
				} else {
					// Without a reference instance this orphaned activity gets nothing; the loop
					// moves to the next orphaned row of the same context.
					System.out.println("Not found reffer ParticipantActivityInstance, ProcessDefinitionId:" 
							+ tProcessDefinitionId + ", RequesterOID :" + tRequesterOID + ", RelationManOID :" 
							+ tRelationManOID + ", ActDefinitionId:" + tErrorParticipantActivityInstanceRSet.getString("definitionId"));
					tCorrectParticipantActivityInstanceRSet.close();
					continue;
				}
				//查找Row
				tCorrectWorkItemPS.setString(1, tCorrectActInstOID);
				tCorrectWorkItemRSet = tCorrectWorkItemPS.executeQuery();
				boolean tIsNotice = false;
				String tWorkItemName = null;
				int tLimit = 0;
				while(tCorrectWorkItemRSet.next()) {
					//复制WorkItem到error库
					tWorkItemName = tCorrectWorkItemRSet.getString("workItemName");
					// Doubling single quotes keeps the name inside its quoted SQL literal; a null
					// name is appended as the text null inside quotes.
					if (tWorkItemName != null) tWorkItemName = tWorkItemName.replace("'", "''");
					tLimit = tCorrectWorkItemRSet.getInt("limits");
					tIsNotice = false;
					Set tNoticeUserOIDs = new HashSet();
					tPerformerOID = tCorrectWorkItemRSet.getString("performerOID");					
					// With no performer on the reference WorkItem, the assignees come from its
					// WorkAssignment rows instead.
					if(tPerformerOID == null || "".equals(tPerformerOID)) {
						// A reference WorkItem in state 3 with no performer is treated as a
						// notice: all its assignees are collected, duplicates merged by the set.
						if(tCorrectWorkItemRSet.getInt("currentState") == 3) {
							tIsNotice = true;							
						} 
						tCorrectWorkAssignmentPS.setString(1, tCorrectWorkItemRSet.getString("OID"));
						tCorrectWorkAssignmentRSet = tCorrectWorkAssignmentPS.executeQuery();
						if(tIsNotice) {
							while(tCorrectWorkAssignmentRSet.next()) {
								tNoticeUserOIDs.add(tCorrectWorkAssignmentRSet.getString("assigneeOID"));
							}
							tCorrectWorkAssignmentRSet.close();
							if (tNoticeUserOIDs.size() == 0) {
								System.out.println("Not found assigneeOID, WorkItemOID :" + tCorrectWorkItemRSet.getString("OID"));
								continue;
							}
						} else {
							// Otherwise only the first assignee row becomes the performer; none at
							// all means this reference WorkItem is skipped.
							if(tCorrectWorkAssignmentRSet.next() ) {
								tPerformerOID = tCorrectWorkAssignmentRSet.getString("assigneeOID");
								tCorrectWorkAssignmentRSet.close();
							} else {
								tCorrectWorkAssignmentRSet.close();
								System.out.println("Not found assigneeOID, WorkItemOID :" + tCorrectWorkItemRSet.getString("OID"));
								continue;
							}
						}
						
					}					
					// Notice copies are made only for orphaned activities that are themselves in
					// state 3; others are reported and skipped.
					if(tIsNotice && tActInstanceCurrentState != 3) {
						System.out.println("Not found performerOID, WorkItemOID :" + tCorrectWorkItemRSet.getString("OID"));
						continue;
					}
					// Each generated WorkItem gets a fresh UUID with its hyphens removed, and the
					// WorkAssignment inserts below reference that same value.
					tWorkOID = UUID.create().replaceAll("-", "");
					// States above 2 except 6 get a completedTime. State 5, or state 3 without
					// notice, copies the state and performer into the WorkItem itself. State 4
					// moves the performer into a separate WorkAssignment. Any other case reaches
					// the last branch.
					if(tActInstanceCurrentState > 2 && tActInstanceCurrentState!= 6) {
						if(tActInstanceCurrentState == 5 || (tActInstanceCurrentState == 3 && !tIsNotice) ) {
							tStringBuilder = new StringBuilder();
							tStringBuilder.append("Insert into WorkItem (OID, workItemName, currentState, dispatchType, ");
							tStringBuilder.append("createdTime, completedTime, objectVersion, containerOID, contextOID, performerOID, limits) ");
							tStringBuilder.append(" VALUES ('");
							tStringBuilder.append(tWorkOID).append("', '");
							tStringBuilder.append(tWorkItemName).append("',").append(tActInstanceCurrentState);
							tStringBuilder.append(", 0 ,");
							tStringBuilder.append("to_date('").append(tSimpleDateFormat.format(tCreatedTime)).append("', 'yyyy/mm/dd hh24:mi:ss'), ");
							tStringBuilder.append("to_date('").append(tSimpleDateFormat.format(tCompletedTime)).append("', 'yyyy/mm/dd hh24:mi:ss'), ");
							tStringBuilder.append("3000, '");
							tStringBuilder.append(tParInstOID).append("', '");
							tStringBuilder.append(tProcessContextOID).append("', '");
							tStringBuilder.append(tPerformerOID).append("', ");
							tStringBuilder.append(tLimit).append(")");
							insetCommand.add(tStringBuilder.toString());
						} else if (tActInstanceCurrentState == 4) {
							tStringBuilder = new StringBuilder();
							tStringBuilder.append("Insert into WorkItem (OID, workItemName, currentState, dispatchType, ");
							tStringBuilder.append("createdTime, completedTime, objectVersion, containerOID, contextOID, limits) ");
							tStringBuilder.append(" VALUES ('");
							tStringBuilder.append(tWorkOID).append("', '");
							tStringBuilder.append(tWorkItemName).append("', 4, 0, ");
							tStringBuilder.append("to_date('").append(tSimpleDateFormat.format(tCreatedTime)).append("', 'yyyy/mm/dd hh24:mi:ss'), ");
							tStringBuilder.append("to_date('").append(tSimpleDateFormat.format(tCompletedTime)).append("', 'yyyy/mm/dd hh24:mi:ss'), ");
							tStringBuilder.append("3000, '");
							tStringBuilder.append(tParInstOID).append("', '");
							tStringBuilder.append(tProcessContextOID).append("', ");
							tStringBuilder.append(tLimit).append(")");
							insetCommand.add(tStringBuilder.toString());
							String tWorkAssignmentOID = UUID.create().replaceAll("-", "");
							tStringBuilder = new StringBuilder();
							tStringBuilder.append("Insert into WorkAssignment (OID, objectVersion, workItemOID, ");
							tStringBuilder.append("assigneeOID, assignmentType, isNotice, noticeType, viewTimes) ");
							tStringBuilder.append(" VALUES ('");
							tStringBuilder.append(tWorkAssignmentOID).append("', 3000, '");
							tStringBuilder.append(tWorkOID).append("', '");
							tStringBuilder.append(tPerformerOID).append("', 0, 1, 4, 1)");
							insetCommand.add(tStringBuilder.toString());
						} else {
							// Only notice copies (state 3) produce rows here; any other state in
							// this branch generates no statements for this WorkItem.
							if(tIsNotice) {
								//insert into workItem and workAssignment
								tStringBuilder = new StringBuilder();
								tStringBuilder.append("Insert into WorkItem (OID, workItemName, currentState, dispatchType, ");
								tStringBuilder.append("createdTime, completedTime, objectVersion, containerOID, contextOID, limits) ");
								tStringBuilder.append(" VALUES ('");
								tStringBuilder.append(tWorkOID).append("', '");
								tStringBuilder.append(tWorkItemName).append("', 3, 0, ");
								tStringBuilder.append("to_date('").append(tSimpleDateFormat.format(tCreatedTime)).append("', 'yyyy/mm/dd hh24:mi:ss'), ");
								tStringBuilder.append("to_date('").append(tSimpleDateFormat.format(tCompletedTime)).append("', 'yyyy/mm/dd hh24:mi:ss'), ");
								tStringBuilder.append("3000, '");
								tStringBuilder.append(tParInstOID).append("', '");
								tStringBuilder.append(tProcessContextOID).append("', ");
								tStringBuilder.append(tLimit).append(")");
								insetCommand.add(tStringBuilder.toString());
								// One WorkAssignment per collected assignee, each with its own
								// UUID and all pointing at the same new WorkItem.
								Iterator tNotice = tNoticeUserOIDs.iterator();
								while(tNotice.hasNext()) {
									String tWorkAssignmentOID = UUID.create().replaceAll("-", "");
									tStringBuilder = new StringBuilder();
									tStringBuilder.append("Insert into WorkAssignment (OID, objectVersion, workItemOID, ");
									tStringBuilder.append("assigneeOID, assignmentType, isNotice, noticeType, viewTimes) ");
									tStringBuilder.append(" VALUES ('");
									tStringBuilder.append(tWorkAssignmentOID).append("', 3000, '");
									tStringBuilder.append(tWorkOID).append("', '");
									tStringBuilder.append((String)tNotice.next()).append("', 0, 1, 0, 1)");
									insetCommand.add(tStringBuilder.toString());
								}								
							}
						}
					} else {
						// States 0 to 2 and state 6 produce a WorkItem without completedTime. It
						// is written as state 0 for states up to 2 and as state 1 for state 6,
						// plus one WorkAssignment for the performer.
						tStringBuilder = new StringBuilder();
						tStringBuilder.append("Insert into WorkItem (OID, workItemName, currentState, dispatchType, ");
						tStringBuilder.append("createdTime, objectVersion, containerOID, contextOID, limits) ");
						tStringBuilder.append(" VALUES ('");
						tStringBuilder.append(tWorkOID).append("', '");
						if(tActInstanceCurrentState <= 2 )  {
							tStringBuilder.append(tWorkItemName).append("', 0, 0, ");
						} else {
							tStringBuilder.append(tWorkItemName).append("', 1, 0, ");
						}
						tStringBuilder.append("to_date('").append(tSimpleDateFormat.format(tCreatedTime)).append("', 'yyyy/mm/dd hh24:mi:ss'), ");
						tStringBuilder.append("3000, '");
						tStringBuilder.append(tParInstOID).append("', '");
						tStringBuilder.append(tProcessContextOID).append("', ");
						tStringBuilder.append(tLimit).append(")");
						insetCommand.add(tStringBuilder.toString());
						String tWorkAssignmentOID = UUID.create().replaceAll("-", "");
						tStringBuilder = new StringBuilder();
						tStringBuilder.append("Insert into WorkAssignment (OID, objectVersion, workItemOID, ");
						tStringBuilder.append("assigneeOID, assignmentType, isNotice, noticeType, viewTimes) ");
						tStringBuilder.append(" VALUES ('");
						tStringBuilder.append(tWorkAssignmentOID).append("', 3000, '");
						tStringBuilder.append(tWorkOID).append("', '");
						tStringBuilder.append(tPerformerOID).append("', 0, 0, 0, 1)");
						insetCommand.add(tStringBuilder.toString());
					}
				}
				tCorrectWorkItemRSet.close();
			}	
			tErrorParticipantActivityInstanceRSet.close();
		}		
		// Joins the statements into one script, each ending with a semicolon and CRLF, in the
		// order they were generated.
		Iterator tIter = insetCommand.iterator();
		StringBuilder tInsertSQL = new StringBuilder();
		while(tIter.hasNext()) {
			tInsertSQL.append((String)tIter.next()).append(";\r\n");
		}
		// The statements are closed only after every loop finishes; an SQLException thrown earlier
		// leaves them open.
		tSourceStatement.close();
		
		tErrorProcessInstanceInstPS.close();
		tErrParticipantActivityInstancePS.close();
		tErrActivityInstanceChangeAuditPS.close();
		tCorrectParticipantActivityInstancePS.close();
		tCorrectWorkItemPS.close();
		tCorrectWorkAssignmentPS.close();		
		// The finished script and its file name are passed on together; nothing in this method
		// runs the inserts against the database.
		cleanCustom.logDeleteCommand("InsertAllWorkItemSQL.sql", tInsertSQL);
	}
}
