/*
 * Backfills the createdTime column of the Documents table from dates held in a source table, as a
 * command-line job. main builds a JDBCHelper from a connection file path, runs updateCreatedTime,
 * then commits both the source and the destination connections, or rolls both back if the update
 * throws SQLException. updateCreatedTime first reads every Documents row through the destination
 * connection and looks up the matching source row by docNo and displayVersion. It collects the
 * chosen OID-to-date-string pairs in a map, and only after all reads are closed does it run one
 * update per map entry. tranTime formats the elapsed run time for the closing message.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UpdateISOCreatedTime
{

    /**
     * Set once by the constructor; it supplies both the source and destination connections and the
     * statements built on them.
     */
    private JDBCHelper jdbcHelper = null;

    public UpdateISOCreatedTime(JDBCHelper pJDBCHelper)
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

        JDBCHelper tJDBCHelper = null;

        try
        {
            // The connection file path must be the first argument; with an empty argument array
            // this indexing throws ArrayIndexOutOfBoundsException, which neither catch below
            // handles.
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

        // After either catch runs, tJDBCHelper is still null, so the job ends without touching
        // either database.
        if (tJDBCHelper == null)
        {
            return;
        }

        UpdateISOCreatedTime tUpdateISOCreatedTime = new UpdateISOCreatedTime(tJDBCHelper);

        try
        {
            long tBeginTime = System.currentTimeMillis();

            System.out.println("aaa");

            tUpdateISOCreatedTime.updateCreatedTime();

            System.out.println("bbb");

            // Commit is reached only when updateCreatedTime returned normally; a commit failure is
            // only printed, and the elapsed time is still reported.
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
            }

            long tEndTime = System.currentTimeMillis();
            // Holds milliseconds, which is the unit tranTime expects.
            long tSpentSeconds = tEndTime - tBeginTime;
            System.out.println(new StringBuilder().append("Spent ")
                    .append(tUpdateISOCreatedTime.tranTime(tSpentSeconds))
                    .append(" to update performType.")
                    .toString());
        }
        catch (SQLException e)
        {
            // Reached when updateCreatedTime rethrows a statement-creation error or a query or
            // update fails; both connections are then rolled back.
            System.out.println(new StringBuilder().append("Commit Error.ErrMsg : ")
                    .append(e.getMessage())
                    .toString());

            // roll back
            try
            {
                tJDBCHelper.getSourceConnection().rollback();
                tJDBCHelper.getDesConnection().rollback();
            }
            catch (SQLException e1)
            {
                System.out.println(new StringBuilder().append("Commit Error.ErrMsg : ")
                        .append(e1.getMessage())
                        .toString());
            }

        }
        finally
        {
            // releaseSourceResource runs on both the success and the failure path.
            tJDBCHelper.releaseSourceResource();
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
        return new JDBCHelper(pFileName);
    }

    private void updateCreatedTime() throws SQLException
    {
        // Maps document OID to a "yyyy/MM/dd 00:00:00" string; a repeated OID overwrites its
        // earlier entry, and HashMap order means the later updates run in no defined order.
        Map tDocOIDs = new HashMap();
        StringBuilder tSQLSelectDoc = new StringBuilder();
        tSQLSelectDoc
                .append("Select OID, docNo, displayVersion from Documents ");

        StringBuilder tSourceSelectDoc = new StringBuilder();
        // isoeba001 is bound to docNo and isoeba002 to displayVersion; isoeba010 becomes the
        // source created date and isoeba011 the valid-from date.
        tSourceSelectDoc
                .append("Select isoeba010 , isoeba011 from isoeba where isoeba001 = ? and isoeba002 = ? ");

        Statement tSelectDocStat = null;

        ResultSet tDocRS = null;

        PreparedStatement tSelectSourceDoc = null;

        ResultSet tSourceDocRS = null;

        try
        {
            // Prepared once and re-bound for each Documents row inside the loop below.
            tSelectSourceDoc = jdbcHelper.createSourcePrepareStatement(tSourceSelectDoc.toString(),
                    false);
        }
        catch (SQLException e)
        {
            System.out.println(new StringBuilder().append("select source Docs statement :")
                    .append(tSourceSelectDoc.toString())
                    .toString());
            System.out.println(new StringBuilder().append("select source Docs statement error.")
                    .append(e.getMessage())
                    .toString());
            throw e;
        }
        try
        {
            tSelectDocStat = jdbcHelper.createDesStatement();
        }
        catch (SQLException e)
        {
            System.out.println(new StringBuilder().append("select Docs statement :")
                    .append(tSQLSelectDoc.toString())
                    .toString());
            System.out.println(new StringBuilder().append("select Docs statement error.")
                    .append(e.getMessage())
                    .toString());
            throw e;
        }

        tDocRS = tSelectDocStat.executeQuery(tSQLSelectDoc.toString());

        Date tValidFrom = null;
        Date tSourceCreatedTime = null;
        String tVersionNo = null;
        String tDocNo = null;
        String tStrValidFrom = null;
        String tStrSourceCreatedTime = null;
        // SimpleDateFormat is lenient by default and parse reads only a leading match, so
        // "2019/13/01" rolls over to 2020/01/01 and trailing text after the date is ignored.
        SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy/MM/dd");

        while (tDocRS.next())
        {
            // Reset per row so a date parsed for the previous document never carries into this
            // one's choice.
            tValidFrom = null;
            tSourceCreatedTime = null;
            tVersionNo = tDocRS.getString("displayVersion");
            tDocNo = tDocRS.getString("docNo");

            tSelectSourceDoc.setString(1, tDocNo);
            tSelectSourceDoc.setString(2, tVersionNo);
            tSourceDocRS = tSelectSourceDoc.executeQuery();
            // Only the first matching source row is used; a document with no source row gets no
            // map entry and keeps its createdTime.
            if (tSourceDocRS.next())
            {
                tStrValidFrom = tSourceDocRS.getString("isoeba011");
                tStrSourceCreatedTime = tSourceDocRS.getString("isoeba010");
                if (tStrValidFrom != null && !"".equals(tStrValidFrom.trim()))
                {
                    try
                    {
                        tValidFrom = tDateFormat.parse(tStrValidFrom);
                    }
                    catch (ParseException e)
                    {
                        System.out.println(new StringBuilder().append("ErrorParse:")
                                .append(tStrValidFrom)
                                .toString());
                        // The parsed date stays null after a failure, so this value takes no part
                        // in the choice below.
                        tStrValidFrom = null;
                    }
                }
                if (tStrSourceCreatedTime != null && !"".equals(tStrSourceCreatedTime.trim()))
                {
                    try
                    {
                        tSourceCreatedTime = tDateFormat.parse(tStrSourceCreatedTime);
                    }
                    catch (ParseException e)
                    {
                        System.out.println(new StringBuilder().append("ErrorParse:")
                                .append(tStrSourceCreatedTime)
                                .toString());
                        tStrSourceCreatedTime = null;
                    }
                }
                // Example: created 2019/03/01 and valid-from 2019/05/10 gives "2019/03/01
                // 00:00:00"; equal dates also pick the created string; if only one date parsed,
                // that one is used; if neither parsed, nothing is stored.
                if (tValidFrom != null)
                {
                    // Use the earlier of the source creation date and the valid-from date.
                    if (tSourceCreatedTime != null)
                    {
                        if (!tSourceCreatedTime.after(tValidFrom))
                        {
                            // The raw source string is stored rather than the parsed Date, so it
                            // must still parse with the date-time pattern used in the update loop.
                            tDocOIDs.put(tDocRS.getString("OID"), new StringBuilder().append(
                                    tStrSourceCreatedTime).append(" 00:00:00").toString());
                        }
                        else
                        {
                            tDocOIDs.put(tDocRS.getString("OID"), new StringBuilder().append(
                                    tStrValidFrom).append(" 00:00:00").toString());
                        }
                    }
                    else
                    {
                        tDocOIDs.put(tDocRS.getString("OID"), new StringBuilder().append(
                                tStrValidFrom).append(" 00:00:00").toString());
                    }
                }
                else if (tSourceCreatedTime != null)
                {
                    tDocOIDs.put(tDocRS.getString("OID"), new StringBuilder().append(
                            tStrSourceCreatedTime).append(" 00:00:00").toString());
                }
            }
            tSourceDocRS.close();
        }

        // The per-row source result sets were closed inside the loop; the outer result set and
        // both statements are closed before any update starts.
        tDocRS.close();

        tSelectSourceDoc.close();
        tSelectDocStat.close();

        StringBuilder tSQLUpdateDocument = new StringBuilder();
        tSQLUpdateDocument
                .append("Update Documents set createdTime = ? where OID = ? ");

        PreparedStatement tUpdateDocumentPredStat = null;

        try
        {
            tUpdateDocumentPredStat = jdbcHelper.createDesPrepareStatement(tSQLUpdateDocument
                    .toString(), false);
        }
        catch (SQLException e)
        {
            System.out.println(new StringBuilder().append("select Docs statement :")
                    .append(tSQLUpdateDocument.toString())
                    .toString());
            System.out.println(new StringBuilder().append("select Docs statement error.")
                    .append(e.getMessage())
                    .toString());
            throw e;
        }
        // Updates begin only after every read has finished, so the map holds the complete set of
        // changes at this point.
        Iterator tIterOIDs = tDocOIDs.keySet().iterator();
        System.out.println(new StringBuilder().append("Size is ")
                .append(tDocOIDs.size())
                .toString());
        String tDocumentOID = null;

        String tTemp = null;

        Timestamp tCreatedTime = null;

        // The " 00:00:00" appended earlier makes each stored string fit this pattern, giving
        // midnight of that day in the JVM default time zone.
        SimpleDateFormat tDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
        while (tIterOIDs.hasNext())
        {
            tDocumentOID = (String) tIterOIDs.next();
            tTemp = (String) tDocOIDs.get(tDocumentOID);
            System.out.println(new StringBuilder().append("DocOID:")
                    .append(tDocumentOID)
                    .append(", createTime :")
                    .append(tTemp)
                    .toString());
            try
            {
                // A string that fails here is logged and its OID skipped, while the remaining
                // entries are still updated.
                tCreatedTime = new Timestamp(tDateTimeFormat.parse(tTemp)
                        .getTime());
            }
            catch (ParseException e)
            {
                System.out.println(new StringBuilder().append("ErrorParse:")
                        .append(tDocumentOID)
                        .append(", createTime :")
                        .append(tTemp)
                        .toString());
                continue;
            }
            tUpdateDocumentPredStat.setTimestamp(1, tCreatedTime);
            tUpdateDocumentPredStat.setString(2, tDocumentOID);
            // One execute per document with no batching; an SQLException here propagates to main,
            // which rolls back both connections.
            tUpdateDocumentPredStat.execute();

            System.out.println(new StringBuilder().append("Update Docs OID:")
                    .append(tDocumentOID)
                    .toString());
        }
        tUpdateDocumentPredStat.close();
    }

    /**
     * Formats elapsed time as hh:mm:ss.
     * 
     * @param pMinSecond elapsed milliseconds
     * @return hours:minutes:seconds
     */
    private String tranTime(long pMinSecond)
    {
        long tMinSecond = pMinSecond;
        // Integer division drops the remainder at each step; e.g. 3,723,500 ms gives 1 hour,
        // leaving 123,500 for 2 minutes, leaving 3,500 for 3 seconds, so "01:02:03", with the
        // leftover 500 ms discarded.
        long tHours = tMinSecond / (1000 * 60 * 60);
        tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;
        long tMinutes = tMinSecond / (1000 * 60);
        tMinSecond = tMinSecond - tMinutes * 1000 * 60;
        long tSeconds = tMinSecond / 1000;
        StringBuffer tTime = new StringBuffer();
        // Each field is padded with one zero below 10, so it always takes at least two digits;
        // hours of 100 or more print in full.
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
