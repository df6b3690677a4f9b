/*
 * Copies files from a source directory into a target tree grouped by document number and version,
 * after matching each file against database records, and then writes SQL update statements and an
 * error log for the results. main loads a connection helper from the first argument and the source
 * and target directories from the second argument. It switches off auto-commit and runs organize,
 * which calls getFileList, getOIDInfo, archiveFile and logResult in that order. Those four share
 * the FromFileName map, whose FileBean values carry the lookup results from step to step. A bean
 * that gets an error message is skipped by the copy and appears in Error.log instead of
 * Update.sql. The database is only queried here, and the updates go to a script file.
 */
package archive;

import archive.bean.FileBean;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class Re_orgISOFile {
	// move file
	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	/**
	 * Subdirectory under archive.home where Update.sql and Error.log are written.
	 */
	private static final String OUT_SUBDIR = "log";
	private String FROM_DIR = "";
	/**
	 * Keyed by bare file name; each FileBean collects the database lookup results and, on any
	 * failure, an error message that excludes it from copying and from the update script.
	 */
	private Map FromFileName = new HashMap();
	/**
	 * Root of the target tree, laid out as ToDir/docNo/version/physicalName.extensionType.
	 */
	private String TO_DIR = "";

	/**
	 * Passes file and IO errors on so main can report a missing file and a malformed file with
	 * different messages.
	 */
	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}
	private JDBCHelper jdbcHelper = null;
	public Re_orgISOFile(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}

	/**
	 * Argument 0 is the connection properties file and argument 1 the custom properties file; any
	 * further arguments are printed but not used.
	 */
	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		String tDBPropertiesFile = null;
		String tCustomPropertiesFile = null;
		for (int i = 0; i < args.length; i++) {
			System.out.println(new StringBuilder("Parameter ").append(i).append(" : ").append(args[i]).toString());
			if (i == 0) {
				tDBPropertiesFile = args[i];
			} else if (i == 1) {
				tCustomPropertiesFile = args[i];
			}
		}
		try {
			tJDBCHelper = getJDBCHelper(tDBPropertiesFile);
		} catch (FileNotFoundException e) {
			System.out.println(new StringBuilder("Connection File ").append(args[0]).append(" not found, please add this file.").toString());
		} catch (IOException e) {
			System.out.println(new StringBuilder("Connection File ").append(args[0]).append(" not loaded, please check format of this file.").toString());
		}
		// A null helper means the connection file failed to load, so nothing else runs.
		if (tJDBCHelper == null) {
			return;
		}
		Re_orgISOFile tRe_orgISOFile = new Re_orgISOFile(tJDBCHelper);

		if (tCustomPropertiesFile == null || "".equals(tCustomPropertiesFile)) {
			System.out.println("Please setting attachment.properties file.");
		} else {
			try {
				long tBeginTime = System.currentTimeMillis();

				tRe_orgISOFile.loadCustomProperties(tCustomPropertiesFile.toString());
				// Auto-commit is off so the run ends in one commit, or a rollback if an
				// SQLException escapes organize.
				tJDBCHelper.getSourceConnection().setAutoCommit(false);

				tRe_orgISOFile.organize();
				try {
					tJDBCHelper.getSourceConnection().commit();
				} catch (SQLException e) {
					System.out.println(new StringBuilder("Commit Error.").append("ErrMsg : ").append(e.getMessage()).toString());
				}
				long tEndTime = System.currentTimeMillis();
				// The difference is in milliseconds; tranTime turns it into HH:MM:SS.
				long tSpentSeconds = tEndTime-tBeginTime;
				System.out.println(new StringBuilder("Spent ").append(tRe_orgISOFile.tranTime(tSpentSeconds)).append(" to move file ."));

			} catch (SQLException e){
				System.out.println(new StringBuilder("SQLException ").append(e.getMessage()).toString());
				try {
					tJDBCHelper.getSourceConnection().rollback();
				} catch (SQLException e1) {
					System.out.println("Rollback Error.");
				}
			} catch (Exception e) {
				// Other failures, such as an unreadable custom properties file, are printed with
				// their stack trace.
				e.printStackTrace();
				System.out.println(new StringBuilder("Load custom properties error.").append("ErrMsg:").append(e.getMessage()).toString());
			} finally {
				tJDBCHelper.releaseResource();
			}
		}
	}

	/**
	 * When the archive.home system property is set, the name is resolved under its conf folder,
	 * e.g. archive.home=/opt/arc and custom.properties gives /opt/arc/conf/custom.properties;
	 * otherwise the name is used as given.
	 */
	private void loadCustomProperties(String pFileName) throws FileNotFoundException, IOException, SQLException {
		String tFullPropertyFileName = pFileName;
		if (System.getProperty(PROPERTY_PATH_KEY_VALUE) != null){
			tFullPropertyFileName = new StringBuilder(System.getProperty(PROPERTY_PATH_KEY_VALUE)).append("/").append("conf").append("/").append(pFileName).toString();
		}
		System.out.println(new StringBuilder("loadCustomProperties file name ").append(tFullPropertyFileName).toString());
		File tFile = new File(tFullPropertyFileName);
		FileInputStream tPropertyStream = new FileInputStream(tFile);
		Properties tCustomProperties = new Properties();
		tCustomProperties.load(tPropertyStream);
		tPropertyStream.close();

        // Keys FromDir and ToDir give the source directory and the target root.
        FROM_DIR = tCustomProperties.getProperty("FromDir");
        System.out.println(new StringBuilder("FROM_DIR: ").append(FROM_DIR).toString());

		TO_DIR = tCustomProperties.getProperty("ToDir");
        System.out.println(new StringBuilder("TO_DIR: ").append(TO_DIR).toString());
	}

	/**
	 * Non-recursive: only regular files directly inside pDirectory are added and subdirectories
	 * are ignored; if pDirectory is not a directory the map stays empty.
	 */
	private void getFileList( File pDirectory ) {
		if (pDirectory.isDirectory()){
			String[] s1 = pDirectory.list();
			File tFile;
			for ( int i = 0; i < s1.length; i++ ){
				tFile = new File(new StringBuilder(pDirectory.getAbsolutePath()).append(File.separator).append(s1[i]).toString());
				if (tFile.isFile()){
					// The path is built from the directory's absolute path, so the bean holds an
					// absolute source path even when FromDir is relative.
					String tFullName = new StringBuilder(pDirectory.getAbsolutePath()).append(File.separator).append(tFile.getName()).toString();
					FromFileName.put(tFile.getName(), new FileBean(tFile.getName(), tFullName));
  		 		} 
  		 	}
  		 }
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal.
	private static String escapeSql(String pValue) {
		return String.valueOf((Object) pValue).replace("'", "''");
	}

	/**
	 * Builds two texts in one pass: each bean without an error adds an ISOFile and a Documents
	 * update, and each failed bean adds a line "name err--message.". Each output file is written
	 * only when its text is non-empty, and it replaces any earlier file of that name.
	 */
	public static void logResult(Map pFileBeans) {
		Iterator tIterFileName = pFileBeans.keySet().iterator();
		String tFileNameWithExtension = null;
		FileBean tFileBean;
		StringBuilder tCommands = new StringBuilder();
		StringBuilder tErrMsg = new StringBuilder();
		while (tIterFileName.hasNext()) {
			tFileNameWithExtension = (String)tIterFileName.next();
			tFileBean = (FileBean)pFileBeans.get(tFileNameWithExtension);
			if (tFileBean.getErrorMessage() == null) {
				// E.g. physicalName abc and ISOFile OID X1 give physicalName='abc.pdf' ... where
				// OID = 'X1'; escapeSql turns a quote such as O'Neil into O''Neil.
				tCommands.append("Update ISOFile set isConvert = 1,  extensionType='pdf', physicalName='" ).append(escapeSql(tFileBean.getPhysicalName())).append(".pdf' , requiredToConvertPDF = 1 where OID = '").append(escapeSql(tFileBean.getISOFileOID())).append("';\n");
				tCommands.append("Update Documents set requiredToConvertPDF = 1 where OID = '").append(escapeSql(tFileBean.getDocumentOID())).append("';\n");
			} else {
				tErrMsg.append(new StringBuilder(String.valueOf(tFileBean.getFileName())).append(" err--").append(tFileBean.getErrorMessage()).toString()).append(".\n");
			}
		}
		if (tCommands.length() > 0) {
			String tUpdateFileName = null;
			if (System.getProperty(PROPERTY_PATH_KEY_VALUE) != null){
				tUpdateFileName = new StringBuilder(System.getProperty(PROPERTY_PATH_KEY_VALUE)).append("/").append(OUT_SUBDIR).append("/").append("Update.sql").toString();
			}
			File tSQLFile = new File(tUpdateFileName);

			try {
				FileUtils.writeStringToFile(tSQLFile, tCommands.toString(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (tErrMsg.length() > 0) {
			String tErrorFileName = null;
			if (System.getProperty(PROPERTY_PATH_KEY_VALUE) != null){
				tErrorFileName = new StringBuilder(System.getProperty(PROPERTY_PATH_KEY_VALUE)).append("/").append(OUT_SUBDIR).append("/").append("Error.log").toString();
			}
			File tErrFile = new File(tErrorFileName);

			try {
				FileUtils.writeStringToFile(tErrFile, tErrMsg.toString(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * The order matters: getOIDInfo must fill docNo, version and physical name before archiveFile
	 * builds target paths, and logResult runs last so that copy failures are logged as errors
	 * rather than written as updates.
	 */
	private void organize()throws SQLException, IOException {
		this.getFileList(new File(FROM_DIR));
        System.out.println(new StringBuilder("ATTACHMENT: ").append(FromFileName.size()).append(" files.\n").toString());
        getOIDInfo();
        archiveFile();
		logResult(FromFileName);
	}

    /**
     * Each exception is stored as the bean's error message and the loop moves on, so one bad file
     * does not stop the others.
     */
    private void archiveFile(){
		Iterator tIterFileName = FromFileName.keySet().iterator();
		String tFileNameWithExtension = null;
		FileBean tFileBean;
		File tFilePath;
		File tNewFile;
		byte[] tFileData = null;
		FileInputStream tFileInputStream;
		BufferedOutputStream tBufferedOutputStream = null;
		while(tIterFileName.hasNext()) {
			tFileNameWithExtension = (String)tIterFileName.next();
			tFileBean = (FileBean)FromFileName.get(tFileNameWithExtension);
			if (tFileBean.getErrorMessage() == null) {
				try {
					tFilePath = new File(new StringBuilder(String.valueOf(TO_DIR)).append(File.separatorChar).append(tFileBean.getDocID()).toString());
					if(!tFilePath.isDirectory()){
						tFilePath.mkdirs();
					}
					// mkdirs creates the docNo level as well if needed, so the path is
					// ToDir/docNo/version.
					tFilePath = new File(new StringBuilder(String.valueOf(TO_DIR)).append(File.separatorChar).append(tFileBean.getDocID()).append(File.separatorChar).append(tFileBean.getVersion()).toString());
					if(!tFilePath.isDirectory()){
						tFilePath.mkdirs();
					}
					tFileInputStream = new FileInputStream(tFileBean.getFromFullFileName());
					tFileData = new byte[tFileInputStream.available()];
					tFileInputStream.read(tFileData);
					tFileInputStream.close();
					// E.g. docNo D-001, version 3, physicalName abc and extensionType doc give
					// ToDir/D-001/3/abc.doc.
					tNewFile = new File(new StringBuilder(String.valueOf(TO_DIR)).append(File.separatorChar).append(tFileBean.getDocID()).append(File.separatorChar).append(tFileBean.getVersion()).append(File.separatorChar).append(tFileBean.getPhysicalName()).append(".").append(tFileBean.getExtensionType()).toString());
					// An existing target file is left as it is, and the bean still counts as a
					// success.
					if (!tNewFile.isFile()) {
						tBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tNewFile));
						tBufferedOutputStream.write(tFileData);
						tBufferedOutputStream.close();
						tNewFile.setLastModified(System.currentTimeMillis());
					}
				} catch (Exception e) {
					tFileBean.setErrorMessage(e.getMessage());
				}
			}
		}
	}
	/**
	 * For each bean, the first query finds the NoCmDocument whose logicalName begins with the file
	 * name followed by a dot, and it must match exactly one row. The second query uses that OID as
	 * sourceFileOID to find the ISOFile row joined to its Documents row, and only the first row is
	 * used. Every failed check sets an error message and leaves the later fields unset.
	 */
	private void getOIDInfo() throws SQLException {
		StringBuilder tSQLSelectNoCmDocument = new StringBuilder();
		tSQLSelectNoCmDocument.append("Select OID, NoCmDocument.physicalName ");
		tSQLSelectNoCmDocument.append("from NoCmDocument ");
		tSQLSelectNoCmDocument.append("where logicalName like ? ");
		PreparedStatement tSelectNoCmDocumentPS = null;
		StringBuilder tSQLSelectISOFile = new StringBuilder();
		tSQLSelectISOFile.append("Select ISOFile.OID, ISOFile.physicalName, Documents.version, Documents.displayVersion, Documents.docNo, ISOFile.documentOID  ");
		tSQLSelectISOFile.append("from ISOFile ");
		tSQLSelectISOFile.append("inner join Documents on Documents.OID = ISOFile.documentOID  ");
		tSQLSelectISOFile.append("where ISOFile.sourceFileOID = ? ");
		PreparedStatement tSelectISOFilePS = null;
		try {
			tSelectNoCmDocumentPS = jdbcHelper.createSourcePrepareStatement(tSQLSelectNoCmDocument.toString(), false);

			tSelectISOFilePS = jdbcHelper.createSourcePrepareStatement(tSQLSelectISOFile.toString(), false);

			Iterator tIterFileName = FromFileName.keySet().iterator();

			String tFileNameWithExtension = null;
			String tFileName = null;
			FileBean tFileBean = null;
			ResultSet tNoCmDocumentRS = null;
			String tSourceFileOID = null;
			String tPhysicalName = null;
			int tExtensionBegin = 0;
			ResultSet tISOFileRS = null;
			while (tIterFileName.hasNext()) {
				tFileNameWithExtension = (String)tIterFileName.next();
				tFileBean = (FileBean)FromFileName.get(tFileNameWithExtension);
				tFileName = tFileBean.getFileName();
				System.out.println(new StringBuilder("FileName:").append(tFileName).toString());
				// E.g. file name report gives the pattern report.%; any % or _ in the name also
				// acts as a LIKE wildcard.
				tSelectNoCmDocumentPS.setString(1, new StringBuilder(String.valueOf(tFileName)).append(".%").toString());
				tNoCmDocumentRS = tSelectNoCmDocumentPS.executeQuery();
				tSourceFileOID =null;
				if(tNoCmDocumentRS.next()){
					tSourceFileOID = tNoCmDocumentRS.getString("OID");
					tFileBean.setNoCmDocumentOID(tSourceFileOID);
					tPhysicalName = tNoCmDocumentRS.getString("physicalName");
					// Strips the extension from the last dot, so abc.doc becomes abc, and a name
					// without a dot is kept whole.
					tExtensionBegin = tPhysicalName.lastIndexOf(".");
					if (tExtensionBegin >= 0) {
						tFileBean.setPhysicalName(tPhysicalName.substring(0, tExtensionBegin));
					} else {
						tFileBean.setPhysicalName(tPhysicalName);
					}
					// A second row means the match is ambiguous, and the file is marked as failed.
					if (tNoCmDocumentRS.next()) {
						tFileBean.setErrorMessage("Find more than one NoCmDocuments.");
					} else {
						tNoCmDocumentRS.close();
						tSelectISOFilePS.setString(1, tSourceFileOID);
						tISOFileRS = tSelectISOFilePS.executeQuery();
						if (tISOFileRS.next()) {
							if (!tISOFileRS.getString("displayVersion").equals(tFileBean.getDisplayVersion())) {
								tFileBean.setErrorMessage(new StringBuilder("DisplayVersion is different.").append(" DB is '").append(tISOFileRS.getString("displayVersion")).append("', fileName is '").append(tFileBean.getDisplayVersion()).append("'").toString());
							} else if (tISOFileRS.getString("physicalName").indexOf(tFileBean.getPhysicalName()) < 0) {
								tFileBean.setErrorMessage(new StringBuilder("PhysicalName is different.").append(" NoCmDocument is '").append(tFileBean.getPhysicalName()).append("', ISOFile is '").append(tISOFileRS.getString("physicalName")).append("'").toString());
							} else {
								tFileBean.setDocumentOID(tISOFileRS.getString("documentOID"));
								tFileBean.setISOFileOID(tISOFileRS.getString("OID"));
								tFileBean.setDocID(tISOFileRS.getString("docNo"));
								// The version is read as an int and stored as its decimal string,
								// which becomes a directory name.
								tFileBean.setVersion(Integer.toString(tISOFileRS.getInt("version")));
								tISOFileRS.close();
							}
						} else {
							tFileBean.setErrorMessage("Can not find ISOFile Record.");
						}
					}
				} else {
					tFileBean.setErrorMessage("Can not find NoCmDocument.");
				}
			}
		} catch (SQLException e) {
			System.out.println(new StringBuilder("Select NoCmDocument statement error.").append(e.getMessage()).toString());
			// The exception is thrown again so main rolls back; both statements are still released
			// in finally.
			throw e;
		} finally {
			JDBCHelper.releaseStatement(tSelectNoCmDocumentPS);
			JDBCHelper.releaseStatement(tSelectISOFilePS);
		}
	}
	/**
	 * Takes whole hours, then minutes, then seconds, dropping the leftover milliseconds and
	 * zero-padding each part to two digits. E.g. 3,725,400 ms gives 1 h and a remainder of
	 * 125,400, then 2 min and a remainder of 5,400, then 5 s, so the result is "01:02:05". Hours
	 * above 99 print with more digits.
	 */
	private String tranTime(long pMinSecond) {
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond/(1000*60*60);
		tMinSecond = tMinSecond - tHours*1000*60*60;
		long tMinutes = tMinSecond/(1000*60);
		tMinSecond = tMinSecond - tMinutes*1000*60;
		long tSeconds = tMinSecond/1000;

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
