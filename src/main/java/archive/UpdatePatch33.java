/*
 * Copies performType from activity definitions onto ParticipantActivityInstance rows. First it
 * maps each ProcessContext OID of a process instance with currentState at most 3 to a
 * ProcessDefinitionOID. For every context, it then reads its participant activity instances and
 * looks up the definition's performType, either directly under the process definition or inside
 * one of its activity sets. Only values other than 'NORMAL' are written. main runs the pass on a
 * JDBCHelper built from the properties file in args[0], commits if it succeeds, rolls back on
 * SQLException, and always releases the source resources.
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

public class UpdatePatch33 {

	private JDBCHelper jdbcHelper = null;

	public UpdatePatch33(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}
	public static void main(String[] args){
		JDBCHelper tJDBCHelper = null;
		try{
			// args[0] is required. Running with no arguments throws
			// ArrayIndexOutOfBoundsException, which neither catch block handles.
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0]
					+ " not found, please add this file.");
		} catch (IOException ex) {
			System.out.println("Connection File " + args[0]
					+ " not loaded, please check format of this file.");
		}
		if (tJDBCHelper == null) {
			return;
		}
		UpdatePatch33 tUpdatePatch33 = new UpdatePatch33(tJDBCHelper);
		try {
			long tBeginTime = System.currentTimeMillis();
			tUpdatePatch33.UpdateParActIns();
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException ex) {
				System.out.println("Commit Error.ErrMsg : " + ex.getMessage());
			}

			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println("Spent " + tUpdatePatch33.tranTime(tSpentSeconds) + " to update performType.");

		} catch (SQLException ex) {

			try {
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
		} finally {
			tJDBCHelper.releaseSourceResource();
		}
		
	}
	
	/**
	 * Runs in two phases. The context-to-definition map is filled completely and its result set is
	 * closed before the three prepared statements are reused for every context and every activity
	 * instance.
	 */
	private void UpdateParActIns() throws SQLException{
		
		Map tProcess = new HashMap();
		StringBuilder tSQLSelectProcessInstance = new StringBuilder();
		tSQLSelectProcessInstance.append("Select ProcessContext.OID, ProcessDefinitionOID from ProcessInstance,ProcessContext,ProcessPackage_ProcessDef ");
		tSQLSelectProcessInstance.append("where ProcessInstance.contextOID =  ProcessContext.OID and  ProcessContext.processPackageOID = ProcessPackage_ProcessDef.ProcessPackageOID and ProcessInstance.currentState <=3 ");

		Statement tSelectProcessInstanceStat = null;
		ResultSet tProcessInstanceRS = null;

		try {

			tSelectProcessInstanceStat = jdbcHelper.createSourceStatement();

		} catch (SQLException ex) {
			System.out.println("select Docs statement :"
					+ tSQLSelectProcessInstance.toString());
			System.out.println("select Docs statement error." + ex.getMessage());
			throw ex;
		}

		tProcessInstanceRS = tSelectProcessInstanceStat
				.executeQuery(tSQLSelectProcessInstance.toString());
		// The join can return several rows for one context OID when its process package holds
		// several definitions. HashMap.put keeps only the last one read, so each context is
		// processed once, with one definition.
		while (tProcessInstanceRS.next()) {
			//ProcessContextOID,ProcessDefinitionOID
			tProcess.put(tProcessInstanceRS.getString("OID"), tProcessInstanceRS.getString("ProcessDefinitionOID"));
		}
		System.out.println("Size:"+tProcess.size());
		tProcessInstanceRS.close();
		
		//update ParticipantActivityInstance set performType from its activity definition
		StringBuilder tSQLUpdateParticipantActivityInstance = new StringBuilder();
		tSQLUpdateParticipantActivityInstance.append("Update ParticipantActivityInstance set performType = ? ");
		tSQLUpdateParticipantActivityInstance
				.append("where OID = ? ");

		StringBuilder tSQLSelectParticipantActivityInstance = new StringBuilder();
		tSQLSelectParticipantActivityInstance
				.append("Select OID, definitionId from ParticipantActivityInstance where ParticipantActivityInstance.contextOID =  ? ");
		
		StringBuilder tSQLSelectActivityDef = new StringBuilder();
		// The first branch finds activities placed directly under the process definition. The
		// second finds activities whose container is an ActivitySetDefinition belonging to that
		// definition. UNION removes duplicate performType values.
		tSQLSelectActivityDef.append("Select performType from ActivityDefinition where containerOID =  ?  and id = ? and performType <> 'NORMAL' ");
		tSQLSelectActivityDef.append(" UNION ");
		tSQLSelectActivityDef.append("Select performType from ActivityDefinition act  inner join ActivitySetDefinition aSet on act.containerOID = aSet.OID  where aSet.containerOID = ?  and act.id = ? and act.performType <> 'NORMAL'");
		

		PreparedStatement tSelectParticipantActivityInstancePredStat = null;
		PreparedStatement tUpdateParticipantActivityInstancePredStat = null;
		PreparedStatement tSQLSelectActivityDefPredStat = null;
		ResultSet tParticipantActivityInstanceRS = null;
		ResultSet tSelectActivityDefRS = null;

		try {

			tSelectParticipantActivityInstancePredStat = jdbcHelper
					.createSourcePrepareStatement(
							tSQLSelectParticipantActivityInstance.toString(),
							false);

			tUpdateParticipantActivityInstancePredStat = jdbcHelper
					.createSourcePrepareStatement(
							tSQLUpdateParticipantActivityInstance.toString(),
							false);
			
			tSQLSelectActivityDefPredStat = jdbcHelper
				.createSourcePrepareStatement(
						tSQLSelectActivityDef.toString(),
						false);

		} catch (SQLException ex) {
			System.out.println("select Docs statement :"
					+ tSQLSelectProcessInstance.toString());
			System.out.println("select Docs statement error." + ex.getMessage());
			throw ex;
		}

		Iterator tIterContextOIDs = tProcess.keySet().iterator();
		
		int tSize = tProcess.size();
		
		String tProcessContextOID = "";
		String tProcessDefinitionOID = "";
		String tActID="";
		String tOID="";
		int tCount = 0;
		while (tIterContextOIDs.hasNext()) {
			tCount ++;
			tProcessContextOID = (String) tIterContextOIDs.next();
			//ParticipantActivityInstance
			System.out.println("ProcessContextOID:"+tProcessContextOID + "("+tCount +"/"+tSize +")");
			tProcessDefinitionOID = (String)tProcess.get(tProcessContextOID);
			tSelectParticipantActivityInstancePredStat.setString(1, tProcessContextOID);
			tParticipantActivityInstanceRS = tSelectParticipantActivityInstancePredStat.executeQuery();

			while (tParticipantActivityInstanceRS.next()){
				//update ParticipantActivityInstace
				tActID = tParticipantActivityInstanceRS.getString("definitionId");
				tOID = tParticipantActivityInstanceRS.getString("OID");
				// Parameters 1 and 3 both take the definition OID, and 2 and 4 both take the
				// activity id, because each UNION branch has its own pair of placeholders.
				tSQLSelectActivityDefPredStat.setString(1,tProcessDefinitionOID);
				tSQLSelectActivityDefPredStat.setString(2,tActID);
				tSQLSelectActivityDefPredStat.setString(3,tProcessDefinitionOID);
				tSQLSelectActivityDefPredStat.setString(4,tActID);
				tSelectActivityDefRS = tSQLSelectActivityDefPredStat.executeQuery();
				// With no row, which means the activity is 'NORMAL' or not found, the instance is
				// left unchanged. If the two branches give different values, only the first row
				// returned is written.
				if( tSelectActivityDefRS.next()){
					tUpdateParticipantActivityInstancePredStat.setString(1,tSelectActivityDefRS.getString("performType"));
					tUpdateParticipantActivityInstancePredStat.setString(2,tOID);
					tUpdateParticipantActivityInstancePredStat.execute();
				}
				tSelectActivityDefRS.close();
			}
			tParticipantActivityInstanceRS.close();
		}
		tUpdateParticipantActivityInstancePredStat.close();
		tSelectParticipantActivityInstancePredStat.close();
		tSQLSelectActivityDefPredStat.close();
	}
	private static JDBCHelper getJDBCHelper(String pFileName)
			throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}
	
	//format milliseconds as HH:mm:ss
	private String tranTime(long pMinSecond) {
		// Gives the same HH:mm:ss result as in UpdateISOValidTo. For example, 59,999 ms becomes
		// "00:00:59", because the leftover milliseconds are truncated and not rounded.
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / (60 * 60 * 1000);
		tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;
		long tMinutes = tMinSecond / (60 * 1000);
		tMinSecond = tMinSecond - tMinutes * 1000 * 60;
		long tSeconds = tMinSecond / 1000;

		StringBuffer tTime = new StringBuffer();
		if (tHours < 10)
			tTime.append("0").append(tHours);
		else
			tTime.append(tHours);

		tTime.append(":");
		if (tMinutes < 10)
			tTime.append("0").append(tMinutes);
		else
			tTime.append(tMinutes);

		tTime.append(":");
		if (tSeconds < 10)
			tTime.append("0").append(tSeconds);
		else
			tTime.append(tSeconds);

		return tTime.toString();
	}
}
