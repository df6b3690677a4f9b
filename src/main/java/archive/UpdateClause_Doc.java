/*
 * Moves document-to-clause links in Doc_Clause off clauses of other ISO document types and onto
 * the clause with the same clauseNo under the document's own type, which must be 9001 or 14000.
 * main builds a JDBCHelper from a connection file and turns off auto-commit on both of its
 * connections. It then runs trans, and commits both connections or rolls both back, then prints
 * the elapsed time formatted by tranTime. trans runs one outer query and, for each row, up to four
 * prepared statements through the helper, logging every row it skips.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class UpdateClause_Doc
{
    private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

    private static final String SUBDIR = "conf";

    /**
     * Set once by the constructor; trans takes every statement from it, and main releases it at
     * the end.
     */
    private JDBCHelper jdbcHelper = null;

    private Map ISOCMITEMOID_ID_VERSION_MAPPING = new HashMap();

    private Map ISOCMITEMOID_ID_MAPPING = new HashMap();

    private Map ISORef = new HashMap();

    public UpdateClause_Doc(JDBCHelper pJDBCHelper)
    {
        this.jdbcHelper = pJDBCHelper;
    }

    /**
     * Entry point; args[0] is the connection file.
     * 
     * @param args
     */
    public static void main(String[] args)
    {

        // Stays null when the connection file cannot be found or read, so the check below ends the
        // run before any database work.
        JDBCHelper tJDBCHelper = null;

        try
        {
            tJDBCHelper = getJDBCHelper(args[0]);
        }
        catch (FileNotFoundException e)
        {
            System.out.println(new StringBuilder().append("Connection File ")
                    .append(args[0])
                    .append(" not found, please add this file.")
                    .toString());
        }
        catch (IOException e)
        {
            System.out.println(new StringBuilder().append("Connection File ")
                    .append(args[0])
                    .append(" not loaded, please check format of this file.")
                    .toString());
        }

        if (tJDBCHelper == null)
        {
            return;
        }

        // With auto-commit off, updates made by trans become visible only through the commits
        // below, so a failure can be rolled back as a whole. A failure here is only printed and
        // the run continues.
        try
        {
            // Turn off auto-commit
            tJDBCHelper.getSourceConnection().setAutoCommit(false);
            tJDBCHelper.getDesConnection().setAutoCommit(false);
        }
        catch (SQLException e)
        {
            System.out.println(new StringBuilder().append("SQLException ")
                    .append(e.getMessage())
                    .toString());
        }

        UpdateClause_Doc tInsertISORefDoc = new UpdateClause_Doc(tJDBCHelper);
        try
        {
            long tBeginTime = System.currentTimeMillis();
            // Trans
            tInsertISORefDoc.trans();
            try
            {
                // Commit
                tJDBCHelper.getSourceConnection().commit();
                tJDBCHelper.getDesConnection().commit();
            }
            catch (SQLException e)
            {
                System.out.println(new StringBuilder().append("Commit Error.ErrMsg : ")
                        .append(e.getMessage())
                        .toString());
                // Rethrown so that the outer handler prints the error and rolls back both
                // connections.
                throw e;
            }

            long tEndTime = System.currentTimeMillis();
            // Holds elapsed milliseconds despite its name, which is the unit tranTime expects.
            long tSpentSeconds = tEndTime - tBeginTime;
            System.out.println(new StringBuilder().append("Spent ")
                    .append(tInsertISORefDoc.tranTime(tSpentSeconds))
                    .append(" to trans data.")
                    .toString());
        }
        catch (SQLException e)
        {
            System.out.println(new StringBuilder().append("SQLException ")
                    .append(e.getMessage())
                    .toString());
            // Source is rolled back first; if that rollback throws, the destination rollback is
            // skipped and only "Rollback Error." is printed.
            try
            {
                // rollback
                tJDBCHelper.getSourceConnection().rollback();
                tJDBCHelper.getDesConnection().rollback();
                System.out.println("Source and dest rollback.");
            }
            catch (SQLException e1)
            {
                System.out.println("Rollback Error.");
            }
        }
        finally
        {
            // Close All Resource.
            tJDBCHelper.releaseResource();
        }
    }

    /**
     * Runs inside the caller's transaction and never commits itself; any SQLException propagates
     * after its statements are released, leaving commit or rollback to main.
     */
    public void trans() throws SQLException
    {

        StringBuilder tSQLDesISOInfo = new StringBuilder();
        // Picks every Doc_Clause row whose clause belongs to an ISO doc type other than 9001 or
        // 14000. The joins add the clause number needed to find the counterpart clause, and the
        // document number used only in log messages.
        tSQLDesISOInfo
                .append("select Doc_Clause.*, ISOClause.clauseNo, Documents.docNo from Doc_Clause ")
                .append("inner join ISOClause on ISOClause.OID = Doc_Clause.clauseOID ")
                .append("inner join Documents on Documents.OID = Doc_Clause.docOID ")
                .append("where clauseOID in (Select ISOClause.OID from ISOClause ")
                .append("inner join ISODocType on ISODocType.OID = ISOClause.isoDocTypeOID ")
                .append("where  ISODocType.id not in ('9001', '14000') )");

        StringBuilder tSQLDocType = new StringBuilder();
        // Derives the document's type through its container, then DocCmItem_ISODocLevel,
        // ISODocLevel and ISODocType. This can yield several rows; only the first is used.
        tSQLDocType
                .append("select ISODocType.id from ISODocType ")
                .append("inner join ISODocLevel on ISODocLevel.isoDocTypeOID = ISODocType.OID ")
                .append("inner join DocCmItem_ISODocLevel on DocCmItem_ISODocLevel.ISODocLevelOID = ISODocLevel.OID ")
                .append("inner join Documents on Documents.containerOID = DocCmItem_ISODocLevel.DocCmItemOID ")
                .append("where Documents.OID = ?  ");

        StringBuilder tSQLDocNewClause = new StringBuilder();
        // Finds the clause under the document's type that carries the same clauseNo as the old
        // clause; this pair defines the old-to-new mapping.
        tSQLDocNewClause
                .append("Select ISOClause.OID from ISOClause ")
                .append("inner join ISODocType on ISODocType.OID = ISOClause.isoDocTypeOID ")
                .append("where ISODocType.id = ? ")
                .append("and ISOClause.clauseNo = ? ");

        StringBuilder tCheckSQLDoc_Clause = new StringBuilder();
        // Counts links that already exist for the document and the new clause, so the update never
        // creates a duplicate (docOID, clauseOID) pair.
        tCheckSQLDoc_Clause
                .append("select count(*) as nos from Doc_Clause where docOID = ? and clauseOID = ? ");

        StringBuilder tUpdateSQLDoc_Clause = new StringBuilder();
        // Rewrites the link in place, keyed on the document and its old clause, rather than
        // inserting a new row and deleting the old one.
        tUpdateSQLDoc_Clause
                .append("Update Doc_Clause set clauseOID = ?  where docOID = ? and clauseOID = ? ");

        // Create Statements
        Statement tDesStatement = null;

        PreparedStatement tDocTypePS = null;

        PreparedStatement tDocNewClausePS = null;

        PreparedStatement tCheckDoc_ClausePS = null;

        PreparedStatement tUpdateDoc_ClauseStringDes = null;

        // Result sets
        ResultSet tDestISOInfoResultSet = null;

        ResultSet tDocTypeResultSet = null;

        ResultSet tDocNewClauseResultSet = null;

        ResultSet tDestCheckSQLDoc_ClauseResultSet = null;

        try
        {
            // Create statements.

            tDesStatement = jdbcHelper.createDesStatement();

            // Each prepared statement is created once, before the loop, and rebound with new
            // parameters for every row.
            tDocTypePS = jdbcHelper.createDesPrepareStatement(tSQLDocType.toString(), false);

            tDocNewClausePS = jdbcHelper.createDesPrepareStatement(tSQLDocNewClause.toString(),
                    false);

            tCheckDoc_ClausePS = jdbcHelper.createDesPrepareStatement(
                    tCheckSQLDoc_Clause.toString(), false);

            tUpdateDoc_ClauseStringDes = jdbcHelper.createDesPrepareStatement(
                    tUpdateSQLDoc_Clause.toString(), false);

            tDestISOInfoResultSet = tDesStatement.executeQuery(tSQLDesISOInfo.toString());

            String tDocOID = null;

            String tOldClauseOID = null;

            String tClauseNo = null;

            String tTypeId = null;

            String tNewClauseOID = null;

            String tDocId = null;

            // Each row passes three gates before it is updated: a type is found, the type is 9001
            // or 14000, and a matching clause exists. Failing any gate only logs the row and
            // leaves it unchanged.
            while (tDestISOInfoResultSet.next())
            {
                tDocId = tDestISOInfoResultSet.getString("docNo");

                tDocOID = tDestISOInfoResultSet.getString("docOID");

                tOldClauseOID = tDestISOInfoResultSet.getString("clauseOID");

                tClauseNo = tDestISOInfoResultSet.getString("clauseNo");

                tDocTypePS.setString(1, tDocOID);
                tDocTypeResultSet = tDocTypePS.executeQuery();
                // A document with no type row is reported with its OID and docNo and left alone.
                if (tDocTypeResultSet.next())
                {
                    tTypeId = tDocTypeResultSet.getString("id");
                    // Documents whose own type is also outside 9001 and 14000 have no target
                    // clause set, so they are logged and skipped.
                    if (!"9001".equals(tTypeId) && !"14000".equals(tTypeId))
                    {
                        System.out.println(new StringBuilder().append("Doc is not 9001 or 14000, ")
                                .append("OID:")
                                .append(tDocOID)
                                .append("(")
                                .append(tDocId)
                                .append(") ,TypeId:")
                                .append(tTypeId)
                                .toString());
                    }
                    else
                    {
                        tDocNewClausePS.setString(1, tTypeId);
                        tDocNewClausePS.setString(2, tClauseNo);
                        tDocNewClauseResultSet = tDocNewClausePS.executeQuery();
                        // Only the first matching clause is taken if several clauses share this
                        // type and clauseNo.
                        if (tDocNewClauseResultSet.next())
                        {
                            tNewClauseOID = tDocNewClauseResultSet.getString("OID");

                            tCheckDoc_ClausePS.setString(1, tDocOID);
                            tCheckDoc_ClausePS.setString(2, tNewClauseOID);

                            tDestCheckSQLDoc_ClauseResultSet = tCheckDoc_ClausePS.executeQuery();
                            // count(*) always returns one row, so this branch runs on every
                            // lookup.
                            if (tDestCheckSQLDoc_ClauseResultSet.next())
                            {
                                int tNumbers = tDestCheckSQLDoc_ClauseResultSet.getInt(1);
                                // Example: a 9001 document is linked to clause "4.2" of another
                                // type. The lookup finds 9001's "4.2" clause with OID N. If the
                                // count for (doc, N) is 0, the row's clauseOID becomes N. If it is
                                // 1 or more, the old row is kept and reported as existing.
                                if (tNumbers <= 0)
                                {
                                    tUpdateDoc_ClauseStringDes.setString(1, tNewClauseOID);

                                    tUpdateDoc_ClauseStringDes.setString(2, tDocOID);

                                    tUpdateDoc_ClauseStringDes.setString(3, tOldClauseOID);

                                    tUpdateDoc_ClauseStringDes.executeUpdate();
                                }
                                else
                                {
                                    System.out.println(new StringBuilder().append("DocOID :")
                                            .append(tDocOID)
                                            .append(" ,ClauseOID:")
                                            .append(tNewClauseOID)
                                            .append(" is exist.")
                                            .append("Old cluseOID:")
                                            .append(tOldClauseOID)
                                            .toString());
                                }
                            }
                            tDestCheckSQLDoc_ClauseResultSet.close();
                        }
                        else
                        {
                            System.out.println(new StringBuilder().append("Can not find clause, ")
                                    .append("TypeId:")
                                    .append(tTypeId)
                                    .append(" ,ClauseNo:")
                                    .append(tClauseNo)
                                    .toString());
                        }
                        tDocNewClauseResultSet.close();
                    }
                    // A second type row means the document's container maps to more than one type.
                    // Only the first type was used above, so the document is flagged for manual
                    // checking.
                    if (tDocTypeResultSet.next())
                    {
                        System.out.println(new StringBuilder().append("Two type of doc ,OID:")
                                .append(tDocOID)
                                .toString());
                    }
                }
                else
                {
                    System.out.println(new StringBuilder().append("Can not find Type id by DocOID:")
                            .append(tDocOID)
                            .append("(")
                            .append(tDocId)
                            .append(")")
                            .toString());
                }

                // Each inner result set is closed inside the loop, because its statement is reused
                // on the next row.
                tDocTypeResultSet.close();
            }
            tDestISOInfoResultSet.close();

        }
        catch (SQLException e)
        {
            // Rethrown unchanged; the finally block still releases all five statements before main
            // rolls back.
            throw e;
        }
        finally
        {
            // Close statements
            JDBCHelper.releaseStatement(tDocTypePS);

            JDBCHelper.releaseStatement(tDesStatement);

            JDBCHelper.releaseStatement(tDocNewClausePS);

            JDBCHelper.releaseStatement(tCheckDoc_ClausePS);

            JDBCHelper.releaseStatement(tUpdateDoc_ClauseStringDes);
        }

    }

    /**
     * Creates the JDBCHelper from the given connection file.
     * 
     * @return
     */
    private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException,
            IOException
    {
        // Any FileNotFoundException or IOException from the helper's constructor passes straight
        // to main, which reports it and stops.
        return new JDBCHelper(pFileName);
    }

    /**
     * Formats elapsed time as hh:mm:ss.
     * 
     * @param pMinSecond elapsed milliseconds
     * @return hours:minutes:seconds
     */
    private String tranTime(long pMinSecond)
    {
        // Example: 3,725,000 ms gives 1 hour with 125,000 left, then 2 minutes with 5,000 left,
        // then 5 seconds, so the result is "01:02:05". Leftover milliseconds are dropped by
        // integer division.
        long tMinSecond = pMinSecond;
        long tHours = tMinSecond / (1000 * 60 * 60);
        tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;
        long tMinutes = tMinSecond / (1000 * 60);
        tMinSecond = tMinSecond - tMinutes * 1000 * 60;
        long tSeconds = tMinSecond / 1000;
        StringBuffer tTime = new StringBuffer();
        // Each field is zero-padded to two digits. Hours of 100 or more print all their digits, so
        // the result is not always eight characters long.
        if (tHours < 10)
        {
            tTime.append("0")
                    .append(tHours);
        }
        else
        {
            tTime.append(tHours);
        }
        tTime.append(":");
        if (tMinutes < 10)
        {
            tTime.append("0")
                    .append(tMinutes);
        }
        else
        {
            tTime.append(tMinutes);
        }
        tTime.append(":");
        if (tSeconds < 10)
        {
            tTime.append("0")
                    .append(tSeconds);
        }
        else
        {
            tTime.append(tSeconds);
        }
        return tTime.toString();
    }

}
