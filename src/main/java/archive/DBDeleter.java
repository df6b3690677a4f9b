/*
 * Runs a list of SQL statements read from a file against the source connection of a JDBCHelper and
 * prints how long each statement and the whole run took. main builds the helper from the
 * connection file in args[0], turns off auto-commit, and calls loadSQL with args[1] to fill
 * deleteSQL. It then calls runDeleteSQL, which executes and commits each statement in turn.
 * loadSQL must run before runDeleteSQL, because a null deleteSQL makes runDeleteSQL throw and main
 * then rolls back.
 */
package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;

public class DBDeleter {
	
	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	private static final String SUBDIR = "conf";
	
	private JDBCHelper jdbcHelper = null;
	/**
	 * Statements from the file, split at ';'. This is null when the file cannot be read or is
	 * blank, and runDeleteSQL then throws.
	 */
	private String [] deleteSQL = null;
	
	public DBDeleter(JDBCHelper pJDBCHelper){
		this.jdbcHelper = pJDBCHelper;
	}
	
	public static void main(String[] args){
		
		JDBCHelper tJDBCHelper = null;
		
		try {
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println(new StringBuilder("Connection File ").append(args[0])
					.append(" not found, please add this file.").toString());
		} catch (IOException e) {
			System.out.println(new StringBuilder("Connection File ").append(args[0])
					.append(" not loaded, please check format of this file.").toString());
		}
		if (tJDBCHelper == null) {
			return;
		}
		
		try {
			// With auto-commit off, the commit and rollback calls below take effect. If this
			// fails, the error is only printed and the run goes on.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println(
					new StringBuilder("SQLException ").append(e.getMessage()).toString());
		}
		
		DBDeleter tDBDeleter = new DBDeleter(tJDBCHelper);
		// With no second argument, deleteSQL stays null, so runDeleteSQL throws and the rollback
		// branch runs.
		if(args.length > 1){
			tDBDeleter.loadSQL(args[1]);
		}
		
		try {
			long tBeginTime = System.currentTimeMillis();
			tDBDeleter.runDeleteSQL();
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e1) {
				System.out.println(new StringBuilder("Commit Error.")
					.append("ErrMsg : ").append(e1.getMessage()).toString());
			}
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println(
					new StringBuilder("Spent ").append(tDBDeleter.tranTime(tSpentSeconds))
					.append(" to backup data.").toString());
		} catch (SQLException e) {
			System.out.println(
					new StringBuilder("SQLException ").append(e.getMessage()).toString());
			try {
				// Each statement was already committed in runDeleteSQL, so this only undoes
				// uncommitted work from the statement that failed.
				tJDBCHelper.getSourceConnection().rollback();
				System.out.println("Source and dest rollback.");
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally {
			tJDBCHelper.releaseResource();
		}
	}
	
	private static JDBCHelper getJDBCHelper(String pFileName)
			throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}
	
	private void loadSQL(String pFileName){
		
		String tFullFileName = pFileName;
		// With archive.home set to /opt/a and the name del.sql, the path becomes
		// /opt/a/conf/del.sql. Without the property, the name is used as given.
		if(System.getProperty(PROPERTY_PATH_KEY_VALUE)!=null){
			tFullFileName = new StringBuilder(System.getProperty(PROPERTY_PATH_KEY_VALUE)).append("/")
					.append(SUBDIR).append("/").append(pFileName).toString(); 
		}
		System.out.println(new StringBuilder("file name ").append(tFullFileName).toString());
		
		String tSQLs = null;
		try {
			File tFile = new File(tFullFileName);
			tSQLs = FileUtils.readFileToString(tFile, "UTF-8");
		} catch (Exception e) {
			System.out.println(new StringBuilder("Read file error.")
				.append("ErrMsg:").append(e.getMessage()).toString());
		}
		
		if(tSQLs != null && !"".equals(tSQLs.trim())){
			// split drops trailing empty strings, so "A;B;" gives two statements, A and B.
			deleteSQL = tSQLs.trim().split(";");
		}else{
			deleteSQL = null;
		}
		
	}
	
	public void runDeleteSQL() throws SQLException {

		Statement tSourceStatement = null;

		tSourceStatement = jdbcHelper.createSourceStatement();
		if(deleteSQL == null){
			throw new SQLException("Can not load SQL file.");
		}
		
		// Each piece is trimmed, executed and committed on its own, with progress shown as
		// (i+1)/length, for example (2/5).
		for(int i = 0; i < deleteSQL.length; i++){
			System.out.println(new StringBuilder("SQL:").append(deleteSQL[i].trim())
					.append("(").append(i+1).append("/").append(deleteSQL.length).append(")").toString());
			long tBeginTime = System.currentTimeMillis();
			tSourceStatement.executeUpdate(deleteSQL[i].trim());
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			// Committing per statement keeps earlier statements in place even if a later one
			// fails.
			jdbcHelper.getSourceConnection().commit();
			System.out.println(new StringBuilder("Spent ").append(tranTime(tSpentSeconds))
					.append(" to excute:").append(deleteSQL[i].trim()).toString());
		}			
	}
	
	/**
	 * Converts milliseconds to zero-padded HH:MM:SS, dropping any partial second. Hours are not
	 * wrapped at 24. For 3,725,000 ms: 1 hour leaves 125,000, 2 minutes leave 5,000, 5 seconds
	 * gives "01:02:05".
	 */
	private String tranTime(long pMinSecond) {
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / (1000L * 60L * 60L);
		tMinSecond = tMinSecond - (tHours * 1000L * 60L * 60L);
		long tMinutes = tMinSecond / (1000L * 60L);
		tMinSecond = tMinSecond - (tMinutes * 1000L * 60L);
		long tSeconds = tMinSecond / (1000L);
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
