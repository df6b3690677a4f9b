/*
 * Links documents to ISO clauses by copying rows from the source table isoebe into the destination
 * Doc_Clause table, after resolving each row's document and clause to destination OIDs. main
 * builds a JDBCHelper from a connection file, turns off autocommit on both connections, optionally
 * loads a type id mapping, and then runs trans. On success it commits both connections; if trans
 * throws SQLException it rolls both back. loadMappingId fills ISOTYPE_ID_MAPPING, which trans
 * reads, so the mapping must be loaded before trans runs for it to have any effect.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class InsertClauseForGIGA {
    
    /**
     * System property giving a home directory; when it is set, loadMappingId looks for the mapping
     * file under its conf subdirectory instead of using the name as given.
     */
    private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
    
    private static final String SUBDIR = "conf";

    private JDBCHelper jdbcHelper = null;
    
    /**
     * Maps source type ids to destination type ids. It stays empty unless a second program
     * argument names a mapping file, and then every source type id is used unchanged.
     */
    private Map ISOTYPE_ID_MAPPING = new HashMap();
    
    private Map ISOClause_DOC = new HashMap();
    
    private List ISOClauseList = new ArrayList();
    
    public InsertClauseForGIGA(JDBCHelper pJDBCHelper) {
        this.jdbcHelper = pJDBCHelper;
    }
    
    public static void main(String[] args) {
        JDBCHelper tJDBCHelper = null;
        try {
            // args[0] is the connection file path and must be present.
            tJDBCHelper = getJDBCHelper(args[0]);
        }
        catch (FileNotFoundException e) {
            System.out.println(new StringBuilder("Connection File ").append(args[0]).append(" not found, please add this file.").toString());
        }
        catch (IOException e) {
            System.out.println(new StringBuilder("Connection File ").append(args[0]).append(" not loaded, please check format of this file.").toString());
        }
        // Both catch blocks leave the helper null, so the run ends here after printing the
        // message.
        if (tJDBCHelper == null) {
            return;
        }
        try {
            // With autocommit off, all inserts made by trans form one transaction per connection,
            // ended by the commit or rollback below. If this call fails, only a message is printed
            // and the run continues.
            tJDBCHelper.getSourceConnection().setAutoCommit(false);
            tJDBCHelper.getDesConnection().setAutoCommit(false);
        }
        catch (SQLException e) {
            System.out.println(new StringBuilder("SQLException ").append(e.getMessage()).toString());
        }
        InsertClauseForGIGA tISOClauseTranser = new InsertClauseForGIGA(tJDBCHelper);
        // The optional second argument is the mapping file name, resolved by loadMappingId.
        if (args.length > 1) {
            tISOClauseTranser.loadMappingId(args[1]);
        }
        try {
            long tBeginTime = System.currentTimeMillis();
            tISOClauseTranser.trans();
            try{
                // A commit failure is caught here and only printed, so it does not reach the
                // rollback branch below.
                tJDBCHelper.getSourceConnection().commit();
                tJDBCHelper.getDesConnection().commit();
            } catch (SQLException e1){
                System.out.println(new StringBuilder("Commit Error.ErrMsg : ").append(e1.getMessage()).toString());
            }
            long tEndTime = System.currentTimeMillis();
            // The difference is in milliseconds, which is the unit tranTime divides by.
            long tSpentSeconds = tEndTime - tBeginTime;
            System.out.println(new StringBuilder("Spent ").append(tISOClauseTranser.tranTime(tSpentSeconds)).append(" to trans data.").toString());
            
        }
        catch (SQLException e) {
            System.out.println(new StringBuilder("SQLException ").append( e.getMessage()).toString());
            try {
                // Reached when trans rethrows; rolling back both connections discards any
                // Doc_Clause rows inserted earlier in this run.
                tJDBCHelper.getSourceConnection().rollback();
                tJDBCHelper.getDesConnection().rollback();
                System.out.println("Source and dest rollback.");
                
            }
            catch (SQLException e1) {
                System.out.println("Rollback Error.");
            }
        }
        finally{
            // Runs after both success and failure once the helper exists, including when the
            // commit failed.
            tJDBCHelper.releaseResource();
        }
        
    }
    
    public void trans() throws SQLException{
        StringBuilder tSQLSourceClause_Doc = new StringBuilder();
        tSQLSourceClause_Doc.append("select isoebe001, isoebe002, isoebe003, isoebe004 ");
        tSQLSourceClause_Doc.append(" from isoebe  " );
        StringBuilder tSQLDesDocClause = new StringBuilder();
        // A clause is identified by its number together with the destination doc type id; only the
        // first matching row is used.
        tSQLDesDocClause.append("select ISOClause.OID from ISOClause inner join ISODocType on ISODocType.OID = ISOClause.isoDocTypeOID where ISOClause.clauseNo = ? and ISODocType.id =? ");
        StringBuilder tSQLDoc = new StringBuilder();
        tSQLDoc.append("select OID from Documents where docNo = ? and displayVersion = ? ");
        StringBuilder tCheckSQLDoc_Clause = new StringBuilder();
        // Checking for an existing pair before inserting means reruns and duplicate source rows
        // add no second link.
        tCheckSQLDoc_Clause.append("select count(*) as nos from Doc_Clause where docOID = ? and clauseOID = ? ");
        StringBuilder tInsertISOClause_DocString = new StringBuilder();
        tInsertISOClause_DocString.append("insert into Doc_Clause(docOID, clauseOID)");
        tInsertISOClause_DocString.append(" values (?, ?)");
        
        Statement tSourceStatement =  null;
        PreparedStatement tSourcePS = null;
        PreparedStatement tDesDocClausePS = null;
        PreparedStatement tDesDocPS = null;
        PreparedStatement tDesCheckSQLDoc_Clause = null;
        PreparedStatement tInsertISOClause_DocDes = null;
        ResultSet tSourceDS = null;
        ResultSet tDeseCheckSQLDoc_ClauseResultSet = null;
        ResultSet tDeseClauseResultSet = null;
        ResultSet tDestDocResultSet = null;
        try{
            tSourceStatement = this.jdbcHelper.createSourceStatement();
            tSourcePS = this.jdbcHelper.createSourcePrepareStatement(tSQLSourceClause_Doc.toString(), false);
            tDesDocClausePS = this.jdbcHelper.createDesPrepareStatement(tSQLDesDocClause.toString(), false);
            tDesDocPS = this.jdbcHelper.createDesPrepareStatement(tSQLDoc.toString(), false);
            tDesCheckSQLDoc_Clause = this.jdbcHelper.createDesPrepareStatement(tCheckSQLDoc_Clause.toString(), false);
            tInsertISOClause_DocDes = this.jdbcHelper.createDesPrepareStatement(tInsertISOClause_DocString.toString(), false);
            tSourceDS = tSourcePS.executeQuery();
            String tSourceTypeId = null;
            String tClauseNo = null;
            String tDesTypeId = null;
            String tDocId = null;
            String tDisplayVersion = null;
            // For each source row, isoebe001 and isoebe002 locate the document, and isoebe003 and
            // isoebe004 locate the clause. A row produces an insert only when both lookups succeed
            // and the pair is not yet linked.
            while(tSourceDS.next()){
                tSourceTypeId = tSourceDS.getString("isoebe003");
                tClauseNo = tSourceDS.getString("isoebe004");
                
                tDesTypeId = (String) ISOTYPE_ID_MAPPING.get(tSourceTypeId);
                // Falls back to the source id when it has no entry or maps to an empty string.
                // With mapping A→B, source A queries B and an unmapped C queries C, and a pair
                // written as "A~~" also leaves A in use.
                if (tDesTypeId == null || "".equals(tDesTypeId)) {
                    tDesTypeId = tSourceTypeId;
                }
                tDocId = tSourceDS.getString("isoebe001");
                tDisplayVersion= tSourceDS.getString("isoebe002");
                tDesDocPS.setString(1, tDocId);
                tDesDocPS.setString(2, tDisplayVersion);
                tDestDocResultSet = tDesDocPS.executeQuery();
                // Only the first document with that number and version is linked; a missing
                // document is logged and the row is skipped.
                if(tDestDocResultSet.next()){
                    String tDocOID = tDestDocResultSet.getString("OID");
                    tDesDocClausePS.setString(1, tClauseNo);
                    tDesDocClausePS.setString(2, tDesTypeId);
                    tDeseClauseResultSet = tDesDocClausePS.executeQuery();
                    if(tDeseClauseResultSet.next()){
                        String tClauseOID = tDeseClauseResultSet.getString("OID");
                        tDesCheckSQLDoc_Clause.setString(1, tDocOID);
                        tDesCheckSQLDoc_Clause.setString(2, tClauseOID);
                        tDeseCheckSQLDoc_ClauseResultSet = tDesCheckSQLDoc_Clause.executeQuery();
                        if(tDeseCheckSQLDoc_ClauseResultSet.next()){
                            // Column 1 is count(*), so the insert runs only when no link for this
                            // document and clause exists yet.
                            if(tDeseCheckSQLDoc_ClauseResultSet.getInt(1) == 0){
                                tInsertISOClause_DocDes.setString(1,tDocOID );
                                tInsertISOClause_DocDes.setString(2,tClauseOID );
                                tInsertISOClause_DocDes.execute();
                                System.out.println(new StringBuilder("Isert Doc id:").append(tDocId).append(", displayVersion :").append(tDisplayVersion).append(" has Clause.").toString());
                            }
                        }
                        tDeseCheckSQLDoc_ClauseResultSet.close();
                    }
                    else{
                        // Logs the source type id rather than the mapped one that was actually
                        // queried.
                        System.out.println(new StringBuilder("ClauseNo:").append(tClauseNo).append(", SourceTypeId :").append( tSourceTypeId).append(" not in EF GP.").toString());
                    }
                    tDeseClauseResultSet.close();
                }
                else{
                    System.out.println(new StringBuilder("Doc id:").append(tDocId).append(", displayVersion :").append(tDisplayVersion).append(" not in EF GP.").toString());
                }
                // Result sets are closed on each pass because the same prepared statements are
                // rerun with new parameters.
                tDestDocResultSet.close();
            }
            tSourceDS.close();

            
        }
        catch (SQLException e) {
            // Rethrown so main can roll both connections back.
            throw e;
        }
        finally{
            // The statements are released whether or not the loop finished; the result sets are
            // closed only inside the loop on the normal path.
            JDBCHelper.releaseStatement(tSourceStatement);
            JDBCHelper.releaseStatement(tSourcePS);
            JDBCHelper.releaseStatement(tDesDocClausePS);
            JDBCHelper.releaseStatement(tDesDocPS);
            JDBCHelper.releaseStatement(tDesCheckSQLDoc_Clause);
            JDBCHelper.releaseStatement(tInsertISOClause_DocDes);
        }
        
    }
    
    private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException,
            IOException{
        return new JDBCHelper(pFileName);
    }
    
    
    /**
     * Formats a duration in milliseconds as HH:mm:ss.
     */
    private String tranTime(long pMinSecond) {
        // Splits the duration by whole hours, then minutes, then seconds, and drops leftover
        // milliseconds. For example, 3,725,000 gives 1 hour, 125,000 left gives 2 minutes, and
        // 5,000 left gives 5 seconds, so the result is "01:02:05". Hours never wrap into days, so
        // 100 or more hours prints three or more digits.
        long tMinSecond = pMinSecond;
        long tHours = tMinSecond/(1000*60*60);
        tMinSecond -= tHours * 1000 * 60 * 60;
        long tMinutes = tMinSecond/(1000*60);
        tMinSecond -= tMinutes * 1000 * 60;
        long tSeconds = tMinSecond/1000;
        StringBuffer tTime = new StringBuffer();
        if (tHours < 10) {
            tTime.append("0").append(tHours);
        }
        else {
            tTime.append(tHours);
        }
        tTime.append(":");
        if (tMinutes < 10) {
            tTime.append("0").append(tMinutes);
        }
        else {
            tTime.append(tMinutes);
        }
        
        tTime.append(":");
        if (tSeconds < 10) {
            tTime.append("0").append(tSeconds);
        }
        else {
            tTime.append(tSeconds);
        }
        
        return tTime.toString();
    }
    
    
    /**
     * Reads comma-separated "old~~new" id pairs from a file in the conf directory.
     */
    private void loadMappingId(String pFileName) {
        // For example, with archive.home set to /opt/a and file m.txt, the path becomes
        // /opt/a/conf/m.txt; without the property, pFileName is used as a path on its own.
        String tFullFileName = pFileName;
        if(System.getProperty(PROPERTY_PATH_KEY_VALUE) != null){
            tFullFileName = new StringBuilder(
                    new StringBuilder(String.valueOf(
                            System.getProperty(PROPERTY_PATH_KEY_VALUE))).append("/")
                            .toString()).append(SUBDIR).append("/").append(
                    pFileName).toString(); 
        }
        System.out.println(new StringBuilder("file name ").append(tFullFileName).toString());
        String tMappingString = null;
        try {
            File tFile = new File(tFullFileName);
            // Any read failure is printed and leaves the string null, so the mapping stays empty
            // and trans uses source ids unchanged.
            tMappingString = FileUtils.readFileToString(tFile,"UTF-8");
        }
        catch (Exception e) {
            System.out.println(new StringBuilder("Read file error.ErrMsg:").append(e.getMessage()).toString());
        }
        if(tMappingString != null && !"".equals(tMappingString.trim())){
            // Each comma-separated item becomes one pair. A trailing comma is dropped by split,
            // but an empty middle item such as in "A~~B,,C~~D", or any item without "~~", makes
            // getMappingId throw IllegalArgumentException, which nothing here catches.
            String[] tMappingItemString = tMappingString.split(",");
            for (int i = 0; i < tMappingItemString.length; i++) {
                Map tMappingId = getMappingId(tMappingItemString[i]);
                // A repeated old id keeps the last pair read, since put replaces the earlier
                // value.
                ISOTYPE_ID_MAPPING.put(tMappingId.get("OldId"), tMappingId.get("NewId"));
            }
        }
        
    }
   
    
    /**
     * Splits the trimmed text at the first "~~" into OldId and NewId. For example, " A01~~B02 "
     * gives A01 and B02, and "A~~B~~C" gives A and B~~C. Only the outer whitespace is trimmed, so
     * spaces next to the separator stay in the ids. A whitespace-only string passes the empty
     * check but then fails the separator check, and either side may come out empty.
     */
    public Map getMappingId(String pComboString) {
        String tComboString = pComboString;
        if (tComboString == null || "".equals(tComboString)) {

            throw new IllegalArgumentException(
                    "The parameter 'pComboString' cannot be null or empty.");
        }
        tComboString = tComboString.trim();
        String tSeparateString = "~~";
        int tSeparateStringLength = tSeparateString.length();
        Map tRtn = new HashMap();
        int tIndexOfSeparateString = 0;

        tIndexOfSeparateString = tComboString.indexOf(tSeparateString);
        if(tIndexOfSeparateString == -1){
            throw new IllegalArgumentException(
                    "The format of parameter 'pComboString' is illegal.");
        }
        String tOldId = tComboString.substring(0, tIndexOfSeparateString);
        String tNewId = tComboString.substring(tIndexOfSeparateString + tSeparateStringLength);

        tRtn.put("OldId", tOldId);
        tRtn.put("NewId", tNewId);

        return tRtn;
    }
    
     
}
