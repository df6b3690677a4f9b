/*
 * Prints the stored file path of each source document behind a converted ISO document, then prints
 * SQL lines that would reset each one's ISOFile conversion flag; those lines are never run. main
 * builds a JDBCHelper from the properties file named by the first argument, turns auto-commit off,
 * runs generate and commits. If generate throws SQLException, main rolls back instead. generate
 * reads rows through the helper's statement and turns each physicalName into nested directories
 * with generateFullFileStoredPath.
 */
package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentPathGenerator {
    
    /**
     * Width of each directory-name chunk that generateFullFileStoredPath cuts from a physical
     * name.
     */
    private static final int DIR_NAME_LENGTH_LIMIT = 2;
    
    /**
     * Root prefix of every printed path; the directory part appended after it already begins with
     * a separator.
     */
    private String ATTACHMENT_FILE_DIR = "D:\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\attachment";

    private static JDBCHelper getJDBCHelper(String pFileName)
    throws FileNotFoundException, IOException {
	return new JDBCHelper(pFileName);
    }
    
    private JDBCHelper jdbcHelper = null;
    
    /**
     * Constructor
     * <br>Initial JDBCHelper
     */
    public AttachmentPathGenerator(JDBCHelper pJDBCHelper) {
	super();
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
	for(int i=0; i<args.length; i++) {
	    System.out.println("Parameter "+i+" : "+args[i]);
	    if( i == 0 ) {
		tDBPropertiesFile = args[i];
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
	// A missing or unreadable properties file leaves the helper null, so the run stops after
	// printing the reason.
	if (tJDBCHelper == null) {
	    return;
	}
	AttachmentPathGenerator tAttachmentPathGenerator = new AttachmentPathGenerator(tJDBCHelper);
	try {
	    
	    //get current time
	    long tBeginTime = System.currentTimeMillis();
	    //Set Auto Commit False
	    tJDBCHelper.getSourceConnection().setAutoCommit(false);
	    //Start Process
	    tAttachmentPathGenerator.generate();
	    
	    // A failed commit is printed but not rethrown, so it does not reach the rollback handler
	    // below.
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
	} catch (SQLException sqle) {
	    // Reached when generate rethrows its query error; rolls back the transaction opened by
	    // disabling auto-commit.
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
	
    }
    /**
     * This Method selects the converted, not abolished ISO documents of the
     * listed id ranges together with their source NoCmDocument file.
     * <br>It prints the full stored path of each source file, then prints
     * for each document an update statement that resets its ISOFile conversion flag.
     * 
     * @exception SQLException
     */
    private void generate() throws SQLException {
	// The joins take each ISO item's latest-version document, its ISOFile row and that row's
	// source NoCmDocument. The filters keep only the six id-prefix ranges, converted files marked
	// for PDF, source ids containing ^^ and items that are not abolished.
	StringBuilder tSQLSelectAttachment = new StringBuilder();
	    tSQLSelectAttachment.append("select distinct ISODocCmItem.id, ISODocCmItem.OID, NoCmDocument.physicalName , NoCmDocument.extentionName, ISOFile.OID as ISOOID  from ISODocCmItem ");
	    tSQLSelectAttachment.append("inner join Documents  on ISODocCmItem.OID = Documents.containerOID and ISODocCmItem.lastVersion = Documents.version ");
	    tSQLSelectAttachment.append("inner join ISOFile on ISOFile.documentOID = Documents.OID ");
	    tSQLSelectAttachment.append("inner join  NoCmDocument on NoCmDocument.OID = ISOFile.sourceFileOID ");
	    tSQLSelectAttachment.append("where  (ISODocCmItem.id like '1-100%' or ISODocCmItem.id like '2-200%' or ISODocCmItem.id like '3-300%'  or ISODocCmItem.id like 'S1-100%' or ISODocCmItem.id like 'S2-200%' or ISODocCmItem.id like 'S3-300%') ");
	    tSQLSelectAttachment.append("and ISOFile.isConvert = 1 and ISOFile.requiredToConvertPDF=1  and NoCmDocument.id like '%^^%'  and ISODocCmItem.publicationStatus <> 'ABOLISHED' order by id ");
	Statement tSelectAttStat = null;
	try {
	    tSelectAttStat = jdbcHelper.createSourceStatement();
	    ResultSet tAttachmentRS = tSelectAttStat.executeQuery(tSQLSelectAttachment.toString());
	    StringBuilder tFullPath = null;
	    String tPhysicalName = null;
	    String tExtentionName = null;
	    // Update lines wait here until the loop ends, so all paths print first and the update
	    // lines follow in row order.
	    List tUpdateCommands = new ArrayList();
	    while ( tAttachmentRS.next() ) {
		tExtentionName 	=  tAttachmentRS.getString("extentionName");
		tPhysicalName =  tAttachmentRS.getString("physicalName");
		// Rows with a blank physical name are reported by OID and yield neither a path nor an
		// update line.
		if(tPhysicalName == null || "".equals(tPhysicalName.trim())) {
		    System.out.println("Document's (OID:"+tAttachmentRS.getString("OID")+") PhysicalName is null.");
		} else {
		    tFullPath = new StringBuilder();
		    // For physicalName abcdefg with extension pdf this gives root, separator, ef,
		    // separator, cd, separator, abcdefg.pdf.
		    tFullPath.append(ATTACHMENT_FILE_DIR)
		    		 .append(generateFullFileStoredPath(tPhysicalName))
		    		 .append(File.separator)
		    		 .append(tPhysicalName);
	    		if(tExtentionName != null && !"".equals(tExtentionName.trim())) {
	    		    tFullPath.append(".").append(tExtentionName);
	    		} 
	    		    System.out.println(tFullPath.toString());
	    	    // Each line is the item id followed by an update keyed by the ISOFile OID; it is
	    	    // printed only, never executed.
	    	    tUpdateCommands.add(tAttachmentRS.getString("id")+"  :  Update ISOFile set isConvert = 0 where OID = '"
	    		    			+(tAttachmentRS.getString("ISOOID")+"';"));
		}
	    }
	    tAttachmentRS.close();
	    tSelectAttStat.close();
	    for(int i=0; i<tUpdateCommands.size();i++){
		System.out.println(tUpdateCommands.get(i));
	    }
	}catch(SQLException sqle) {
	    System.out.println("Select NoCmDocument statement error." + sqle.getMessage());
	    // Rethrown so main rolls back.
	    throw sqle;
	}finally {
	    JDBCHelper.releaseStatement(tSelectAttStat);
	}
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
	if(pFileId == null || "".equals(pFileId)) {
	    throw new IllegalArgumentException("Argument pFileId cannot be null or empty string.");
	}
	
	String tTmpFileId = pFileId;
	
	Map tDirNames = new HashMap();
	int i = 0;
	// Cuts two-character chunks from the front while more than two characters remain, storing them
	// under keys 0, 1, 2 and so on; the last one or two characters are never stored. For abcdefg
	// this stores ab, cd and ef and leaves g.
	while(tTmpFileId.length()>DIR_NAME_LENGTH_LIMIT) {
	    tDirNames.put(String.valueOf(i++), tTmpFileId.substring(0, DIR_NAME_LENGTH_LIMIT));
	    tTmpFileId = tTmpFileId.substring(DIR_NAME_LENGTH_LIMIT);
	}
	
	--i;
	
	StringBuffer tFileStoredFullPath = new StringBuffer();
	
	// After the decrement i is the highest key. Walking down to 1 appends the chunks in reverse
	// and skips key 0, so abcdefg gives separator ef separator cd. An id of four or fewer
	// characters gives an empty string.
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
