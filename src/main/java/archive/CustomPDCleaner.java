/*
 * Deletes activity definitions, and the records that hang off them, that no completed process
 * instance in an optional date window ever ran, using a database reached through JDBCHelper. main
 * reads a properties file and the window arguments, turns off auto-commit and calls clean. clean
 * maps each process definition of completed instances to the set of activity definition ids found
 * in their activity instance tables. For each definition, deleteActDefInfo deletes unused
 * non-route activities through removeActDefs and hands route activities to removeRoute, which
 * repeats until no more routes qualify. clean then runs a fixed batch of orphan deletes, and main
 * commits or rolls back.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomPDCleaner {
	
	/**
	 * Upper bound on ProcessInstance.createdTime. It is set by loadInterval and stays null when no
	 * date argument is given or the date cannot be parsed.
	 */
	private Timestamp beforeDate = null;

	/**
	 * Lower bound on ProcessInstance.createdTime. It is set only in the two-number form of
	 * loadInterval, and clean uses it only when beforeDate is also set.
	 */
	private Timestamp afterDate = null;

	/**
	 * Source of every statement and of the single source connection whose transaction main commits
	 * or rolls back.
	 */
	private JDBCHelper jdbcHelper = null;

	public CustomPDCleaner(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}

	/**
	 * Arguments are positional: properties file, then first interval value, then second interval
	 * value; any further arguments are ignored.
	 */
	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		String tDBPropertiesFile = null, tParam1 = null, tParam2 = null;

		for (int i = 0; i < args.length; i++) {
			if (i == 0) {
				tDBPropertiesFile = args[i];
			} else if (i == 1) {
				tParam1 = args[i];
			} else if (i == 2) {
				tParam2 = args[i];
			}
		}

		// Get properties file first.
		try {
			// Both exceptions end the run before any database work, printing a message that names
			// the file.
			tJDBCHelper = getJDBCHelper(tDBPropertiesFile);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0]
			                                     + " not found, please add this file.");
			return;
		} catch (IOException e) {
			System.out.println("Connection File " + args[0]
			                                     + " not loaded, please check format of this file.");
			return;
		}

		CustomPDCleaner tCustomPDCleaner = new CustomPDCleaner(tJDBCHelper);
		// Runs outside the try below, so a NumberFormatException from a non-integer day count is
		// not caught here.
		tCustomPDCleaner.loadInterval(tParam1, tParam2);


		try {
			long tBeginTime = System.currentTimeMillis();
			// Auto-commit is turned off so the work in clean runs as one transaction that is
			// committed below or rolled back on an SQLException.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			tCustomPDCleaner.clean();

			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e1) {
				System.out.println("Commit Error."
						+ "ErrMsg : " + e1.getMessage());
			}

			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = (tEndTime - tBeginTime);
		} catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());
			try {
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally {
			// Runs on success and on an SQLException alike, after the commit or rollback.
			tJDBCHelper.releaseResource(false);
		}
	}

	/**
	 * First query all ProcessDefinition OID which are completed, and determine their Container ,
	 * OID-ActivityInstance map.
	 */
	private void clean() throws SQLException {
		// 1. Get All information OF ProcessDefinition which are completed.
		// SQL Statement of Selecting ProcessDefintion .
		StringBuilder tSQLSelectProcessDefinition = new StringBuilder();
		// Joins each instance to its context, its custom package and the package's process
		// definitions, so one row is returned per instance and process definition pair.
		tSQLSelectProcessDefinition
		.append("Select ProcessPackage_ProcessDef.ProcessDefinitionOID, ProcessContext.OID, ProcessInstance.serialNumber from ProcessInstance ");
		tSQLSelectProcessDefinition
		.append("inner join ProcessContext on ProcessInstance.contextOID = ProcessContext.OID ");
		tSQLSelectProcessDefinition
		.append("inner join CustomProcessPackage on ProcessContext.processPackageOID = CustomProcessPackage.OID ");
		tSQLSelectProcessDefinition
		.append("inner join ProcessPackage_ProcessDef on CustomProcessPackage.OID = ProcessPackage_ProcessDef.ProcessPackageOID ");

		// Builds one of three WHERE prefixes, each ending so that the state test can follow: with
		// both dates it is "createdTime <= ? and createdTime >= ? and", with only beforeDate it is
		// "createdTime <= ? and", otherwise just "where". The placeholder order here must match
		// the setTimestamp calls below.
		if (afterDate != null && beforeDate != null) {
			tSQLSelectProcessDefinition
			.append(" where ProcessInstance.createdTime <= ? ");
			tSQLSelectProcessDefinition
			.append(" and ProcessInstance.createdTime >= ? and ");
		} else if (beforeDate != null) {
			tSQLSelectProcessDefinition
			.append(" where ProcessInstance.createdTime <= ? and ");
		} else {
			tSQLSelectProcessDefinition.append(" where ");
		}

		tSQLSelectProcessDefinition
				.append(" ProcessInstance.currentState = 3 ");

		// SQL Statement of Selecting ActivityInstance .
		StringBuilder tSQLSelectActivityInsId = new StringBuilder();
		// The three UNION branches take the same context OID, so the statement has three
		// parameters, all set to one value per row. UNION also removes duplicate definition ids.
		tSQLSelectActivityInsId
		.append("Select definitionId from ParticipantActivityInstance where contextOID = ? ");
		tSQLSelectActivityInsId.append(" UNION ");
		tSQLSelectActivityInsId
		.append("Select definitionId from BlockActivityInstance where contextOID = ? ");
		tSQLSelectActivityInsId.append(" UNION ");
		tSQLSelectActivityInsId
		.append("Select definitionId from SubFlowActivityInstance where contextOID = ? ");

		PreparedStatement tSelectProcessDefintionPreparedStat = null;
		PreparedStatement tSelectActivityInsIdPreparedStat = null;

		try {
			tSelectProcessDefintionPreparedStat = jdbcHelper
			.createSourcePrepareStatement(tSQLSelectProcessDefinition
					.toString(), false);
			tSelectActivityInsIdPreparedStat = jdbcHelper
			.createSourcePrepareStatement(tSQLSelectActivityInsId
					.toString(), false);
		} catch (SQLException e) {
			System.out.println("select ProcessDefinition statement error."
					+ "SQL: " + tSQLSelectProcessDefinition.toString()
					+ ".\n ErrMsg:" + e.getMessage());
			throw e;
		}

		ResultSet tProcessDefinitionOIDRS = null;
		ResultSet tActivityInsIdRS = null;
		// Keys are process definition OIDs; values are the sets of activity definition ids run by
		// any selected instance of that definition.
		Map tProcessDefOIDs = new HashMap();

		try {
			// excute query ProcessDefintion statement.
			// set values.
			if (afterDate != null && beforeDate != null) {
				// Index 1 is the upper bound and index 2 the lower bound, matching the "<=" then
				// ">=" order in the SQL.
				tSelectProcessDefintionPreparedStat.setTimestamp(1, beforeDate);
				tSelectProcessDefintionPreparedStat.setTimestamp(2, afterDate);
			} else if (beforeDate != null){
				tSelectProcessDefintionPreparedStat.setTimestamp(1, beforeDate);
			}

			tProcessDefinitionOIDRS = tSelectProcessDefintionPreparedStat
			.executeQuery();

			// Set has <processDefinitionOID>
			Set tDuplicateProcessDefOID = new HashSet();
			String tProcessDefOID = null, tProcessContextOID = null;
			// Set has <activityDefinitionId>
			Set tActInstsId = null;
			int tCount = 0;

			while (tProcessDefinitionOIDRS.next()) {
				tCount++;
				tProcessDefOID = tProcessDefinitionOIDRS
				.getString("ProcessDefinitionOID");
				tProcessContextOID = tProcessDefinitionOIDRS.getString("OID");
				// keep the activities used by every instance of the ProcessDefinition
				tActInstsId = new HashSet();
				// When the definition already has an entry, the ids of this instance are added to
				// the same set, so the set becomes the union over all instances of the definition.
				if (tProcessDefOIDs.containsKey(tProcessDefOID)) {
					tDuplicateProcessDefOID.add(tProcessDefOID);
					tActInstsId = (Set) tProcessDefOIDs.get(tProcessDefOID);
				}
				// query activity Instance
				tSelectActivityInsIdPreparedStat.setString(1,
						tProcessContextOID);
				tSelectActivityInsIdPreparedStat.setString(2,
						tProcessContextOID);
				tSelectActivityInsIdPreparedStat.setString(3,
						tProcessContextOID);
				tActivityInsIdRS = tSelectActivityInsIdPreparedStat
				.executeQuery();

				while (tActivityInsIdRS.next()) {
					tActInstsId.add(tActivityInsIdRS
							.getString("definitionId"));
				}

				tActivityInsIdRS.close();
				// if tActInsts.size() == 0, This ProcessContext only
				// contain freemarker activity.
				if (tActInstsId.size() > 0) {
					tProcessDefOIDs.put(tProcessDefOID, tActInstsId);
				}
			}

		} catch (SQLException e) {
			System.out
			.println("Excute query ProcessDefinition statement error."
					+ e.getMessage());
			throw e;
		} finally {
			// The prepared statements are released here, before the deletes start, whichever way
			// the loop ends.
			JDBCHelper.releaseResultSet(tProcessDefinitionOIDRS);
			JDBCHelper.releaseStatement(tSelectProcessDefintionPreparedStat);
			JDBCHelper.releaseStatement(tSelectActivityInsIdPreparedStat);
		}

		Iterator tIterProcessDefsOID = tProcessDefOIDs.keySet().iterator();
		String tProcessDefOID = null;
		int tSize = tProcessDefOIDs.size(), tCount = 0;

		// 3. begin to delete unused activity definitions of each process definition
		while (tIterProcessDefsOID.hasNext()) {
			tCount++;
			tProcessDefOID = (String) tIterProcessDefsOID.next();
			try {
				// delete activity definitions not used by any instance
				System.out.println("Begin clean ProcessInstance(" + tCount
						+ "/" + tSize + ") OID:" + tProcessDefOID);
				deleteActDefInfo(tProcessDefOID, (Set) tProcessDefOIDs
						.get(tProcessDefOID));
				System.out
				.println("  End clean ProcessInstance OID:"
						+ tProcessDefOID);
			} catch (SQLException e) {
				System.out.println("Clean Error," + "Msg:" + e.getMessage());
				throw e;
			} 
		}

		// 4. delete orphaned definition records no longer referenced by their containers
		String[] tDeleteCustomPackageSQL = {
				"Delete From ActivityDefinition where containerOID not in (Select OID From ProcessDefinition UNION Select OID From ActivitySetDefinition)",
				"Delete From TransitionRestriction where containerOID not in (Select OID From ActivityDefinition)",
				"Delete From TransitionReference where containerOID not in (Select OID From TransitionRestriction)",
				"Delete From FormFieldAccessDefinition where OID  not in (Select formFieldAccessDefinitionOID From ActivityDefinition where formFieldAccessDefinitionOID is not null)",
				"Delete From BoundViewInformation where OID not in (Select startActivityBoundInfoOID From ProcessViewInformation where startActivityBoundInfoOID is not null UNION Select endActivityBoundInfoOID From ProcessViewInformation where endActivityBoundInfoOID is not null UNION Select boundViewInformationOID From ActivityDefinition where boundViewInformationOID is not null)",
				"Delete From DecisionRuleList where OID not in (Select decisionRuleListOID From ActivityDefinition where decisionRuleListOID is not null)",

				"Delete From DecisionLevel where containerOID not in (Select OID From DecisionRuleList)",
				"Delete From DecisionCondition where containerOID not in (Select OID From DecisionRuleList)",

				"Delete From DecisionRule where decisionLevelOID not in (Select OID From DecisionLevel)",
				"Delete From DecisionRule where decisionConditionOID not in (Select OID From DecisionCondition)",

				"Delete From DecisionLevel where OID not in (Select decisionLevelOID From DecisionRule)",
				"Delete From DecisionCondition where OID not in (Select decisionConditionOID From DecisionRule)",

				"Delete From Route where OID not in (Select activityTypeOID From ActivityDefinition)",
				"Delete From BlockActivity where OID not in (Select activityTypeOID From ActivityDefinition)",
				"Delete From Implementation where OID not in (Select activityTypeOID From ActivityDefinition UNION "
					+ "Select actionAfterAbortedOID from ProcessDefinition where actionAfterAbortedOID is not null UNION " 
					+ " Select actionAfterTerminatedOID from ProcessDefinition where actionAfterTerminatedOID is not null UNION "
					+ " Select actionAfterCompletedOID from ProcessDefinition where actionAfterCompletedOID is not null)",

					"Delete From Nos where containerOID not in (Select OID From Implementation)",
					
					"Delete From Tool where containerOID not in (Select OID From Implementation)",
					"Delete From FormOperationDefinition where OID not in (Select applicationModeOID From Tool where applicationModeOID is not null)",
					
					"Delete From ActualParameter where containerOID not in (Select OID From Tool)",

					"Delete From TransitionDefinition where containerOID not in (Select OID From ProcessDefinition UNION Select OID From ActivitySetDefinition)",
					"Delete From ConditionDefinition where OID not in (Select conditionOID From TransitionDefinition where conditionOID is not null)",
					"Delete From NotificationContent where containerOID not in (Select OID From ActivityDefinition UNION Select OID From ProcessDefinition ) and containerOID is not null" };

					Statement tDeleteST = jdbcHelper.createSourceStatement();
					
					for (int i = 0; i < tDeleteCustomPackageSQL.length; i++) {
						tDeleteST.addBatch(tDeleteCustomPackageSQL[i].trim());
					}
					
					StringBuilder tMessageBuffer = new StringBuilder();
					
					tMessageBuffer.append("Starting delete Custom.Wait...");

					System.out.println(tMessageBuffer);
					
					// The batch runs in the order the statements were added. Its changes stay
					// uncommitted until main commits.
					tDeleteST.executeBatch();

					tDeleteST.clearBatch();
	}

	/**
	 * Splits the activity definitions of one process definition into route activities, whose
	 * activityTypeOID matches a Route OID, and other activities. Other activities whose id is
	 * missing from pActDefsId are deleted at once. Routes are judged later from their transitions,
	 * because pActDefsId may not hold them.
	 */
	private void deleteActDefInfo(String pProcessDefinitionOID,
			Set pActDefsId) throws SQLException {
		//including route activity and former activity.
		// get activity definition at first. SQL state
		StringBuilder tSQLActDef = new StringBuilder();
		tSQLActDef
				.append("Select OID, activityTypeOID, id From ActivityDefinition where containerOID = ?");

		PreparedStatement tSelectActivityDefStat = null;
		ResultSet tActivityDefRS = null;

		try {
			tSelectActivityDefStat = jdbcHelper.createSourcePrepareStatement(
					tSQLActDef.toString(), false);
			tSelectActivityDefStat.setString(1, pProcessDefinitionOID);
			tActivityDefRS = tSelectActivityDefStat.executeQuery();
		} catch (SQLException e) {
			System.out.println("select ActivityDef statement error." + "SQL: "
					+ tSQLActDef.toString() + ".\n ErrMsg:" + e.getMessage());
			throw e;
		}

		// SQL Statement of Selecting Route of ActDef
		StringBuilder tRouteDef = new StringBuilder();
		tRouteDef.append("Select OID from Route where OID = ?");

		PreparedStatement tSelectRouteDefStat = null;
		ResultSet tRouteDefRS = null;

		try {
			tSelectRouteDefStat = jdbcHelper.createSourcePrepareStatement(
					tRouteDef.toString(), false);
		} catch (SQLException e) {
			System.out.println("select Route ActivityDef statement error."
					+ "SQL: " + tRouteDef.toString() + ".\n ErrMsg:"
					+ e.getMessage());
			throw e;
		}

		// Collect to be deleted activitesDefinition Info at first
		Map tDeleteActDefOID = new HashMap();
		// for complete route activity.
		Map tRouteActDefOID = new HashMap();

		while (tActivityDefRS.next()) {
			tSelectRouteDefStat.setString(1, tActivityDefRS
					.getString("activityTypeOID"));
			// A row here means the activity type is a Route, so the activity goes to the route map
			// whether or not its id was used.
			tRouteDefRS = tSelectRouteDefStat.executeQuery();

			// Non Route Activity
			if (!tRouteDefRS.next()) {
				if (!pActDefsId.contains(tActivityDefRS.getString("id"))) {
					// put the activityDefinition OID to deleted list
					//key: OID, value: id
					tDeleteActDefOID.put(
							tActivityDefRS.getString("OID"),
							tActivityDefRS.getString("id"));
				}
			} else {
				// route activity
				tRouteActDefOID
				.put(tActivityDefRS.getString("OID"), tActivityDefRS
						.getString("id"));
			}

			tRouteDefRS.close();
		}
		
		tSelectRouteDefStat.close();
		tActivityDefRS.close();

		// Runs before removeRoute, so transitions touching deleted non-route activities are
		// already gone when route transitions are inspected.
		removeActDefs(pProcessDefinitionOID, tDeleteActDefOID, false);

		if (tRouteActDefOID.size() > 0) {
			removeRoute(pProcessDefinitionOID, pActDefsId, tRouteActDefOID, 1);
		}
	}

	/**
	 * Picks routes to delete in passes. A route is chosen if it has no incoming transition, or if
	 * no incoming transition comes from a used activity and it has no outgoing transition.
	 * Deleting chosen routes also deletes their transitions, which can expose more routes, so the
	 * method calls itself with the remaining routes until a pass chooses none. Each recursive pass
	 * removes at least one route, so the depth is at most the number of routes.
	 */
	private void removeRoute(String pProcessDefinitionOID, Set pActDefsId,
			Map pRouteActDefOID, int pIndex) throws SQLException {

		// select transition defintion according to toActId.
		StringBuilder tSQLToTransitionDef = new StringBuilder();
		tSQLToTransitionDef
				.append("Select OID, fromActivityDefinitionId From TransitionDefinition where containerOID = ?");
		tSQLToTransitionDef
				.append(" and toActivityDefinitionId = ? ");

		// select transition definition according to fromActId
		StringBuilder tSQLFromTransitionDef = new StringBuilder();
		tSQLFromTransitionDef
				.append("Select OID From TransitionDefinition where containerOID = ?");
		tSQLFromTransitionDef
				.append(" and fromActivityDefinitionId = ? ");

		PreparedStatement tSelectToTransitionDefStat = null;
		PreparedStatement tSelectFromTransitionDefStat = null;
		ResultSet tTransitionToDefRS = null;
		ResultSet tTransitionFromDefRS = null;

		try {
			tSelectToTransitionDefStat = jdbcHelper
					.createSourcePrepareStatement(tSQLToTransitionDef
							.toString(), false);
			tSelectFromTransitionDefStat = jdbcHelper
					.createSourcePrepareStatement(tSQLFromTransitionDef
							.toString(), false);
		} catch (SQLException e) {
			System.out.println("select TransitionDef statement error."
					+ "SQL: " + tSQLToTransitionDef.toString() + ".\n ErrMsg:"
					+ e.getMessage());
			throw e;
		}

		// pRouteActDefOID is shared across passes and shrinks as routes are deleted.
		Iterator tIterRouteActDefOID = pRouteActDefOID.keySet().iterator();
		String tRouteOID = null, tRouteId = null;
		Map tDeleteRoute = new HashMap();

		while (tIterRouteActDefOID.hasNext()) {
			tRouteOID = (String) tIterRouteActDefOID.next();
			tRouteId = (String) pRouteActDefOID.get(tRouteOID);
			tSelectToTransitionDefStat.setString(1, pProcessDefinitionOID);
			tSelectToTransitionDefStat.setString(2, tRouteId);

			tTransitionToDefRS = tSelectToTransitionDefStat.executeQuery();
			boolean tIsFirstNode = true, tIsActInstanceInput = false;
			String tFromActivityDefinitionId = null;

			// Scans incoming transitions and stops at the row after the first one whose source id
			// is in pActDefsId. At that point the route is known to be reached from a used
			// activity.
			while (tTransitionToDefRS.next()) {
				if(!tIsActInstanceInput) {
					if(tIsFirstNode) {
						tIsFirstNode = false;
					}
					tFromActivityDefinitionId = tTransitionToDefRS
					.getString("fromActivityDefinitionId");
					// tIsActInstance is true, route node is used for instance execute.
					if (pActDefsId
							.contains(tFromActivityDefinitionId)) {
						tIsActInstanceInput = true;
					}
				} else {
					break;
				}
			}

			tTransitionToDefRS.close();
			// if true, this route node is used by process instance, so skip it.

			// first node, delete.
			if(tIsFirstNode) {
				tDeleteRoute.put(tRouteOID, tRouteId);
			} else {
				// A route with an incoming transition from a used activity is kept without
				// checking its outgoing side.
				if(!tIsActInstanceInput) {
					// the from route  node.
					tSelectFromTransitionDefStat.setString(1, pProcessDefinitionOID);
					tSelectFromTransitionDefStat.setString(2, tRouteId);
					tTransitionFromDefRS = tSelectFromTransitionDefStat
							.executeQuery();
					
					// no outgoing transition, it does not affect instance running, so delete it.
					if (!tTransitionFromDefRS.next()) {
						tDeleteRoute.put(tRouteOID, tRouteId);
					}
					tTransitionFromDefRS.close();
				}
			}
	
		}
		
		tSelectFromTransitionDefStat.close();
		tSelectToTransitionDefStat.close();

		// delete collected routes, then check the remaining ones again.
		if (tDeleteRoute.size() > 0) {
			removeActDefs(pProcessDefinitionOID, tDeleteRoute, true);
			Iterator tIterDeleteRouteActDefOID = tDeleteRoute.keySet()
					.iterator();
			// Deleted routes are removed from the shared map so the next pass does not look at
			// them again.
			while (tIterDeleteRouteActDefOID.hasNext()) {
				pRouteActDefOID.remove(tIterDeleteRouteActDefOID.next());
			}

			pIndex++;
			removeRoute(pProcessDefinitionOID, pActDefsId, pRouteActDefOID,
					pIndex);
		} else {
			return;
		}
	}

	/**
	 * Gathers each delete as an SQL string in tDeleteString with its string parameters at the same
	 * index in tDeleteParams, then runs them in order. All queries run first, so every delete is
	 * decided against the rows as they were before this call. pIsRoute skips the block and
	 * performer cleanup used for ordinary activities.
	 */
	private void removeActDefs(String pProcessDefinitionOID,
			Map pDeleteActDefOID, boolean pIsRoute) throws SQLException {
		List tDeleteString = new ArrayList();
		// parameter values of each statement in tDeleteString
		List tDeleteParams = new ArrayList();
		// select transition definition where fromActivityDefinitionId or
		// toActivityDefinitionId
		StringBuilder tSQLTransitionDef = new StringBuilder();
		tSQLTransitionDef
				.append("Select OID, id, fromActivityDefinitionId, toActivityDefinitionId From TransitionDefinition Where containerOID = ?");
		tSQLTransitionDef
				.append(" and (fromActivityDefinitionId = ? or toActivityDefinitionId = ?)");

		// select block activity definition where activityTypeOID
		StringBuilder tSQLBlockActDef = new StringBuilder();
		tSQLBlockActDef
				.append("Select activitySetDefinitionId  from ActivityDefinition, BlockActivity where ActivityDefinition.OID = ? and ActivityDefinition.activityTypeOID = BlockActivity.OID");

		// select performer ids of the activity definition
		StringBuilder tSQLActParticipantIdDef = new StringBuilder();
		tSQLActParticipantIdDef
		.append("Select performerIds  from ActivityDefinition where ActivityDefinition.OID = ? ");
		
		PreparedStatement tSelectTransitionDefPreparedStat = null;
		PreparedStatement tSelectBlockActDefPreparedStat = null;
		PreparedStatement tSelectActParticipantIdPreparedStat = null;
		ResultSet tTransitionDefRS = null;
		ResultSet tBlockActDefRS = null;
		ResultSet tActParticipantIdRS = null;
		
		try {
			tSelectTransitionDefPreparedStat = jdbcHelper
					.createSourcePrepareStatement(tSQLTransitionDef
							.toString(), false);
			tSelectBlockActDefPreparedStat = jdbcHelper
			.createSourcePrepareStatement(tSQLBlockActDef
					.toString(), false);
			tSelectActParticipantIdPreparedStat = jdbcHelper
			.createSourcePrepareStatement(tSQLActParticipantIdDef
					.toString(), false);
		} catch (SQLException e) {
			System.out
					.println("Select TransitionDefinition statement error."
							+ "SQL: " + tSQLTransitionDef.toString()
							+ ".\n ErrMsg:" + e.getMessage());
			throw e;
		}

		Iterator tDeleteActDefsOID = pDeleteActDefOID.keySet().iterator();
		String tActDefOID = null, tFromActivityDefinitionId = null, tToActivityDefinitionId = null;
		
		// key = TransitionDefinition OID, value = TransitionDefinition Id.
		Map tDeleteTransitionDefOID = new HashMap();
		// key = from activity id, value = ids of deleted transitions to clean from its references.
		Map tReCleanActDef = new HashMap();
		Set tDeleteTransitionDefIds = null;

		while (tDeleteActDefsOID.hasNext()) {
			tActDefOID = (String) tDeleteActDefsOID.next();
			tDeleteString
			.add("Delete From ActivityDefinition where OID = ?");
			// Each parameter list is bound in order with setString, so index j of the list fills
			// placeholder j + 1.
			tDeleteParams.add(Arrays.asList(new String[] { tActDefOID }));

			//delete ActivitySetDefinition if these activity belong to a block activity
			if(!pIsRoute) {
				tSelectBlockActDefPreparedStat.setString(1, tActDefOID);
				tBlockActDefRS = tSelectBlockActDefPreparedStat.executeQuery();
				
				// For a block activity, the activity set it names inside this process definition
				// is deleted. Otherwise its performers are looked up instead.
				if(tBlockActDefRS.next()) {
					tDeleteString.add("Delete From ActivitySetDefinition where id = ? and containerOID = ?");
					tDeleteParams.add(Arrays.asList(new String[] {
							tBlockActDefRS.getString("activitySetDefinitionId"),
							pProcessDefinitionOID }));
				} else {
					tSelectActParticipantIdPreparedStat.setString(1, tActDefOID);
					tActParticipantIdRS = tSelectActParticipantIdPreparedStat.executeQuery();
					
					if(tActParticipantIdRS.next()) {
						// performerIds is read as a CLOB, so a null column comes back as "" and is
						// skipped by the check below.
						String tParticipantIds = getClob(tActParticipantIdRS, 1);
						
						// delete participant related these activity later.
						if(tParticipantIds != null && !"".equals(tParticipantIds.trim())) {
							// Each comma-separated performer id becomes one placeholder. For
							// example, "p1, p2" gives "in (?, ?)" with the parameters process OID,
							// "p1" and "p2", each trimmed. Participants of type SYSTEM are kept.
							ArrayList tPerformerIdArray = new ArrayList(
									Arrays.asList(tParticipantIds.split(",")));
							
							StringBuilder tPerformerId = new StringBuilder();
							List tPerformerParams = new ArrayList();
							tPerformerParams.add(pProcessDefinitionOID);
							for(int i = 0 ; i < tPerformerIdArray.size(); i++) {
								if (i > 0) {
									tPerformerId.append(", ");
								}
								tPerformerId.append("?");
								tPerformerParams.add(tPerformerIdArray.get(i).toString().trim());
							}
							
							tDeleteString.add("Delete From ParticipantDefinition where containerOID = ?" 
									+ " and id in (" +  tPerformerId
									+ ") and participantType <> 'SYSTEM'");
							tDeleteParams.add(tPerformerParams);
						}
					}
					
					tActParticipantIdRS.close();
				}
				
				tBlockActDefRS.close();
			}
			
			// Parameters 2 and 3 are both the activity's id, so this finds every transition of the
			// process definition that starts or ends at the activity.
			tSelectTransitionDefPreparedStat
			.setString(1, pProcessDefinitionOID);
			// select transition definition according to remove activity definition
			tSelectTransitionDefPreparedStat
			.setString(2, (String) pDeleteActDefOID
					.get(tActDefOID));
			// select transition definition according to remove activity definition
			tSelectTransitionDefPreparedStat
			.setString(3, (String) pDeleteActDefOID
					.get(tActDefOID));
			tTransitionDefRS = tSelectTransitionDefPreparedStat
			.executeQuery();

			while (tTransitionDefRS.next()) {
				tFromActivityDefinitionId = tTransitionDefRS
				.getString("fromActivityDefinitionId");
				tToActivityDefinitionId = tTransitionDefRS
				.getString("toActivityDefinitionId");
				// fromActivityDefinitionId need to delete
				if (pDeleteActDefOID
						.containsValue(tFromActivityDefinitionId)) {
					tDeleteTransitionDefOID.put(tTransitionDefRS
							.getString("OID"), tTransitionDefRS
							.getString("id"));
				} else {
					tDeleteTransitionDefOID.put(tTransitionDefRS
							.getString("OID"), tTransitionDefRS
							.getString("id"));
					// remember the transition to clean from the kept from-activity
					tDeleteTransitionDefIds = (Set) tReCleanActDef
							.get(tFromActivityDefinitionId);
					if (tDeleteTransitionDefIds == null) {
						tDeleteTransitionDefIds = new HashSet();
						tReCleanActDef.put(
								tFromActivityDefinitionId,
								tDeleteTransitionDefIds);
					}
					tDeleteTransitionDefIds.add(tTransitionDefRS
							.getString("id"));
				}

				tDeleteString.add("Delete From TransitionDefinition where OID = ?");
				tDeleteParams.add(Arrays.asList(new String[] {
						tTransitionDefRS.getString("OID") }));
			}

			tTransitionDefRS.close();
		}

		tSelectTransitionDefPreparedStat.close();
		tSelectBlockActDefPreparedStat.close();
		tSelectActParticipantIdPreparedStat.close();

		// delete no-used parent node in transition reference.
		Iterator tIterReCleanActDefId = tReCleanActDef.keySet().iterator();
		String tActId = null;

		// For each kept source activity, deletes the TransitionReference rows, under the
		// TransitionRestriction of that activity in this process definition, that name any of the
		// deleted transition ids. The placeholders are built one per id, matching the parameter
		// list order: activity id, process OID, then the ids.
		while (tIterReCleanActDefId.hasNext()) {
			tActId = (String) tIterReCleanActDefId.next();
			tDeleteTransitionDefIds = (Set) tReCleanActDef.get(tActId);

			// Delete Transition Reference
			if (tDeleteTransitionDefIds.size() > 0) {
				StringBuilder tSQLTransitionRefId = new StringBuilder();
				List tTransitionRefIds = new ArrayList();

				Iterator tIterDeleteTransitionDefId = tDeleteTransitionDefIds
				.iterator();

				while (tIterDeleteTransitionDefId.hasNext()) {
					if (tSQLTransitionRefId.length() != 0) {
						tSQLTransitionRefId.append(", ");
					}
					tSQLTransitionRefId.append("?");
					tTransitionRefIds
					.add((String) tIterDeleteTransitionDefId.next());
				}

				// SQL Statement of delete transitionReference
				StringBuilder tSQLDeleteTransitionRef = new StringBuilder();
				tSQLDeleteTransitionRef
						.append("Delete from TransitionReference where TransitionReference.containerOID in ");
				tSQLDeleteTransitionRef
						.append("(select TransitionRestriction.OID from TransitionRestriction inner join ActivityDefinition ");
				tSQLDeleteTransitionRef
						.append(" on TransitionRestriction.containerOID = ActivityDefinition.OID ");
				tSQLDeleteTransitionRef
						.append(" where ActivityDefinition.id = ?");
				tSQLDeleteTransitionRef
						.append(" and ActivityDefinition.containerOID = ?");
				tSQLDeleteTransitionRef
						.append(") and TransitionReference.transitionDefinitionId in (");
				tSQLDeleteTransitionRef.append(tSQLTransitionRefId);
				tSQLDeleteTransitionRef.append(")");

				List tTransitionRefParams = new ArrayList();
				tTransitionRefParams.add(tActId);
				tTransitionRefParams.add(pProcessDefinitionOID);
				tTransitionRefParams.addAll(tTransitionRefIds);

				tDeleteString.add(tSQLDeleteTransitionRef.toString());
				tDeleteParams.add(tTransitionRefParams);
			}
		}

		// Deletes run in the order collected: the activity row, its set or participants, its
		// transitions, and finally the transition references. Any failure stops the loop and is
		// rethrown.
		if (tDeleteString.size() > 0) {
			for (int i = 0; i < tDeleteString.size(); i++) {
				PreparedStatement tDeleteStat = null;

				try {
					tDeleteStat = jdbcHelper.createSourcePrepareStatement(
							(String) tDeleteString.get(i), false);
					List tParams = (List) tDeleteParams.get(i);
					for (int j = 0; j < tParams.size(); j++) {
						tDeleteStat.setString(j + 1, (String) tParams.get(j));
					}
					tDeleteStat.executeUpdate();
				} catch (SQLException e) {
					System.out.println(e.getMessage());
					throw e;
				} finally {
					JDBCHelper.releaseStatement(tDeleteStat);
				}
			}

			// Commits the source connection here, so each process definition's deletions are
			// committed separately from the final commit in main.
			jdbcHelper.getSourceConnection().commit();
		}
	}

	/**
	 * load interval to clean cyclical cleaning process 
	 * @param pParam1
	 * @param pParam2
	 */
	private void loadInterval(String pParam1, String pParam2) {
		
		// With two day counts the calendar moves back cumulatively. For example, "30" and "60"
		// give beforeDate = now minus 30 days and afterDate = now minus 90 days, so instances
		// created 90 to 30 days ago are selected.
		if ((pParam1 != null) && (pParam2 != null)) {
			Calendar tCalendar = Calendar.getInstance();
			tCalendar.add(Calendar.DATE, -Integer.parseInt(pParam1));
			beforeDate = new Timestamp(tCalendar.getTimeInMillis());
			tCalendar.add(Calendar.DATE, -Integer.parseInt(pParam2));
			afterDate = new Timestamp(tCalendar.getTimeInMillis());
		} else if (pParam1 != null) {
			SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat tDateTimeFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm");

			Date tDateValue = null;

			// A single argument is read as an absolute time, trying "yyyy/MM/dd HH:mm" first and
			// then "yyyy/MM/dd". If neither parses, beforeDate stays null and no date filter is
			// applied.
			try {
				tDateValue = tDateTimeFormat.parse(pParam1);
			} catch (ParseException e) {
				try {
					tDateValue = tDateFormat.parse(pParam1);
				} catch (ParseException e1) {
					System.out
					.println("Fail to convert 'beforeDate' to the datetime type, because the value is "
							+ pParam1);
					tDateValue = null;
				}
			}

			if (tDateValue != null) {
				beforeDate = new Timestamp(tDateValue.getTime());
			}
		}

		System.out.println("beforeDate:" + beforeDate);
		System.out.println("afterDate:" + afterDate);
	}

	/**
	 * Description : return JDBCHelper object
	 * 
	 * @param pFileName
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static JDBCHelper getJDBCHelper(String pFileName)
	throws FileNotFoundException, IOException {

		// The properties file name is passed straight through. Loading failures surface as
		// FileNotFoundException or IOException, which main reports.
		return new JDBCHelper(pFileName);
	}

	/**
	 * Formats a millisecond count as hh:mm:ss by peeling off whole hours, then minutes, then
	 * seconds, dropping leftover milliseconds. For example, 3725000 gives 1 hour, 2 minutes and 5
	 * seconds, so "01:02:05". Each part under 10 gets a leading zero, and hours of 100 or more
	 * print all their digits.
	 */
	private String tranTime(long pMinSecond) {
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / 3600000;
		tMinSecond -= tHours * 1000 * 60 * 60;
		long tMinutes = tMinSecond / 60000;
		tMinSecond -= tMinutes * 1000 * 60;
		long tSeconds = tMinSecond / 1000;

		StringBuffer tTime = new StringBuffer();

		if (tHours < 10) {
			tTime.append("0").append(tHours);
		} else {
			tTime.append(tHours);
		}

		tTime.append(":");

		if (tMinutes < 10) {
			tTime.append("0").append(tMinutes);
		} else {
			tTime.append(tMinutes);
		}

		tTime.append(":");

		if (tSeconds < 10) {
			tTime.append("0").append(tSeconds);
		} else {
			tTime.append(tSeconds);
		}

		return tTime.toString();
	}

	/**
	 * Returns the full CLOB text, or "" when the column is null. The substring starts at position
	 * 1 because CLOB positions are 1-based, and the length is cast to int, so content is read in
	 * one call.
	 */
	protected String getClob(ResultSet pRs, int pColumnIndex)
	throws SQLException {
		Clob tClob = pRs.getClob(pColumnIndex);
		return (tClob == null) ? "" : tClob.getSubString(1, (int) tClob
				.length());
	}

}
