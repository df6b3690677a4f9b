package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InsertLowAndUpperDoc
{
    
    private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
    
    private static final String SUBDIR = "conf";
    
    private JDBCHelper jdbcHelper = null;
    
    // key: low doc oid value: Set of upper Doc OIDs
    private Map ISOOID_UPPERDOCOID_MAPPING = new HashMap();
    
    public InsertLowAndUpperDoc(JDBCHelper jdbcHelper)
    {
        this.jdbcHelper = jdbcHelper;
    }
    
    public static void main(String[] args)
    {
        
        JDBCHelper jdbcHelper = null;
        
        try
        {
            jdbcHelper = getJDBCHelper(args[0]);
        }
        catch (FileNotFoundException e)
        {
            System.out.println(new StringBuilder("Connection File ").append(args[0])
                    .append(" not found, please add this file.").toString());
            
        }
        catch (IOException e)
        {
            System.out.println(new StringBuilder("Connection File ").append(args[0])
                    .append(" not loaded, please check format of this file.").toString());
        }
        
        // nothing to do without a connection
        if (jdbcHelper == null)
        {
            return;
        }
        
        try
        {
            jdbcHelper.getSourceConnection().setAutoCommit(false);
            jdbcHelper.getDesConnection().setAutoCommit(false);
        }
        catch (SQLException e)
        {
            System.out.println(new StringBuilder("SQLException ").append(e.getMessage()).toString());
        }
        
        InsertLowAndUpperDoc insertor = new InsertLowAndUpperDoc(jdbcHelper);
        
        try
        {
            long beginTime = System.currentTimeMillis();
            
            insertor.trans();
            
            try
            {
                jdbcHelper.getSourceConnection().commit();
                jdbcHelper.getDesConnection().commit();
            }
            catch (SQLException e)
            {
                
                System.out.println(new StringBuilder("Commit Error.ErrMsg : ").append(
                        e.getMessage()).toString());
                
            }
            
            long endTime = System.currentTimeMillis();
            
            // 用来耗时转换成hh:mm:ss
            long spentSeconds = endTime - beginTime;
            
            System.out.println(new StringBuilder("Spent ").append(insertor.tranTime(spentSeconds))
                    .append(" to trans data.").toString());
            
        }
        catch (SQLException e)
        {
            System.out.println(new StringBuilder("SQLException ").append(e.getMessage()).toString());
            
            try
            {
                jdbcHelper.getSourceConnection().rollback();
                jdbcHelper.getDesConnection().rollback();
                
                System.out.println("Source and dest rollback.");
            }
            catch (SQLException e1)
            {
                System.out.println("Rollback Error.");
            }
        }
        finally
        {
            jdbcHelper.releaseResource();
        }
        
    }
    
    public void trans() throws SQLException
    {
        // Get ISO Doc in EFGP
        StringBuilder desIsoInfoSql = new StringBuilder();
        
        desIsoInfoSql
                .append("select OID, docNo, displayVersion from Documents WITH (NOLOCK) order by docNo, CONVERT(int, displayVersion)");
        
        // Get upper Doc in EFGP by docNo and displayVersion
        StringBuilder desUpperIsoInfoSql = new StringBuilder();
        
        desUpperIsoInfoSql
                .append("select OID from Documents WITH (NOLOCK) where docNo = ? and CONVERT(int, displayVersion) = ? ");
        
        // get upper doc in Source
        StringBuilder sourceDocSql = new StringBuilder();
        
        sourceDocSql.append("select isoebc003, isoebc004 from isoebc");
        sourceDocSql.append(" where isoebc001 = ? and CONVERT(int, isoebc002) = ? ");
        
        // check Doc_Level whether exists
        StringBuilder checkDocLevelSql = new StringBuilder();
        checkDocLevelSql.append("select count(*) as nos from Doc_Level");
        checkDocLevelSql.append(" where lowerDocOID = ? and upperDocOID = ? ");
        
        Statement desStatement = null;
        PreparedStatement sourceDocPs = null;
        PreparedStatement checkDocLevelPs = null;
        PreparedStatement upperDocPs = null;
        // create insert level reference prepare statement
        PreparedStatement insertDocLevelStatement = null;
        
        ResultSet sourceResultSet = null;
        ResultSet destIsoInfoResultSet = null;
        ResultSet destUpperIsoInfoResultSet = null;
        ResultSet destCheckDocLevelResultSet = null;
        
        try
        {
            desStatement = jdbcHelper.createDesStatement();
            
            sourceDocPs = jdbcHelper.createSourcePrepareStatement(sourceDocSql.toString(), false);
            checkDocLevelPs = jdbcHelper.createDesPrepareStatement(checkDocLevelSql.toString(),
                    false);
            upperDocPs = jdbcHelper.createDesPrepareStatement(desUpperIsoInfoSql.toString(), false);
            
            destIsoInfoResultSet = desStatement.executeQuery(desIsoInfoSql.toString());
            
            String docOid = null;
            String docId = null;
            String displayVersion = null;
            
            String upperDocId = null;
            String upperDocVersion = null;
            
            while (destIsoInfoResultSet.next())
            {
                docId = destIsoInfoResultSet.getString("docNo");
                displayVersion = destIsoInfoResultSet.getString("displayVersion");
                docOid = destIsoInfoResultSet.getString("OID");
                
                sourceDocPs.setString(1, docId);
                sourceDocPs.setInt(2, Integer.parseInt(displayVersion));
                
                sourceResultSet = sourceDocPs.executeQuery();
                
                int count = 0;
                
                while (sourceResultSet.next())
                {
                    upperDocId = sourceResultSet.getString("isoebc003");
                    upperDocVersion = sourceResultSet.getString("isoebc004");
                    
                    count++;
                    
                    upperDocPs.setString(1, upperDocId);
                    upperDocPs.setInt(2, Integer.parseInt(upperDocVersion));
                    destUpperIsoInfoResultSet = upperDocPs.executeQuery();
                    
                    String upperDocOid = null;
                    
                    if (destUpperIsoInfoResultSet.next())
                    {
                        upperDocOid = destUpperIsoInfoResultSet.getString("OID");
                        
                        if (destUpperIsoInfoResultSet.next())
                        {
                            destUpperIsoInfoResultSet.close();
                            
                            System.out.println(new StringBuilder("docId:").append(upperDocId)
                                    .append(", displayVersion:").append(upperDocVersion).append(
                                            " is duplicate import into EFGP.").toString());
                            
                            continue;
                        }
                    }
                    else
                    {
                        destUpperIsoInfoResultSet.close();
                        
                        System.out.println(new StringBuilder("docId:").append(upperDocId).append(
                                ", displayVersion:").append(upperDocVersion).append(
                                " not import into EFGP.").toString());
                        
                        continue;
                    }
                    
                    // put into map
                    Set upperOids = (Set)ISOOID_UPPERDOCOID_MAPPING.get(docOid);
                    
                    if (upperOids == null)
                    {
                        upperOids = new HashSet();
                    }
                    
                    upperOids.add(upperDocOid);
                    ISOOID_UPPERDOCOID_MAPPING.put(docOid, upperOids);
                    
                    // close the result set
                    destUpperIsoInfoResultSet.close();
                }
                
                // close the result set
                sourceResultSet.close();
                
                if (count == 0)
                {
                    System.out.println(new StringBuilder("docId:").append(docId).append(
                            ", displayVersion:").append(displayVersion).append(" has no upper doc.")
                            .toString());
                }
            }
            
            // close the result set
            destIsoInfoResultSet.close();
            
            StringBuilder insertDocLevelSql = new StringBuilder();
            
            // insert into doc level table
            insertDocLevelSql.append("insert into Doc_Level(lowerDocOID, upperDocOID) ");
            insertDocLevelSql.append(" values (?, ?)");
            
            insertDocLevelStatement = jdbcHelper.createDesPrepareStatement(insertDocLevelSql
                    .toString(), false);
            
            Iterator isoOidIterator = ISOOID_UPPERDOCOID_MAPPING.keySet().iterator();
            Set upperDocOids = null;
            Iterator upperDocOidIterator = null;
            String upperDocOidStr = null;
            String lowDocOid = null;
            
            while (isoOidIterator.hasNext())
            {
                lowDocOid = (String)isoOidIterator.next();
                
                upperDocOids = (Set)ISOOID_UPPERDOCOID_MAPPING.get(lowDocOid);
                
                upperDocOidIterator = upperDocOids.iterator();
                
                while (upperDocOidIterator.hasNext())
                {
                    upperDocOidStr = (String)upperDocOidIterator.next();
                    
                    checkDocLevelPs.setString(1, lowDocOid);
                    checkDocLevelPs.setString(2, upperDocOidStr);
                    
                    destCheckDocLevelResultSet = checkDocLevelPs.executeQuery();
                    
                    if (destCheckDocLevelResultSet.next())
                    {
                        int number = destCheckDocLevelResultSet.getInt(1);
                        
                        if (number <= 0)
                        {
                            insertDocLevelStatement.setString(1, lowDocOid);
                            insertDocLevelStatement.setString(2, upperDocOidStr);
                            
                            insertDocLevelStatement.executeUpdate();
                        }
                    }
                    
                    destCheckDocLevelResultSet.close();
                }
            }
            
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            JDBCHelper.releaseStatement(desStatement);
            JDBCHelper.releaseStatement(sourceDocPs);
            JDBCHelper.releaseStatement(checkDocLevelPs);
            JDBCHelper.releaseStatement(upperDocPs);
            JDBCHelper.releaseStatement(insertDocLevelStatement);
        }
    }
    
    /**
     * get the JDBCHelper
     * 
     * @return the JDBCHelper
     */
    private static JDBCHelper getJDBCHelper(String propertyFilePath) throws FileNotFoundException,
            IOException
    {
        return new JDBCHelper(propertyFilePath);
    }
    
    private String tranTime(long minSecond)
    {
        long remaining = minSecond;
        
        long hours = remaining / (1000 * 60 * 60);
        
        remaining = remaining - 1000 * 60 * 60 * hours;
        
        long minutes = remaining / (1000 * 60);
        
        remaining = remaining - 1000 * 60 * minutes;
        
        long seconds = remaining / 1000;
        
        StringBuffer time = new StringBuffer();
        
        if (hours < 10)
        {
            time.append("0").append(hours);
        }
        else
        {
            time.append(hours);
        }
        
        time.append(":");
        
        if (minutes < 10)
        {
            time.append("0").append(minutes);
        }
        else
        {
            time.append(minutes);
        }
        
        time.append(":");
        
        if (seconds < 10)
        {
            time.append("0").append(seconds);
        }
        else
        {
            time.append(seconds);
        }
        
        return time.toString();
    }
    
}
