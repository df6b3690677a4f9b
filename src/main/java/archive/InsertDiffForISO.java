package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.sql.CLOB;

/** 可以实现從source -> des的資料傳送, 不是直接全搬 , 而是會對傳的過程進行判斷 */

public class InsertDiffForISO {

	// For resource property
	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

	private static final String SUBDIR = "conf";

	// JDBC helper
	private JDBCHelper jdbcHelper = null;
	private List tempClobs = new ArrayList();

	// Hold the insert column names, filled by generateInsertString() and
	// used to set the insert parameters
	private List insertColumnName = new ArrayList();

	// Hold the update column name
	private List updateColumnName = new ArrayList();

	// Define general table list
	public static final String[] syncTable = { "AccessRightEntity", "AllUserUnit", "CustomAccessRight", "DefAccessRight", "DeployDocServer", "DeployedUnit",
			"ReadingRecord", "DocAcsRightRecord", "DocCategory", "DocDraft", "Documents", "ISOWatermarkPattern", "ISODocCmItem", "ISODocLevel", "ISODocType",
			"ISOClause", "ISOFile", "RelatedUnit", "SecurityLevel", "ISOAuthorityGroup", "ISOPaperRecord", "SnGenRule", "ISOTracingData", "VettingRecord",
			"VettingType", "ISOFilePolicy", "ISOFilePolicyMAC", "ISOFilePolicyUnit", "Doc_RelatedUnit", "Doc_DeployedUnit", "DocCmItem_RefDoc", "DocCmItem_AccessRight",
			"DocCmItem_Category", "DocCmItem_ISODocLevel", "Doc_Clause", "Doc_Level", "DocCmItem_ISOFilePolicy" };

	/**
	 * Constructor
	 */
	public InsertDiffForISO(JDBCHelper pJDBCHelper) {
		this.jdbcHelper = pJDBCHelper;
	}

	/**
	 * Main
	 *
	 * @param args
	 *            args[0] is the connection config file
	 */

	public static void main(String[] args) {
		// Get JDBC helper
		JDBCHelper tJDBCHelper = null;
		try {
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0] + " not found, please add this file.");
			return;
		} catch (IOException e) {
			System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
			return;
		}

		// Set auto-commit false on source and des
		try {
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			tJDBCHelper.getDesConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());
		}

		InsertDiffForISO tInsertDiff = new InsertDiffForISO(tJDBCHelper);

		try {
			long tBeginTime = System.currentTimeMillis();

			System.out.println("1");
			// 1. Update general tables
			tInsertDiff.syncTable();
			tInsertDiff.syncNoCmDocumentTable();
			System.out.println("2");

			try {
				tJDBCHelper.getSourceConnection().commit();
				tJDBCHelper.getDesConnection().commit();
			} catch (SQLException e) {
				System.out.println("Commit Error." + "ErrMsg : " + e.getMessage());
			}

			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println("Spent " + tInsertDiff.tranTime(tSpentSeconds) + " to backup data.");

		} catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());

			// Rollback
			try {
				tJDBCHelper.getSourceConnection().rollback();
				tJDBCHelper.getDesConnection().rollback();
				System.out.println("Source and dest rollback.");
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally {
			// release resource
			tJDBCHelper.releaseResource();
		}
	}

	/**
	 * Get jdbc helper from input config file
	 */
	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {

		return new JDBCHelper(pFileName);

	}

	/**
	 * Sync general table
	 */
	public void syncTable() throws SQLException {
		// Query SQL
		StringBuffer tStringBuffer = new StringBuffer();
		tStringBuffer.append("select * from ");
		StringBuffer tSQL = new StringBuffer();

		Statement tSourceStatement = null;

		tSourceStatement = jdbcHelper.createSourceStatement();

		ResultSet tSourceRSet = null;

		// Loop for syncTable array
		for (int i = 0; i < syncTable.length; i++) {
			System.out.println("Sync general table, name " + syncTable[i].trim() + "(" + (i + 1) + "/" + syncTable.length + ")");
			tSQL = new StringBuffer();
			tSQL = tSQL.append(tStringBuffer).append(syncTable[i].trim());
			tSourceRSet = tSourceStatement.executeQuery(tSQL.toString());
			syncToDestData(tSourceRSet, syncTable[i].trim());
			tSourceRSet.close();
		}
	}

	private void syncToDestData( ResultSet pSourceResultSet, String pTableName ) throws SQLException {
		ResultSetMetaData tMeta = pSourceResultSet.getMetaData();

		String tQuerySchemaString = "select * from " + pTableName + " where 1=2";

		Statement tDesSchema = jdbcHelper.createDesPrepareStatement(tQuerySchemaString);

		ResultSet tDesSchemaRS = ((PreparedStatement) tDesSchema).executeQuery();

		insertColumnName = null;

		// Generate insert sql string
		String tInsertSQLCommand = generateInsertString(tDesSchemaRS, pTableName);

		tDesSchemaRS.close();
		tDesSchema.close();

		PreparedStatement tInsertDes = jdbcHelper.createDesPrepareStatement(tInsertSQLCommand);
		List tPKs = new ArrayList();

		if ( pTableName.equals("Doc_RelatedUnit") ) {
			tPKs.add("DocOID");
			tPKs.add("UnitOID");
		} else if ( pTableName.equals("Doc_DeployedUnit") ) {
			tPKs.add("DocOID");
			tPKs.add("UnitOID");
		} else if ( pTableName.equals("DocCmItem_RefDoc") ) {
			tPKs.add("DocCmItemOID");
			tPKs.add("RefDocOID");
		} else if ( pTableName.equals("DocCmItem_AccessRight") ) {
			tPKs.add("DocCmItemOID");
			tPKs.add("AccessRightOID");
		} else if ( pTableName.equals("DocCmItem_Category") ) {
			tPKs.add("DocCmItemOID");
			tPKs.add("CategoryOID");
		} else if ( pTableName.equals("DocCmItem_ISODocLevel") ) {
			tPKs.add("DocCmItemOID");
			tPKs.add("ISODocLevelOID");
		} else if ( pTableName.equals("Doc_Clause") ) {
			tPKs.add("docOID");
			tPKs.add("clauseOID");
		} else if ( pTableName.equals("Doc_Level") ) {
			tPKs.add("upperDocOID");
			tPKs.add("lowerDocOID");
		} else if ( pTableName.equals("DocCmItem_ISOFilePolicy") ) {
			tPKs.add("DocCmItemOID");
			tPKs.add("ISOFilePolicyOID");
		} else {
			tPKs.add("OID");
		}
		StringBuilder tWhereCmd = new StringBuilder();
		tWhereCmd.append(" Where ");
		StringBuilder tCheckExist = new StringBuilder();
		tCheckExist.append("Select ");
		Iterator tIterPK = tPKs.iterator();
		int tCount = 0;
		String tPK = null;
		while ( tIterPK.hasNext() ) {
			tPK = (String) tIterPK.next();
			if ( tCount > 0 ) {
				tCheckExist.append(", ");
				tWhereCmd.append("and ");
			}
			tCheckExist.append(tPK);
			tWhereCmd.append(tPK);
			tWhereCmd.append(" = ? ");
			tCount++;
		}
		tCheckExist.append(" From ");
		tCheckExist.append(pTableName);
		tCheckExist.append(tWhereCmd);
		PreparedStatement tCheckDesPS = jdbcHelper.createDesPrepareStatement(tCheckExist.toString());
		ResultSet tCheckDestExistRS = null;
		String tColumnName = null;
		tCount = 0;
		// Loop for source rows
		while ( pSourceResultSet.next() ) {
			for (int i = 0; i < tPKs.size(); i++) {
				tCheckDesPS.setObject((i + 1), pSourceResultSet.getString((String) tPKs.get(i)));
			}
			tCheckDestExistRS = tCheckDesPS.executeQuery();
			if ( !tCheckDestExistRS.next() ) {
				for (int i = 0; i < insertColumnName.size(); i++) {
					tColumnName = (String) insertColumnName.get(i);
					setQueryParam(pSourceResultSet, tMeta, tInsertDes, tColumnName, (i + 1));

				}
				// Insert into Des
				tInsertDes.execute();
				JDBCHelper.releaseClobs(tempClobs);

			}
			tCheckDestExistRS.close();
		}
		tCheckDesPS.close();
		tInsertDes.close();
	}// Close syncToDestData(...)

	/**
	 * Sync NoCmDocument table
	 */
	public void syncNoCmDocumentTable() throws SQLException {
		// Query SQL
		StringBuffer tStringBuffer = new StringBuffer();
		tStringBuffer.append("select * from ");
		tStringBuffer.append("NoCmDocument where OID in (select sourceFileOID from ISOFile)");

		Statement tSourceStatement = null;

		tSourceStatement = jdbcHelper.createSourceStatement();

		ResultSet tSourceRSet = null;

		System.out.println("3");
		try {
			tSourceRSet = tSourceStatement.executeQuery(tStringBuffer.toString());
		} catch (SQLException e) {
			System.out.println("e:" + e.getMessage());
			throw e;
		}
		System.out.println("4");

		insertToNoCmDocumentData(tSourceRSet, "NoCmDocument");
		tSourceRSet.close();

	}// end syncNoCmDocumentTable

	/**
	 * Insert the source rows whose OID does not exist yet in the des table
	 */
	private void insertToNoCmDocumentData( ResultSet pSourceResultSet, String pTableName ) throws SQLException {
		System.out.println("Go1");

		ResultSetMetaData tMeta = pSourceResultSet.getMetaData();

		String tQuerySchemaString = "select * from " + pTableName + " where 1=2";

		Statement tDesSchema = jdbcHelper.createDesPrepareStatement(tQuerySchemaString);

		ResultSet tDesSchemaRS = ((PreparedStatement) tDesSchema).executeQuery();

		insertColumnName = null;

		// Generate insert sql string
		String tInsertSQLCommand = generateInsertString(tDesSchemaRS, pTableName);

		tDesSchemaRS.close();
		tDesSchema.close();
		System.out.println("tInsertSQLCommand :" + tInsertSQLCommand);

		PreparedStatement tInsertDes = jdbcHelper.createDesPrepareStatement(tInsertSQLCommand);

		List tPKs = new ArrayList();
		tPKs.add("OID");
		System.out.println("Go2");
		StringBuilder tWhereCmd = new StringBuilder();
		tWhereCmd.append(" Where ");
		StringBuilder tCheckExist = new StringBuilder();
		tCheckExist.append("Select ");
		Iterator tIterPK = tPKs.iterator();
		int tCount = 0;
		String tPK = null;
		while ( tIterPK.hasNext() ) {
			tPK = (String) tIterPK.next();
			if ( tCount > 0 ) {
				tCheckExist.append(", ");
				tWhereCmd.append("and ");
			}
			tCheckExist.append(tPK);
			tWhereCmd.append(tPK);
			tWhereCmd.append(" = ? ");
			tCount++;
		}
		tCheckExist.append(" From ");
		tCheckExist.append(pTableName);
		tCheckExist.append(tWhereCmd);
		PreparedStatement tCheckDesPS = jdbcHelper.createDesPrepareStatement(tCheckExist.toString());
		ResultSet tCheckDestExistRS = null;
		String tColumnName = null;
		tCount = 0;
		// Loop for rec(resultSet)
		while ( pSourceResultSet.next() ) {
			for (int i = 0; i < tPKs.size(); i++) {
				tCheckDesPS.setObject((i + 1), pSourceResultSet.getString((String) tPKs.get(i)));
			}
			tCheckDestExistRS = tCheckDesPS.executeQuery();
			if ( !tCheckDestExistRS.next() ) {
				for (int i = 0; i < insertColumnName.size(); i++) {
					tColumnName = (String) insertColumnName.get(i);
					setQueryParam(pSourceResultSet, tMeta, tInsertDes, tColumnName, (i + 1));

				}
				// Insert into Des
				tInsertDes.execute();
				JDBCHelper.releaseClobs(tempClobs);

			}
			tCheckDestExistRS.close();
		}
		tCheckDesPS.close();
		tInsertDes.close();
	}// Close insertToNoCmDocumentData(...)

	/**
	 * Generate the string of insert sql
	 *
	 * @param pResultSet
	 * @param pTableName
	 * @return String
	 * @throws SQLException
	 */
	private String generateInsertString( ResultSet pResultSet, String pTableName ) throws SQLException {

		// Get Meta of Result Set
		ResultSetMetaData tMeta = pResultSet.getMetaData();

		// Build insert SQL String
		String tQueryString = "insert into " + pTableName + "(";
		String tColumnName = null;
		insertColumnName = new ArrayList();

		for (int i = 1; i <= tMeta.getColumnCount(); i++) {

			tColumnName = tMeta.getColumnName(i);
			tQueryString = tQueryString + tColumnName;
			insertColumnName.add((i - 1), tColumnName);

			if ( i == tMeta.getColumnCount() ) {
				// do nothing
			} else {
				tQueryString = tQueryString + ",";
			}
		}

		tQueryString = tQueryString + ") values (";

		// Counting number of columns
		for (int i = 1; i <= tMeta.getColumnCount(); i++) {

			// Set all input param as ?
			tQueryString = tQueryString + "?";

			if ( i == tMeta.getColumnCount() ) {
				// do nothing
			} else {
				tQueryString = tQueryString + ",";
			}
		}
		tQueryString = tQueryString + ")";
		return tQueryString;
	}

	/**
	 * Set query parameter with column type
	 *
	 * @param pResultSet
	 * @param pMeta
	 * @param pQuery
	 * @param pColumnName
	 * @param pIndex
	 * @throws SQLException
	 */
	private void setQueryParam( ResultSet pResultSet, ResultSetMetaData pMeta, PreparedStatement pQuery, String pColumnName, int pIndex ) throws SQLException {

		// Get the index of this column in the result that matches the
		// passed in column name
		int tColumnIndex = pResultSet.findColumn(pColumnName);

		// Get the column type name
		String tColumnTypeName = pMeta.getColumnTypeName(tColumnIndex);
		// Get the SQL standard column datatype
		int tColumnType = pMeta.getColumnType(tColumnIndex);

		// Call the correct type of JDBC set method on the PreparedStatement,
		// based on the datatype of the column in the result set
		if ( tColumnType == Types.BIGINT ) {
			pQuery.setLong(pIndex, pResultSet.getLong(tColumnIndex));
		} else if ( tColumnType == Types.INTEGER ) {
			pQuery.setInt(pIndex, pResultSet.getInt(tColumnIndex));
		} else if ( tColumnType == Types.SMALLINT ) {
			pQuery.setShort(pIndex, pResultSet.getShort(tColumnIndex));
		} else if ( (tColumnType == Types.BIT) || (tColumnType == Types.BOOLEAN) ) {
			pQuery.setBoolean(pIndex, pResultSet.getBoolean(tColumnIndex));
		} else if ( (tColumnType == Types.NUMERIC) || (tColumnType == Types.DECIMAL) ) {
			pQuery.setBigDecimal(pIndex, pResultSet.getBigDecimal(tColumnIndex));
		} else if ( tColumnType == Types.DOUBLE ) {
			pQuery.setDouble(pIndex, pResultSet.getDouble(tColumnIndex));
		} else if ( (tColumnType == Types.REAL) || (tColumnType == Types.FLOAT) ) {
			pQuery.setFloat(pIndex, pResultSet.getFloat(tColumnIndex));
		} else if ( (tColumnType == Types.TIMESTAMP) || (tColumnType == Types.DATE) ) {
			pQuery.setTimestamp(pIndex, pResultSet.getTimestamp(tColumnIndex));
		} else if ( (tColumnType == Types.CHAR) || (tColumnType == Types.VARCHAR) || (tColumnType == Types.LONGVARCHAR) || (tColumnType == Types.NCHAR)
				|| (tColumnType == Types.ROWID) ) {
			pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
		} else if ( (tColumnType == Types.BINARY) || (tColumnType == Types.VARBINARY) || (tColumnType == Types.LONGVARBINARY) ) {
			pQuery.setBytes(pIndex, pResultSet.getBytes(tColumnIndex));
		} else if ( tColumnType == Types.NVARCHAR ) {
			pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
		} else if ( tColumnType == -10 ) {
			// Driver-specific type code, copied as a character LOB
			if ( jdbcHelper.desIsOracle() ) {
				CLOB tNewClob = CLOB.createTemporary(jdbcHelper.getDesConnection(), false, CLOB.DURATION_SESSION);
				tNewClob.setString(1, getClob(pResultSet, tColumnIndex));
				tempClobs.add(tNewClob);
				pQuery.setClob(pIndex, tNewClob);
			} else {
				pQuery.setString(pIndex, getClob(pResultSet, tColumnIndex));
			}
		} else if ( tColumnType == Types.CLOB ) {

			if ( jdbcHelper.desIsOracle() ) {
				CLOB tNewClob = CLOB.createTemporary(jdbcHelper.getDesConnection(), false, CLOB.DURATION_SESSION);
				tNewClob.setString(1, getClob(pResultSet, tColumnIndex));
				tempClobs.add(tNewClob);
				pQuery.setClob(pIndex, tNewClob);
			} else {
				pQuery.setString(pIndex, getClob(pResultSet, tColumnIndex));
			}
		} else {
			throw new SQLException("Cannot handle Column :" + pColumnName + ", TypeName :" + tColumnTypeName + ", ColumnType: " + tColumnType);
		}
		if (pResultSet.wasNull()) {
			pQuery.setNull(pIndex, tColumnType == -10 ? Types.CLOB : tColumnType);
		}
	}

	/**
	 * Translate millisecond to time
	 *
	 * @param pMinSecond
	 * @return
	 */
	private String tranTime( long pMinSecond ) {
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / (1 * 1000 * 60 * 60);
		tMinSecond -= tHours * 1000 * 60 * 60;

		long tMinutes = tMinSecond / (1 * 1000 * 60);
		tMinSecond -= tMinutes * 1000 * 60;

		long tSeconds = tMinSecond / (1 * 1000);

		StringBuffer tTime = new StringBuffer();
		if ( tHours < 10 )
			tTime.append("0").append(tHours);
		else
			tTime.append(tHours);
		tTime.append(":");
		if ( tMinutes < 10 )
			tTime.append("0").append(tMinutes);
		else
			tTime.append(tMinutes);
		tTime.append(":");
		if ( tSeconds < 10 )
			tTime.append("0").append(tSeconds);
		else
			tTime.append(tSeconds);

		return tTime.toString();
	}

	protected String getClob( ResultSet pRs, int pColumnIndex ) throws SQLException {
		Clob tClob = pRs.getClob(pColumnIndex);
		return (tClob == null) ? "" : tClob.getSubString((long) 1, (int) tClob.length());
	}
}
