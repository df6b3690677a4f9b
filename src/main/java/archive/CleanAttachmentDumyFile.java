/*
 * Deletes files under a configured attachment directory that no NoCmDocument row points to, and
 * reports rows whose file is missing. main takes a database properties file and a custom
 * properties file from its two arguments. loadCustomProperties must run before delete because it
 * sets the root directory. delete first walks the tree with getFileList into a map keyed by
 * lowercased full path, then removes the path built from each NoCmDocument row, so only unmatched
 * files remain for killFileOrDir. tranTime prints the elapsed time as HH:MM:SS.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Clean Dumy Attachment File
 * <br/>This class clears dumy attachment files:
 * <br/>files in the attachment dir that no NoCmDocument refers to are deleted.
 */

public class CleanAttachmentDumyFile {
    
    private static final int DIR_NAME_LENGTH_LIMIT = 2;
    
    /**
     * Empty until loadCustomProperties stores the absolute path of attachmentDir. File-walk paths
     * and row-built paths both start with it, which lets them be compared as strings.
     */
    private String ATTACHMENT_FILE_DIR ="";

    /**
     * Maps each found file's lowercased absolute path to its actual path, so row matching ignores
     * case while deletion uses the real name; after delete's query only orphan files remain.
     */
    private Map AttachmentFileName = new HashMap();
		
    /**
     * Collects the path of every non-file entry met during the walk.
     */
    private Set AttachmentDir = new HashSet();
			    
    private static JDBCHelper getJDBCHelper(String pFileName)
    throws FileNotFoundException, IOException {
	return new JDBCHelper(pFileName);
    }
    
    private JDBCHelper jdbcHelper = null;
    
    /**
     * Constructor
     * <br>Initial JDBCHelper
     */
    public CleanAttachmentDumyFile(JDBCHelper pJDBCHelper) {
	jdbcHelper = pJDBCHelper;	
    }
    /**
     * main
     * 
     * @param args
     */
    public static void main(String[] args) {
	JDBCHelper tJDBCHelper = null;
	String tDBPropertiesFile = null;
	String tCustomPropertiesFile = null;
	for(int i=0; i<args.length; i++) {
	    System.out.println("Parameter "+i+" : "+args[i]);
	    if( i == 0 ) {
		tDBPropertiesFile = args[i];
	    } else if( i == 1 ) {
		tCustomPropertiesFile = args[i];
	    }
	}
	
	try {
	    tJDBCHelper = getJDBCHelper(tDBPropertiesFile);
	} catch (FileNotFoundException fnfe) {
	    System.out.println("Connection File " + args[0]
			       + " not found, please add this file.");
	} catch (IOException ioe){
	    System.out.println("Connection File " + args[0]
			       + " not loaded, please check format of this file.");
	}
	if (tJDBCHelper == null) {
	    return;
	}
	CleanAttachmentDumyFile tCleanAttachmentDumyFile = new CleanAttachmentDumyFile(tJDBCHelper);
	// The cleanup runs only when a second argument names the custom properties file.
	if(tCustomPropertiesFile!=null&&!"".equals(tCustomPropertiesFile)){
		try {
		    
		    //get current time
		    long tBeginTime = System.currentTimeMillis();
		    // Must precede delete, which walks the directory this call sets.
		    tCleanAttachmentDumyFile.loadCustomProperties(tCustomPropertiesFile.toString());
		    //Set Auto Commit False
		    tJDBCHelper.getSourceConnection().setAutoCommit(false);
		    //Start Process
		    tCleanAttachmentDumyFile.delete();
		    
		    try {
		           // Commit Data Information
		    	tJDBCHelper.getSourceConnection().commit();
		    } catch (SQLException sqle) {
		    	System.out.println("Commit Error.ErrMsg : " + sqle.getMessage());
		    }
		    //get current time
		    long tEndTime = System.currentTimeMillis(); 
		    //get time cost
		    long tSpentSeconds = (tEndTime - tBeginTime);
		    //Print time cost
		    System.out.println("Spent "+tCleanAttachmentDumyFile.tranTime(tSpentSeconds)+" to notice .");
		} catch (SQLException sqle) {
		    System.out.println("SQLException " + sqle.getMessage());
		    try {
			  tJDBCHelper.getSourceConnection().rollback();
		    } catch (SQLException sqle2) {
			  System.out.println("Rollback Error.");
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    System.out.println("Load custom properties error.ErrMsg:" + e.getMessage());
		} finally {
		    tJDBCHelper.releaseResource();
		}
	}else{
	    System.out.println("Please setting attachment.properties file.");
	}
	
    }
    
    /**
     * Recurses depth-first. Each regular file is recorded in AttachmentFileName; any other entry
     * is recorded in AttachmentDir and walked in turn, where the isDirectory check makes
     * non-directories a no-op.
     */
    private void getFileList(File pDirectory){
    	if (pDirectory.isDirectory()){
        	   String[] s=pDirectory.list();
               for (int i=0;i<s.length;i++){
               	  File tFile=new File(pDirectory.getAbsolutePath()+File.separator+s[i]);
               	  if(tFile.isFile()){
               		String tFullName = pDirectory.getAbsolutePath()+File.separator+tFile.getName();
              		AttachmentFileName.put(tFullName.toLowerCase(), tFullName);
               	  }else{
               		AttachmentDir.add(pDirectory.getAbsolutePath()+File.separator+tFile.getName());
               		getFileList(tFile);
               	  }
               }
    	}
    }
    /**
     * This Method Select all NoCmDocument data from the System.
     * For determine that some NoCmDocument data does not have a file in the
     * file system. 
     * <br>if some NoCmDocument does not have a file match in file system
     * then print this NoCmDocument
     * <br>Files in the attachment dir that no NoCmDocument refers to are deleted.
     * 
     * @exception SQLException
     */
    private void delete() throws SQLException {
    	// The walk has to finish before the query, because each matching row removes its file from
    	// the map.
    	getFileList(new File(ATTACHMENT_FILE_DIR));
    	System.out.println("ATTACHMENT: " + AttachmentFileName.size() +" files.\n");
    	String tSQLSelectAttachment = null;
    	tSQLSelectAttachment = "Select OID, NoCmDocument.physicalName, NoCmDocument.extentionName  from NoCmDocument ";
	Statement tSelectAttStat = null;
	int tCount = 0;
	try {
	    tSelectAttStat = jdbcHelper.createSourceStatement();
	    ResultSet tAttachmentRS = tSelectAttStat.executeQuery(tSQLSelectAttachment);
	    StringBuilder tFullPath = null;
	    String tFullPathName = null;
	    String tPhysicalName = null;
	    String tExtentionName = null;
	    System.out.println("Before remove Files number :"+AttachmentFileName.size()+"\n");
	    while ( tAttachmentRS.next() ) {
		tPhysicalName =  tAttachmentRS.getString("physicalName");
		tExtentionName 	=  tAttachmentRS.getString("extentionName");
		// Rows with a blank physical name are reported and left unmatched, so they neither remove
		// a file nor count as lost.
		if(tPhysicalName == null || "".equals(tPhysicalName.trim())) {
		    System.out.println("Document's (OID:"+tAttachmentRS.getString("OID")+") PhysicalName is null.");
		} else {
		    tFullPath = new StringBuilder();
		    // Follows the stored layout: root, the directory part from generateFullFileStoredPath,
		    // a separator, the physical name, then the extension after a dot when it is not blank.
		    tFullPath.append(ATTACHMENT_FILE_DIR)
		    		 .append(generateFullFileStoredPath(tPhysicalName))
		    		 .append(File.separator)
		    		 .append(tPhysicalName);
	    		if(tExtentionName != null && !"".equals(tExtentionName.trim())) {
	    		    tFullPath.append(".").append(tExtentionName);
	    		} 
	    	    // Lowercased to match the map keys. A hit removes the file from the deletion
	    	    // candidates; a miss counts the row as having lost its file.
	    	    tFullPathName = tFullPath.toString().toLowerCase();
		    if(AttachmentFileName.containsKey(tFullPathName)){// find match
			AttachmentFileName.remove(tFullPathName);
		    }else{
			tCount++;
			System.out.println("NoCmDocument's (OID:"+tAttachmentRS.getString("OID")+") file loss.");
		    }
		}
	    }
	    tAttachmentRS.close();
	    tSelectAttStat.close();
	    System.out.println("NoCmDocument lose "+tCount+" file.");
	}catch(SQLException sqle) {
	    System.out.println("Select NoCmDocument statement error." + sqle.getMessage());
	    throw sqle;
	}finally {
	    JDBCHelper.releaseStatement(tSelectAttStat);
	}
	
    	System.out.println("After remove Files number :"+AttachmentFileName.size()+"\n");
    	// Every path still in the map had no matching row and is handed to killFileOrDir.
    	Iterator tIterFileName = AttachmentFileName.keySet().iterator();
    	while(tIterFileName.hasNext()){
    		String tKey = (String)tIterFileName.next();
    		killFileOrDir((String)AttachmentFileName.get(tKey));
    	}
    }
    
    /**
     * Deletes one path after checks: a missing or read-only path is reported and skipped, a
     * non-empty directory is skipped silently, and a failed delete is reported.
     */
    private void killFileOrDir(String pName){
    	File tFile = new File(pName);
    	if (!tFile.exists()) {
    		System.out.println("Delete: no such file or directory: " + pName);
    		return;
    	}
    	if (!tFile.canWrite()) {
    		System.out.println("Delete: write protected: " + pName);
    		return;
    	}
    	if (tFile.isDirectory()) {
    		String[] tFiles = tFile.list();
    		if (tFiles.length > 0)
    		    return;
    		}
    		boolean success = tFile.delete();
    		if (!success)
    			System.out.println("Delete: deletion failed: " + pName);
    }
    /**
     * Converts milliseconds to zero-padded HH:MM:SS and drops the leftover milliseconds. For
     * 3,725,000 it takes 1 hour and leaves 125,000, takes 2 minutes and leaves 5,000, then takes 5
     * seconds and returns 01:02:05. Hours above 99 print with all their digits.
     */
    private String tranTime(long pMinSecond){
    	long tMinSecond = pMinSecond;
    	long tHours 	= tMinSecond / 3600000;
    	tMinSecond = tMinSecond - (tHours * 1000 * 60 * 60);
    	long tMinutes 	= tMinSecond / 60000;
    	tMinSecond = tMinSecond - (tMinutes * 1000 *60);
    	long tSeconds	= tMinSecond / 1000;
    	StringBuffer tTime = new StringBuffer();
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
    /**
     * load custom properties file
     * <br>System argument:-Darchive.home
     * <br>argument type: file name in directory of archive.home/conf
     * <br>Reads the attachment directory from property attachmentDir.
     * 
     * @param pFileName, the custom properties file name
     * @exception FileNotFoundException
     * @exception IOException
     * @exception SQLException
     */
    private void loadCustomProperties(String pFileName) throws FileNotFoundException,
						 					   			            IOException, SQLException {
		String tFullPropertyFileName = pFileName;
		// With the system property archive.home set, the file is read from its conf subdirectory;
		// otherwise the name is used as given, relative to the working directory.
		if (System.getProperty("archive.home") != null) {
		    tFullPropertyFileName = System.getProperty("archive.home") + "/" + "conf" 
		    										 + "/" + pFileName;
		}
		System.out.println("loadCustomProperties file name "+tFullPropertyFileName);
		File tFile = new File(tFullPropertyFileName);
		FileInputStream tPropertyStream = new FileInputStream(tFile);
		Properties tCustomProperties = new java.util.Properties();
		tCustomProperties.load(tPropertyStream);
		tPropertyStream.close();
		// A missing attachmentDir key passes null to the File constructor, which throws
		// NullPointerException; main's generic catch reports it.
		ATTACHMENT_FILE_DIR = new File(tCustomProperties.getProperty("attachmentDir")).getAbsolutePath();
		System.out.println("ATTACHMENT_FILE_DIR: " + ATTACHMENT_FILE_DIR);
    }
    
    /**
     * Generate full file stored path
     * <br>This method creates the directory part of a file's stored path
     * <br>from the specified file identification.
     * 
     * @param pFileId, the identification of specified file
     * @return String, the full file stored path
     */
    private String generateFullFileStoredPath(String pFileId)  {
	// Ids of up to four characters pass this check but give an empty directory part.
	if(pFileId == null || "".equals(pFileId)) {
	    throw new IllegalArgumentException("Argument pFileId cannot be null or empty string.");
	}
	
	String tTmpFileId = pFileId;
	
	Map tDirNames = new HashMap();
	int i = 0;
	// For abcdefg the chunks stored under keys 0, 1 and 2 are ab, cd and ef, with g left over.
	while(tTmpFileId.length()>DIR_NAME_LENGTH_LIMIT) {
	    tDirNames.put(String.valueOf(i++), tTmpFileId.substring(0, DIR_NAME_LENGTH_LIMIT));
	    tTmpFileId = tTmpFileId.substring(DIR_NAME_LENGTH_LIMIT);
	}
	
	--i;
	
	StringBuffer tFileStoredFullPath = new StringBuffer();
	
	// Appends from the highest key down to key 1 only, giving separator ef separator cd for
	// abcdefg.
	for(;i>0;i--) {
	    String tDirName = (String)tDirNames.get(String.valueOf(i));
	    if(tDirName == null || "".equals(tDirName)) {
		throw new IllegalArgumentException("Argument pFileId may includes space characters");
	    } else {
		tFileStoredFullPath.append(File.separator).append(tDirName);
	    }
	}
	
	return tFileStoredFullPath.toString();
    }
    
}
