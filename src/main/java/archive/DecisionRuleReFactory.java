/*
 * Copies the decision rule list OID of each ProcessPackage activity onto the matching activities
 * of CustomProcessPackage rows that share the package's headerOID. It then deletes
 * DecisionRuleList, DecisionLevel, DecisionCondition and DecisionRule rows that nothing references
 * any more. main runs reFactory and then cleanDummy on one source connection with auto-commit off,
 * committing after each phase and rolling back when that phase throws SQLException. Both phases
 * return the SQL they build, and they execute it only when the second argument is "true". main
 * joins every statement into one script and passes it, under a date-stamped name, to
 * cleanCustom.logDeleteCommand.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DecisionRuleReFactory {

	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	private static final String SUBDIR = "conf";

	/**
	 * reFactory and cleanDummy both create their statements on this helper's source connection.
	 */
	private JDBCHelper jdbcHelper = null;

	public DecisionRuleReFactory(JDBCHelper pJDBCHelper) {
		this.jdbcHelper = pJDBCHelper;
	}

	public static void main(String[] agrs) {

		JDBCHelper tJDBCHelper = null;

		try {
			tJDBCHelper = getJDBCHelper(agrs[0]);
		} catch (FileNotFoundException e) {
			System.out.println(new StringBuilder("Connection File ").append(agrs[0])
							.append(" not found, please add this file.").toString());
		} catch (IOException e) {
			System.out.println(new StringBuilder("Connection File ").append(agrs[0])
							.append(" not loaded, please check format of this file.")
							.toString());
		}
		if (tJDBCHelper == null) {
			return;
		}

		try {
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println(new StringBuilder("SQLException ")
					.append(e.getMessage()).toString());
		}
		
		DecisionRuleReFactory tDecisionRuleReFactory = new DecisionRuleReFactory(tJDBCHelper);
		boolean tUpdateExcute = false;
		if (agrs.length > 1) {
			// parseBoolean gives true only for "true" in any letter case. Any other value, or no
			// argument, means the phases only build SQL without executing it.
			tUpdateExcute = Boolean.parseBoolean(agrs[1]);
		}
		
		List tCommand = new ArrayList();

		try {
			long tBeginTime = System.currentTimeMillis();
			// reFactory returns a HashSet, so the update statements enter the list in no fixed
			// order.
			tCommand.addAll(tDecisionRuleReFactory.reFactory(tUpdateExcute));
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e1) {
				System.out.println(new StringBuilder("Commit Error.")
										.append("ErrMsg : ").append(e1.getMessage())
										.toString());
			}
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println(new StringBuilder("Spent ")
										.append(tDecisionRuleReFactory.tranTime(tSpentSeconds))
										.append(" to backup data.").toString());
		} catch (SQLException e) {
			System.out.println(new StringBuilder("SQLException ")
								.append(e.getMessage()).toString());
			try {
				tJDBCHelper.getSourceConnection().rollback();
				System.out.println("Source "
									+ " rollback.");
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally {
			tJDBCHelper.releaseResource(false);
		}
		
		// The first phase's catch does not return, so cleanup runs even after reFactory fails with
		// SQLException. A RuntimeException from reFactory is not caught and ends main here.
		try {
			long tBeginTime = System.currentTimeMillis();
			tCommand.addAll(tDecisionRuleReFactory.cleanDummy(tUpdateExcute));
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e1) {
				System.out.println(new StringBuilder("Commit Error.")
				.append("ErrMsg : ").append(e1.getMessage())
				.toString());
			}
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println(new StringBuilder("Spent ")
			.append(tDecisionRuleReFactory.tranTime(tSpentSeconds)).append(" to backup data.").toString());
		} catch (SQLException e) {
			System.out.println(new StringBuilder("SQLException ").append(e.getMessage())
					.toString());
			try {
				tJDBCHelper.getSourceConnection().rollback();
				System.out.println("Source " + " rollback.");
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally {
			tJDBCHelper.releaseResource(false);
		}
		
		// The script name is the current date as yyyyMMdd followed by _OrgDecisionRuleList.sql.
		SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyyMMdd");
		String tDateString = tDateFormat.format(new Date());
		StringBuilder tSQLCommand = new StringBuilder();
		Iterator tIterCommand = tCommand.iterator();
		while (tIterCommand.hasNext()) {
			// Each command is followed by ";\n", giving one statement per line.
			tSQLCommand.append((String) tIterCommand.next()).append(";\n");
		}
		cleanCustom.logDeleteCommand(new StringBuilder(tDateString).append("_OrgDecisionRuleList.sql")
				.toString(), tSQLCommand);
	}
	
	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException,
			IOException {
		return new JDBCHelper(pFileName);
	}
	
	/**
	 * Builds seven delete statements and, when pIsDelete is true, runs them as one batch. The
	 * order matters: first lists that no ActivityDefinition points to, then levels and conditions
	 * whose list is gone, then rules whose level or condition is gone, then levels and conditions
	 * that no remaining rule uses. Nothing is committed here; main commits.
	 */
	public List cleanDummy(boolean pIsDelete) throws SQLException{

		String [] tDeleteDecisionRuleListSQL = {"Delete From DecisionRuleList where OID not in (Select decisionRuleListOID From ActivityDefinition where decisionRuleListOID is not null)",
												"Delete From DecisionLevel where containerOID not in (Select OID From DecisionRuleList)",
												"Delete From DecisionCondition where containerOID not in (Select OID From DecisionRuleList)",
												"Delete From DecisionRule where decisionLevelOID not in (Select OID From DecisionLevel)",
												"Delete From DecisionRule where decisionConditionOID not in (Select OID From DecisionCondition)",
												"Delete From DecisionLevel where OID not in (Select decisionLevelOID From DecisionRule)",
												"Delete From DecisionCondition where OID not in (Select decisionConditionOID From DecisionRule)"};
		List tRtn = new ArrayList();
		
		for(int i = 0; i < tDeleteDecisionRuleListSQL.length ; i++){
			tRtn.add(tDeleteDecisionRuleListSQL[i].trim());
		}
		
		// tRtn always holds seven entries here, so only pIsDelete decides whether anything runs.
		if(pIsDelete && tRtn.size() > 0){
			Statement tDeleteST = jdbcHelper.createSourceStatement();
			Iterator tIterDeleteCommands = tRtn.iterator();
			while(tIterDeleteCommands.hasNext()){
				tDeleteST.addBatch((String)tIterDeleteCommands.next());
			}
			tDeleteST.executeBatch();
			tDeleteST.close();
		}
		
		return tRtn;
	}
	
	/**
	 * For each ProcessPackage, builds one UPDATE per activity that has a decision rule list. The
	 * update points the same-named activity, in the same-named process definition under every
	 * CustomProcessPackage with that package's headerOID, at that list. The updates execute as a
	 * batch only when pIsDelete is true, and they stay uncommitted until main commits.
	 */
	public Set reFactory(boolean pIsDelete) throws SQLException {

		Set tRtn = new HashSet();

		Map tDefProcessPackage = new HashMap();

		// The prepared query below keeps only activities of the process definition whose id equals
		// the package's own id.
		String tSelectProcessPackage = "Select OID, headerOID from ProcessPackage ";

		StringBuilder tActDef = new StringBuilder();

		tActDef.append("Select ActivityDefinition.id as ActID, ");
		tActDef.append("ActivityDefinition.decisionRuleListOID, ");
		tActDef.append("ProcessDefinition.id as ProcID ");
		tActDef.append("from ProcessPackage ");
		tActDef.append("inner join ProcessPackage_ProcessDef ");
		tActDef.append("on ProcessPackage.OID ");
		tActDef.append("= ProcessPackage_ProcessDef.ProcessPackageOID ");
		tActDef.append("inner join ProcessDefinition ");
		tActDef.append("on ProcessPackage_ProcessDef.ProcessDefinitionOID ");
		tActDef.append("= ProcessDefinition.OID ");
		tActDef.append("inner join ActivityDefinition ");
		tActDef.append("on ProcessDefinition.OID ");
		tActDef.append("= ActivityDefinition.containerOID ");
		tActDef.append("where ProcessPackage.OID = ? ");
		tActDef.append("and ProcessPackage.id = ProcessDefinition.id ");
		tActDef.append("and  ActivityDefinition.decisionRuleListOID is not null");

		Statement tProcessPackageS = jdbcHelper
				.createSourceStatement();
		PreparedStatement tActDefsPS = jdbcHelper
				.createSourcePrepareStatement(tActDef.toString());
		ResultSet tProcessPackageResult = tProcessPackageS
				.executeQuery(tSelectProcessPackage);
		
		String tProcessPackageHeaderOID = null;
		String tProcessPackageOID = null;
		Map tActDefsMap = null;
		String tActDefId = null;
		String tProcDefId = null;
		String tDecisionRuleListOID = null;
		StringBuilder tUpdateActDef = null;
		while (tProcessPackageResult.next()) {
			tProcessPackageOID = tProcessPackageResult.getString("OID");
			tProcessPackageHeaderOID = tProcessPackageResult
					.getString("headerOID");

			// A headerOID is recorded only after its package produced at least one update, so a
			// repeat is caught only when an earlier package with that headerOID had such
			// activities. A repeat throws RuntimeException, which main's SQLException handlers do
			// not catch.
			if (tDefProcessPackage.containsKey(tProcessPackageHeaderOID)) {
				throw new RuntimeException(
						new StringBuilder("ProcessPackageHeaderOID :'")
								.append(tProcessPackageHeaderOID).append(
										"' is duplicate.").toString());
			}

			// One PreparedStatement is reused for every package, with only the package OID
			// rebound.
			tActDefsPS.setString(1, tProcessPackageOID);

			ResultSet tActDefResult = tActDefsPS.executeQuery();
			tActDefsMap = new HashMap();

			while (tActDefResult.next()) {

				
				tActDefId = tActDefResult.getString("ActID");
				tProcDefId = tActDefResult.getString("ProcID");
				tDecisionRuleListOID = tActDefResult.getString("decisionRuleListOID");

				// The map is filled only for rows with a non-blank list OID, so a repeated
				// activity id throws only when an earlier row with that id was kept.
				if (tActDefsMap.containsKey(tActDefId)) {
					throw new RuntimeException(new StringBuilder("ActivityDefinition.id :'")
											.append(tActDefId)
											.append("' in ProcessPackage OID:'").append(tProcessPackageOID)
											.append("' is duplicate.").toString());
				}
				
				// The query already excludes nulls, so in practice this skips only empty or
				// whitespace OIDs.
				if (tDecisionRuleListOID == null
						|| "".equals(tDecisionRuleListOID.trim())) {
					continue;
				}
				
				tUpdateActDef = new StringBuilder();
				tUpdateActDef.append("Update ActivityDefinition Set decisionRuleListOID = '");
				// Every value is quoted through escapeSQL, so O'Brien is written as O''Brien.
				tUpdateActDef.append(escapeSQL(tDecisionRuleListOID));
				tUpdateActDef.append("' Where OID In (");
				tUpdateActDef.append("Select a.OID from ActivityDefinition a inner join  ");
				tUpdateActDef.append("ProcessDefinition on  a.containerOID = ProcessDefinition.OID ");
				tUpdateActDef.append("inner join ProcessPackage_ProcessDef on ProcessDefinition.OID = ProcessPackage_ProcessDef.ProcessDefinitionOID ");
				tUpdateActDef.append("inner join CustomProcessPackage on ProcessPackage_ProcessDef.ProcessPackageOID = CustomProcessPackage.OID ");
				tUpdateActDef.append("Where CustomProcessPackage.headerOID = '");
				tUpdateActDef.append(escapeSQL(tProcessPackageHeaderOID));
				tUpdateActDef.append("' and a.id = '");
				tUpdateActDef.append(escapeSQL(tActDefId));
				tUpdateActDef.append("' and ProcessDefinition.id = '");
				tUpdateActDef.append(escapeSQL(tProcDefId));
				tUpdateActDef.append("' and  a.decisionRuleListOID is not null");
				tUpdateActDef.append(")");
				// Identical update texts collapse into one entry in the set.
				tRtn.add(tUpdateActDef.toString());

				tActDefsMap.put(tActDefId, tDecisionRuleListOID);
			}

			tActDefResult.close();

			// Packages with no updatable activities are not recorded, so they take no part in the
			// duplicate check.
			if (tActDefsMap.size() > 0) {
				tDefProcessPackage.put(tProcessPackageHeaderOID,
						tActDefsMap);
			}
		}

		tActDefsPS.close();
		tProcessPackageResult.close();
		
		if(pIsDelete && tRtn.size() > 0){
			// The package query statement is reused to run the updates as a batch, after its batch
			// list is cleared.
			tProcessPackageS.clearBatch();
			Iterator tIterUpdateCommands = tRtn.iterator();
			while(tIterUpdateCommands.hasNext()){
				tProcessPackageS.addBatch((String)tIterUpdateCommands.next());
			}
			tProcessPackageS.executeBatch();			
		}

		return tRtn;
	}
	
	// Doubles single quotes so a value stays inside its SQL string literal
	private static String escapeSQL(String pValue) {
		// A null returns null, and StringBuilder.append then writes it as the text null.
		if (pValue == null) {
			return null;
		}
		return pValue.replace("'", "''");
	}
	
	/**
	 * Same conversion as in DBDeleter: milliseconds to zero-padded HH:MM:SS, truncating partial
	 * seconds, so 45,000 ms gives "00:00:45" and more than 99 hours prints every digit.
	 */
	private String tranTime(long pMinSecond) {
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / (1000L * 60L * 60L);
		tMinSecond = tMinSecond - (tHours * 1000L * 60L * 60L);
		long tMinutes = tMinSecond / (1000L * 60L);
		tMinSecond = tMinSecond - (tMinutes * 1000L * 60L);
		long tSeconds = tMinSecond / (1000L);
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
}
