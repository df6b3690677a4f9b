/*
 * Finds files and folders under an ISO PDF tree and an ISO source tree that no database document
 * row accounts for, and deletes them. delete() first walks both trees with getFileList, filling
 * four shared sets with absolute file and folder paths. It then reads every document row and,
 * through compareFileWithDB and compareFolderWithDB, removes from those sets each path that
 * matches the row's expected location. Whatever is left in the sets is passed to killFileOrDir.
 * main must run loadCustomProperties before delete so that the two root paths are set before the
 * walk.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class CleanISODumyFile {

	/** ISO PDF 路径*/
	private String ISOPrefix = "D:\\DOCServer_BAK990811\\ISO";

	/** ISO SOURCE 路径*/
	private String ISOSourcePrefix = "D:\\DOCServer_BAK990811\\ISOSOURCE";

	/** ISO PDF 文件FullPathName，用于比较*/
	private Set ISOPDFFileName = new HashSet();

	/** ISO SOURCE 文件FullPathName，用于比较*/
	private Set ISOSOURCEFileName = new HashSet();

	/** ISO PDF 文件夹*/
	private Set ISOPDFDir = new HashSet();

	/** ISO SOURCE 文件夹*/
	private Set ISOSOURCEDir = new HashSet();

	/** JDBCHelper 用于操作数据库*/
	private JDBCHelper jdbcHelper = null;

	/**
	 * 创建一个JDBCHelper
	 * @return JDBCHelper
	 */
	private static JDBCHelper getJDBCHelper(String pFileName)
			throws FileNotFoundException, IOException {
		// 读取配置文件
		return new JDBCHelper(pFileName);
	}

	/**
	 * Constructor
	 */
	public CleanISODumyFile(JDBCHelper pJDBCHelper) {
		// 赋jdbcHelper的值
		this.jdbcHelper = pJDBCHelper;
	}

	/**
	 * 主程序入口
	 * @param args String[] args[0] 数据库配置文件；args[1] 日志配置文件
	 */
	public static void main(String[] args) {
		// Stays null if the database properties file cannot be read, and main then returns before
		// any work is done.
		JDBCHelper tJDBCHelper = null;
		// 读取配置文件
		String tDBPropertiesFile = null;
		// 读取日志配置文件
		String tCustomPropertiesFile = null;
		// Only the first two arguments are used; any further ones are printed and ignored.
		for (int i = 0; i < args.length; i++) {
			System.out.println("Parameter " + i + " : " + args[i]);
			if (i == 0) {
				// 将主程序入参第1个赋给tDBPropertiesFile
				tDBPropertiesFile = args[i];
			} else if (i == 1) {
				// 将主程序入参第2个赋给tCustomPropertiesFile
				tCustomPropertiesFile = args[i];
			}
		}
		try {
			// 创建JDBCHelper
			tJDBCHelper = getJDBCHelper(tDBPropertiesFile);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0]
                       + " not found, please add this file.");
		} catch (IOException e) {
			System.out.println("Connection File " + args[0]
                               + " not loaded, please check format of this file.");
		}
		// 没有数据库连接则无法继续
		if (tJDBCHelper == null) {
			return;
		}
		CleanISODumyFile tCleanISODumyFile = new CleanISODumyFile(tJDBCHelper);
		try {
			// 开始时间，单位毫秒
			long tBeginTime = System.currentTimeMillis();
			// The root paths must be loaded before delete() walks the trees, or the built-in
			// defaults are scanned.
			tCleanISODumyFile.loadCustomProperties(tCustomPropertiesFile);
			// 禁止自动提交
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			tCleanISODumyFile.delete();
			// 数据库提交
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e1) {
				System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
			// 结束时间，单位毫秒
			long tEndTime = System.currentTimeMillis();
			// Despite its name, this value is in milliseconds, which is the unit tranTime expects.
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println("Spent " + tCleanISODumyFile.tranTime(tSpentSeconds)
					+ " to notice .");
		} catch (SQLException e) {
			System.out.println(
					"SQLException " + e.getMessage());
			try {
				// Reached when delete() rethrows a query failure, so nothing is deleted from disk
				// on that path.
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Load custom properties error.ErrMsg:"
					+ e.getMessage());
		} finally {
			// 释放资源
			tJDBCHelper.releaseResource();
		}
	}// 主程序结束

	/**
	 * 读取自定义配置文件: ISO PDF 路径(ISODir)和 ISO SOURCE 路径(ISOSourceDir)
	 * @param pFileName String archive.home/conf 下的文件名
	 */
	private void loadCustomProperties(String pFileName) throws FileNotFoundException, IOException {
		String tFullPropertyFileName = pFileName;
		// When archive.home is set, the argument is treated as a file name inside its conf folder;
		// otherwise it is used as a path as given.
		if (System.getProperty("archive.home") != null) {
			tFullPropertyFileName = System.getProperty("archive.home") + "/" + "conf" + "/" + pFileName;
		}
		System.out.println("loadCustomProperties file name " + tFullPropertyFileName);
		Properties tCustomProperties = new Properties();
		FileInputStream tPropertyStream = new FileInputStream(new File(tFullPropertyFileName));
		tCustomProperties.load(tPropertyStream);
		tPropertyStream.close();
		// If the ISODir or ISOSourceDir key is missing, the built-in default path is kept.
		ISOPrefix = tCustomProperties.getProperty("ISODir", ISOPrefix);
		ISOSourcePrefix = tCustomProperties.getProperty("ISOSourceDir", ISOSourcePrefix);
		System.out.println("ISODir: " + ISOPrefix + ", ISOSourceDir: " + ISOSourcePrefix);
	}

	/**
	 * 读取文件文件夹信息
	 * @param pDirectory File
	 * @param pType int 0-> PDF，1->SOURCE
	 */
	private void getFileList(File pDirectory, int pType) {
		// 如果是文件夹,遍历
		if (pDirectory.isDirectory()) {
			String[] tNames = pDirectory.list();
			for (int i = 0; i < tNames.length; i++) {
				// 建立文件
				File tFile = new File(pDirectory.getAbsolutePath() + File.separator
						+ tNames[i]);
				if (tFile.isFile()) {
					if (pType == 0) {
						ISOPDFFileName.add(pDirectory.getAbsolutePath() + File.separator
								+ tFile.getName());
					} else {
						ISOSOURCEFileName.add(pDirectory.getAbsolutePath()
								+ File.separator + tFile.getName());
					}
				} else {
					// Any entry that is not a plain file is recorded as a folder and walked in
					// turn, so the whole tree is flattened into the sets.
					if (pType == 0) {
						ISOPDFDir.add(pDirectory.getAbsolutePath() + File.separator
								+ tFile.getName());
					} else {
						ISOSOURCEDir.add(pDirectory.getAbsolutePath() + File.separator
								+ tFile.getName());
					}
					getFileList(tFile, pType);
				}
			}
		}
	}

	/**
	 * 比较文件和数据库是否对应
	 * @param pDBDataFullPath String
	 * @param pType int,0->PDF 1->Source
	 * @return boolean true->找到对应文件 false->没有对应文件
	 */
	private boolean compareFileWithDB(String pDBDataFullPath, int pType) {
		Iterator tIterFileName = null;
		if (pType == 0)
			tIterFileName = ISOPDFFileName.iterator();
		else
			tIterFileName = ISOSOURCEFileName.iterator();
		String tFileName = null;
		boolean tRtn = false;
		while (tIterFileName.hasNext()) {
			tFileName = (String) tIterFileName.next();
			// 判断从数据库查出的字符串,是否在文件路径中
			if (tFileName.startsWith(pDBDataFullPath)) {
				tRtn = true;
				if (pType == 0)
					ISOPDFFileName.remove(tFileName);
				else
					ISOSOURCEFileName.remove(tFileName);
				// Breaking right after the remove means the iterator is never advanced again, so
				// the set is not read after it has been changed.
				break;
			}
		}
		return tRtn;
	}

	/**
	 * 比较文件夹和数据库是否对应
	 * @param pDBDataFullPath String
	 * @param pType int,0->PDF 1->Source
	 * @return boolean true->找到对应文件夹 false->没有对应文件夹
	 */
	private boolean compareFolderWithDB(String pDBDataFullPath, int pType) {
		Iterator tIterFileName = null;
		if (pType == 0)
			tIterFileName = ISOPDFDir.iterator();
		else
			tIterFileName = ISOSOURCEDir.iterator();
		String tFileName = null;
		boolean tRtn = false;
		while (tIterFileName.hasNext()) {
			tFileName = (String) tIterFileName.next();
			if (tFileName.startsWith(pDBDataFullPath)) {
				tRtn = true;
				if (pType == 0)
					ISOPDFDir.remove(tFileName);
				else
					ISOSOURCEDir.remove(tFileName);
				break;
			}
		}
		return tRtn;
	}

	/**
	 * 主处理方法
	 */
	private void delete() throws SQLException {
		List tPDFLostLog = new ArrayList();
		List tSourceLostLog = new ArrayList();

		// All four sets must be filled before the query runs, because each row removes matched
		// entries from them.
		getFileList(new File(ISOPrefix), 0);
		getFileList(new File(ISOSourcePrefix), 1);
		System.out.println("ISO PDF " + ISOPDFFileName.size() + " files.\n");
		System.out.println("ISO Source " + ISOSOURCEFileName.size()
				+ " files.\n");
		System.out.println("ISO PDF Folder " + ISOPDFDir.size() + " files.\n");
		System.out.println("ISO Source Folder " + ISOSOURCEDir.size()
				+ " files.\n");
		// 查询SQL拼装
		String tSQLSelectDoc = null;
		// 文件数据
		tSQLSelectDoc = "Select Documents.OID, ISODocCmItem.id, Documents.version, ISOFile.physicalName "
				+ " from ISODocCmItem, Documents, ISOFile  "
				+ " where ISODocCmItem.OID = Documents.containerOID and "
				+" Documents.OID = ISOFile.documentOID "
				+ "  order by ISODocCmItem.id, Documents.version ";
		// 查询文件statement
		PreparedStatement tSelectDocPreparedStat = null;
		int tCount = 0;
		int tPDFExistCount = 0;
		int tSourceExistCount = 0;
		int tPDFFolderExistCount = 0;
		int tSourceFolderExistCount = 0;
		try {
			tSelectDocPreparedStat = jdbcHelper.createSourcePrepareStatement(
					tSQLSelectDoc, false);
			// 执行查询
			ResultSet tDocRS = tSelectDocPreparedStat.executeQuery();
			String tPath = null;
			String tPhysicalName = null;
			// For each row, one PDF file, one source file and at most one folder in each tree are
			// matched and taken off the delete lists.
			while (tDocRS.next()) {
				tCount++;
				// physicalName字段的值
				tPhysicalName = tDocRS.getString("physicalName");
				// 检查截去physicalName中的后缀名
				if (tPhysicalName == null || "".equals(tPhysicalName.trim())) {
					System.out.println("Document's (OID:" + tDocRS.getString("OID")
							+ ")" + " PhysicalName is null.");
				} else {
					// 存在“.”,表示有后缀名
					int tIndexOfSeparateString = 0;
					// “.”的位置
					tIndexOfSeparateString = tPhysicalName
							.indexOf(".");
					// The name is cut at the first dot, so a.b.pdf becomes a. A name with no dot
					// is kept whole.
					if (tIndexOfSeparateString > -1)
						tPhysicalName = tPhysicalName.substring(0,
								tIndexOfSeparateString);
				}
				// Path存储路径
				tPath = File.separator + tDocRS.getString("id") + File.separator
						+ tDocRS.getInt("version");
				// A null physicalName is joined into this string as the text null.
				boolean tRtn = compareFileWithDB(ISOPrefix + tPath + File.separator
						+ tPhysicalName, 0);
				if (tRtn)
					tPDFExistCount++;
				else
					tPDFLostLog.add(ISOPrefix + tPath + File.separator
							+ tPhysicalName + " not exist in PDF folder.");
				tRtn = compareFileWithDB(ISOSourcePrefix + tPath + File.separator
						+ tPhysicalName, 1);
				if (tRtn)
					tSourceExistCount++;
				else
					tSourceLostLog.add(ISOSourcePrefix + tPath + File.separator
							+ tPhysicalName + " not exist in SOURCE folder.");
				// The folder result only affects the counter; nothing is logged when no folder
				// matches.
				tRtn = compareFolderWithDB(ISOPrefix + tPath
						+ File.separator, 0);
				if (tRtn)
					tPDFFolderExistCount++;
				tRtn = compareFolderWithDB(ISOSourcePrefix + tPath
						+ File.separator, 1);
				if (tRtn)
					tSourceFolderExistCount++;
			}
			tDocRS.close();
			tSelectDocPreparedStat.close();
		} catch (SQLException e) {
			System.out.println("Select ISODocCmItem、Documents statement error."
					+ e.getMessage());
			// The failure is rethrown so that main rolls back. The finally block still releases
			// the statement, and no deletion takes place.
			throw e;
		} finally {
			JDBCHelper.releaseStatement(tSelectDocPreparedStat);
		}

		for (int i = 0; i < tPDFLostLog.size(); i++) {
			System.out.println(tPDFLostLog.get(i));
		}
		for (int i = 0; i < tSourceLostLog.size(); i++) {
			System.out.println(tSourceLostLog.get(i));
		}
		System.out.println("DB Docs:" + tCount + "\n");
		System.out.println("PDFExistCount:" + tPDFExistCount + "\n");
		System.out.println("SourceExistCount:" + tSourceExistCount + "\n");
		System.out.println("PDFDirExistCount:" + tPDFFolderExistCount + "\n");
		System.out
				.println("SourceDirExistCount:" + tSourceFolderExistCount
						+ "\n");

		// By this point the sets hold only paths that no row matched; these counts are how many
		// the loops below will try to remove.
		System.out.println("Will kill PDFCount:" + ISOPDFFileName.size()
				+ " files.\n");
		System.out.println("Will kill SourceCount:" + ISOSOURCEFileName.size()
				+ " files.\n");
		System.out.println("Will kill PDFDirCount:" + ISOPDFDir.size()
				+ " folders.\n");
		System.out.println("Will kill SourceDirCount:" + ISOSOURCEDir.size()
				+ " folders.\n");
		// Files are deleted before folders, so a folder emptied by these loops can then be
		// removed. Folders are visited in set order, however, so a parent reached before its child
		// still holds that child and is skipped.
		Iterator tIterFileName = ISOPDFFileName.iterator();
		while(tIterFileName.hasNext()){
			killFileOrDir((String)tIterFileName.next());
		}
		tIterFileName = ISOSOURCEFileName.iterator();
		while(tIterFileName.hasNext()){
			killFileOrDir((String)tIterFileName.next());
		}
		tIterFileName = ISOPDFDir.iterator();
		while(tIterFileName.hasNext()){
			killFileOrDir((String)tIterFileName.next());
		}
		tIterFileName = ISOSOURCEDir.iterator();
		while(tIterFileName.hasNext()){
			killFileOrDir((String)tIterFileName.next());
		}
	}
	
	/**
	 * 删除File或Dir
	 * @param pName String
	 */
	private void killFileOrDir(String pName){
		File tFile = new File(pName);
		if (!tFile.exists()) {
		      System.out.println(
		        "Delete: no such file or directory: " + pName);
		      return;
		}

		    if (!tFile.canWrite()) {
		      System.out.println("Delete: write protected: "
		        + pName);
		      return;
		    }

		    // If it is a directory, make sure it is empty
		    if (tFile.isDirectory()) {
		      String[] tFiles = tFile.list();
		      if (tFiles.length > 0){
					// A folder that is not empty is left in place without any message.
					return;
		      }
		    }

		    // Attempt to delete it
		    boolean success = tFile.delete();

		    if (!success){
		    	System.out.println("Delete: deletion failed: "+ pName);
		    }
	}

	/**
	 * 时间转换，毫秒转成时分秒
	 * @param pMinSecond
	 * @return
	 */
	private String tranTime(long pMinSecond) {
		long tMinSecond = pMinSecond;
		// 小时数
		long tHours = tMinSecond / (60 * 60 * 1000);
		tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;
		// 分钟数
		long tMinutes = tMinSecond / (60 * 1000);
		tMinSecond = tMinSecond - tMinutes * 1000 * 60;
		// 秒数
		long tSeconds = tMinSecond / 1000;

		StringBuffer tTime = new StringBuffer();
		// Hours are not capped, so 100 or more hours print with three or more digits.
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

		// The milliseconds left after whole seconds are dropped, not rounded.
		if (tSeconds < 10)
			tTime.append("0").append(tSeconds);
		else
			tTime.append(tSeconds);
		return tTime.toString();
	}
}
