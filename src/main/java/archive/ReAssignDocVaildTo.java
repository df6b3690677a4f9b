/*
 * Reads database connection settings from the first argument, turns off auto-commit on the source
 * connection and builds UPDATE statements that give older document versions a validTo timestamp.
 * The update builder first collects, for each container item id, every document version into a
 * version-sorted map, then walks each map to pair a version that has no validTo with its next
 * higher version. The statements are only printed to standard output. main then commits on
 * success, rolls back on SQLException and releases the helper in every case. It reports the
 * elapsed time as HH:MM:SS.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReAssignDocVaildTo {

	/**
	 * The format must match the 'YYYY/MM/DD HH24:MI:SS' mask in the generated to_date call, so the
	 * two have to change together.
	 */
	private static String DateTimeFormatString = "yyyy/MM/dd HH:mm:ss";

	private JDBCHelper jdbcHelper = null;
	
	/**
	 * Exceptions from loading the properties file propagate to main, which reports them and stops.
	 */
	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}

	public ReAssignDocVaildTo(JDBCHelper pJDBCHelper) {
		jdbcHelper = pJDBCHelper;
	}

	/**
	 * 中间参数，应该是包括连接数据库所需要的东西
	 * @param args
	 */
	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		String tDBPropertiesFile = null;
		String tCustomPropertiesFile = null;
		// Index 0 is the connection properties file and index 1 is the custom properties file; any
		// further arguments are printed and ignored.
		for (int i = 0; i < args.length; i++) {
			System.out.println("Parameter " + i + " : " + args[i]);
			if (i == 0) {
				tDBPropertiesFile = args[i];
			} else if (i ==1) {
				tCustomPropertiesFile = args[i];
			}
		}
		
		try {
			tJDBCHelper = getJDBCHelper(tDBPropertiesFile);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0] + " not found, please add this file.");
		} catch (IOException e) {
			System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
		}
		// A null helper means the properties could not be loaded, so the program exits before
		// touching the database.
		if (tJDBCHelper == null) {
			return;
		}

		ReAssignDocVaildTo tReAssignDocVaildTo = new ReAssignDocVaildTo(tJDBCHelper);
		
		try {
			long tBeginTime = System.currentTimeMillis();

			// Auto-commit is turned off so that the work runs as one transaction, ended by the
			// commit or rollback below.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);

			tReAssignDocVaildTo.reAssignValidToDate();

			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e) {
				System.out.println("Commit Error.ErrMsg : " + e.getMessage());
			}

			long tEndTime = System.currentTimeMillis();

			// The difference is in milliseconds, which is the unit tranTime expects.
			long tSpentSeconds = tEndTime - tBeginTime;

			System.out.println("Spent " + tReAssignDocVaildTo.tranTime(tSpentSeconds) + " to notice .");
		} catch (SQLException e) {
			System.out.println("SQLException " + e.getMessage());
			try {
				// Rollback happens only for SQLException; other exceptions go to the generic
				// handler, which does not roll back.
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Load custom properties error.ErrMsg:" + e.getMessage());
		} finally {
			tJDBCHelper.releaseResource();
		}

	}

	
	/**
	 * Prints update statements that fill in the missing validTo of older document versions.
	 * @throws SQLException
	 */
	private void reAssignValidToDate() throws SQLException {
		// tUpdateSQL collects the generated statement texts; tNonValidToDocs maps an item id to a
		// TreeMap of version number to ISODoc.
		List tUpdateSQL = new ArrayList();
		Map tNonValidToDocs = new HashMap();

		
		String tSQLSelectDoc = null;
		// Selects each item id that has at least one non-latest version whose validTo is null or
		// empty; distinct makes each id appear once.
		tSQLSelectDoc = 	"Select distinct ISODocCmItem.id from ISODocCmItem, Documents "+
							"  where ISODocCmItem.OID = Documents.containerOID and  Documents.version <> ISODocCmItem.lastVersion  and  (Documents.validTo is null or Documents.validTo = '') "+
							" order by ISODocCmItem.id ";
		String tSQLSelectAllVersionDoc = null;
		// Runs once per item id and returns every version of that item, not just those missing
		// validTo, because the successor's validFrom is needed.
		tSQLSelectAllVersionDoc =	"Select Documents.OID, ISODocCmItem.id, Documents.validFrom, Documents.validTo, Documents.version from ISODocCmItem, Documents  "+
									" where ISODocCmItem.OID = Documents.containerOID and  ISODocCmItem.id = ? "+
									" order by Documents.version ";
		
		PreparedStatement tSelectDocPreparedStat = null;
		PreparedStatement tSelectAllVersionDocPreparedStat = null;
		ResultSet tDocRS = null;
		ResultSet tAllVersionDocRS = null;
		
		try {		
			tSelectDocPreparedStat = jdbcHelper.createSourcePrepareStatement(tSQLSelectDoc, false);
			tSelectAllVersionDocPreparedStat = jdbcHelper.createSourcePrepareStatement(tSQLSelectAllVersionDoc, false);

			tDocRS = tSelectDocPreparedStat.executeQuery();			
			String tDocId = null;
			Map tAllVersionDocs = null;
			ISODoc tDoc = null;
			
			SimpleDateFormat tFormatter = new SimpleDateFormat (ReAssignDocVaildTo.DateTimeFormatString);	
			
			while(tDocRS.next()) {
				tDocId = tDocRS.getString("id");
				// 用CM Item id -> ISODoc
				// 选择出此文档的所有历史版本ISODoc
				tSelectAllVersionDocPreparedStat.setString(1, tDocId);				
				tAllVersionDocRS = tSelectAllVersionDocPreparedStat.executeQuery();
				
				// Because the first query is distinct, this lookup normally finds nothing and a
				// fresh map is made; a repeated id would merge into its existing map.
				tAllVersionDocs = (Map)tNonValidToDocs.get(tDocId);
				if ( tAllVersionDocs == null) {
					// TreeMap keeps Integer version keys in ascending order, so position i+1 in
					// its key array is the next higher version.
					tAllVersionDocs = new TreeMap();
				}
				
				while (tAllVersionDocRS.next()) {
					tDoc = new ISODoc(	tAllVersionDocRS.getString("OID"),
										tAllVersionDocRS.getString("id"),
										tAllVersionDocRS.getTimestamp("validFrom"),
										tAllVersionDocRS.getTimestamp("validTo"),
										tAllVersionDocRS.getInt("version")
							);
					// If two rows share a version number, the later row replaces the earlier one.
					tAllVersionDocs.put(tAllVersionDocRS.getInt("version"), tDoc);
				}
				// Each per-item result set is closed before the same prepared statement is
				// executed again for the next id.
				tAllVersionDocRS.close();
				tNonValidToDocs.put(tDocId, tAllVersionDocs);				
			}
			tDocRS.close();
			tSelectDocPreparedStat.close();
			tSelectAllVersionDocPreparedStat.close();
			
			// HashMap iteration order is unspecified, so statements are printed in no particular
			// item order, regardless of the first query's ORDER BY.
			Iterator tIterDocsId = tNonValidToDocs.keySet().iterator();
			
			while (tIterDocsId.hasNext()) {
				tDocId = (String)tIterDocsId.next();
				
				tAllVersionDocs = (Map) tNonValidToDocs.get(tDocId);
				Object[] tVersions = tAllVersionDocs.keySet().toArray();
				Object tVersion = null;
				Object tNextVersion = null;
				ISODoc tCurrent = null;
				ISODoc tNext = null;
				
				// The loop stops one short of the end because the highest version has no
				// successor, so it never receives a validTo here.
				for (int i = 0; i < tVersions.length -1 ; i++) {
					tVersion = tVersions[i];
					tCurrent = (ISODoc)tAllVersionDocs.get(tVersion);
					// if the ISODoc's validTo is null then set a new validTo one second before its next version's validFrom
					if (tCurrent.getValidTo() == null) {
						tNextVersion = tVersions[i + 1];
						tNext = (ISODoc) tAllVersionDocs.get(tNextVersion);
						// Requires the next version to have a validFrom. For example, a successor
						// starting at 08:00:00 gives 07:59:59 on the same day, and one starting at
						// 00:00:00 gives 23:59:59 of the previous day.
						String tValidToString = tFormatter.format(new Timestamp( tNext.getValidFrom().getTime() - 1000));
						
						//set tCurrent's valid_to = tNext's valid_from - 1 second
						System.out.println("     Doc OID:" + tCurrent.getOID() + ", version:" + tCurrent.getVersion() +  ", set VaildTo:" + tValidToString);
						System.out.println("Next Doc OID:" + tNext.getOID() + ", version:" + tNext.getVersion() +  ", VaildFrom:" + tFormatter.format(tNext.getValidFrom()));						
						// The OID and formatted time are embedded as literals, and the trailing
						// semicolon lets the printed output be run as a script.
						tUpdateSQL.add(	"Update Documents set validTo = to_date('" + tValidToString + "', 'YYYY/MM/DD HH24:MI:SS') "+
										"where OID='" + tCurrent.getOID() +"';");
						
					}
				}
			}
			
			
		} catch (SQLException e) {
			System.out.println("Select ISODocCmItem、Documents statement error."+ e.getMessage());
			// Rethrowing lets main roll back the transaction.
			throw e;
		} finally {
			// Releasing in finally frees the result sets and statements even when an exception
			// leaves the loops early.
			JDBCHelper.releaseResultSet(tDocRS);
			JDBCHelper.releaseResultSet(tAllVersionDocRS);
			JDBCHelper.releaseStatement(tSelectAllVersionDocPreparedStat);
			JDBCHelper.releaseStatement(tSelectDocPreparedStat);
		}
		
		// Printing starts only after all reads finish; nothing is written to the database by this
		// method.
		for (int i = 0; i < tUpdateSQL.size(); i++) {
			System.out.println( tUpdateSQL.get(i) );
		}

	}

	 //显示所用的时间
    private String tranTime( long pMinSecond ) {
    	// For example, 3,725,000 ms gives 1 hour, leaving 125,000 ms, which gives 2 minutes,
    	// leaving 5,000 ms, which gives 5 seconds, so the result is "01:02:05". Leftover
    	// milliseconds are dropped, and hours above 99 print with more digits.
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
