/*
 * Reads database connection settings from the first argument and a SQL script name from the
 * second. It splits the script on semicolons and sends every piece as one batch on the destination
 * connection. Auto-commit is turned off on both the source and destination connections. On success
 * both are committed, and on SQLException both are rolled back. Without a second argument the
 * connections are opened but no script is run.
 */
package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;

public class ReIndex {	


	/**
	 * When this system property is set, the script name is resolved under its conf subdirectory
	 * instead of being used as given.
	 */
	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

	private static final String SUBDIR = "conf";

	/**
	 * loadTableName fills this array, and run depends on it having been called first.
	 */
	private String[] SQL = null;

	private JDBCHelper jdbcHelper = null;
	
	public ReIndex(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}

	/**
	 * 中间参数，应该是包括连接数据库所需要的东西
	 * @param args
	 */
	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		
		try {
			// A first argument is required, since it is read without a length check.
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0] + " not found, please add this file.");
		} catch (IOException e) {
			System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
		}
		if (tJDBCHelper == null) {
			return;
		}
		
		try {
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			tJDBCHelper.getDesConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());
		}

		ReIndex tReIndex = new ReIndex(tJDBCHelper);
		
		// Run only when an SQL file name is given.

		if (args.length > 1) {
			
			// An unreadable or blank script throws a RuntimeException that is not caught here, so
			// main ends before run.
			tReIndex.loadTableName(args[1]);
			
			try {
				long tBeginTime = System.currentTimeMillis();

				tReIndex.run();

				try {
					tJDBCHelper.getSourceConnection().commit();
					tJDBCHelper.getDesConnection().commit();
				} catch (SQLException e) {
					System.out.println("Commit Error.ErrMsg : " + e.getMessage());
				}

				long tEndTime = System.currentTimeMillis();

				long tSpentSeconds = tEndTime - tBeginTime;

				System.out.println("Spent " + tReIndex.tranTime(tSpentSeconds) + " to backup data.");

			} catch (SQLException e) {
				System.out.println("SQLException " + e.getMessage());
				try {
					tJDBCHelper.getSourceConnection().rollback();
					tJDBCHelper.getDesConnection().rollback();
					System.out.println("Source and dest rollback.");
				} catch (SQLException e1) {
					System.out.println("Rollback Error.");
				}

			} finally {
				tJDBCHelper.releaseResource();
			}

		}
		

	}

	private void run() throws SQLException {
		
		Statement tDestStatement = null;
		tDestStatement = jdbcHelper.createDesStatement();
		//add each sql statement to the batch
		for (int i = 0;i < SQL.length; i ++) {
			// Each piece is trimmed before it is added; an empty piece, as between ";;", is still
			// added to the batch.
			System.out.println(i + ": " + SQL[i].trim());
			tDestStatement.addBatch(SQL[i].trim());
		}
		System.out.println("Total excute " + SQL.length + " statement(s).");

		// If any statement in the batch fails, the SQLException reaches main, which rolls back
		// both connections.
		tDestStatement.executeBatch();	

		JDBCHelper.releaseStatement(tDestStatement);
	}

	/**
	 * 读取SQL文件
	 * @param pFileName
	 */
	private void loadTableName(String pFileName) {
		
		String tFullFileName = pFileName;
		
		if (System.getProperty(ReIndex.PROPERTY_PATH_KEY_VALUE) != null) {
			  
			// For example, with archive.home set to H and the name x.sql, the path becomes
			// H/conf/x.sql.
			tFullFileName = System.getProperty(ReIndex.PROPERTY_PATH_KEY_VALUE) + "/" + SUBDIR + "/" + pFileName;
			
		}
		System.out.println("file name " + tFullFileName);
		
		String tSQL = null;
		
		// load sql file
		try {
			File tFile = new File(tFullFileName);
			tSQL = FileUtils.readFileToString(tFile, "UTF-8");		
			
		} catch (Exception e) {
			// A read failure is only logged and leaves tSQL null, which the check below turns into
			// an exception.
			System.out.println("Read file error.ErrMsg:" + e.getMessage());
		}
		
		if (tSQL == null || "".equals(tSQL.trim())) {
			throw new RuntimeException("Can not load SQL file.");
		}
		// Splitting happens at every semicolon, including one inside a quoted literal. Trailing
		// empty pieces are dropped by split, so "a;b;" yields two statements.
		SQL = tSQL.trim().split(";");
	}
	
	
	
	/**
	 * 从配置文件读数据库连接信息 
	 */
	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}

	 //显示所用的时间
    private String tranTime( long pMinSecond ) {
    	// Converts milliseconds to zero-padded HH:MM:SS; for example 59,999 ms gives "00:00:59",
    	// because leftover milliseconds are dropped.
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
