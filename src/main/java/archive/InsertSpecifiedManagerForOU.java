/*
 * Reads every organization unit from the source database and, for each unit whose manager has a
 * Functions row in that same unit with a blank specifiedManagerOID, walks up the superUnitOID
 * chain to the first ancestor manager that is set and is a different person. It then prints an
 * UPDATE statement for that row instead of executing it. main builds a JDBCHelper from the
 * connection file named by the first argument and turns off auto-commit on both connections. It
 * runs trans, commits both connections, and prints the elapsed time through tranTime; an
 * SQLException from trans rolls both back. getMappingId separately splits an "old~~new" string
 * into a two-entry map.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InsertSpecifiedManagerForOU {
	
    /**
     * 默认设置文件在系统环境变量中的属性名称.
     */
    private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

    /**
     * 连接文件存放目录
     */
    private static final String SUBDIR = "conf";    
    
    /**
     * Supplies the source connection and statements that trans reads from; it must be non-null
     * before trans is called.
     */
    private JDBCHelper jdbcHelper = null;
    
    public InsertSpecifiedManagerForOU(JDBCHelper pJDBCHelper){
    	jdbcHelper = pJDBCHelper;
    }
    
    public static void main(String[] args) {
    	JDBCHelper tJDBCHelper = null;
        try{
            // The first argument is required; only the two file errors are caught, so running with
            // no argument fails here with an uncaught exception. FileNotFoundException is caught
            // before IOException because it is a subclass of it.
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
        // Either catch leaves the helper null, so the program stops before touching any
        // connection.
        if (tJDBCHelper == null) {
            return;
        }

        try {
            // Auto-commit is switched off so that the commit and rollback below decide the outcome
            // for both connections; a failure here is only printed and the run continues.
            tJDBCHelper.getSourceConnection().setAutoCommit(false);
            tJDBCHelper.getDesConnection().setAutoCommit(false);
        } catch (SQLException e) {
            System.out.println(new StringBuilder("SQLException ").append(e.getMessage()).toString());
        }
        
        //---------transfer ---------
        InsertSpecifiedManagerForOU tInsertSpecifiedManagerForOU = new InsertSpecifiedManagerForOU(tJDBCHelper);
        try {
            //get beginTime
            long tBeginTime = System.currentTimeMillis();
            
            tInsertSpecifiedManagerForOU.trans();
            
            //commit
            try {                
            	tJDBCHelper.getSourceConnection().commit();
                // The destination commit runs only if the source commit succeeded; a commit error
                // is printed and no rollback follows.
                tJDBCHelper.getDesConnection().commit();
            } catch (SQLException e) {
                System.out.println(new StringBuilder("Commit Error.ErrMsg : ")
                                            .append(e.getMessage()).toString());
            }
            //get endTime
            long tEndTime = System.currentTimeMillis();
            //get time
            long tSpentSeconds = tEndTime - tBeginTime;        
            // Example: 3,725,000 ms elapsed prints "Spent 01:02:05 to trans data.".
            System.out.println(new StringBuilder("Spent ")
                    .append(tInsertSpecifiedManagerForOU.tranTime(tSpentSeconds))
                    .append(" to trans data.").toString());

        } catch (SQLException e) {
            System.out.println(new StringBuilder("SQLException ").append(e.getMessage()).toString());
            try {
            	tJDBCHelper.getSourceConnection().rollback();
                // If the source rollback throws, the destination rollback is skipped and only
                // "Rollback Error." is printed.
                tJDBCHelper.getDesConnection().rollback();
                System.out.println("Source and dest rollback.");
            } catch (SQLException e1) {
                System.out.println("Rollback Error.");
            }
        } finally {
        	// This runs after success or rollback, but it is never reached when the helper is null
        	// because of the early return above.
        	tJDBCHelper.releaseResource();
        }
        
        
    }

	/**
	 * 
	 * <T>Title: trans</T>
	 * @throws SQLException
	 */
	public void trans() throws SQLException{
		// Both maps are keyed by unit OID, holding the parent OID and the manager OID; if an OID
		// appears in two rows, the later row wins.
		Map tSuperUnits = new HashMap();
		Map tManagerOfUnits = new HashMap();
		Set tOUOIDs = new HashSet();
		StringBuilder tSQLOrganizationUnit;
		tSQLOrganizationUnit = new StringBuilder();
		tSQLOrganizationUnit.append("select * ").append(" from OrganizationUnit ");
		
		// Parameter 1 is the occupant, which is the unit's manager, and parameter 2 is the unit.
		String tCheckFunctions = "select * from Functions where occupantOID = ? and organizationUnitOID = ? ";
		
		Statement tSourceStatement = null;		
		PreparedStatement tCheck = null;
		ResultSet tSourceDS = null;
		ResultSet tCheckDS = null;
		try{
			
			tSourceStatement = jdbcHelper.createSourceStatement();	
			// The check is prepared once and re-executed for each unit with new parameters.
			tCheck = jdbcHelper.createSourcePrepareStatement(tCheckFunctions, false);
					
			tSourceDS = tSourceStatement.executeQuery(tSQLOrganizationUnit.toString());
			
			while (tSourceDS.next()){
				tSuperUnits.put(tSourceDS.getString("OID"), tSourceDS.getString("superUnitOID"));
				tManagerOfUnits.put(tSourceDS.getString("OID"), tSourceDS.getString("managerOID"));
				tOUOIDs.add(tSourceDS.getString("OID"));
			}
			tSourceDS.close();
			
			Iterator tIterOIDs = tOUOIDs.iterator();
			String tOUOID = null;
			String tUserOID = null; 
			String tSuperUnitOID = null;
			String tDBSPManagerOID = null; //数据库中SPManagerOID
			String tSPManagerOID = null; //程序找到的SPManagerOID
			while (tIterOIDs.hasNext()){
				// Reset for every unit so that a value found for the previous unit cannot leak
				// into this unit's output.
				tDBSPManagerOID = null; 
				tSPManagerOID = null; 
				tOUOID = (String)tIterOIDs.next();
				tUserOID = (String)tManagerOfUnits.get(tOUOID);
				// A unit with no manager, or a whitespace-only one, is skipped without querying
				// Functions.
				if (tUserOID == null || "".equals(tUserOID.trim())){
					//Do nothing;
				}else{
					//Selete即存在,并且specifiedManagerOID为空,才需要此刷新					
					tCheck.setString(1, tUserOID);
					tCheck.setString(2, tOUOID);
					tCheckDS = tCheck.executeQuery();
					// Only the first matching Functions row is examined.
					if (tCheckDS.next()){
						tDBSPManagerOID = tCheckDS.getString("specifiedManagerOID");
						// A row that already has a non-blank specifiedManagerOID is left alone,
						// and nothing is printed for it.
						if (tDBSPManagerOID == null || "".equals(tDBSPManagerOID.trim())){
							//如果specifiedManagerOID为空，走while找到父OU的Manager不为空即可
							tSuperUnitOID = (String)tSuperUnits.get(tOUOID);						
							boolean tFound = false;
							// Each step reads the current ancestor's manager and then moves on to
							// its parent. The walk ends when a qualifying manager is found or a
							// parent lookup returns null, either at a top unit or for an OID
							// missing from the map.
							while (!tFound && tSuperUnitOID != null){
								tSPManagerOID = (String)tManagerOfUnits.get(tSuperUnitOID);	
								tSuperUnitOID = (String)tSuperUnits.get(tSuperUnitOID);
								// The unit's own manager is skipped. Example: unit A has manager
								// u1, its parent B also has u1, and B's parent C has u2; B is
								// passed over and u2 is chosen.
								if (tSPManagerOID != null && !tSPManagerOID.equals(tUserOID)){
									//既不为空，责需与本岗位的人不同
									tFound = true;
								}
							}
							if (tFound){
								// The statement is only printed, keyed by the Functions row's OID;
								// no update is executed.
								System.out.println(new StringBuilder(
										"Update Functions set specifiedManagerOID = '")
								.append(tSPManagerOID).append("' where OID = '")
								.append(tCheckDS.getString("OID")).append("';").toString());		
							}else{
								System.out.println(new StringBuilder(
										"Can not find Functions OID: ")
								.append(tCheckDS.getString("OID")).toString());													
							}							
						}
					}else{
						// No Functions row links the manager to its own unit.
						System.out.println(new StringBuilder("OU:")
								.append(tOUOID).append(" manager is not in Depet.").toString());												
					}
					// The result set is closed for each unit, while the prepared statement stays
					// open for the next one.
					tCheckDS.close();
				}
			}	
		} catch (SQLException e) {
			// Rethrown so that main can roll back both connections.
			throw e;
		}finally{
			JDBCHelper.releaseStatement(tSourceStatement);
			JDBCHelper.releaseStatement(tCheck);
		}
	}
	    
    
    /**
     * 
     * <T>Title: getJDBCHelper</T>
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
        // The constructor's FileNotFoundException and IOException pass through, so main can print
        // a separate message for each.
        return new JDBCHelper(pFileName);
    }    

    /**
     * 将毫秒数转化为 时:分:秒
     * <T>Title: tranTime</T>
     * @param pMinSecond
     */
    private String tranTime(long pMinSecond){
        long tMinSecond = pMinSecond;
        // Trace for 3,725,000 ms: 1 hour leaves 125,000; 2 minutes leaves 5,000; 5 seconds.
        // Leftover milliseconds are dropped.
        long tHours = tMinSecond/3600000;
        tMinSecond = tMinSecond - (tHours*1000*60*60);
        
        long tMinutes = tMinSecond/60000;
        tMinSecond = tMinSecond - (tMinutes*1000*60);
        
        long tSeconds = tMinSecond/1000;
        
        StringBuffer tTime = new StringBuffer();
        // Each field is padded to two digits; hours of 100 or more print in full.
        if (tHours < 10 ){
            tTime.append("0").append(tHours);
        }else{
            tTime.append(tHours);
        }
        tTime.append(":");
        
        if (tMinutes < 10 ){
            tTime.append("0").append(tMinutes);
        }else{
            tTime.append(tMinutes);
        }        
        tTime.append(":");
        
        if (tSeconds < 10 ){
            tTime.append("0").append(tSeconds);
        }else{
            tTime.append(tSeconds);
        }        
        return tTime.toString();
    }
    
    /**
     * 通过格式化的字符串获得新旧id的映射
     * 例如: 8af0f99d38f157600138f157744000df~~7BEA1FE6D5C7A30AE040A8C00A000A5E
     * 其中OldID~~NewID (注意:Old id在前面, 分割符为 ~~)
     * 
     * <T>Title: getMappingId</T>
     * @param pComboString
     * @return 返回的map中OldID的id为OldId, NewID的id为NewId
     */
    public Map getMappingId(String pComboString){
        String tComboString = pComboString;
        
        // Only null and "" are rejected here; a whitespace-only string passes, trims to "", and
        // then fails the separator check below.
        if(tComboString==null || "".equals(tComboString)){
            throw new IllegalArgumentException("The parameter 'pComboString' cannot be null or empty.");           
        }
        
        //去除字符串两端的空格
        tComboString = tComboString.trim();
        
        //定义分割符
        String tSeparateString = "~~";
        int tSeparateStringLength = tSeparateString.length();
        
        Map tRtn = new HashMap();
        
        int tIndexOfSeparateString = 0;
        //查找分割符索引位置
        tIndexOfSeparateString = tComboString.indexOf(tSeparateString);
        
        //格式不对,没有分割符
        if(tIndexOfSeparateString==-1){
            throw new IllegalArgumentException("The format of parameter 'pComboString' is illegal.");            
        }
        
        //获得老id
        String tOldId = tComboString.substring(0, tIndexOfSeparateString);
        
        //获得新id
        String tNewId = tComboString.substring(tIndexOfSeparateString+tSeparateStringLength);
        
        // Callers read the two parts under the fixed keys "OldId" and "NewId".
        tRtn.put("OldId", tOldId);
        tRtn.put("NewId", tNewId);
        
        return tRtn;
    }
    
}
