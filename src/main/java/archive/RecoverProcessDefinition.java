/*
 * Inserts a ProcessDefinition row for each ProcessPackage_ProcessDef link whose
 * ProcessDefinitionOID has no matching ProcessDefinition row. main builds a JDBCHelper from the
 * connection file named in the first argument and runs recover. It then commits both the source
 * and destination connections, or rolls both back if recover throws. recover reads, looks up and
 * inserts only through statements from createDesPrepareStatement. For each orphan OID it finds a
 * ProcessDefinitionHeader, RedefinableHeader and ProcessViewInformation OID by prefix and suffix
 * patterns, and skips the OID when any of the three lookups fails. tranTime turns the elapsed
 * milliseconds into the closing hh:mm:ss message.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 查找ProcessPackage表中存在，而ProcessDefinition表中不存在的ProcessPackage_ProcessDef记录.
 */
public class RecoverProcessDefinition {
	//配置变量
	public static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	public static final String SUBDIR = "conf";

	//数据库连接
	private JDBCHelper jdbcHelper = null;

	public RecoverProcessDefinition(JDBCHelper pJDBCHelper){
		jdbcHelper = pJDBCHelper;
	}

	public static void main(String[] args) {

		JDBCHelper tJDBCHelper = null;
		
		try{
			// args[0] names the connection file. A missing file and an unreadable one get separate
			// messages, and either way tJDBCHelper stays null so main returns below.
			tJDBCHelper = getJDBCHelper(args[0]);
		}catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0] 
				+ " not found, please add this file.");
		}catch (IOException e) 
		{
			System.out.println("Connection File " + args[0] 
				+ " not loaded, please check format of this file.");
		}	
		if (tJDBCHelper == null)
		{
			return;
		}

		RecoverProcessDefinition tRecoverProcessDefinition = new RecoverProcessDefinition(tJDBCHelper);
        
		try{
            
			// The timing covers recover plus the commits of both connections.
			long tBeginTime = System.currentTimeMillis();
            System.out.println("1");
			tRecoverProcessDefinition.recover();
            System.out.println("2");
			// A commit failure is only printed, with no rollback, and the elapsed time is still
			// reported.
			try{
				tJDBCHelper.getSourceConnection().commit();
                tJDBCHelper.getDesConnection().commit();
			}catch(SQLException e1){
				System.out.println("Commit Error." + "ErrMsg : " + e1.getMessage());
			}	
			long tEndTime =  System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			// tSpentSeconds actually holds milliseconds, which is the unit tranTime divides by.
			System.out.println("Spent " + tRecoverProcessDefinition.tranTime(tSpentSeconds) + " to trans tRecoverProcessDefinition.");
            
		}catch (SQLException e) {
			// Any exception from recover, SQL or otherwise, leads to a rollback on both
			// connections; rollback errors are printed and nothing is rethrown.
			System.out.println("Commit Error." + "ErrMsg : " + e.getMessage());
			try{
				tJDBCHelper.getSourceConnection().rollback();
                tJDBCHelper.getDesConnection().rollback();
			}catch (SQLException e1) {
				System.out.println("Commit Error." + "ErrMsg : " + e1.getMessage());
			}
		}catch(Exception e){
			System.out.println("Commit Error." + "ErrMsg : " + e.getMessage());
			try{
				tJDBCHelper.getSourceConnection().rollback();
                tJDBCHelper.getDesConnection().rollback();
			}catch (SQLException e1) {
				System.out.println("Commit Error." + "ErrMsg : " + e1.getMessage());
			}
		}finally{
			tJDBCHelper.releaseSourceResource();
		}
	}
    
    private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException{
		return new JDBCHelper(pFileName);
	}

 /**
  * Builds one select of orphan links and three lookup statements, then walks the orphans in order.
  * Each orphan must resolve all three related OIDs before an insert is attempted; otherwise it is
  * reported and skipped. It throws on the first SQL failure and leaves committing to main.
  */
 private void recover() throws Exception{
		try{
			// A failure to switch off auto-commit is only printed; recover carries on.
			jdbcHelper.getSourceConnection().setAutoCommit(false);
		}catch(SQLException e) {
			System.out.println("Source connection set AutoCommit false error.");
		}     
        
		
		//查找出在系统中存在ProcessPackage表，而在ProcessDefinition表中不存在的ProcessPackage记录. 
		String tSQLSelectPDOIDCommand = "Select ProcessPackage.* ,ProcessPackage_ProcessDef.ProcessDefinitionOID";
		tSQLSelectPDOIDCommand += "  From ProcessPackage inner join ProcessPackage_ProcessDef";
		tSQLSelectPDOIDCommand += " on ProcessPackage.OID = ProcessPackage_ProcessDef.ProcessPackageOID ";
		// Each result row pairs a ProcessPackage with one linked ProcessDefinitionOID that is
		// absent from ProcessDefinition, so a package with several such OIDs yields several rows.
		tSQLSelectPDOIDCommand += "where ProcessPackage_ProcessDef.ProcessDefinitionOID not in (select OID from ProcessDefinition)  ";
		PreparedStatement tSelectedPDOIDStat = jdbcHelper.createDesPrepareStatement(tSQLSelectPDOIDCommand);
		ResultSet tRS = tSelectedPDOIDStat.executeQuery();
        
		// The 23 placeholders follow the column order listed here, and the setter indexes below
		// must match that order.
		String tInseretIntoPD = "INSERT INTO ProcessDefinition (OID, accessLevel, id, headerOID, processDefinitionName, objectVersion, redefinableHeaderOID, applyDefaultNoticeContent, lastActivityIdNum, lastActivitySetIdNum, lastTransitionIdNum, lastParticipantIdNum, lastFormalParameterIdNum, allowCanceled, notificationIntervalTimeUnit, multiNotificationIntervalTime, multiNotification, processViewInformationOID, abortable, noticable, noticeAllAuthority, additionalRules, personalDataProtection ) " ;
		tInseretIntoPD += " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement tInsertPDPreparedStat = jdbcHelper.createDesPrepareStatement(tInseretIntoPD);        
		
		// Both parameters are LIKE patterns: the first anchors a prefix of the orphan OID, the
		// second anchors its suffix.
		String tProcessDefinitionHeaderSQL = "select OID from ProcessDefinitionHeader where OID like ? and OID like ?";
		PreparedStatement tSelectProcessDefinitionHeaderStat = jdbcHelper.createDesPrepareStatement(tProcessDefinitionHeaderSQL);
		ResultSet tProcessDefinitionHeaderRS = null;
		
		String tRedefinableHeaderSQL = "select OID from RedefinableHeader where OID like ? and OID like ?";
		PreparedStatement tSelectRedefinableHeaderStat = jdbcHelper.createDesPrepareStatement(tRedefinableHeaderSQL);
		ResultSet tRedefinableHeaderRS = null;

		String tProcessViewInformationSQL = "Select OID from ProcessViewInformation where OID like ? and OID like ?";
		PreparedStatement tSelectProcessViewInformationStat = jdbcHelper.createDesPrepareStatement(tProcessViewInformationSQL);
		ResultSet tProcessViewInformationRS = null;
		
		// Counts only orphans that got past all three lookups, so skipped ones are not included.
		int tCount = 0;
		
		while(tRS.next()) { 
			String tProcessId = tRS.getString("id");
			String tProcessName = tRS.getString("processPackageName");
			String tProcessDefinitionOID = tRS.getString("ProcessDefinitionOID");            
			// The OID needs at least 8 characters or substring throws and recover aborts. For
			// example, OID ABCDEFGHIJKL gives prefix1 ABCDEFG, prefix2 ABCDEF and postfix IJKL.
			// The character at index 7 (H) is in neither pattern, so header OIDs that differ only
			// there still match.
			String tPrefix1 = tProcessDefinitionOID.substring(0,7);
			String tPrefix2 = tProcessDefinitionOID.substring(0,6);
			String tPostfix = tProcessDefinitionOID.substring(8,tProcessDefinitionOID.length());

			//查找ProcessDefinitionHeader记录.
			tSelectProcessDefinitionHeaderStat.setString(1,tPrefix1+"%");
			tSelectProcessDefinitionHeaderStat.setString(2,"%"+tPostfix);
			tProcessDefinitionHeaderRS = tSelectProcessDefinitionHeaderStat.executeQuery();
			String tProcessDefinitionHeaderOID = null;
			
			// Only the first matching row is used. With no match, the lookup is retried with the
			// 6-character prefix, which can match more OIDs.
			if(tProcessDefinitionHeaderRS.next()){			
				tProcessDefinitionHeaderOID =tProcessDefinitionHeaderRS.getString("OID");
			}else{
				tSelectProcessDefinitionHeaderStat.setString(1,tPrefix2+"%");
				tSelectProcessDefinitionHeaderStat.setString(2,"%"+tPostfix);
				tProcessDefinitionHeaderRS = tSelectProcessDefinitionHeaderStat.executeQuery();

				if(tProcessDefinitionHeaderRS.next()){
					tProcessDefinitionHeaderOID =tProcessDefinitionHeaderRS.getString("OID");
				}else{
					// continue skips this orphan without inserting anything; tRS.getString("OID")
					// here is the ProcessPackage OID selected through ProcessPackage.*.
					System.out.println("Can not find ProcessDefinitionHeaderOID of  ProcessDefOID:"+tProcessDefinitionOID+", ProcessPackageOID:"+tRS.getString("OID"));
					continue;
				}
			}
			
			//查找RedefinableHeader记录.
			tSelectRedefinableHeaderStat.setString(1,tPrefix1+"%");
			tSelectRedefinableHeaderStat.setString(2,"%"+tPostfix);
			tRedefinableHeaderRS = tSelectRedefinableHeaderStat.executeQuery();
			String tRedefinableHeaderOID = null;
			
			if(tRedefinableHeaderRS.next()){
				tRedefinableHeaderOID = tRedefinableHeaderRS.getString("OID");
				
			}else{
				tSelectRedefinableHeaderStat.setString(1,tPrefix2+"%");
				tSelectRedefinableHeaderStat.setString(2,"%"+tPostfix);
				tRedefinableHeaderRS = tSelectRedefinableHeaderStat.executeQuery();
				
				if(tRedefinableHeaderRS.next()){
					tRedefinableHeaderOID = tRedefinableHeaderRS.getString("OID");
				}else{
					System.out.println("Can not find RedefinableHeaderOID of  ProcessDefOID:"+tProcessDefinitionOID+", ProcessPackageOID:"+tRS.getString("OID"));
					continue;
				}	
			}

			//查找ProcessViewInformationOID记录.
			tSelectProcessViewInformationStat.setString(1,tPrefix1+"%");
			tSelectProcessViewInformationStat.setString(2,"%"+tPostfix);
			tProcessViewInformationRS = tSelectProcessViewInformationStat.executeQuery();
			String tProcessViewInformationOID = null;
			
			if(tProcessViewInformationRS.next()){
				tProcessViewInformationOID = tProcessViewInformationRS.getString("OID");
				
			}else{
				tSelectProcessViewInformationStat.setString(1,tPrefix2+"%");
				tSelectProcessViewInformationStat.setString(2,"%"+tPostfix);
				tProcessViewInformationRS = tSelectProcessViewInformationStat.executeQuery();
				
				if(tProcessViewInformationRS.next()){
					tProcessViewInformationOID = tProcessViewInformationRS.getString("OID");
				}else{
					System.out.println("Can not find ProcessViewInformationOID of  ProcessDefOID:"+tProcessDefinitionOID+", ProcessPackageOID:"+tRS.getString("OID"));
					continue;
				}	
			}
			
			// Incremented before the insert runs, so if executeUpdate throws, recover aborts with
			// this count never printed.
			tCount++;

			/////////////////////////  共计23个字段  ////////////////////////////

			//ProcessDefinition的第1个字段，OID
			tInsertPDPreparedStat.setString(1, tProcessDefinitionOID);
			
			//第2个字段，accessLevel
			tInsertPDPreparedStat.setString(2, "PUBLIC");

			//第3个字段，id
			tInsertPDPreparedStat.setString(3, tProcessId);
			
			//第4个字段，headerOID
			tInsertPDPreparedStat.setString(4, tProcessDefinitionHeaderOID);
			
			//第5个字段：processDefinitionName
			tInsertPDPreparedStat.setString(5, tProcessName);
			
			//第6个字段：objectVersion，int
			tInsertPDPreparedStat.setInt(6, 1);
			
			//第7个字段：redefinableHeaderOID
			tInsertPDPreparedStat.setString(7, tRedefinableHeaderOID);
			
			//第8个字段：applyDefaultNoticeContent，int
			tInsertPDPreparedStat.setInt(8, 1);
			
			//第9个字段：lastActivityIdNum，int
			tInsertPDPreparedStat.setInt(9, 400);
			
			//第10个字段：lastActivitySetIdNum，int
			tInsertPDPreparedStat.setInt(10, 0);
			
			//第11个字段：lastTransitionIdNum，int
			tInsertPDPreparedStat.setInt(11, 400);
			
			//第12个字段：lastParticipantIdNum，int
			tInsertPDPreparedStat.setInt(12, 100);
			
			//第13个字段：lastFormalParameterIdNum，int
			tInsertPDPreparedStat.setInt(13, 0);
			
			//第14个字段：allowCanceled，int
			tInsertPDPreparedStat.setInt(14, 1);
			
			//第15个字段：notificationIntervalTimeUnit
			tInsertPDPreparedStat.setString(15, "h");
			
			//第16个字段：multiNotificationIntervalTime，int
			tInsertPDPreparedStat.setInt(16, 24);
			
			//第17个字段：multiNotification，int
			tInsertPDPreparedStat.setInt(17, 0);
			
			//第18个字段：processViewInformationOID
			tInsertPDPreparedStat.setString(18, tProcessViewInformationOID);
			
			//第19个字段：abortable，int
			tInsertPDPreparedStat.setInt(19, 1);
			
			//第20个字段：noticable，int
			tInsertPDPreparedStat.setInt(20, 1);
			
			//第21个字段：noticeAllAuthority，int
			tInsertPDPreparedStat.setInt(21, 6);
			
			//第22个字段：additionalRules，int
			tInsertPDPreparedStat.setInt(22, 0);
			
			//第23个字段：personalDataProtection，int
			tInsertPDPreparedStat.setInt(23, 0);
			
			// Only OID, id, headerOID, processDefinitionName, redefinableHeaderOID and
			// processViewInformationOID vary per row. The rest are the fixed values set above, and
			// id and name come from the ProcessPackage row.
			tInsertPDPreparedStat.executeUpdate();
            
		}
		// The total excludes orphans skipped for failed lookups.
		System.out.println("Total insert " + tCount + " data.");
		
		tRS.close();
		tSelectRedefinableHeaderStat.close();
		tSelectProcessViewInformationStat.close();
		tSelectProcessDefinitionHeaderStat.close();

	}

	/**
	 * Splits a millisecond count into whole hours, minutes and seconds and drops leftover
	 * milliseconds. For example, 3,725,000 ms gives 1 hour, leaving 125,000 ms, which gives 2
	 * minutes, leaving 5,000 ms, which gives 5 seconds, so the result is 01:02:05.
	 */
	private String tranTime(long pMinSecond)
	{		
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / (1000 * 60 * 60); 
		tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;

		long tMinutes = tMinSecond / (1000 * 60);
		tMinSecond = tMinSecond -  tMinutes * 1000 * 60;

		long tSeconds = tMinSecond / (1000);

		StringBuffer tTime = new StringBuffer();

		// Each part is zero-padded to two digits when below 10; hours of 100 or more print in
		// full.
		if(tHours < 10)
		{ 
			tTime.append("0").append(tHours);
		}else
		{ 
			tTime.append(tHours);
		}

		tTime.append(":");

		if(tMinutes < 10)
		{ 
			tTime.append("0").append(tMinutes);
		}else
		{ 
			tTime.append(tMinutes);
		}
	
		tTime.append(":");

		if(tSeconds < 10)
		{ 
			tTime.append("0").append(tSeconds);
		}else{ 
			tTime.append(tSeconds);
		}

		return tTime.toString();
	}
}
