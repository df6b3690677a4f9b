/*
 * Opens a source connection from the properties file named in args[0] and prints the OID of every
 * ActivityDefinition row whose containerOID equals one fixed value. main turns off auto-commit on
 * the source connection only, runs query and then commits. If query throws SQLException it rolls
 * back instead, and the helper is released in finally with a false argument.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TestJDBCDriver {
	private Timestamp beforeDate = null;
	private Timestamp afterDate = null;
	private JDBCHelper jdbcHelper = null;
	
	public TestJDBCDriver(JDBCHelper pJDBCHelper) {
		this.jdbcHelper = pJDBCHelper;
	}

	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		String tDBPropertiesFile = null;
		tDBPropertiesFile = args[0];
		try {
			tJDBCHelper = TestJDBCDriver.getJDBCHelper(tDBPropertiesFile);
		} catch (FileNotFoundException e) {
			System.out.println(new StringBuilder().append("Connection File ")
					.append(args[0])
					.append(" not found, please add this file.").toString());
		} catch (IOException e) {
			System.out
			.println(new StringBuilder()
					.append("Connection File ")
					.append(args[0])
					.append(" not loaded, please check format of this file.")
					.toString());
		}
		if (tJDBCHelper == null) {
			return;
		}
		
		TestJDBCDriver tTestJDBCDriver = new TestJDBCDriver(tJDBCHelper);
		try {
			long tBeginTime = System.currentTimeMillis();
			// Auto-commit is switched off inside the try, so a failure here goes to the same catch
			// as a query failure and leads to a rollback.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			tTestJDBCDriver.query();
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e) {
				System.out.println(new StringBuilder()
						.append("Commit Error.ErrMsg : ")
						.append(e.getMessage()).toString());
			}			
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
		} catch (SQLException e) {
			System.out.println(new StringBuilder().append("SQLException ")
					.append(e.getMessage()).toString());
			try {
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally {
			tJDBCHelper.releaseResource(false);
		}
	}

	/**
	 * Prepares the select through createSourcePrepareStatement with false as its second argument.
	 * A preparation failure is printed together with the SQL text and rethrown to main, which then
	 * rolls back.
	 */
	private void query() throws SQLException {
		StringBuilder tSQLSelectProcessDefinition = new StringBuilder();
		tSQLSelectProcessDefinition.append("Select * from ActivityDefinition where containerOID = ? ");

		PreparedStatement tSelectActivityDefinitionPreparedStat = null;

		try {
			tSelectActivityDefinitionPreparedStat = this.jdbcHelper
					.createSourcePrepareStatement(tSQLSelectProcessDefinition
							.toString(), false);
		} catch (SQLException e) {
			System.out
					.println(new StringBuilder()
							.append("select ProcessDefinition statement error.SQL: ")
							.append(tSQLSelectProcessDefinition.toString())
							.append(".\n ErrMsg:").append(e.getMessage())
							.toString());
			throw e;
		}

		ResultSet tActivityDefinitionOIDRS = null;
		// Parameter 1 binds containerOID; each matching row prints one OID line, and no match
		// prints nothing.
		tSelectActivityDefinitionPreparedStat.setString(1, "008df82fc96410048568f410e305f981");
		tActivityDefinitionOIDRS = tSelectActivityDefinitionPreparedStat.executeQuery();
		
		while (tActivityDefinitionOIDRS.next()) {
			System.out.println(new StringBuilder().append("OID: ").append(tActivityDefinitionOIDRS.getString("OID")).toString());
		}
		
		tActivityDefinitionOIDRS.close();
		tSelectActivityDefinitionPreparedStat.close();
	}

	private static JDBCHelper getJDBCHelper(String pFileName)
			throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}
}
