/*
 * Archives closed process instances, then process package base data, through a transInstance built
 * on one JDBCHelper. main takes the database connection file and an optional custom properties
 * file from the arguments. loadCustomProperties fills the cut-off time, the maximum instance count
 * and the set of instance IDs. startArchive passes those values to transInstance. main turns off
 * auto-commit on both connections before archiving. It commits both afterwards, rolls both back on
 * SQLException, and always releases the helper's resources.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ReplicationProcessInst {
	//归档时间
	private Timestamp beforeDate = null; //归档时间 
	public Timestamp getBeforeDate() {return beforeDate; }

	//归档最大实例数
	private int archiveMaxProcesses = -1; //归档最大实例数 
	public int getArchiveMaxProcesses() { return archiveMaxProcesses; }
		
	//编号集合
	private Set processInstSN = new HashSet(); //编号集合 
	public Set getProcessInstSN() {return processInstSN;}
            
	//数据库连接
	private JDBCHelper jdbcHelper = null;

	public ReplicationProcessInst(JDBCHelper pJDBCHelper){
		this.jdbcHelper = pJDBCHelper;
	}

	
	public static void main(String[] args) {

		String tDateString = null;
		JDBCHelper tJDBCHelper = null;
                String tDBPropertiesFile = null;    //存放数据库配置文件的名字
                String tCustomPropertiesFile = null; //存放自定义配置参数文件名
                // Nothing in main changes this, so startArchive always gets false.
                boolean tIsDeleteSource = false; //是否删除远端数据库的流程实例
                
                // Only the first two arguments are used; the rest are just printed.
                for (int i=0; i<args.length; i++) {
                        System.out.println("Parameter " + i +" : " + args[i]);
                        if (i==0) tDBPropertiesFile = args[i];
                        else if (i==1) tCustomPropertiesFile = args[i];
                }
                
		try{
			tJDBCHelper = getJDBCHelper(tDBPropertiesFile);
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

		ReplicationProcessInst tReplicationProcessInst = new ReplicationProcessInst(tJDBCHelper);
                
                //自定义参数读入
                if (tCustomPropertiesFile != null && !"".equals(tCustomPropertiesFile)) {
                        try{
                                tReplicationProcessInst.loadCustomProperties(tCustomPropertiesFile.toString());
                                System.out.println("Archive processes before " + tReplicationProcessInst.getBeforeDate());
                                if (tReplicationProcessInst.getArchiveMaxProcesses()==-1){
                                        System.out.println("Archive processes max is non-limit.");   
                                }else{
                                        System.out.println("Archive processes max is " + tReplicationProcessInst.getArchiveMaxProcesses());
                                }
                                System.out.println("Archive processes id numbers: "+tReplicationProcessInst.getProcessInstSN().size());
                        }catch(Exception e){
                                System.out.println("Load custom properties error.ErrMsg:" + e.getMessage());
                                return;
                        }
                }

                // Today's date as yyyyMMdd, passed as the last argument of transProcessInstance.
                SimpleDateFormat tDateFormat= new SimpleDateFormat("yyyyMMdd");
		tDateString = tDateFormat.format(new Date());
                
		try{
                    	long tBeginTime = System.currentTimeMillis();
                        // Both connections stop auto-committing so the single commit or rollback
                        // below covers the whole archive run.
                        tJDBCHelper.getSourceConnection().setAutoCommit(false);
                        tJDBCHelper.getDesConnection().setAutoCommit(false);
			tReplicationProcessInst.startArchive(tDateString,tIsDeleteSource);
                    
                	try{
				tJDBCHelper.getSourceConnection().commit();
                                tJDBCHelper.getDesConnection().commit();
			}catch(SQLException e1){
				System.out.println("Commit Error." + "ErrMsg : " + e1.getMessage());
			}	
                        
                    	long tEndTime =  System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println("Spent " + tReplicationProcessInst.tranTime(tSpentSeconds) + " to archive data.");
		}catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());
			try{
				tJDBCHelper.getSourceConnection().rollback();
                                tJDBCHelper.getDesConnection().rollback();
			}catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		}finally{
			tJDBCHelper.releaseResource();
		}
	}

        //开始归档
        private void startArchive(String pDateString, boolean pIsDeleteSource) throws SQLException{
            //流程实例数据归档
            transInstance tTransInstance = new transInstance(jdbcHelper);
            // Loads closed instances filtered by cut-off time, maximum count and ID set, with an
            // empty second set; the transfer right after uses the same transInstance object.
            tTransInstance.loadClosedProcessInstance(beforeDate,archiveMaxProcesses,getProcessInstSN(),new HashSet());
            tTransInstance.transProcessInstance(pIsDeleteSource,false,pDateString);
            
            //流程基础数据归档
            tTransInstance.loadProcessPackage(true);
            // Package data is loaded and transferred only after the instance transfer returns, and
            // both calls pass true.
            tTransInstance.transProcessPackage(true);
        }
        
        //创建数据库连接
        private static  JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException{
		return new JDBCHelper(pFileName);
        }   

         //自定义参数读入
         private void loadCustomProperties(String pFileName) throws FileNotFoundException, IOException{
		//配置文件的完整路径和名称.
		String tFullPropertyFileName = pFileName;

		// When the archive.home system property is set, the name is resolved under its conf
		// subdirectory; otherwise the name is used as given.
		if(System.getProperty("archive.home") != null){
			tFullPropertyFileName = System.getProperty("archive.home") + "/" 
				+ "conf" + "/"  + pFileName;
		}

		System.out.println("file name " + tFullPropertyFileName);
		File tFile = new File(tFullPropertyFileName);
		FileInputStream tPropertyStream = new FileInputStream(tFile);
		Properties tCustomProperties = new Properties();
		tCustomProperties.load(tPropertyStream);
                
		tPropertyStream.close();
		String tArchiveMaxProcesses = null;  //归档最大实例数
                String tBeforeDate = null;           //归档时间
                String tProcessIDs = null;           //编号集合

		tArchiveMaxProcesses = tCustomProperties.getProperty("archiveMaxProcesses");
		tBeforeDate = tCustomProperties.getProperty("beforeDate");
		tProcessIDs = tCustomProperties.getProperty("processID");
                // A non-numeric value throws NumberFormatException, which main's catch turns into
                // a load error and an early return.
                if (tArchiveMaxProcesses != null){
                        archiveMaxProcesses = Integer.parseInt(tArchiveMaxProcesses);
                }
                if (tBeforeDate != null) {
                        SimpleDateFormat tDateFormat= new SimpleDateFormat("yyyy/MM/dd");
                        SimpleDateFormat tDateTimeFormat= new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        Date tDateValue = null;
                        // The date-and-time form yyyy/MM/dd HH:mm is tried first. A value such as
                        // 2020/01/05 without a time fails it and is parsed as yyyy/MM/dd, meaning
                        // midnight. If both fail, a message is printed and the date is left unset.
                        try {
                            tDateValue = tDateTimeFormat.parse(tBeforeDate);
                        }catch(ParseException pe) {
                            try {
                                tDateValue = tDateFormat.parse(tBeforeDate);
                            }catch(ParseException e) {
                                System.out.println("Fail to convert 'beforeDate' to the datetime type, because the value is " + tBeforeDate);
                                tDateValue = null; 
                            }
                        }
                        if (tDateValue != null){
                            beforeDate = new Timestamp(tDateValue.getTime()); 
                        }
                }
                // A missing or unparseable beforeDate falls back to the current time.
                if (beforeDate == null){
                        Calendar tCalendar= Calendar.getInstance();
                        beforeDate = new Timestamp(tCalendar.getTimeInMillis());
                }
                if (tProcessIDs != null && !"".equals(tProcessIDs)) {
                        // Splits on commas without trimming, so "A, B" stores "A" and " B" as
                        // separate entries.
                        String[] tAryProcessIDs = tProcessIDs.split(",");
                        for(int i =0;i<tAryProcessIDs.length;i++){
                            processInstSN.add(tAryProcessIDs[i]);
                        }
                }
        }
        
        /**
         * Same hh:mm:ss formatting as in RecoverProcessDefinition; for example, 59,999 ms gives
         * 00:00:59 because the leftover milliseconds are truncated.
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
		}else
		{ 
			tTime.append(tSeconds);
		}

		return tTime.toString();
	}	
        
}
