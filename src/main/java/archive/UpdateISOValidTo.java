/*
 * Resets the validTo column of Documents rows. The source database is reached through a JDBCHelper
 * built from a properties file named on the command line. A second boolean argument picks one of
 * two passes: the default pass gives each older document version the validFrom of the next newer
 * version, and the abolished pass gives the last version of each abolished item a cancel date.
 * main runs the chosen pass, commits only if it finishes, rolls back if it throws SQLException,
 * and always releases the helper's source resources.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UpdateISOValidTo {

	/**
	 * Shared by both passes, which run every statement on the helper's source connection so that
	 * main's single commit or rollback covers all their updates.
	 */
	private JDBCHelper jdbcHelper = null;

	public UpdateISOValidTo(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}
	
	public static void main(String[] args) {
		boolean tIsForAbolished=false;
		String tDBPropertiesFile=null;
		// Only the first two arguments are read and any extra ones are just printed.
		// Boolean.parseBoolean returns true only for "true" in any case, so a missing or
		// misspelled second argument selects the default pass.
		for (int i = 0; i < args.length; i++) {
			System.out.println("Parameter "+i+" : "+args[i]);
			if ( i==0 )
				tDBPropertiesFile = args[i];
			else if (i==1)
				tIsForAbolished = Boolean.parseBoolean(args[i]);
		}
		
		JDBCHelper tJDBCHelper = null;
		try {
			tJDBCHelper = getJDBCHelper(tDBPropertiesFile);

		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0]
					+ " not found, please add this file.");
		} catch (IOException ex) {
			System.out.println("Connection File " + args[0]
					+ " not loaded, please check format of this file.");
		}
		// A failed load has already been reported by one of the catch blocks, so the program exits
		// without touching the database.
		if (tJDBCHelper == null) {
			return;
		}
		
		UpdateISOValidTo tUpdateISOValidTo = new UpdateISOValidTo(tJDBCHelper);
		try {
			
			long tBeginTime = System.currentTimeMillis();
			System.out.println("aaa");
			if ( tIsForAbolished ){
				System.out.println("UpdateValidTo for Abolished.");
				tUpdateISOValidTo.UpdateValidToForAbolished();
			}
			else
			{
				System.out.println("UpdateValidTo not for Abolished.");
				tUpdateISOValidTo.UpdateValidTo();
			}
				
			System.out.println("bbb");
			
			// A failed commit is only reported here and is not passed to the outer catch, so no
			// rollback is tried for it.
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException ex) {
				System.out.println("Commit Error.ErrMsg : " + ex.getMessage());
			}

			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println("Spent " + tUpdateISOValidTo.tranTime(tSpentSeconds) + " to update performType.");

		} catch (SQLException ex) {
			System.out.println("Commit Error.ErrMsg : " + ex.getMessage());

			try {
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
		} finally {
			tJDBCHelper.releaseSourceResource();
		}
		
	}
	/**
	 * Gathers every ISODocCmItem OID into a set, then walks each item's Documents rows in
	 * descending version order. Each row after the first gets the validFrom of the row just before
	 * it, which is the next newer version. For versions 3, 2 and 1 with validFrom A, B and C,
	 * version 2 gets validTo A, version 1 gets B, and version 3 keeps its validTo.
	 */
	private void UpdateValidTo() throws SQLException {
		Set tDocOIDs = new HashSet();
		StringBuilder tSQLSelectDocCMItem = new StringBuilder();
		tSQLSelectDocCMItem.append("Select ISODocCmItem.OID from ISODocCmItem ");

		Statement tSelectDocCMItemStat = null;
		ResultSet tDocCMItemRS = null;

		try {

			tSelectDocCMItemStat = jdbcHelper.createSourceStatement();

		} catch (SQLException ex) {
			System.out.println("select Docs statement :"
					+ tSQLSelectDocCMItem.toString());
			System.out.println("select Docs statement error." + ex.getMessage());
			throw ex;
		}

		tDocCMItemRS = tSelectDocCMItemStat.executeQuery(tSQLSelectDocCMItem
				.toString());
		// The OIDs are read in full and the result set is closed before the loop opens its
		// per-item queries.
		while (tDocCMItemRS.next()) {
			tDocOIDs.add(tDocCMItemRS.getString("OID"));
		}

		tDocCMItemRS.close();

		//update document set validTo with the validFrom of the next newer version
		StringBuilder tSQLUpdateDocument = new StringBuilder();
		tSQLUpdateDocument.append("Update Documents set validTo = ? ");
		tSQLUpdateDocument.append("where OID = ? ");

		StringBuilder tSQLSelectDocument = new StringBuilder();
		tSQLSelectDocument
				.append("Select OID, validFrom from Documents where containerOID =  ? order by version desc ");

		PreparedStatement tDocumentPredStat = null;
		PreparedStatement tUpdateDocumentPredStat = null;
		ResultSet tDocumentRS = null;

		try {

			// The select and the update are prepared once and reused for every item, with only
			// their parameters changing.
			tDocumentPredStat = jdbcHelper.createSourcePrepareStatement(
					tSQLSelectDocument.toString(), false);

			tUpdateDocumentPredStat = jdbcHelper.createSourcePrepareStatement(
					tSQLUpdateDocument.toString(), false);

		} catch (SQLException ex) {
			System.out.println("select Docs statement :"
					+ tSQLSelectDocument.toString());
			System.out.println("select Docs statement error." + ex.getMessage());
			throw ex;
		}

		Iterator tIterOIDs = tDocOIDs.iterator();
		System.out.println("Size is " + tDocOIDs.size());
		String tCmItemOID = "";
		String tDocumentOID = null;
		Timestamp tCurrentVersionValidFrom = null;
		while (tIterOIDs.hasNext()) {

			tCmItemOID = (String) tIterOIDs.next();
			int tCount = 0;
			System.out.println("CmItemOID:"+tCmItemOID);
			tDocumentPredStat.setString(1, tCmItemOID);
			tDocumentRS = tDocumentPredStat.executeQuery();
			
			//loop versions.
			while (tDocumentRS.next()) {
				//execute update. update old version.
				if ( tCount > 0 && tCurrentVersionValidFrom != null){
					tDocumentOID = tDocumentRS.getString("OID");
						tUpdateDocumentPredStat.setTimestamp(1, tCurrentVersionValidFrom);
						tUpdateDocumentPredStat.setString(2, tDocumentOID);
						tUpdateDocumentPredStat.execute();
						System.out.println("Update Docs OID:"+tDocumentOID);
					}
				//set new version validFrom.
					tCurrentVersionValidFrom = tDocumentRS.getTimestamp("validFrom");
				tCount = tCount + 1;					
			}

			tDocumentRS.close();
		}

		tDocumentPredStat.close();
		tUpdateDocumentPredStat.close();
	
	}
	
	/**
	 * For each ISODocCmItem whose publicationStatus is 'ABOLISHED', sets validTo on the Documents
	 * row whose DOCNO equals the item's id and whose VERSION equals its lastVersion. The date
	 * comes from the matching ISOCANCEL001 row's DATE_DEADDATE, or from the item's own
	 * ABOLISHEDDATE when there is no such date.
	 */
	private void UpdateValidToForAbolished() throws SQLException {
		StringBuilder tSQLSelectDocCMItem = new StringBuilder();
		tSQLSelectDocCMItem.append("Select ISODocCmItem.OID, ISODocCmItem.id, ISODocCmItem.lastVersion, ISODocCmItem.ABOLISHEDDATE  from ISODocCmItem where publicationStatus = 'ABOLISHED'");

		Statement tSelectDocCMItemStat = null;
		ResultSet tDocCMItemRS = null;
		
		try {

			tSelectDocCMItemStat = jdbcHelper.createSourceStatement();

		} catch (SQLException ex) {
			System.out.println("select Docs statement :"
					+ tSQLSelectDocCMItem.toString());
			System.out.println("select Docs statement error." + ex.getMessage());
			throw ex;
		}

		tDocCMItemRS = tSelectDocCMItemStat.executeQuery(tSQLSelectDocCMItem
				.toString());
		
		//update document set validTo with cancel form
		StringBuilder tSQLSelectFormData = new StringBuilder();
		tSQLSelectFormData.append("Select TEXTBOX_DOCNO, DATE_DEADDATE  from ISOCANCEL001 where TEXTBOX_DOCNO = ? ");
		
		PreparedStatement tFormPredStat = null;
		PreparedStatement tUpdateDocumentPredStat = null;
		
		//update document set validTo
		StringBuilder tSQLUpdateDocument = new StringBuilder();
		tSQLUpdateDocument.append("Update Documents set validTo = ? ");
		tSQLUpdateDocument.append("where DOCNO = ? and VERSION = ?");

		
		String tDocId = null;
		ResultSet tFormRS = null;
		Timestamp tCurrentVersionValidTo = null;
		
		try {
			tFormPredStat = jdbcHelper.createSourcePrepareStatement(
					tSQLSelectFormData.toString(), false);
			
			tUpdateDocumentPredStat = jdbcHelper.createSourcePrepareStatement(
					tSQLUpdateDocument.toString(), false);
			
			} catch (SQLException ex) {
			System.out.println("select Form statement :"
					+ tSQLSelectFormData.toString());
			System.out.println("select Form statement error." + ex.getMessage());
			throw ex;
		}
		while (tDocCMItemRS.next()) {
			
			// Cleared for each item so that an earlier item's date cannot carry over when this
			// item has no cancel form row.
			tCurrentVersionValidTo = null;
			tDocId = tDocCMItemRS.getString("id");
			tFormPredStat.setString(1, tDocId);
			tFormRS = tFormPredStat.executeQuery();
			
			// Only the first matching form row is used. The query has no ORDER BY, so if several
			// rows match, the database decides which one comes first.
			if ( tFormRS.next()){
				tCurrentVersionValidTo = tFormRS.getTimestamp("DATE_DEADDATE");
			}
			tFormRS.close();
			// Also covers a form row whose DATE_DEADDATE is null. If ABOLISHEDDATE is null too,
			// validTo is set to null.
			if ( tCurrentVersionValidTo == null ){
				tCurrentVersionValidTo = tDocCMItemRS.getTimestamp("ABOLISHEDDATE");
			}
			tUpdateDocumentPredStat.setTimestamp(1, tCurrentVersionValidTo);
			tUpdateDocumentPredStat.setString(2,tDocId);
			tUpdateDocumentPredStat.setInt(3, tDocCMItemRS.getInt("lastVersion"));
			tUpdateDocumentPredStat.execute();
			System.out.println("Update Docs id:"+tDocId + ", version:"+tDocCMItemRS.getInt("lastVersion"));
		}
		
		tDocCMItemRS.close();
		tFormPredStat.close();
		tUpdateDocumentPredStat.close();
	}

	private static JDBCHelper getJDBCHelper(String pFileName)
			throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}
	
	//format milliseconds as HH:mm:ss
	private String tranTime(long pMinSecond) {
		// Splits the milliseconds into hours, minutes and seconds, discards any leftover
		// milliseconds and pads each field to two digits. For example, 3,725,000 ms gives 1 h,
		// then 125,000 ms gives 2 min, then 5,000 ms gives 5 s, so the result is "01:02:05". Hours
		// do not wrap, so 100 hours or more print with three or more digits.
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / (60 * 60 * 1000);
		tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;
		long tMinutes = tMinSecond / (60 * 1000);
		tMinSecond = tMinSecond - tMinutes * 1000 * 60;
		long tSeconds = tMinSecond / 1000;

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
