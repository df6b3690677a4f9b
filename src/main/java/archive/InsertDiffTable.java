/*
 * Copies rows from a list of tables in a source database into the same tables in a destination
 * database, inserting only rows whose key is not already present in the destination. main builds a
 * JDBCHelper from a connection file, turns off auto-commit on both connections, loads
 * comma-separated table names into syncTable, and runs syncTable(), which streams each table's
 * source rows through syncToDestData. That method takes the destination's column list from an
 * empty query, builds an insert through generateInsertString, and binds each new row column by
 * column via setQueryParam. Both connections commit once at the end or roll back together after an
 * SQLException, so one run is a single transaction per connection.
 */
package archive;

import java.io.File;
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

import org.apache.commons.io.FileUtils;

public class InsertDiffTable {

	/**
	 * Name of the system property that, when set, gives the base directory under whose SUBDIR
	 * folder the table-name file is looked up.
	 */
	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	private static final String SUBDIR = "conf";

	//initial jdbc
	private JDBCHelper jdbcHelper = null;
	/**
	 * Oracle temporary CLOBs created by setQueryParam for the row being inserted; the list is
	 * handed to JDBCHelper.releaseClobs after each insert executes.
	 */
	private List tempClobs = new ArrayList();
	/**
	 * Destination column names in table order, rebuilt by generateInsertString for each table;
	 * entry i is bound to insert parameter i+1, so it must match the column list in the generated
	 * insert text.
	 */
	private List insertColumnName = new ArrayList();
	private List updateColumnName = new ArrayList();
	public InsertDiffTable(JDBCHelper pJDBCHelper) {
		this.jdbcHelper = pJDBCHelper;
	}

	public static void main(String[] args) {

		// args[0] names the connection file; an exception while reading it leaves the helper null,
		// and the run ends after printing a message.
		JDBCHelper tJDBCHelper = null;
		try {
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e1) {
			System.out.println("Connection File " + args[0] + " not found, please add this file.");

		}catch (IOException e2) {
			System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
		}

		if (tJDBCHelper == null) {
			return;
		}
		try {
			// With auto-commit off, every insert for every table stays uncommitted until the
			// commits below, so a failure in a later table also undoes rows already inserted for
			// earlier tables.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			tJDBCHelper.getDesConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());
		}
		InsertDiffTable tInsertDiff = new InsertDiffTable(tJDBCHelper);

		// args[1] names the table-name file; the list must be loaded before syncTable() runs,
		// because that method iterates syncTable.
		if(args.length > 1){
			tInsertDiff.loadTableName(args[1]);
			System.out.println("Load " + tInsertDiff.syncTable.length + " tables.");
		}
		else{
			System.out.println("Error, can not read table name file.");
		}

		try {
			long tBeginTime = System.currentTimeMillis();
			System.out.println("1");
			tInsertDiff.syncTable();
			System.out.println("2");
			// Source is committed before destination; each connection holds its own transaction,
			// so both commits are needed.
			try {
				tJDBCHelper.getSourceConnection().commit();
				tJDBCHelper.getDesConnection().commit();
			} catch (SQLException e1) {
				System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
			long tEndTime = System.currentTimeMillis();
			// Holds milliseconds, which is the unit tranTime expects.
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println("Spent " + tInsertDiff.tranTime(tSpentSeconds) + " to backup data.");
		} catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());
			try {
				tJDBCHelper.getSourceConnection().rollback();
				tJDBCHelper.getDesConnection().rollback();
				System.out.println("Source and dest rollback.");
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		}finally {
			// Runs after the commit or the rollback, whether the sync succeeded or failed.
			tJDBCHelper.releaseResource();
		}
	}

	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}

	public String[] syncTable;

	//table name from a configuration file
	private void loadTableName(String pFileName){
		// Without the archive.home property the name is used as given, relative to the working
		// directory; with it, a name such as tables.txt becomes <home>/conf/tables.txt.
		String tFullFileName = pFileName;
		if(System.getProperty(PROPERTY_PATH_KEY_VALUE) != null){//archive.home/conf/pFileName
			tFullFileName = System.getProperty(PROPERTY_PATH_KEY_VALUE)+ "/" + SUBDIR + "/" + pFileName;
		}
		System.out.println("file name " + tFullFileName);

		String tTableNames = null;
		try{
			File tFile = new File(tFullFileName);
			// Any read failure is only printed, which leaves tTableNames null and syncTable
			// unchanged.
			tTableNames = FileUtils.readFileToString(tFile,"UTF-8");
		}
		catch (Exception e) {
			System.out.println("Read file error.ErrMsg:" + e.getMessage());
		}
		if(tTableNames!=null && !"".equals(tTableNames.trim())){
			// Entries are split on commas only and keep surrounding spaces and newlines; for
			// example "A, B\n" gives "A" and " B\n", which syncTable trims to "A" and "B".
			this.syncTable = tTableNames.split(",");
		}
	}

	/**
	 * For each configured table, runs select * on the source through one shared statement and
	 * passes the result set to syncToDestData; names are trimmed here and then concatenated
	 * straight into the SQL text.
	 */
	public void syncTable()
	throws SQLException {

		StringBuffer tStringBuffer = new StringBuffer();
		tStringBuffer.append("select * from ");
		StringBuffer tSQL = new StringBuffer();
		Statement tSourceStatement = null;
		tSourceStatement = jdbcHelper.createSourceStatement();
		ResultSet tSourceRSet = null;
		for (int i = 0; i < this.syncTable.length; i++) {

			System.out.println("Sync general table, name " + this.syncTable[i].trim() + "(" + (i + 1) + "/" + this.syncTable.length + ")");
			tSQL = new StringBuffer();
			// Rebuilt for each table, so each query is "select * from " followed by the current
			// name alone.
			tSQL = tSQL.append(tStringBuffer).append(this.syncTable[i].trim());

			tSourceRSet = tSourceStatement.executeQuery(tSQL.toString());
				syncToDestData(tSourceRSet, this.syncTable[i].trim());
			// Closes the result set once syncToDestData has consumed all of its rows.
			tSourceRSet.close();
		}
	}

	/**
	 * Inserts each source row whose key is absent from the destination table; rows that already
	 * exist are left as they are and never updated. The destination's columns decide what is
	 * inserted, so every destination column must exist by name in the source result set, or
	 * findColumn in setQueryParam throws.
	 */
	void syncToDestData(ResultSet pSourceResultSet, String pTableName)
	throws SQLException {
		//get source table meta
		ResultSetMetaData tMeta = pSourceResultSet.getMetaData();

		//get des table meta, select * from tablename where 1=2
		String tQuerySchemaString = "select * from " + pTableName + " where 1=2";
		// The condition 1=2 is never true, so the query returns no rows and serves only to supply
		// metadata: the destination table's column names in order.
		Statement tDesSchema = jdbcHelper.createDesPrepareStatement(tQuerySchemaString);
		ResultSet tDesSchemaRS = ((PreparedStatement) tDesSchema).executeQuery();
		// generateInsertString assigns a new list here, so insertColumnName is filled again before
		// the row loop below reads it.
		insertColumnName = null;
		//insert into X(c1,c2,...) values (?,?,...)
		String tInsertSQLCommand = generateInsertString(tDesSchemaRS, pTableName);
		tDesSchemaRS.close();
		tDesSchema.close();
		PreparedStatement tInsertDes = jdbcHelper.createDesPrepareStatement(tInsertSQLCommand);

		List tPKs = new ArrayList();
		//key columns used to check whether a row already exists
		if(pTableName.equals("Doc_RelatedUnit")){
			tPKs.add("DocOID");
			tPKs.add("UnitOID");
		}
		else if(pTableName.equals("Doc_DeployedUnit")){
			tPKs.add("DocOID");
			tPKs.add("UnitOID");
		}
		else if(pTableName.equals("DocCmItem_RefDoc")){
			tPKs.add("DocCmItemOID");
			tPKs.add("RefDocOID");
		}
		else if(pTableName.equals("DocCmItem_AccessRight")){
			tPKs.add("DocCmItemOID");
			tPKs.add("AccessRightOID");
		}
		else if(pTableName.equals("DocCmItem_Category")){
			tPKs.add("DocCmItemOID");
			tPKs.add("CategoryOID");
		}
		else if(pTableName.equals("DocCmItem_ISODocLevel")){
			tPKs.add("DocCmItemOID");
			tPKs.add("ISODocLevelOID");
		}
		else if(pTableName.equals("Doc_Clause")){
			tPKs.add("docOID");
			tPKs.add("clauseOID");
		}
		else if(pTableName.equals("Doc_Level")){
			tPKs.add("upperDocOID");
			tPKs.add("lowerDocOID");
		}
		else if(pTableName.equals("DocCmItem_ISOFilePolicy")){
			tPKs.add("DocCmItemOID");
			tPKs.add("ISOFilePolicyOID");
		}
		else if(pTableName.equals("ProcessPackage_ProcessDef")){
			tPKs.add("ProcessPackageOID");
			tPKs.add("ProcessDefinitionOID");
		}
		else{
			tPKs.add("OID");
		}

		//get des table primary key
	    //select OID, Name from table where a=? and b=?
		StringBuilder tWhereCmd = new StringBuilder();
		tWhereCmd.append(" Where ");

		StringBuilder tCheckExist = new StringBuilder();
		tCheckExist.append("Select ");
		Iterator tIterPK = tPKs.iterator();
		int tCount = 0;
		String tPK = null;
		// For Doc_RelatedUnit this produces "Select DocOID, UnitOID From Doc_RelatedUnit Where
		// DocOID = ? and UnitOID = ? "; the separators are added only before the second and later
		// keys.
		while(tIterPK.hasNext())
		{
			tPK = (String)tIterPK.next();

			if(tCount>0){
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
		while (pSourceResultSet.next()) {
			for (int i = 0; i < tPKs.size() ; i++){
				// Key values are read from the source as strings and bound by position in tPKs
				// order, which matches the placeholder order of the where clause built above.
				tCheckDesPS.setObject(i + 1, pSourceResultSet.getString((String)tPKs.get(i)));
			}
			tCheckDestExistRS = tCheckDesPS.executeQuery();
			// No destination row with this key means the source row is new; every destination
			// column is then bound from that same source row and inserted.
			if(!tCheckDestExistRS.next()){
				for (int i = 0; i < insertColumnName.size(); i++) {
					tColumnName = (String) insertColumnName.get(i);
					setQueryParam(pSourceResultSet, tMeta, tInsertDes, tColumnName, i+1);
				}
				tInsertDes.execute();
				// This row's temporary CLOBs are released right after its insert, before the next
				// row creates new ones.
				JDBCHelper.releaseClobs(tempClobs);
			}
			tCheckDestExistRS.close();
		}
		tCheckDesPS.close();
		tInsertDes.close();

}

	//insert NoCmDocument rows whose OID is a sourceFileOID in ISOFile
	public void syncNoCmDocumentTable()
	throws SQLException {
		// Limits the source rows to NoCmDocument records whose OID appears as a sourceFileOID in
		// ISOFile, then copies them with the same skip-if-present logic keyed on OID alone.
		StringBuffer tStringBuffer = new StringBuffer();
		tStringBuffer.append("select * from NoCmDocument where OID in (select sourceFileOID from ISOFile)");
		Statement tSourceStatement = null;
		tSourceStatement = jdbcHelper.createSourceStatement();
		ResultSet tSourceRSet = null;
		System.out.println("3");
		try{
		tSourceRSet = tSourceStatement.executeQuery(tStringBuffer.toString());
		}catch (SQLException e) {
			// The failing query's message is printed and the same exception is rethrown to the
			// caller.
			System.out.println("e:"+e.getMessage());
			throw e;
		}
		System.out.println("4");
				insertToNoCmDocumentData(tSourceRSet, "NoCmDocument");

		tSourceRSet.close();
	}
	/**
	 * Same procedure as syncToDestData, but with a fixed single OID key instead of the per-table
	 * key choice.
	 */
	private void insertToNoCmDocumentData(ResultSet pSourceResultSet, String pTableName)
	throws SQLException {
		System.out.println("Go1");
		//get source table meta
		ResultSetMetaData tMeta = pSourceResultSet.getMetaData();

		//get des table meta, select * from tablename where 1=2
		String tQuerySchemaString = "select * from " + pTableName + " where 1=2";
		Statement tDesSchema = jdbcHelper.createDesPrepareStatement(tQuerySchemaString);
		ResultSet tDesSchemaRS = ((PreparedStatement) tDesSchema).executeQuery();
		insertColumnName = null;
		//insert into X(c1,c2,...) values (?,?,...)
		String tInsertSQLCommand = generateInsertString(tDesSchemaRS, pTableName);
		tDesSchemaRS.close();
		tDesSchema.close();
		System.out.println("tInsertSQLCommand :"+tInsertSQLCommand);
		PreparedStatement tInsertDes = jdbcHelper.createDesPrepareStatement(tInsertSQLCommand);

		List tPKs = new ArrayList();
		// With this single key the check query becomes "Select OID From NoCmDocument Where OID = ?
		// ".
		tPKs.add("OID");

		System.out.println("Go2");
		//get des table primary key
	    //select OID, Name from table where a=? and b=?
		StringBuilder tWhereCmd = new StringBuilder();
		tWhereCmd.append(" Where ");

		StringBuilder tCheckExist = new StringBuilder();
		tCheckExist.append("Select ");
		Iterator tIterPK = tPKs.iterator();
		int tCount = 0;
		String tPK = null;
		while(tIterPK.hasNext())
		{
			tPK = (String)tIterPK.next();

			if(tCount>0){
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
		while (pSourceResultSet.next()) {
			for (int i = 0; i < tPKs.size() ; i++){
				tCheckDesPS.setObject(i + 1, pSourceResultSet.getString((String)tPKs.get(i)));
			}
			tCheckDestExistRS = tCheckDesPS.executeQuery();
			// The row is inserted only when the OID lookup finds nothing.
			if(!tCheckDestExistRS.next()){

				for (int i = 0; i < insertColumnName.size(); i++) {
					tColumnName = (String) insertColumnName.get(i);
					setQueryParam(pSourceResultSet, tMeta, tInsertDes, tColumnName, i+1);
				}
				tInsertDes.execute();
				JDBCHelper.releaseClobs(tempClobs);
			}
			tCheckDestExistRS.close();
		}
		tCheckDesPS.close();
		tInsertDes.close();

	}

	//insert into X(c1,c2,...) values (?,?,...)
	private String generateInsertString(ResultSet pResultSet, String pTableName)
	throws SQLException {
		// Builds the column list and a matching placeholder list from the given metadata; for
		// columns OID and Name in table T the result is "insert into T(OID,Name) values (?,?)".
		ResultSetMetaData tMeta = pResultSet.getMetaData();
		String tQueryString = "insert into " + pTableName + "(";
		String tColumnName = null;
		insertColumnName = new ArrayList();
		for (int i = 1; i <= tMeta.getColumnCount(); i++) {
			tColumnName = tMeta.getColumnName(i);
			tQueryString += tColumnName;
			// Stored at index i-1, so a name's list position and its placeholder number differ by
			// exactly one.
			insertColumnName.add(i - 1, tColumnName);
			// A comma goes only between names, never after the last one.
			if(i != tMeta.getColumnCount()){
				tQueryString += ",";
			}
		}
		tQueryString += ") values (";
		for (int i = 1; i <= tMeta.getColumnCount(); i++) {
			tQueryString += "?";
			if(i != tMeta.getColumnCount()){
				tQueryString += ",";
			}
		}
		tQueryString += ")";
		return tQueryString;
	}

	/**
	 * Copies one source column into insert parameter pIndex, choosing a JDBC getter and setter
	 * pair from the source column's type code; any type outside the listed ones raises an
	 * SQLException that aborts the whole sync.
	 */
	private void setQueryParam(ResultSet pResultSet, ResultSetMetaData pMeta,
			PreparedStatement pQuery, String pColumnName, int pIndex)
			throws SQLException {
		// The source column is found by name, so destination and source column order may differ;
		// its type is then read from the source metadata at that index.
		int tColumnIndex = pResultSet.findColumn(pColumnName);
		String tColumnTypeName = pMeta.getColumnTypeName(tColumnIndex);
		int tColumnType = pMeta.getColumnType(tColumnIndex);
		if (tColumnType == Types.BIGINT) {
			pQuery.setLong(pIndex, pResultSet.getLong(tColumnIndex));
		} else if (tColumnType == Types.INTEGER) {
			pQuery.setInt(pIndex, pResultSet.getInt(tColumnIndex));
		} else if (tColumnType == Types.SMALLINT) {
			pQuery.setShort(pIndex, pResultSet.getShort(tColumnIndex));
		} else if ((tColumnType == Types.BOOLEAN) || (tColumnType == Types.BIT)) {
			pQuery.setBoolean(pIndex, pResultSet.getBoolean(tColumnIndex));
		} else if ((tColumnType == Types.DECIMAL) || (tColumnType == Types.NUMERIC)) {
			pQuery.setBigDecimal(pIndex, pResultSet
					.getBigDecimal(tColumnIndex));
		} else if (tColumnType == Types.DOUBLE) {
			pQuery.setDouble(pIndex, pResultSet.getDouble(tColumnIndex));
		} else if ((tColumnType == Types.REAL) || (tColumnType == Types.FLOAT)) {
			pQuery.setFloat(pIndex, pResultSet.getFloat(tColumnIndex));
		} else if ((tColumnType == Types.TIMESTAMP) || (tColumnType == Types.DATE)) {
			pQuery.setTimestamp(pIndex, pResultSet.getTimestamp(tColumnIndex));
		} else if ((tColumnType == Types.CHAR) || (tColumnType == Types.VARCHAR)
				|| (tColumnType == Types.LONGVARCHAR) || (tColumnType == Types.NCHAR)
				|| (tColumnType == Types.ROWID)) {
			pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
		} else if ((tColumnType == Types.BINARY) || (tColumnType == Types.VARBINARY)
				|| (tColumnType == Types.LONGVARBINARY)) {
			pQuery.setBytes(pIndex, pResultSet.getBytes(tColumnIndex));
		} else if (tColumnType == Types.NVARCHAR) {
			pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
		} else if (tColumnType == -10) {
			if(jdbcHelper.desIsOracle()){
				// For an Oracle destination the text is copied into a session-duration temporary
				// CLOB on the destination connection and kept in tempClobs until the insert has
				// run; other destinations receive the text as a plain string.
				oracle.sql.CLOB tNewClob = oracle.sql.CLOB.createTemporary(jdbcHelper.getDesConnection(), false,oracle.sql.CLOB.DURATION_SESSION);
				tNewClob.setString(1, getClob(pResultSet,tColumnIndex));
				tempClobs.add(tNewClob);
				pQuery.setClob(pIndex,tNewClob);
			}else{
				pQuery.setString(pIndex, getClob(pResultSet,tColumnIndex));
			}
		} else if (tColumnType == Types.CLOB) {
			if(jdbcHelper.desIsOracle()){
				oracle.sql.CLOB tNewClob = oracle.sql.CLOB.createTemporary(jdbcHelper.getDesConnection(), false,oracle.sql.CLOB.DURATION_SESSION);
				tNewClob.setString(1, getClob(pResultSet,tColumnIndex));
				tempClobs.add(tNewClob);
				pQuery.setClob(pIndex,tNewClob);
			}else{
				pQuery.setString(pIndex, getClob(pResultSet,tColumnIndex));
			}
		} else {
			throw new SQLException("Cannot handle Column :" + pColumnName + ", TypeName :" + tColumnTypeName + ", ColumnType: " + tColumnType);
		}
		// wasNull reports on the last getter called above, including the one inside getClob; for
		// example, a null INTEGER first reads as 0 through getInt and is replaced here with a
		// typed null, and a null CLOB's empty string is replaced the same way.
		if (pResultSet.wasNull()) {
			pQuery.setNull(pIndex, tColumnType == -10 ? Types.CLOB : tColumnType);
		}
	}


	//from milliseconds to hh:mm:ss
	private String tranTime(long pMinSecond){
		// Splits milliseconds into whole hours, minutes and seconds by successive division and
		// subtraction; 3,725,000 ms gives 1 hour, the remaining 125,000 ms give 2 minutes, and the
		// remaining 5,000 ms give 5 seconds, printed as "01:02:05". Leftover milliseconds are
		// dropped.
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond/(1000*60*60);//1000ms = 1s, 1000*60 = a minute, 1000*60*60 = a hour
		tMinSecond = tMinSecond - tHours*1000*60*60; //substract hours
		long tMinutes = tMinSecond/(1000*60);//transform the rest milliseconds to minute
		tMinSecond = tMinSecond - tMinutes*1000*60; //substract minutes
		long tSeconds = tMinSecond/1000;

		StringBuffer tTime = new StringBuffer();
			// Values under 10 get a leading zero; hours of 100 or more print all their digits, as
			// in "123:00:00".
			if(tHours<10){
				tTime.append("0").append(tHours);
			}
			else{
				tTime.append(tHours);
			}
			tTime.append(":");

			if(tMinutes < 10){
				tTime.append("0").append(tMinutes);
			}
			else{
				tTime.append(tMinutes);
			}
			tTime.append(":");

			if(tSeconds < 10){
				tTime.append("0").append(tSeconds);
			}
			else{
				tTime.append(tSeconds);
			}
		return tTime.toString();
	}

	protected String getClob(ResultSet pRs,int pColumnIndex)throws SQLException{

		// Reads the whole CLOB as one string, with positions counted from 1; a null CLOB yields an
		// empty string.
		Clob tClob = pRs.getClob(pColumnIndex);
		return (tClob == null)?"":tClob.getSubString(1L,(int)tClob.length());
	}
}
