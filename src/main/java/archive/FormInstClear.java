/*
 * Removes an empty hdnPoNo element from the fieldValues CLOB of FormInstance rows that belong to
 * four fixed definition OIDs. main builds a JDBCHelper from the connection file in args[0] and
 * runs removeReturn with auto-commit off. It then commits, or rolls back on SQLException, and
 * always releases the helper's source resources. removeReturn reads each CLOB through getClob,
 * strips the element with the literal replaceAll, and writes the text back through a temporary
 * Oracle CLOB.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.sql.CLOB;

public class FormInstClear {
	/**
	 * Specify the property path key.
	 */
	public static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	
	/**
	 * Specify the sub directory.
	 */
	public static final String SUBDIR = "conf";
	
	private JDBCHelper jdbcHelper = null;
	
	public FormInstClear(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}

	/**
	 * Only args[0] is read, as the connection file path. If that file is missing or unreadable,
	 * the helper stays null and the run stops after printing why.
	 */
	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		try {
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException fnfe) {
			System.out
					.println("Connection File "
							+ args[0]
							+ " not found, please add this file.");
		} catch (IOException ioe) {
			System.out
					.println("Connection File "
							+ args[0]
							+ " not loaded, please check format of this file.");
		}
		if (tJDBCHelper == null) {
			return;
		}
		
		FormInstClear tFormInstClear = new FormInstClear(tJDBCHelper);
		
		try {
			long tBeginTime = System.currentTimeMillis();
			Set tNonRemoveOIDs = tFormInstClear.removeReturn();
			// The commit comes after every row has been processed, so all rewritten rows are
			// committed together. A failed commit is only printed.
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e2) {
				System.out.println("Commit Error.ErrMsg : " + e2.getMessage());
			}
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println("Spent " + tFormInstClear.tranTime(tSpentSeconds)
					+ " to trans FormInstance.");
			Iterator tIterOIDs = tNonRemoveOIDs.iterator();
			while (tIterOIDs.hasNext()) {
				System.out.println("OID: " + tIterOIDs.next() + ", error.");
			}
		} catch (SQLException e1) {
			System.out.println("SQLException " + e1.getMessage());
			try {
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e2) {
				System.out.println("Commit Error.ErrMsg : " + e2.getMessage());
			}
		} finally {
			tJDBCHelper.releaseSourceResource();
		}

	}
	
	private static JDBCHelper getJDBCHelper(String pFileName)
			throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}
	
	/**
	 * Formats milliseconds as zero-padded hh:mm:ss. For example 59999 gives 0 h, 0 min and 59 s,
	 * so "00:00:59", and the leftover 999 ms is dropped.
	 */
	private String tranTime(long pMinSecond) {
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / 3600000;
		tMinSecond -= tHours * 1000 * 60 * 60;
		long tMinutes = tMinSecond / 60000;
		tMinSecond -= tMinutes * 1000 * 60;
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
	
	/**
	 * Auto-commit is switched off so that main controls commit and rollback. A failure here is
	 * only printed and the loop still runs.
	 */
	private Set removeReturn() throws SQLException {
		try {
			jdbcHelper.getSourceConnection().setAutoCommit(false);
		} catch (SQLException ex) {
			System.out.println("Source connection set AutoCommit false error.");
		}
		Set tRtn = new HashSet();
		String tSQLSelectPPCommand = "Select OID, fieldValues, serialNumber "
				+ "From FormInstance "
				+ "WHERE DEFINITIONOID = '1788aa75d34110048020945b436d9f09' "
				+ "or DEFINITIONOID = 'e4216fc4d3341004872df13e382da1d5' "
				+ "or DEFINITIONOID = '56164604d33f100488aa959b1105ae92' "
				+ "or DEFINITIONOID = '646d876cd33f100488aa959b1105ae92' " ;
		
		String tSQLUpdatePPCommand = "Update FormInstance " + "set fieldValues = ? "
				+ "where OID = ? ";
		PreparedStatement tSelectedPPStat = jdbcHelper
				.createSourcePrepareStatement(tSQLSelectPPCommand);
		PreparedStatement tUpdatePPStat = jdbcHelper
				.createSourcePrepareStatement(tSQLUpdatePPCommand);
		ResultSet tRS = null;
		tRS = tSelectedPPStat.executeQuery();
		int tCount = 0;
		int tSuccess = 0;
		while (tRS.next()) {
			tCount++;
			String tOID = tRS.getString("OID");
			
			// A null CLOB comes back from getClob as an empty string, so such rows fail the
			// element check and are left unchanged.
			int tColumnIndex = tRS.findColumn("fieldValues"); 
			String tFormFieldValue = this.getClob(tRS, tColumnIndex);
            // A row is rewritten only when this exact empty-element text appears. Every occurrence
            // is then removed, and the serial number is printed to identify the row.
            if (tFormFieldValue.indexOf("<hdnPoNo id=\"hdnPoNo\" dataType=\"java.lang.String\"/>") >= 0) {
            	System.out.println("There must be update FormInstance serialNumber:" + tRS.getString("serialNumber"));

				// update FormInstance.fieldValues
				tFormFieldValue = this
						.replaceAll(
								tFormFieldValue,
								"<hdnPoNo id=\"hdnPoNo\" dataType=\"java.lang.String\"/>",
								"");
				
				// The new text goes through a temporary CLOB created without caching and with
				// session duration. Calling free() after executeUpdate releases it, so temporaries
				// do not pile up across rows.
				CLOB tNewFormInstClob = CLOB.createTemporary(jdbcHelper
                        .getSourceConnection(), false, CLOB.DURATION_SESSION);
				tNewFormInstClob.setString(1, tFormFieldValue);
				
				tUpdatePPStat.setClob(1,tNewFormInstClob);				
				tUpdatePPStat.setString(2, tOID);
				tUpdatePPStat.executeUpdate();
				tNewFormInstClob.free();
				tSuccess++;
			}
		}
		System.out.println("Total:" + tCount + ", Success:" + tSuccess);
		return tRtn;
	}
	
	/**
	 * Get clob data.
	 * 
	 * @param pRs
	 *            ResultSet
	 * @param pColumnIndex
	 *            int
	 * @throws SQLException
	 *             if thrown by ResultSet's method.
	 * @return String
	 */
	protected String getClob(ResultSet pRs, int pColumnIndex)
			throws SQLException {
		// JDBC CLOB positions start at 1, so this reads the whole value. A null column yields an
		// empty string rather than null.
		Clob tClob = pRs.getClob(pColumnIndex);
		return tClob == null ? "" : tClob.getSubString(1, (int) tClob.length());
	}


	/**
	 * Replaces every occurrence of pTemplateString as plain text, not as a regex. A null source,
	 * or a null or empty template, returns the source unchanged; the empty-template case also
	 * keeps indexOf from matching at 0 forever. A null replacement counts as empty. For example
	 * "a<x/>b<x/>" with "<x/>" and "" appends "a", then "b", then the empty rest, giving "ab".
	 */
	public String replaceAll(String pSourceString, String pTemplateString,
			String pReplaceString) {
		if (pSourceString != null && (pTemplateString != null)
				&& !"".equals(pTemplateString)) {

			String tReplaceString = null;
			if (pReplaceString == null)
				tReplaceString = "";
			else
				tReplaceString = pReplaceString;

			StringBuffer tBuffer = new StringBuffer();
			String tSource = pSourceString;
			int index = tSource.indexOf(pTemplateString);
			while (index >= 0) {
				tBuffer.append(tSource.substring(0, index)).append(
						tReplaceString);
				tSource = tSource.substring(index + pTemplateString.length());
				index = tSource.indexOf(pTemplateString);
			}
			tBuffer.append(tSource);
			return tBuffer.toString();
		} else {
			return pSourceString;
		}
	}

}
