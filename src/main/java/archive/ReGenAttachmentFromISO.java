/*
 * Scans a fixed source directory tree and records every file under its bare name, then copies each
 * file into an attachment tree. The subdirectories of that tree are derived from the part of the
 * file name before its first dot. Files already present at their target path are skipped, so a
 * rerun copies only new files. main uses the no-argument constructor, so the run touches only the
 * file system and no database. The elapsed time is printed as HH:MM:SS.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ReGenAttachmentFromISO {
	/**
	 * Names are cut into pieces of this length to form directory levels.
	 */
	private static final int DIR_NAME_LENGTH_LIMIT = 2;
	private String ISOPrefix = "C:\\EFGP_new\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\ISO\\";
	private String ISOSourcePrefix =  "C:\\EFGP_new\\jboss-4.0.5.GA\\NaNa\\DocServer\\document\\ISOSOURCE\\";
	
	private String Attachment = "C:\\EFGP\\document\\attachment";
	/**
	 * Keys are bare file names, so files with the same name in different subdirectories collapse
	 * to one entry, and the last one visited wins.
	 */
	private Map ISOFileSource = new HashMap();
	
	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}
	
	private JDBCHelper jdbcHelper = null;
	
	public ReGenAttachmentFromISO(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}
	
	public ReGenAttachmentFromISO() {
		
	}

	public static void main(String[] args) {

		// With this constructor jdbcHelper stays null; generator needs no database.
		ReGenAttachmentFromISO tReGenAttachmentFromISO = new ReGenAttachmentFromISO();
		
		try {
			long tBeginTime = System.currentTimeMillis();

			tReGenAttachmentFromISO.generator();			

			long tEndTime = System.currentTimeMillis();

			long tSpentSeconds = tEndTime - tBeginTime;

			System.out.println("Spent " + tReGenAttachmentFromISO.tranTime(tSpentSeconds) + " to notice .");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("Load custom properties error.ErrMsg:" + e.getMessage());
		}

	}

	private void generator() throws IOException {
		
		// The map must be filled before it is iterated below.
		getFileList(new File(ISOSourcePrefix));
		System.out.println("File size:" + ISOFileSource.size());
		
		Iterator tIteratorFile = ISOFileSource.keySet().iterator();
		String tSourceFileName = null;
		String tSourceManFileName = null;
		String tSourceExtFileName = null;
		String tSourceFullFileName = null;
		StringBuilder tAttachFullPath = null;
		
		while (tIteratorFile.hasNext()) {
			// key set new directory
			tSourceFileName =  (String) tIteratorFile.next();
			tSourceFullFileName = (String) ISOFileSource.get(tSourceFileName);

			// separate the main name and extern name
			int tIndex = tSourceFileName.indexOf(".");
			// The name is split at the first dot, so "AB12.tar.gz" yields main name "AB12" and
			// extension ".tar.gz".
			if (tIndex >= 0) {
				tSourceManFileName = tSourceFileName.substring(0, tIndex);
				tSourceExtFileName = tSourceFileName.substring(tIndex, tSourceFileName.length());	
			} else {
				tSourceManFileName = tSourceFileName;
				tSourceExtFileName = "";
			}						
			
			tAttachFullPath = new StringBuilder();
			// Attachment has no trailing separator, and the generated path starts with one, so
			// they join cleanly. For main names of four characters or fewer the generated path is
			// empty and files land directly in Attachment.
			tAttachFullPath.append(Attachment).append(generateFullFileStoredPath(tSourceManFileName));		
			// create directory
			String tAttachDir = tAttachFullPath.toString();
			System.out.println("AttachDir:" + tAttachDir);
			tAttachFullPath.append(File.separator).append(tSourceFileName);
			File tAttachFile = new File(tAttachFullPath.toString());
			// Existing targets are left untouched and not overwritten.
			if (tAttachFile.exists())
				continue;
			
			File tAttachDirFile = new File(tAttachDir);
			if (!tAttachDirFile.exists()) {
				System.out.println("建立:" + tAttachDir);
				// Passing false makes forceMkdir create the whole missing directory chain rather
				// than a file.
				forceMkdir(tAttachDirFile, false);
			}
			
			// only copy files not yet in the attachment directory
			copyfile(tSourceFullFileName.toString(), tAttachFullPath.toString());
			
		}
		
	}


	private void getFileList(File pDirectory) {
		// Entries that are files are recorded; every other entry is recursed into, and the
		// isDirectory check ends that recursion for anything that is not a directory.
		if (pDirectory.isDirectory()) {
			String[] fileNames = pDirectory.list();
			for (int i =0; i < fileNames.length; i++) {
				File tFile = new File(pDirectory.getAbsolutePath() + File.separator
						 + fileNames[i]);
				
				if ( tFile.isFile() ) {
					String tFullName = pDirectory.getAbsolutePath()+ File.separator + tFile.getName(); 
					ISOFileSource.put(fileNames[i], tFullName);
				} else {
					getFileList(tFile);
				}
			}
		}
	}

	  /**
	   * 生成文件的存储路径: 文件名按两个字符切分, 除第一段和最后剩余部分外, 按倒序组成目录.
	   * @param pFileId 文件的ItemId.
	   * @return 指定的存储路径.
	   */
	  private String generateFullFileStoredPath( String pFileId ){

	    // A file whose name starts with a dot has an empty main name. It throws here, and the
	    // exception escapes generator to main's catch, ending the whole run.
	    if( pFileId == null || "".equals(pFileId) ) {
	      throw new IllegalArgumentException( "Argument pFileId cannot be null or empty string." );
	    }

	    String tTmpFileId = pFileId;
	    HashMap tDirNames = new HashMap();
	    
	    int i=0 ;
	    // Example "ABCDEFG": the loop stores 0="AB", 1="CD", 2="EF" and stops with "G" left,
	    // leaving i at 3. The decrement makes it 2, and the reverse loop appends EF then CD,
	    // stopping before index 0. The result is separator+"EF"+separator+"CD", with the first
	    // piece and the remainder left out.
	    while( tTmpFileId.length() >DIR_NAME_LENGTH_LIMIT ){	    	
	      tDirNames.put( String.valueOf(i), tTmpFileId.substring( 0, DIR_NAME_LENGTH_LIMIT ) );	      
	      tTmpFileId = tTmpFileId.substring( DIR_NAME_LENGTH_LIMIT );
	      i++;
	    }

	    i--;
	    StringBuffer tFileStoredFullPath = new StringBuffer();
	    for(; i > 0; i--) {
	      String tDirName = (String)tDirNames.get( String.valueOf(i) );
	      if( tDirName == null || "".equals(tDirName) ) {
	        throw new IllegalArgumentException( "Argument pFileId may includes space characters" );
	      }
	      tFileStoredFullPath.append( File.separator ).append( tDirName );
	      
	    }

	    return tFileStoredFullPath.toString();
	  }


	// Copies src file to dst file.
	// If the dst file does not exist, it is created
	private void copyfile(String srFile, String dtFile){
	    InputStream in = null;
	    OutputStream out = null;
	    try{
	      File f1 = new File(srFile);
	      File f2 = new File(dtFile);
	      in = new FileInputStream(f1);

	      //For Overwrite the file.
	      out = new FileOutputStream(f2);

	      // Data is copied in 1024-byte chunks until read returns -1 at end of file; a zero-length
	      // source produces an empty target.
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
	      // A missing source or an uncreatable target ends the whole JVM with exit status 0, so
	      // later files are not copied.
	      System.exit(0);
	    }
	    catch(IOException e){
	      System.out.println(e.getMessage());      
	    }
	    finally{
	      // Closing in finally covers the exception paths; after the explicit closes above,
	      // closing again has no effect.
	      IOUtils.closeQuietly(in);
	      IOUtils.closeQuietly(out);
	    }
	}	  
	

	public void forceMkdir(File directory, boolean isFile) throws IOException {
        File directoryTemp = directory;
		// An existing directory is accepted as is, but an existing plain file at the path raises
		// IOException.
		if (directoryTemp.exists()) {
            if (directoryTemp.isFile()) {
                String message = "File " + directory + " exists and is "
                        + "not a directory. Unable to create directory.";
                throw new IOException(message);
            }
        } else {
        	// With isFile true, the parent directories are created and a file holding a short
        	// fixed text is written at the path itself.
        	if(isFile) {
        		directoryTemp = new File(directory.getParent());
        		directoryTemp.mkdirs();
        		FileOutputStream file = new FileOutputStream(directory);
        		file.write("aaa".getBytes());
        		file.close();
        	}else {
        		directoryTemp.mkdirs();
        	}
        	
        }
    } 
	
	 //显示所用的时间
    private String tranTime( long pMinSecond ) {
    	// Splits milliseconds into hours, minutes and seconds, zero-padding each to two digits;
    	// for example 61,000 ms gives "00:01:01".
    	long tMinSecond = pMinSecond; 
    	
        long tHours = tMinSecond / (60 * 60 * 1000);
        tMinSecond = tMinSecond - ( tHours * 1000 * 60 * 60 );
        
        long tMinutes = tMinSecond / ( 60 * 1000 );
        tMinSecond = tMinSecond - (tMinutes * 1000 * 60);
        
        long tSeconds = tMinSecond / 1000;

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
