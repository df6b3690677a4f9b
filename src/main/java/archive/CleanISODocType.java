/*
 * Copies the ISO document level links of every document filed under a fixed category tree into
 * DOCCMITEM_ISODOCLEVEL_B. main takes the connection properties file from the first argument,
 * disables auto-commit, and calls collectDocOID. collectDocOID expands the root category through
 * getCategoryAndChildOID and gathers the document OIDs in those categories into a set. That set
 * goes to update, which reads each document's DOCCMITEM_ISODOCLEVEL rows and inserts them
 * unchanged. All inserts share one transaction, which main commits at the end or rolls back on a
 * SQLException.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CleanISODocType {

	private JDBCHelper jdbcHelper = null;
	/**
	 * Root of the category tree searched by collectDocOID; all its descendants are searched as
	 * well.
	 */
	private String ZYTWCategoryOID = "2c94806f28e9dabd0128ec8d2c0500bf";
	private String ZyXEL_BBGOID = "2c94806f28e9dabd0128ea2aeffd0086";
	private String ZFXOID = "2c94806f28e9dabd0128ea2a4ff40085";
	
    public CleanISODocType(JDBCHelper pJDBCHelper)
    {
            jdbcHelper = pJDBCHelper;
    }
	
	public static void main(String[] args) {

		JDBCHelper tJDBCHelper = null; 
		String tDBPropertiesFile = null;
		String tCustomPropertiesFile = null;
		
		// Each argument is echoed with its index; the first is the database properties file.
		for(int i=0;i<args.length;i++)
		{
			System.out.println("Parameter "+i+" : "+args[i]);
			
			if(i == 0)
			{
				tDBPropertiesFile = args[i];
			}
			else if(i == 1)
			{
				tCustomPropertiesFile = args[i];
			}
		}
		
		try 
		{
			tJDBCHelper = getJDBCHelper(tDBPropertiesFile);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File "+args[0] + " not found, please add this file.");
		} catch (IOException e) {
			System.out.println("Connection File "+args[0] + " not loaded, please check format of this file.");
		}
		if (tJDBCHelper == null) {
			return;
		}
		
		CleanISODocType tCleanISODocType = new CleanISODocType(tJDBCHelper);
	
		try {
			long tBeginTime = System.currentTimeMillis();
			// Auto-commit is disabled before any insert so the whole copy is one transaction.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			
			// A set drops duplicates, so a document filed in several categories of the tree is
			// copied only once.
			Set tDocCMItemOIDs = tCleanISODocType.collectDocOID();
			tCleanISODocType.update(tDocCMItemOIDs);

			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e) {
				System.out.println("Commit Error.ErrMsg : "+e.getMessage());
			}
			
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime;

			// The difference is in milliseconds, formatted by tranTime as hh:mm:ss.
			System.out.println("Spent "+tCleanISODocType.tranTime(tSpentSeconds)+" to notice .");
		} catch (SQLException e) {
			System.out.println("SQLException "+e.getMessage());
			try {
				// Only SQLExceptions roll back; any other exception reaches the generic handler
				// below, which prints the stack trace.
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println("Load custom properties error.ErrMsg:"+e.getMessage());
		} finally{
			// Runs on every path once the helper exists.
			tJDBCHelper.releaseResource();
		}
	}
	
	
	/**
	 * For each document OID, selects its DOCCMITEM_ISODOCLEVEL rows and inserts each
	 * DOCCMITEMOID/ISODOCLEVELOID pair into the _B table with one executeUpdate per row. An empty
	 * set inserts nothing. Both statements are released in finally even when a query or insert
	 * fails, and the exception is rethrown so main rolls back.
	 */
	private void update(Set pDOCOIDs) throws SQLException
	{
		String tSQLDOCCMITEM_ISODOCLEVEL = "Select * from DOCCMITEM_ISODOCLEVEL where DOCCMITEMOID =?";
		PreparedStatement tSelectPreparedStatement = null;
		
		String tInsertSQL = "Insert into DOCCMITEM_ISODOCLEVEL_B (DOCCMITEMOID, ISODOCLEVELOID) values (?,?)";
		PreparedStatement tInsertPreparedStatement = null;

		ResultSet tDOCCMITEM_ISODOCLEVELRS = null;
		
		try {
			tInsertPreparedStatement = jdbcHelper.createSourcePrepareStatement(tInsertSQL ,false);
			tSelectPreparedStatement = jdbcHelper.createSourcePrepareStatement(tSQLDOCCMITEM_ISODOCLEVEL, false);
		} catch (SQLException e) {
			System.out.println("select DOCCMITEMOID error."+e.getMessage());
			throw e;
		}

		try{
			Iterator tIterDocCMITEMOIDs = pDOCOIDs.iterator();
			String tDocCmItemOID = null;
			while(tIterDocCMITEMOIDs.hasNext())
			{
				tDocCmItemOID = (String)tIterDocCMITEMOIDs.next();
				tSelectPreparedStatement.setString(1, tDocCmItemOID);
				tDOCCMITEM_ISODOCLEVELRS = tSelectPreparedStatement.executeQuery();
				
				while(tDOCCMITEM_ISODOCLEVELRS.next())
				{
					tInsertPreparedStatement.setString(1, tDOCCMITEM_ISODOCLEVELRS.getString("DOCCMITEMOID"));
					tInsertPreparedStatement.setString(2, tDOCCMITEM_ISODOCLEVELRS.getString("ISODOCLEVELOID"));
					tInsertPreparedStatement.executeUpdate();
				}
				// Closed per document because the next executeQuery reuses the same statement.
				tDOCCMITEM_ISODOCLEVELRS.close();
			}

		}catch(SQLException e)
		{
			System.out.println("Excute query DocOID error."+e.getMessage());
			throw e;
		}
		finally{
			JDBCHelper.releaseStatement(tSelectPreparedStatement);
			JDBCHelper.releaseStatement(tInsertPreparedStatement);
		}
	}
	
	/**
	 * Expands the root category into itself plus all its descendants, then runs one query per
	 * category and adds every DOCCMITEMOID found. Returns an empty set if no category in the tree
	 * holds documents.
	 */
	private Set collectDocOID() throws SQLException 
	{
		Set tRtn = new HashSet();
		
		String tSQL = "Select DOCCMITEMOID from DOCCMITEM_CATEGORY where CATEGORYOID = ?";
		PreparedStatement tSelectDocOIDPreparedStatement = null;
		
		ResultSet tOIDRS = null;

		try {
			tSelectDocOIDPreparedStatement = jdbcHelper.createSourcePrepareStatement(tSQL ,false);
		} catch (SQLException e) {
			System.out.println("select DOCCMITEMOID error."+e.getMessage());
			throw e;
		}

		Set tCategory = getCategoryAndChildOID(ZYTWCategoryOID);
		System.out.println("Category size:"+tCategory.size());
		Iterator tIterCategoriesOID = tCategory.iterator();
		String tCategoryOID = null;
		
		try{
			while(tIterCategoriesOID.hasNext()){

				tCategoryOID = (String)tIterCategoriesOID.next();
				tSelectDocOIDPreparedStatement.setString(1, tCategoryOID);
				tOIDRS = tSelectDocOIDPreparedStatement.executeQuery();

				while(tOIDRS.next()){
					tRtn.add(tOIDRS.getString("DOCCMITEMOID"));
				}
				tOIDRS.close();
			}

		}catch(SQLException e)
		{
			System.out.println("Excute query DocOID error."+e.getMessage());
			throw e;
		}
		finally{

			// Released even if a query fails; the exception still propagates to main.
			JDBCHelper.releaseStatement(tSelectDocOIDPreparedStatement);
		}
		System.out.println("Doc size:"+tRtn.size());
		return tRtn;
	}
	

	// Collects the given category OID together with all of its descendant category OIDs.
	private Set getCategoryAndChildOID(String pCategoryOID) throws SQLException
	{
		// Depth-first: each child found is expanded by a recursive call, and the given OID is
		// added last. For root R with child C and grandchild G, the result is {R, C, G}.
		Set tRtn = new HashSet();
		
		String tSQL = "Select OID from DOCCATEGORY where SUPERCATEGORYOID = ?";
		
		PreparedStatement tSelectCategoryPreparedStatement = null;
		ResultSet tCategoryRS = null;

		try {
			tSelectCategoryPreparedStatement = jdbcHelper.createSourcePrepareStatement(tSQL ,false);
		} catch (SQLException e) {
			System.out.println("select DeployedUnits statement error."+e.getMessage());
			throw e;
		}
		
		try{
			tSelectCategoryPreparedStatement.setString(1, pCategoryOID);
			tCategoryRS = tSelectCategoryPreparedStatement.executeQuery();
			
			String tOID = null;
			while(tCategoryRS.next())
			{
				tOID = tCategoryRS.getString("OID");
				// The recursive call opens and releases its own statement, so this level's result
				// set stays open while the call runs.
				tRtn.addAll(getCategoryAndChildOID(tOID));
			}
			tRtn.add(pCategoryOID);
		}catch(SQLException e)
		{
			System.out.println("Excute query Category error."+e.getMessage());
			throw e;
		}
		finally{
			
			// The result set and then the statement are released on every path, including when a
			// nested call throws.
			JDBCHelper.releaseResultSet(tCategoryRS);
			JDBCHelper.releaseStatement(tSelectCategoryPreparedStatement);
		}
		
		return tRtn;
	}
	
	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException
	{
		return new JDBCHelper(pFileName);
	}
	
	// Formats a duration in milliseconds as hh:mm:ss.
	private String tranTime(long pMinSecond){

		long tMinSecond = pMinSecond;
		// Whole hours, then whole minutes, then seconds are split off, and leftover milliseconds
		// are dropped; 3725000 ms gives 01:02:05.
		long tHours = tMinSecond / (1000L * 60 * 60);
		tMinSecond -= (1000L * 60 * 60 * tHours);
		long tMinutes = tMinSecond / (1000L * 60);
		tMinSecond -= (1000L * 60 * tMinutes);
		long tSeconds = tMinSecond / 1000L;

		StringBuffer tTime = new StringBuffer();
		// Each part is zero-padded to two digits; 100 hours or more prints every digit.
		if(tHours < 10){
			tTime.append("0").append(tHours);
		}else{
			tTime.append(tHours);
		}

		tTime.append(":");

		if(tMinutes < 10){
			tTime.append("0").append(tMinutes);
		}else{
			tTime.append(tMinutes);
		}

		tTime.append(":");

		if(tSeconds < 10){
			tTime.append("0").append(tSeconds);
		}else{
			tTime.append(tSeconds);
		}

		return tTime.toString();
	}
	
}
