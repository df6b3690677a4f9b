/*
 * Copies attachments of ISO documents that need no PDF conversion into two trees, ISOSOURCE and
 * ISO, each laid out as docNo/version/physicalName. move selects version-1 documents created since
 * a fixed day with requiredToConvertPDF = 0. For each one it finds the attachment in NoCmDocument
 * by sourceFileOID and builds the stored path with generateFullFileStoredPath. It calls copyfile
 * only for target files that do not exist yet, so a rerun skips files already copied. main runs
 * move with autocommit off, commits, prints the elapsed time and releases the helper.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

/**
 * 将不需要 PDF 转化的 ISO 文件从附件目录拷贝到
 * NaNa\DocServer\document\ISO、NaNa\DocServer\document\ISOSOURCE 两个目录下
 * (如果存在文件则忽略，新文件则拷入到两个目录下).
 */
public class copySiguarNoConverterFile {
	/**
	 * Each directory level under the attachment root is named by this many characters of the file
	 * id.
	 */
	private static final int DIR_NAME_LENGTH_LIMIT = 2;
	/**
	 * The trailing separators let docNo be appended directly; Attachment has none because the
	 * stored path begins with a separator.
	 */
	private String ISOPrefix = "E:\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\ISO\\";
	private String ISOSourcePrefix = "E:\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\ISOSOURCE\\";
	private String Attachment = "E:\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\attachment";
	private JDBCHelper jdbcHelper = null;
	
	private static JDBCHelper getJDBCHelper(String pFileName) 
	    throws FileNotFoundException, IOException {
	    	return new JDBCHelper(pFileName);
	    }
	
	public copySiguarNoConverterFile(JDBCHelper pJDBCHelper){
		jdbcHelper = pJDBCHelper;
	}
	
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
		
		copySiguarNoConverterFile tCopySiguarNoConverterFile = new copySiguarNoConverterFile(tJDBCHelper);
		
		try {
			long tBeginTime = System.currentTimeMillis();
			// move only reads, so this commit and the rollback below end the read transaction and
			// never undo copied files.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);			
			tCopySiguarNoConverterFile.move();			
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e1) {
				System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
			
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println("Spent "+tCopySiguarNoConverterFile.tranTime(tSpentSeconds)+" to notice .");
		} catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());
			try {
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Load custom properties error.ErrMsg:" + e.getMessage());
		} finally{
			if (tJDBCHelper != null)
				tJDBCHelper.releaseResource();	
		}
	}
	
	/**
	 * One prepared statement is reused for every per-row NoCmDocument lookup, and both statements
	 * are released in finally. An SQLException is printed, then rethrown so main can roll back.
	 */
	private void move() throws SQLException{
		String tSQLSelectISOFile = null;
		tSQLSelectISOFile = "Select ISOFile.sourceFileOID, ISOFile.physicalName, Documents.docNo, Documents.version from ISOFile " +
				"inner join Documents on Documents.OID = ISOFile.documentOID where Documents.version = 1 and " +
				" Documents.createdTime >= to_date('2012/09/20' , 'yyyy/MM/dd') and ISOFile.requiredToConvertPDF = 0 ";
		String tNoCmDoc = "Select extentionName, physicalName from NoCmDocument where OID = ? ";
		
		Statement tSelectISOStat = null;
		PreparedStatement tNoCmDocumentPS = null;
		ResultSet tAttachmentRS = null;
		try {
			tSelectISOStat = jdbcHelper.createSourceStatement();
			tNoCmDocumentPS = jdbcHelper.createSourcePrepareStatement(tNoCmDoc, false);
			ResultSet tISOFileRS = tSelectISOStat.executeQuery(tSQLSelectISOFile);
			StringBuilder tAttachFullPath = null;
			StringBuilder tISOFullPath = null;
			StringBuilder tISOSourceFullPath = null;
			String tAttachName= null,tISOPhysicalName = null, tExtentionName = null;
			String tSourceFileOID = null,tDocNo = null;
			int tVersion = 1;
			while (tISOFileRS.next()){
				tSourceFileOID = tISOFileRS.getString("sourceFileOID");
				tISOPhysicalName = tISOFileRS.getString("physicalName");
				tVersion = tISOFileRS.getInt("version");
				tDocNo = tISOFileRS.getString("docNo");
				tNoCmDocumentPS.setString(1,tSourceFileOID);
				tAttachmentRS = tNoCmDocumentPS.executeQuery();
				// Only the first NoCmDocument row for the OID is used.
				if (tAttachmentRS.next()){
					tAttachName = tAttachmentRS.getString("physicalName");
					tExtentionName = tAttachmentRS.getString("extentionName");
					tAttachFullPath = new StringBuilder();
					tAttachFullPath.append(Attachment).append(
							generateFullFileStoredPath(tAttachName));
					tAttachFullPath.append(File.separator).append(tAttachName);
					// The extension is appended only when it is non-blank; otherwise the bare
					// physical name is the file name.
					if (tExtentionName != null && !"".equals(tExtentionName.trim())){
						tAttachFullPath.append(".").append(tExtentionName);
					}
					File tAttachFile = new File(tAttachFullPath.toString());
					// A missing attachment is only reported, and the row is skipped before any
					// target directory is created.
					if (!tAttachFile.exists()){
						System.out.println("not exist file:" +tAttachFullPath.toString());
					}
					else{
						tISOSourceFullPath = new StringBuilder();
						tISOSourceFullPath.append(ISOSourcePrefix).append(tDocNo);
						File tISOSourceFile = new File(tISOSourceFullPath.toString());
						// mkdir creates a single level, so ISOSourcePrefix must already exist; the
						// docNo and version levels are created one after the other.
						if (!tISOSourceFile.exists()){
							tISOSourceFile.mkdir();
						}
						tISOSourceFullPath.append(File.separator).append(tVersion);
						tISOSourceFile = new File(tISOSourceFullPath.toString());
						if (!tISOSourceFile.exists()){
							tISOSourceFile.mkdir();
						}
						tISOSourceFullPath.append(File.separator).append(tISOPhysicalName);
						tISOSourceFile = new File(tISOSourceFullPath.toString());
						// An existing target is never overwritten, which makes the copy step
						// repeatable.
						if (!tISOSourceFile.exists()){
							System.out.println("File " +tISOSourceFullPath+" not exist , copy it.");
							copyfile(tAttachFullPath.toString(), tISOSourceFullPath.toString());
						}
						
						tISOFullPath = new StringBuilder();
						tISOFullPath.append(ISOPrefix).append(tDocNo);
						File tISOFile = new File(tISOFullPath.toString());
						if (!tISOFile.exists()){
							tISOFile.mkdir();
						}
						tISOFullPath.append(File.separator).append(tVersion);
						tISOFile = new File(tISOFullPath.toString());
						if (!tISOFile.exists()){
							tISOFile.mkdir();
						}
						tISOFullPath.append(File.separator).append(tISOPhysicalName);
						tISOFile = new File(tISOFullPath.toString());
						if (!tISOFile.exists()){
							System.out.println("File " +tISOFullPath+" not exist , copy it.");
							copyfile(tAttachFullPath.toString(), tISOFullPath.toString());
						}
					}
				}
				else{
					System.out.println("Can not find  NoCmDocument by OID:"+tSourceFileOID);
				}
			}
		} catch (SQLException e) {
			System.out.println("Select NoCmDocument statement error."+e.getMessage());
			throw e;
		}	
		finally{
			JDBCHelper.releaseStatement(tSelectISOStat); 
			JDBCHelper.releaseStatement(tNoCmDocumentPS);
		}
	}
	
	/**
	 * 将文件ID映射到实际存储目录上。如<br/>fileId值为abcdefghij的映射为/gh/ef/cd
	 */
	private String generateFullFileStoredPath(String pFileId) {
		// Cuts two-character chunks while more than two characters remain, then appends chunks
		// from the last index down to 1, so chunk 0 and the final remainder are never used. For
		// "abcdefg" the chunks are ab, cd and ef with "g" left over, giving /ef/cd. Ids of four
		// characters or fewer yield "", which puts the file directly under the attachment root.
		if (pFileId == null || "".equals(pFileId)) {
			throw new IllegalArgumentException(
					"Argument pFileId cannot be null or empty string.");
		}
		
		String tTmpFileId = pFileId;
		HashMap tDirNames = new HashMap();
		int i = 0;
		while (tTmpFileId.length() > DIR_NAME_LENGTH_LIMIT){
			tDirNames.put(String.valueOf(i), 
					tTmpFileId.substring(0, DIR_NAME_LENGTH_LIMIT));
			tTmpFileId = tTmpFileId.substring(DIR_NAME_LENGTH_LIMIT);
			i++;
		}
		// After the loop i equals the number of chunks stored, so decrementing it points at the
		// last chunk.
		i--;
		
		String tDirName = null;
		StringBuffer tFileStoredFullPath = new StringBuffer();
		for (; i > 0; i--) {
			tDirName = (String) tDirNames.get(String.valueOf(i));
			if (tDirName == null || "".equals(tDirName)) {
				throw new IllegalArgumentException(
						"Argument pFileId may includes space characters");
			}
			tFileStoredFullPath.append(File.separator).append(tDirName);
		}
		
		return tFileStoredFullPath.toString();
	}
	
	/**
	 * Copies in 1 KB blocks, creating or truncating the target. A missing source or an unopenable
	 * target ends the whole program with status 0, so later rows, main's commit and its release do
	 * not run. Other I/O errors are printed and the run continues.
	 */
	private void copyfile(String srFile,String dtFile){
		InputStream in = null;
		OutputStream out = null;
		try{
		  File f1 = new File(srFile);
		  File f2 = new File(dtFile);
		  in = new FileInputStream(f1);
		  
		  //For Overwrite the file.
		  out = new FileOutputStream(f2);
		
		  byte[] buf = new byte[1024];
		  int len;
		  while ((len = in.read(buf)) > 0){
		    out.write(buf, 0, len);
		  }
		  in.close();
		  out.close();
		  System.out.println("File copied.");
		}
		catch(FileNotFoundException ex){
		  System.out.println(ex.getMessage() + " in the specified directory.");
		  System.exit(0);
		}
		catch(IOException e){
		  System.out.println(e.getMessage());
		}
		finally{
		  // closeQuietly also closes the streams when a read or write failed before the explicit
		  // close calls.
		  IOUtils.closeQuietly(in);
		  IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Performs the same conversion as checkUpdateForm.tranTime; for example, 59999 ms gives
	 * "00:00:59" because leftover milliseconds are dropped.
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
}
