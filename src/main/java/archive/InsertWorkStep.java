/*
 * Builds SQL insert statements for WorkStep rows that are missing. Each WorkItem that no WorkStep
 * references is traced from its context to a process definition, then to its activity's type, and
 * one statement is built for each Tool under that type. main opens the connection from the file
 * named in the first argument, turns off auto-commit, runs getWorkStepDefIdAndIndex, then commits,
 * or rolls back on SQLException, and releases the helper in a finally block. Statements collect in
 * insetCommand, keyed by generated OID, and are joined into one script only after every work item
 * has been processed.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tyrex.services.UUID;

public class InsertWorkStep {
	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	private static final String SUBDIR = "conf";
	/**
	 * Maps each generated OID to its full insert statement. The keys also catch OID collisions,
	 * and because this is a HashMap the script follows hash order rather than query order.
	 */
	private Map insetCommand = new HashMap();
	private JDBCHelper jdbcHelper = null;

	public InsertWorkStep(JDBCHelper pJDBCHelper) {
		this.jdbcHelper = pJDBCHelper;
	}

	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		try {
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println(new StringBuilder()
					.append("Connection File ")
					.append(args[0])
					.append(
							" not found, please add this file.")
					.toString());
		} catch (IOException e) {
			System.out.println(new StringBuilder()
					.append("Connection File ")
					.append(args[0])
					.append(
							" not loaded, please check format of this file.")
					.toString());
		}
		// The helper stays null when either load failure above was reported, so there is nothing
		// to run or release.
		if (tJDBCHelper == null) {
			return;
		}
		try {
			// With auto-commit off, the work ends only in the explicit commit or rollback below.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println(new StringBuilder().append(
					"SQLException ").append(e.getMessage()).toString());
		}
		InsertWorkStep tInsertWorkStep = new InsertWorkStep(tJDBCHelper);
		try {
			long tBeginTime = System.currentTimeMillis();

			System.out.println("1");
			tInsertWorkStep.getWorkStepDefIdAndIndex();
			System.out.println("2");
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e) {
				System.out
						.println(new StringBuilder().append("Commit Error.ErrMsg : ")
								.append(e.getMessage())
								.toString());
			}
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
		} catch (SQLException e) {
			System.out.println(new StringBuilder()
					.append("SQLException ")
					.append(e.getMessage())
					.toString());
			try {
				tJDBCHelper.getSourceConnection().rollback();
				System.out.println("Source and dest rollback.");
			} catch (SQLException ee) {
				System.out.println("Rollback Error.");
			}
		} finally {
			tJDBCHelper.releaseResource();
		}
	}

	private static JDBCHelper getJDBCHelper(String pFileName)
			throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}

	// Doubles single quotes so the value is safe inside a SQL string literal.
	private static String quoteSql(String pValue) {
		return pValue == null ? null : pValue.replace("'", "''");
	}

	/**
	 * Runs one outer query and then three lookups per work item, reusing the same prepared
	 * statements with fresh parameters on each pass. It adds one entry to insetCommand per tool
	 * found and finally passes the joined script on without executing it.
	 */
	public void getWorkStepDefIdAndIndex() throws SQLException {
		Statement tSourceStatement = null;

		PreparedStatement tProcessDef = this.jdbcHelper
				.createSourcePrepareStatement("select ProcessPackage_ProcessDef.ProcessDefinitionOID from ProcessPackage_ProcessDef, ProcessContext where ProcessContext.processPackageOID = ProcessPackage_ProcessDef.ProcessPackageOID and ProcessContext.OID = ? ");
		ResultSet tProcessDefRS = null;

		PreparedStatement tActDef = this.jdbcHelper
				.createSourcePrepareStatement("select activityTypeOID from ActivityDefinition where containerOID = ? and id = ? Union Select ActivityDefinition.activityTypeOID from ActivityDefinition inner join ActivitySetDefinition on ActivitySetDefinition.OID = ActivityDefinition.containerOID where ActivitySetDefinition.containerOID = ? and ActivityDefinition.id = ? ");
		ResultSet tActDefRS = null;

		PreparedStatement tTool = this.jdbcHelper
				.createSourcePrepareStatement("select id, toolIndex from Tool where containerOID = ? ");
		ResultSet tToolRS = null;

		tSourceStatement = this.jdbcHelper.createSourceStatement();

		// Selects only work items whose OID is not the containerOID of any WorkStep, together with
		// the definitionId of their participant activity.
		ResultSet tSourceRSet = tSourceStatement
				.executeQuery("Select WorkItem.OID, WorkItem.currentState, WorkItem.contextOID, ParticipantActivityInstance.definitionId from WorkItem, ParticipantActivityInstance where WorkItem.containerOID = ParticipantActivityInstance.OID and WorkItem.OID not in (select containerOID from WorkStep) ");

		String tWorkItemOID = null;
		String tContextOID = "";
		String tDefinitionId = "";
		int tState = 0;
		String tProcessDefOID = null;
		String tToolContainerOID = null;
		String tOID = null;
		StringBuilder tStringBuilder = new StringBuilder();

		while (tSourceRSet.next()) {
			tWorkItemOID = tSourceRSet.getString("OID");
			tContextOID = tSourceRSet.getString("contextOID");
			tDefinitionId = tSourceRSet.getString("definitionId");
			// The state is collapsed to two values, so currentState 5 gives 1 and currentState 2
			// gives 0.
			if (tSourceRSet.getInt("currentState") >= 3)
				tState = 1;
			else {
				tState = 0;
			}

			tProcessDef.setString(1, tContextOID);
			tProcessDefRS = tProcessDef.executeQuery();
			// Only the first process definition row is used. A work item with no match is logged
			// and produces no statements.
			if (tProcessDefRS.next()) {
				tProcessDefOID = tProcessDefRS.getString("ProcessDefinitionOID");
				tProcessDefRS.close();

				// Parameters 1 and 2 serve the branch where the activity sits directly in the
				// process definition, and 3 and 4 serve the branch through an
				// ActivitySetDefinition. Both branches get the same values.
				tActDef.setString(1, tProcessDefOID);
				tActDef.setString(2, tDefinitionId);
				tActDef.setString(3, tProcessDefOID);
				tActDef.setString(4, tDefinitionId);
				tActDefRS = tActDef.executeQuery();
				if (tActDefRS.next()) {
					tToolContainerOID = tActDefRS.getString("activityTypeOID");
					tActDefRS.close();

					tTool.setString(1, tToolContainerOID);
					tToolRS = tTool.executeQuery();
					// Counts the tools found, so that a work item with none can be reported after
					// the loop.
					int tCount = 0;
					while (tToolRS.next()) {
						tStringBuilder = new StringBuilder();
						tCount++;
						// The dashes are stripped from a fresh UUID, and it is redrawn until no
						// earlier statement in the map uses it.
						tOID = UUID.create().replaceAll("-", "");
						while (this.insetCommand.containsKey(tOID)) {
							System.out.println(new StringBuilder()
									.append("OID:").append(tOID).append(
											" exist.").toString());
							tOID = UUID.create().replaceAll("-", "");
						}
						// The statement is built by concatenation, with text values passed through
						// quoteSql. objectVersion is fixed at 1 and both exception columns at 0.
						// For a tool with toolIndex 2 and state 1, the statement ends with 1,
						// '<context>', 0, 0,2).
						tStringBuilder
								.append(
										"Insert into WorkStep (OID, currentState, definitionId, containerOID, objectVersion, contextOID, exceptionHandleDefIndex, numOfExceptionHandle, workStepIndex) VALUES ('")
								.append(tOID).append("',");
						tStringBuilder.append(tState).append(", '");
						tStringBuilder.append(quoteSql(tToolRS.getString("id"))).append(
								"', '");
						tStringBuilder.append(quoteSql(tWorkItemOID)).append("', ");
						tStringBuilder.append("1").append(", '");
						tStringBuilder.append(quoteSql(tContextOID)).append(
								"', 0, 0,").append(tToolRS.getInt("toolIndex"))
								.append(")");

						this.insetCommand.put(tOID, tStringBuilder.toString());
					}
					if (tCount == 0)
						System.out.println(new StringBuilder().append(
								"Not found Tool, WorkItem OID:").append(
								tWorkItemOID).toString());
					tToolRS.close();
				} else {
					System.out.println(new StringBuilder().append(
							"Not found activityTypeOID, WorkItem OID:").append(
							tWorkItemOID).toString());

					tActDefRS.close();
				}

			} else {
				System.out.println(new StringBuilder().append(
						"Not found ProcessDefOID, WorkItem OID:").append(
						tWorkItemOID).toString());
				tProcessDefRS.close();
			}
		}
		tSourceRSet.close();
		tProcessDef.close();
		tActDef.close();
		tTool.close();

		// Each statement is followed by ";\r\n", so the script has one statement per line.
		Iterator tIter = this.insetCommand.keySet().iterator();
		StringBuilder tInsertSQL = new StringBuilder();
		while (tIter.hasNext()) {
			tOID = (String) tIter.next();
			tInsertSQL.append((String) this.insetCommand.get(tOID)).append(
					";\r\n");
		}

		tSourceStatement.close();
		// The joined script goes to cleanCustom.logDeleteCommand under a fixed file name. No
		// insert is run against the database here.
		cleanCustom.logDeleteCommand("InsertWorkStepSQL.sql", tInsertSQL);
	}
}
