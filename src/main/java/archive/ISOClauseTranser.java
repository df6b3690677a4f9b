/*
 * Copies ISO clauses from the source database into the destination database, along with their
 * links to documents. main opens both connections through JDBCHelper and turns off auto-commit on
 * each. It can load an old-to-new type id mapping, then runs trans once and commits or rolls back
 * both connections. trans works in three passes: it reads every clause and resolves its
 * destination doc type and linked documents into the instance collections, then inserts the
 * ISOClause rows, then inserts the Doc_Clause pairs. The mapping must be loaded before trans runs.
 */
package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sql.CLOB;

import org.apache.commons.io.FileUtils;

public class ISOClauseTranser {

	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

	private static final String SUBDIR = "conf";

	private JDBCHelper jdbcHelper = null;

	/**
	 * Source type id to destination type id, filled by loadMappingId from "old~~new" pairs and
	 * read for each clause in trans.
	 */
	private Map ISOTYPE_ID_MAPPING = new HashMap();

	/**
	 * Clause OID to the set of destination document OIDs linked to that clause; the set drops
	 * repeated links.
	 */
	private Map ISOClause_DOC = new HashMap();

	/**
	 * Clauses whose doc type was found in the destination, in source read order; trans never
	 * clears this or ISOClause_DOC, so a second call on one instance would insert the earlier
	 * clauses again.
	 */
	private List ISOClauseList = new ArrayList();

	public ISOClauseTranser(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}

	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		try {
			// args[0] names the connection file; on either read error the helper stays null and
			// main returns below.
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println(new StringBuilder().append("Connection File ").append(args[0]).append(
					" not found, please add this file.").toString());
		} catch (IOException e) {
			System.out.println(new StringBuilder().append("Connection File ")
					.append(args[0]).append(" not loaded, please check format of this file.").toString());
		}
		if (tJDBCHelper == null) {
			return;
		}

		try {
			// With auto-commit off, every insert made by trans stays pending until the commit or
			// rollback below, so one run succeeds or fails as a whole on each connection.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			tJDBCHelper.getDesConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println(new StringBuilder().append("SQLException ").append(e.getMessage()).toString());
		}

		ISOClauseTranser tISOClauseTranser = new ISOClauseTranser(tJDBCHelper);
		// The optional second argument is a mapping file; without it each clause is looked up by
		// its own source type id.
		if (args.length > 1) {
			tISOClauseTranser.loadMappingId(args[1]);
		}

		long tBeginTime;
		long tEndTime;
		long tSpentSeconds;
		try {
			//get current time
			tBeginTime = System.currentTimeMillis();

			tISOClauseTranser.trans();

			// Source is committed before destination; a commit failure is only printed and is not
			// followed by a rollback.
			try {
				//save data
				tJDBCHelper.getSourceConnection().commit();
				tJDBCHelper.getDesConnection().commit();
			} catch (SQLException e1) {
				System.out.println(new StringBuilder().append("Commit Error.ErrMsg : ").append(e1.getMessage()).toString());
			}

			//get current time
			tEndTime = System.currentTimeMillis();
			//spent
			tSpentSeconds = tEndTime - tBeginTime;
			// The elapsed milliseconds are shown as hh:mm:ss by tranTime.
			System.out.println(new StringBuilder().append("Spent ").append(tISOClauseTranser.tranTime(tSpentSeconds)).append(" to trans data.").toString());
		} catch (SQLException e) {
			System.out.println(new StringBuilder().append("SQLException ").append(e.getMessage()).toString());
			// Reached only when trans throws SQLException, so no pending insert from either
			// connection is kept.
			try {
				tJDBCHelper.getSourceConnection().rollback();
				tJDBCHelper.getDesConnection().rollback();
				System.out.println("Source and dest rollback.");
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally {
			// Runs after success and after failure alike, so the connections are released on every
			// path that gets this far.
			tJDBCHelper.releaseResource();
		}
	}

	/**
	 * Throws SQLException from any step after closing its statements, which lets main roll back.
	 * Clauses whose type has no destination ISODocType are logged and skipped, and linked
	 * documents missing from the destination are dropped without a message.
	 */
	public void trans() throws SQLException {
		// ISO Clause
		StringBuilder tSQLSourceClause = new StringBuilder();
		tSQLSourceClause.append("select isoead001, isoead002, isoead003, isoead004 from isoead ");

		// Clause Doc Relationship
		StringBuilder tSQLSourceClause_Doc = new StringBuilder();
		// Looked up by source type id and clause number; each row gives a document number and
		// display version to find in the destination.
		tSQLSourceClause_Doc.append("select isoebe001, isoebe002 from isoebe where isoebe003 = ? and isoebe004 = ? ");

		// Doc Type
		StringBuilder tSQLDesDocType = new StringBuilder();
		tSQLDesDocType.append("select OID from ISODocType where id = ? ");

		// Doc
		StringBuilder tSQLDoc = new StringBuilder();
		tSQLDoc.append("select OID from Documents where docNo = ? and displayVersion = ? ");

		Statement tSourceStatement = null;
		PreparedStatement tSourcePS = null;
		PreparedStatement tDesDocTypePS = null;
		PreparedStatement tDesDocPS = null;
		PreparedStatement tInsertClauseDes = null;
		PreparedStatement tInsertISOClause_DocDes = null;

		ResultSet tSourceClauseResultSet = null;
		ResultSet tSourceClause_DocResultSet = null;
		ResultSet tDestDocTypeResultSet = null;
		ResultSet tDestDocResultSet = null;

		try {

			tSourceStatement = jdbcHelper.createSourceStatement();
			tSourcePS = jdbcHelper.createSourcePrepareStatement(tSQLSourceClause_Doc.toString(), false);
			tDesDocTypePS = jdbcHelper.createDesPrepareStatement(tSQLDesDocType.toString(), false);
			tDesDocPS = jdbcHelper.createDesPrepareStatement(tSQLDoc.toString(), false);

			tSourceClauseResultSet = tSourceStatement.executeQuery(tSQLSourceClause.toString());

			String tSourceTypeId = null;
			String tClauseNo = null;
			String tDesTypeId = null;
			String tDocId = null;
			String tDisplayVersion = null;

			while (tSourceClauseResultSet.next()) {

				tSourceTypeId = tSourceClauseResultSet.getString("isoead001");
				tClauseNo = tSourceClauseResultSet.getString("isoead002");

				// Fall back to the source type id when no mapping is configured
				tDesTypeId = (String) ISOTYPE_ID_MAPPING.get(tSourceTypeId);
				// With no mapping, or an empty one, the key is stored with that missing or empty
				// value and the source type id itself is used for the lookup.
				if (tDesTypeId == null || "".equals(tDesTypeId)) {
					ISOTYPE_ID_MAPPING.put(tSourceTypeId, tDesTypeId);
					tDesTypeId = tSourceTypeId;
				}

				tDesDocTypePS.setString(1, tDesTypeId);
				tDestDocTypeResultSet = tDesDocTypePS.executeQuery();
				// Only the first matching ISODocType row is used; its OID becomes the clause's
				// isoDocTypeOID.
				if (tDestDocTypeResultSet.next()) {
					ISOClause tISOClause = new ISOClause(tClauseNo, tSourceClauseResultSet.getString("isoead003"),
							tSourceClauseResultSet.getString("isoead004"), tDestDocTypeResultSet.getString("OID"));
					tSourcePS.setString(1, tSourceTypeId);
					tSourcePS.setString(2, tClauseNo);
					tSourceClause_DocResultSet = tSourcePS.executeQuery();

					String tNewISOClauseOID = tISOClause.getOID();
					// Clauses that share an OID share one set, so their document links are merged.
					Set tDocsOID = (Set) ISOClause_DOC.get(tNewISOClauseOID);
					if (tDocsOID == null) {
						tDocsOID = new HashSet();
						ISOClause_DOC.put(tNewISOClauseOID, tDocsOID);
					}

					while (tSourceClause_DocResultSet.next()) {
						tDocId = tSourceClause_DocResultSet.getString("isoebe001");
						tDisplayVersion = tSourceClause_DocResultSet.getString("isoebe002");

						tDesDocPS.setString(1, tDocId);
						tDesDocPS.setString(2, tDisplayVersion);
						tDestDocResultSet = tDesDocPS.executeQuery();
						// A link is kept only when a destination document matches both docNo and
						// displayVersion.
						if (tDestDocResultSet.next()) {
							tDocsOID.add(tDestDocResultSet.getString("OID"));
						}
						tDestDocResultSet.close();
					}

					tSourceClause_DocResultSet.close();
					ISOClauseList.add(tISOClause);

				} else {
					System.out
							.println(new StringBuilder()
									.append("Can not find mapping ISODocTypeOID for clause. Old ISOType id: '")
									.append(tSourceTypeId).append("', New ISOType id:'")
									.append(tDesTypeId).append("'").toString());
				}

				tDestDocTypeResultSet.close();
			}
			tSourceClauseResultSet.close();

			//Insert Clause data.
			StringBuilder tInsertISOClauseString = new StringBuilder();
			tInsertISOClauseString
					.append("insert into ISOClause(OID, objectVersion, clauseNo, clauseName, clauseContent, isoDocTypeOID)");
			tInsertISOClauseString.append(" values (?, ?, ?, ?, ? ,?)");

			tInsertClauseDes = jdbcHelper.createDesPrepareStatement(tInsertISOClauseString.toString(), false);
			// Oracle temporary CLOBs created for clause content, passed to JDBCHelper.releaseClobs
			// after each insert.
			List tTempClobs = new ArrayList();
			for (int i = 0; i < ISOClauseList.size(); i++) {
				ISOClause tISOClause = (ISOClause) ISOClauseList.get(i);
				tInsertClauseDes.setString(1, tISOClause.getOID());
				// Every copied clause starts at objectVersion 1.
				tInsertClauseDes.setInt(2, 1);
				tInsertClauseDes.setString(3, tISOClause.getClauseNo());
				tInsertClauseDes.setString(4, tISOClause.getClauseName());
				// On an Oracle destination the content goes in as a session-scoped temporary CLOB;
				// other destinations get it as a plain string.
				if (jdbcHelper.desIsOracle()) {
					CLOB tNewClob = CLOB.createTemporary(jdbcHelper.getDesConnection(), false, CLOB.DURATION_SESSION);
					tNewClob.setString(1, tISOClause.getClauseContent());
					tTempClobs.add(tNewClob);
					tInsertClauseDes.setClob(5, tNewClob);
				} else {
					tInsertClauseDes.setString(5, tISOClause.getClauseContent());
				}
				tInsertClauseDes.setString(6, tISOClause.getIsoDocTypeOID());
				tInsertClauseDes.execute();
				JDBCHelper.releaseClobs(tTempClobs);
			}

			//Insert ISOClause_Doc relationship.
			StringBuilder tInsertISOClause_DocString = new StringBuilder();
			tInsertISOClause_DocString.append("insert into Doc_Clause(docOID, clauseOID)");
			tInsertISOClause_DocString.append(" values (?, ?)");

			tInsertISOClause_DocDes = jdbcHelper.createDesPrepareStatement(tInsertISOClause_DocString.toString(), false);
			// One Doc_Clause row is inserted per (document OID, clause OID) pair collected during
			// the first pass.
			Iterator tIterISOClauseOIDs = ISOClause_DOC.keySet().iterator();
			while (tIterISOClauseOIDs.hasNext()) {
				String tISOClauseOID = (String) tIterISOClauseOIDs.next();
				Set tDocs = (Set) ISOClause_DOC.get(tISOClauseOID);
				Iterator tIterISOOIDs = tDocs.iterator();
				while (tIterISOOIDs.hasNext()) {
					tInsertISOClause_DocDes.setString(1, (String) tIterISOOIDs.next());
					tInsertISOClause_DocDes.setString(2, tISOClauseOID);
					tInsertISOClause_DocDes.execute();
				}
			}

		} catch (SQLException e) {
			// Rethrown unchanged; the finally block still closes every statement first.
			throw e;
		} finally {
			JDBCHelper.releaseStatement(tSourceStatement);
			JDBCHelper.releaseStatement(tSourcePS);
			JDBCHelper.releaseStatement(tDesDocTypePS);
			JDBCHelper.releaseStatement(tDesDocPS);
			JDBCHelper.releaseStatement(tInsertClauseDes);
			JDBCHelper.releaseStatement(tInsertISOClause_DocDes);
		}
	}

	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}

	/**
	 * Splits milliseconds into whole hours, minutes and seconds, and drops the remainder. For
	 * example, 3725000 becomes 1 h, then 125000 becomes 2 min, then 5000 becomes 5 s, which gives
	 * "01:02:05".
	 */
	private String tranTime(long pMinSecond) {
		//Milliseconds
		long tMinSecond = pMinSecond;

		//Hours
		long tHours = (tMinSecond / (1000 * 60 * 60));
		tMinSecond -= (1000 * 60 * 60) * tHours;

		// Minutes
		long tMinutes = (tMinSecond / (1000 * 60));
		tMinSecond -= (1000 * 60) * tMinutes;

		//Seconds
		long tSeconds = (tMinSecond / 1000);

		// hh:mm:ss
		StringBuffer tTime = new StringBuffer();
		// Values under 10 get a leading zero; 100 or more hours print all their digits.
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

	private void loadMappingId(String pFileName) {
		String tFullFileName = pFileName;
		// When the archive.home system property is set, the file is read from <home>/conf/<name>;
		// otherwise the name is used as given.
		if (System.getProperty(PROPERTY_PATH_KEY_VALUE) != null) {
			tFullFileName = new StringBuilder().append(System.getProperty(PROPERTY_PATH_KEY_VALUE)).append("/").append(SUBDIR)
					.append("/").append(pFileName).toString();
		}
		System.out.println(new StringBuilder().append("file name ").append(tFullFileName).toString());
		File tFile;
		String tMappingString = null;
		try {
			tFile = new File(tFullFileName);
			// Any read error is printed and leaves tMappingString null, so no mapping is loaded.
			tMappingString = FileUtils.readFileToString(tFile, "UTF-8");
		} catch (Exception e) {
			System.out.println(new StringBuilder().append("Read file error.ErrMsg:").append(e.getMessage()).toString());
		}

		if (tMappingString != null && !"".equals(tMappingString.trim())) {
			// Items are separated by commas; an empty item between two commas makes getMappingId
			// throw IllegalArgumentException, which this method does not catch.
			String[] tMappingItemString = tMappingString.split(",");
			for (int i = 0; i < tMappingItemString.length; i++) {
				Map tMappingId = getMappingId(tMappingItemString[i]);
				// A later pair with the same OldId overwrites the earlier one.
				ISOTYPE_ID_MAPPING.put(tMappingId.get("OldId"), tMappingId.get("NewId"));
			}
		} else {
			return;
		}
	}

	/**
	 * Splits a trimmed "old~~new" string at its first "~~" into OldId and NewId. For example,
	 * "A01~~B02" gives OldId "A01" and NewId "B02", and "A~~B~~C" gives NewId "B~~C".
	 */
	public Map getMappingId(String pComboString) {
		if (pComboString == null || "".equals(pComboString)) {
			throw new IllegalArgumentException("The parameter 'pComboString' cannot be null or empty.");
		}

		String tComboString = pComboString;
		tComboString = tComboString.trim();
		String tSeparateString = "~~";
		int tSeparateStringLength = tSeparateString.length();
		Map tRtn = new HashMap();
		int tIndexOfSeparateString = 0;
		// A blank item such as " " passes the empty check but trims to "", so it has no separator
		// and fails here.
		tIndexOfSeparateString = tComboString.indexOf(tSeparateString);

		if (tIndexOfSeparateString == -1) {
			throw new IllegalArgumentException("The format of parameter 'pComboString' is illegal.");
		} else {
			String tOldId = tComboString.substring(0, tIndexOfSeparateString);
			String tNewId = tComboString.substring(tIndexOfSeparateString + tSeparateStringLength);
			tRtn.put("OldId", tOldId);
			tRtn.put("NewId", tNewId);
		}

		return tRtn;
	}
}
