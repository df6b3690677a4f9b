/*
 * Finds decision rules whose condition and level sit in different containers. Where exactly one of
 * those two containers is a DecisionRuleList row, it moves the other row into that container. main
 * builds a JDBCHelper from the properties file named by the first argument, turns off auto-commit,
 * runs reOrg, then commits the whole run or rolls it back. Updates are batched and executed only
 * when the second argument is exactly "Y"; otherwise the generated UPDATE statements are only
 * printed. Elapsed time is reported through tranTime as hh:mm:ss.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CleanDecisionRuleList {

	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	private static final String SUBDIR = "conf";

	/**
	 * Supplies the source connection and statements for every query and update; set once by the
	 * constructor.
	 */
	private JDBCHelper jdbcHelper = null;
	
	public CleanDecisionRuleList(JDBCHelper pJDBCHelper)
	{
		jdbcHelper = pJDBCHelper;
	}
	
	public static void main(String[] args) {

		JDBCHelper tJDBCHelper = null;
		try {
			// The first argument names the connection properties file. A missing file and an
			// unreadable one print different messages, and both leave the helper null, so main
			// returns.
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File "+args[0] + " not found, please add this file.");
		} catch (IOException e) {
			System.out.println("Connection File "+args[0] + " not loaded, please check format of this file.");
		}
		if (tJDBCHelper == null) {
			return;
		}
		try {
			// Auto-commit is turned off so the batched updates from reOrg commit or roll back
			// together; a failure here is only printed and the run goes on.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println("SQLException "+e.getMessage());
		}
		CleanDecisionRuleList tCleanDecisionRuleList = new CleanDecisionRuleList(tJDBCHelper);
		boolean tDeleteExcute = false;
		// Only the exact string "Y" enables writing; any other value, or no second argument, gives
		// a dry run that just prints the statements.
		if(args.length>1&&args[1].equals("Y"))
		{
			tDeleteExcute = true;
		}
		try {
			
			long tBeginTime = System.currentTimeMillis();
			tCleanDecisionRuleList.reOrg(tDeleteExcute);

			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e) {
				System.out.println("Commit Error.ErrMsg : "+e.getMessage());
			}
			
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;

			// The difference is in milliseconds; for 65000 ms, tranTime gives 00:01:05.
			System.out.println("Spent "+tCleanDecisionRuleList.tranTime(tSpentSeconds)+" to backup data.");
		} catch (SQLException e) {
			System.out.println("SQLException "+e.getMessage());
			try {
				// Any SQLException from reOrg, including one rethrown from executeBatch, rolls
				// back everything done on the source connection.
				tJDBCHelper.getSourceConnection().rollback();
				System.out.println("Source  rollback.");
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally{
			// Runs on every path once the helper exists, including after a rollback.
			tJDBCHelper.releaseResource();
		}
	}
	
	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException
	{
		return new JDBCHelper(pFileName);
	}
	
	/**
	 * Checks both containers of each candidate pair against DecisionRuleList, giving four cases
	 * from two yes/no answers. When both or neither container is found, the pair is only printed.
	 * When exactly one is found, an UPDATE copies that container onto the other row. With
	 * pIsDelete false, the UPDATEs are printed but not batched, so nothing is written.
	 */
	public void reOrg(boolean pIsDelete) throws SQLException
	{
		// Reused for both lookups per row; a count without GROUP BY returns exactly one row, so a
		// single next() is enough.
		String tSelectDecisionRuleList = "Select count(OID) as Nos from DecisionRuleList where OID = ?";
		PreparedStatement tDecisionRuleListPS = jdbcHelper.createSourcePrepareStatement(tSelectDecisionRuleList);
		ResultSet tDecisionRuleListResultSet = null;
		
		// The join keeps only condition/level pairs linked by a DecisionRule whose containerOIDs
		// differ.
		String tSelectDecisionCon = "Select DecisionCondition.OID as DOID, DecisionCondition.containerOID as CContainerOID, DecisionLevel.OID as LOID , DecisionLevel.containerOID as LContainerOID from DecisionCondition, DecisionRule, DecisionLevel where DecisionCondition.OID = DecisionRule.decisionConditionOID and DecisionRule.decisionLevelOID = DecisionLevel.OID and DecisionCondition.containerOID <> DecisionLevel.containerOID";
		ResultSet tDecisionConResultSet = null;
		Statement tSelectDecisionConST = jdbcHelper.createSourceStatement();
		tDecisionConResultSet = tSelectDecisionConST.executeQuery(tSelectDecisionCon);
		
		// Collects every UPDATE string so they all run in one executeBatch after the loop.
		Statement tUpdateST = jdbcHelper.createSourceStatement();
		StringBuffer tUpdate = new StringBuffer();
		
		String tDecisionConditionOID = null;
		String tDecisionLevelOID = null;
		String tDecisionConditionContainerOID = null;
		String tDecisionLevelContainerOID = null;
		
		while(tDecisionConResultSet.next())
		{
			tDecisionConditionOID = tDecisionConResultSet.getString("DOID");
			tDecisionLevelOID = tDecisionConResultSet.getString("LOID");
			tDecisionConditionContainerOID = tDecisionConResultSet.getString("CContainerOID");
			tDecisionLevelContainerOID = tDecisionConResultSet.getString("LContainerOID");
			if(!tDecisionConditionContainerOID.equals(tDecisionLevelContainerOID))
			{
				// First lookup: is the condition's container an OID in DecisionRuleList?
				tDecisionRuleListPS.setString(1,tDecisionConditionContainerOID);
				tDecisionRuleListResultSet = tDecisionRuleListPS.executeQuery();
				tDecisionRuleListResultSet.next();
				if(tDecisionRuleListResultSet.getInt("Nos")>0)
				{
					tDecisionRuleListResultSet.close();
					// Second lookup on the same prepared statement; the earlier result set is
					// closed before re-executing.
					tDecisionRuleListPS.setString(1,tDecisionLevelContainerOID);
					tDecisionRuleListResultSet = tDecisionRuleListPS.executeQuery();
					tDecisionRuleListResultSet.next();
					if(tDecisionRuleListResultSet.getInt("Nos")>0)
					{
						//Case 1 - Condition and Level are both under a DecisionRuleList container.
						System.out.println("Case1: COID="+tDecisionConditionOID+", LOID="+tDecisionLevelOID);
					}
					else
					{
						//Case 2 - Condition is under a DecisionRuleList container but Level is not.
						tUpdate = new StringBuffer();
						
						// Example: condition container A is a list and level container B is not,
						// so the level row with OID L gets containerOID = 'A'. Values are
						// concatenated into the SQL text.
						tUpdate.append("Update DecisionLevel set containerOID = '").append(tDecisionConditionContainerOID).append("' where OID = '").append(tDecisionLevelOID).append("'");
						if(pIsDelete)
							tUpdateST.addBatch(tUpdate.toString());
						System.out.println(tUpdate.toString());
					}
					tDecisionRuleListResultSet.close();
				}
				else
				{
					tDecisionRuleListResultSet.close();
					tDecisionRuleListPS.setString(1, tDecisionLevelContainerOID);
					tDecisionRuleListResultSet = tDecisionRuleListPS.executeQuery();
					tDecisionRuleListResultSet.next();
					if(tDecisionRuleListResultSet.getInt("Nos")>0)
					{
					//Case 3 - Condition is not under Container but Level is under Container.
						tUpdate = new StringBuffer();
						
						// Mirror of Case 2: the condition row takes the level's container.
						tUpdate.append("Update DecisionCondition set containerOID = '").append(tDecisionLevelContainerOID).append("' where OID = '").append(tDecisionConditionOID).append("'");
						if(pIsDelete)
							tUpdateST.addBatch(tUpdate.toString());
						System.out.println(tUpdate.toString());
					}
					else
					{
					//Case 4 - Condition is not under Container and Level is not under Container
					System.out.println("Case4: COID="+tDecisionConditionOID+", LOID="+tDecisionLevelOID);	
					}
					tDecisionRuleListResultSet.close();
				}
			}
		}
		
		tDecisionRuleListPS.close();
		
		if(pIsDelete)
		{
			try {
				// All batched updates run once, after every row has been read; a failure goes back
				// to main, which rolls back.
				tUpdateST.executeBatch();
			} catch (SQLException e) {
				throw e;
			}
		}

		tUpdateST.close();
	}
	
	// Formats a duration in milliseconds as hh:mm:ss.
	private String tranTime(long pMinSecond){

		long tMinSecond = pMinSecond;
		// Whole hours are taken first and subtracted, then whole minutes, then seconds; leftover
		// milliseconds are dropped. For 3725000 ms this gives 1 hour, 2 minutes and 5 seconds, or
		// 01:02:05.
		long tHours = tMinSecond / (1000L * 60 * 60);
		tMinSecond -= (1000L * 60 * 60 * tHours);
		long tMinutes = tMinSecond / (1000L * 60);
		tMinSecond -= (1000L * 60 * tMinutes);
		long tSeconds = tMinSecond / 1000L;

		StringBuffer tTime = new StringBuffer();
		// Each part is zero-padded to two digits; 100 hours or more prints every digit.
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
}
