/*
 * Renumbers the version column of Documents for each ISODocCmItem. Each item's documents are
 * gathered through containerOID and sorted by their numeric displayVersion, then numbered 1 to n
 * in that order. An item is left unchanged when two of its documents have the same display version
 * or when its document count differs from its lastVersion. All reads and the batched update run on
 * the source connection, and main commits it or rolls it back the same way the clause copier does.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** 
 * The class for re-factory DocVersion for Doc cm items 
 */
public class ISODocVersionReFactory {

	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

	private static final String SUBDIR = "conf";

	private JDBCHelper jdbcHelper = null;

	/**
	 * Accepted item OIDs, each mapped to a TreeMap from numeric displayVersion to document OID;
	 * only items that passed both checks are stored here.
	 */
	private Map ISOCMITEMOID_ID_VERSION_MAPPING = new HashMap();

	public ISODocVersionReFactory(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}

	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		try {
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
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			tJDBCHelper.getDesConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println(new StringBuilder().append("SQLException ").append(e.getMessage()).toString());
		}

		ISODocVersionReFactory tISODocVersionReFactory = new ISODocVersionReFactory(tJDBCHelper);

		long tBeginTime;
		long tEndTime;
		long tSpentSeconds;
		try {
			// Get the current time
			tBeginTime = System.currentTimeMillis();

			tISODocVersionReFactory.trans();

			try {
				// Save data
				tJDBCHelper.getSourceConnection().commit();
				tJDBCHelper.getDesConnection().commit();
			} catch (SQLException e1) {
				System.out.println(new StringBuilder().append("Commit Error.ErrMsg : ").append(e1.getMessage()).toString());
			}

			// Get current time
			tEndTime = System.currentTimeMillis();
			// Spent
			tSpentSeconds = tEndTime - tBeginTime;
			System.out.println(new StringBuilder().append("Spent ").append(tISODocVersionReFactory.tranTime(tSpentSeconds)).append(
					" to trans data.").toString());
		} catch (SQLException e) {
			System.out.println(new StringBuilder().append("SQLException ").append(e.getMessage()).toString());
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

	public void trans() throws SQLException {
		StringBuilder tSQLDesISODocCmItemInfo = new StringBuilder();
		tSQLDesISODocCmItemInfo.append("select ISODocCmItem.OID, ISODocCmItem.lastVersion, id from ISODocCmItem");

		StringBuilder tSQLDesDoc = new StringBuilder();
		tSQLDesDoc.append("select OID, displayVersion  from Documents where containerOID = ?");

		Statement tSourceStatement = null;
		PreparedStatement tSQLSourcePS = null;
		PreparedStatement tUpdateVersionPS = null;

		ResultSet tDesISODocCmItemResultSet = null;
		ResultSet tDesDocResultSet = null;

		try {

			tSourceStatement = jdbcHelper.createSourceStatement();
			tSQLSourcePS = jdbcHelper.createSourcePrepareStatement(tSQLDesDoc.toString(), false);

			tDesISODocCmItemResultSet = tSourceStatement.executeQuery(tSQLDesISODocCmItemInfo.toString());

			String tDocCmItemOID = null;
			String tId = null;
			String tDisplayVersion = null;
			String tDocOID = null;
			int tLastVersion = 0;

			while (tDesISODocCmItemResultSet.next()) {

				tDocCmItemOID = tDesISODocCmItemResultSet.getString("OID");
				tLastVersion = tDesISODocCmItemResultSet.getInt("lastVersion");
				tId = tDesISODocCmItemResultSet.getString("id");

				Map tDocMap = (Map) ISOCMITEMOID_ID_VERSION_MAPPING.get(tDocCmItemOID);
				if (tDocMap == null) {
					// A TreeMap keeps the keys in ascending numeric order, and the renumbering
					// loop relies on that order.
					tDocMap = new TreeMap();
				}

				tSQLSourcePS.setString(1, tDocCmItemOID);
				tDesDocResultSet = tSQLSourcePS.executeQuery();

				Double tDoubleDVersion = null;

				boolean tIsValid = true;

				while (tDesDocResultSet.next()) {
					tDisplayVersion = tDesDocResultSet.getString("displayVersion");
					tDocOID = tDesDocResultSet.getString("OID");

					// Display versions are compared as doubles, so "1.10" and "1.1" count as
					// duplicates. Text that is not a number throws NumberFormatException, which
					// the SQLException handlers do not catch.
					tDoubleDVersion = Double.valueOf(tDisplayVersion);
					if (tDocMap.containsKey(tDoubleDVersion)) {
						System.out.println(new StringBuilder().append("Doc id:")
								.append(tId).append(" displayVersion is duplicate.").toString());
						// The break stops reading this item's documents, and the false flag keeps
						// the item out of the mapping.
						tIsValid = false;
						break;
					} else {
						tDocMap.put(tDoubleDVersion, tDocOID);
					}
				}
				tDesDocResultSet.close();

				if (tIsValid) {
					// For example, an item with lastVersion 3 but only two documents is reported
					// and skipped.
					if (tDocMap.size() != tLastVersion) {
						System.out.println(new StringBuilder().append("Doc id:")
								.append(tId).append(" version is error. Documents' versions is ")
								.append(tDocMap.size()).append(", but lastVersion:").append(tLastVersion).toString());
						continue;
					} else {
						ISOCMITEMOID_ID_VERSION_MAPPING.put(tDocCmItemOID, tDocMap);
					}
				}
			}

			tDesISODocCmItemResultSet.close();

			// Renumber versions 1..n in ascending displayVersion order
			tUpdateVersionPS = jdbcHelper.createSourcePrepareStatement("Update Documents set version = ? where OID = ?", false);
			// Items are visited in HashMap order; that order does not matter, because each item's
			// numbering restarts at 1.
			Iterator tIter = ISOCMITEMOID_ID_VERSION_MAPPING.keySet().iterator();
			Map tDocCollection = null;
			while (tIter.hasNext()) {
				tDocCmItemOID = (String) tIter.next();
				tDocCollection = (Map) ISOCMITEMOID_ID_VERSION_MAPPING.get(tDocCmItemOID);
				Iterator tIterVersion = tDocCollection.keySet().iterator();
				int tVersion = 1;
				Double tDoubleDVersion = null;

				// Display versions 1.0, 1.5 and 2.0 become versions 1, 2 and 3.
				while (tIterVersion.hasNext()) {
					tDoubleDVersion = (Double) tIterVersion.next();
					String tDOCOID = (String) tDocCollection.get(tDoubleDVersion);
					tUpdateVersionPS.setInt(1, tVersion);
					tUpdateVersionPS.setString(2, tDOCOID);
					tUpdateVersionPS.addBatch();
					tVersion++;
				}
			}

			// All updates for all accepted items go out in one batch; when no item was accepted,
			// the batch is empty.
			tUpdateVersionPS.executeBatch();
		} catch (SQLException e) {
			throw e;
		} finally {
			// Statements are closed on both success and failure before any exception reaches main.
			JDBCHelper.releaseStatement(tUpdateVersionPS);
			JDBCHelper.releaseStatement(tSQLSourcePS);
			JDBCHelper.releaseStatement(tSourceStatement);
		}
	}

	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}

	private String tranTime(long pMinSecond) {
		// Milliseconds
		long tMinSecond = pMinSecond;

		// Hours
		long tHours = (tMinSecond / (1000 * 60 * 60));
		tMinSecond -= (1000 * 60 * 60) * tHours;

		// Minutes
		long tMinutes = (tMinSecond / (1000 * 60));
		tMinSecond -= (1000 * 60) * tMinutes;

		// Seconds
		long tSeconds = (tMinSecond / 1000);

		// hh:mm:ss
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
