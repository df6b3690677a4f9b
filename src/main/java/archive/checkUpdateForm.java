/*
 * Lists the latest version of each form definition whose stored text contains a marker string, so
 * those forms can be updated. main builds a JDBCHelper from the connection file in args[0]. It
 * then runs checkScript when args[1] is "script" and checkDef otherwise. Both checks join each
 * container to the row whose version equals its lastVersion, read one CLOB column through getClob,
 * and collect matching rows in a sorted set. main then commits, prints the elapsed time and the
 * collected forms, and releases the source resources.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * 检查所有表单定义的最新版本，列出定义内容中含有 "persistentType"
 * 或脚本中含有 ".active-column-" 的表单，这些表单需要更新.
 */
public class checkUpdateForm {
	public static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	public static final String SUBDIR = "conf";

	/**
	 * Shared by checkDef, checkScript and main for statements and the source connection.
	 */
	private JDBCHelper jdbcHelper = null;
	
	public checkUpdateForm(JDBCHelper pJDBCHelper){
		jdbcHelper = pJDBCHelper;
	}
	
	/**
	 * args[0] must name the connection file; if it is missing or unreadable, a message is printed,
	 * the helper stays null and main returns before any query.
	 */
	public static void main(String args[]){
		JDBCHelper tJDBCHelper = null;
		try {
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0] +" not found, please add this file.");
		} catch (IOException e) {
			System.out.println("Connection File " + args[0] +" not loaded, please check format of this file.");
		}
		if (tJDBCHelper == null) {
			return;
		}
		checkUpdateForm tCheckUpdateForm = new checkUpdateForm(tJDBCHelper);
		try {
			long tBeginTime = System.currentTimeMillis();
			Set tUpdateFormIds = null;
			// Only the exact lowercase "script" selects the script check; any other or absent
			// second argument checks the definitions.
			if (args.length > 1 && args[1] != null && args[1].equals("script")){
				tUpdateFormIds = tCheckUpdateForm.checkScript();
			}
			else{
				tUpdateFormIds = tCheckUpdateForm.checkDef();
			}
			// An SQLException from either check skips this commit and goes to the rollback below.
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e1) {
				System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			// tSpentSeconds holds milliseconds, the unit tranTime expects.
			System.out.println("Spent "+tCheckUpdateForm.tranTime(tSpentSeconds)+" to trans FormInstance.");
			Iterator tIterOIDs = tUpdateFormIds.iterator();
			while(tIterOIDs.hasNext()){
				System.out.println(tIterOIDs.next());
			}
			System.out.println("Total  "+tUpdateFormIds.size()+" forms must update.");
		} catch (SQLException e) {
			System.out.println("Commit Error.ErrMsg : " + e.getMessage());
			try {
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
		} catch (Exception e) {
			System.out.println(" Error.ErrMsg : " + e.getMessage());
		} finally{
			if (tJDBCHelper != null)
				tJDBCHelper.releaseSourceResource();
		}
	}
	
    private static JDBCHelper getJDBCHelper(String pFileName) 
    throws FileNotFoundException, IOException {
    	return new JDBCHelper(pFileName);
    }
    
    /**
     * Splits a millisecond count into whole hours, minutes and seconds, dropping leftover
     * milliseconds, and pads values below 10 with a zero. For 3725000 ms: 3725000/3600000 gives 1
     * hour, the remaining 125000 gives 2 minutes, and the remaining 5000 gives 5 seconds, so the
     * result is "01:02:05".
     */
    private String tranTime(long pMinSecond){
    	long tMinSecond = pMinSecond;
		long tHours = tMinSecond/(60*1000*60);
		tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;
		long tMinutes = tMinSecond/(60*1000);
		tMinSecond = tMinSecond - tMinutes * 1000 * 60;
		long tSeconds = tMinSecond/1000;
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
       
	private Set checkDef() throws SQLException{
		try{
			jdbcHelper.getSourceConnection().setAutoCommit(true);
		}
		catch(SQLException e){
			System.out.println("Source connection set AutoCommit false error.");
		}
		// TreeSet keeps entries sorted as strings and collapses identical "id--name  version n"
		// texts.
		Set tRtn = new TreeSet();  // 保存ID,name,version
		// 遍历所有FormDefinition的最新版本		
		String tSQLSelectFormDefCommand = 
			"Select FormDefinition.id, FormDefinition.formDefinitionName, FormDefinition.version, FormDefinition.defSerialize " +
			"From FormDefinition " +
			"inner join FormDefinitionCmItem " +
				"on FormDefinition.containerOID = FormDefinitionCmItem.OID and " +		
				" FormDefinition.version = FormDefinitionCmItem.lastVersion ";	
		Statement tSelectedPPStat = jdbcHelper.createSourceStatement();
		ResultSet tRS = null;
		tRS = tSelectedPPStat.executeQuery(tSQLSelectFormDefCommand);		
		
		int tCount = 0;		

		while(tRS.next()){
			tCount++;
			String tFormInfo = tRS.getString("id") + "--" +tRS.getString("formDefinitionName")+"  version "+tRS.getInt("version");
			System.out.println(tCount+"."+" Check "+tFormInfo);
			int tColumnIndex = tRS.findColumn("defSerialize");
			String tFieldValue = getClob(tRS, tColumnIndex);
			// This is a plain substring search, so the marker matches anywhere in the text; a null
			// CLOB arrives as "" and never matches.
			if (tFieldValue.indexOf("persistentType") >=0){
				tRtn.add(tFormInfo);
			}
		}
		return tRtn;
	} 
	
	private Set checkScript() throws SQLException{
		try{
			jdbcHelper.getSourceConnection().setAutoCommit(false);
		}
		catch(SQLException e){
			System.out.println("Source connection set AutoCommit false error.");
		}
		Set tRtn = new TreeSet();  // 保存ID,name,version
		// 遍历所有FormDefinition的最新版本		
		String tSQLSelectFormDefCommand = 
			"Select FormDefinition.id, FormDefinition.formDefinitionName, FormDefinition.version, FormDefinition.script " +
			"From FormDefinition " +
			"inner join FormDefinitionCmItem " +
				"on FormDefinition.containerOID = FormDefinitionCmItem.OID and " +		
				" FormDefinition.version = FormDefinitionCmItem.lastVersion ";	
		Statement tSelectedPPStat = jdbcHelper.createSourceStatement();
		ResultSet tRS = null;
		tRS = tSelectedPPStat.executeQuery(tSQLSelectFormDefCommand);
		int tCount = 0;		
		while(tRS.next()){
			tCount++;
			String tFormInfo = tRS.getString("id") + "--" +tRS.getString("formDefinitionName")+"  version "+tRS.getInt("version");
			int tColumnIndex = tRS.findColumn("script");
			String tFieldValue = getClob(tRS, tColumnIndex);
			if (tFieldValue.indexOf(".active-column-") >=0){
				tRtn.add(tFormInfo);
			}
		}
		return tRtn;
	} 
	
	/**
	 * getSubString is 1-based, so starting at 1 with the full length (cast to int) returns every
	 * character. SQL NULL yields "", so callers can search the result without a null check.
	 */
	protected String getClob(ResultSet pRs, int pColumnIndex) throws SQLException {
		Clob tClob = pRs.getClob(pColumnIndex);
		return (tClob == null) ? "" : tClob.getSubString(1L,(int) tClob.length());
	}
}
