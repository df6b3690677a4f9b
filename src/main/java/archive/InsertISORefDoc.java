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

public class InsertISORefDoc
{
    
    private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
    
    private static final String SUBDIR = "conf";
    
    private JDBCHelper jdbcHelper = null;
    
    // key: ISO doc id value: map of OID and displayVersion
    private Map ISOCMITEMOID_ID_VERSION_MAPPING = new HashMap();
    
    // key: ISO doc id value: OID
    private Map ISOCMITEMOID_ID_MAPPING = new HashMap();
    
    private Map ISORef = new HashMap();
    
    public InsertISORefDoc(JDBCHelper jdbcHelper)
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
        
        InsertISORefDoc insertor = new InsertISORefDoc(jdbcHelper);
        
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
                throw e;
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
                .append("select ISODocCmItem.OID, ISODocCmItem.id, Documents.displayVersion from ISODocCmItem inner join Documents on ISODocCmItem.OID = Documents.containerOID and ISODocCmItem.lastVersion = Documents.version ");
        
        // get ISO Ref Doc in Source
        StringBuilder sourceRefDocSql = new StringBuilder();
        
        sourceRefDocSql.append("select isoebg003 from isoebg");
        sourceRefDocSql.append(" where isoebg001 = ? and CONVERT(int, isoebg002) = ? ");
        
        // check DocCmItem_RefDoc whether exists ref ISO
        StringBuilder checkRefDocSql = new StringBuilder();
        checkRefDocSql.append("select count(*) as nos from DocCmItem_RefDoc");
        checkRefDocSql.append(" where DocCmItemOID = ? and RefDocOID = ? ");
        
        Statement desStatement = null;
        PreparedStatement sourceRefDocPs = null;
        PreparedStatement checkRefDocPs = null;
        // create insert ref doc prepare statement
        PreparedStatement insertRefDocStatement = null;
        
        ResultSet sourceRefDocResultSet = null;
        ResultSet destIsoInfoResultSet = null;
        ResultSet destCheckRefResultSet = null;
        
        try
        {
            desStatement = jdbcHelper.createDesStatement();
            
            sourceRefDocPs = jdbcHelper.createSourcePrepareStatement(sourceRefDocSql.toString(),
                    false);
            checkRefDocPs = jdbcHelper
                    .createDesPrepareStatement(checkRefDocSql.toString(), false);
            // Get all doc in EFGP to MAP
            destIsoInfoResultSet = desStatement.executeQuery(desIsoInfoSql.toString());
            
            String docCmItemOid = null;
            String docId = null;
            String displayVersion = null;
            
            while (destIsoInfoResultSet.next())
            {
                docId = destIsoInfoResultSet.getString("id");
                displayVersion = destIsoInfoResultSet.getString("displayVersion");
                docCmItemOid = destIsoInfoResultSet.getString("OID");
                
                Map valueMap = new HashMap();
                
                valueMap.put("OID", docCmItemOid);
                valueMap.put("displayVersion", displayVersion);
                
                ISOCMITEMOID_ID_VERSION_MAPPING.put(docId, valueMap);
                ISOCMITEMOID_ID_MAPPING.put(docId, docCmItemOid);
            }
            
            destIsoInfoResultSet.close();
            
            StringBuilder insertRefDocSql = new StringBuilder();
            
            // insert into doc reference table
            insertRefDocSql.append("insert into DocCmItem_RefDoc(DocCmItemOID, RefDocOID)");
            insertRefDocSql.append(" values (?, ?)");
            
            insertRefDocStatement = jdbcHelper.createDesPrepareStatement(
                    insertRefDocSql.toString(), false);
            
            // for get ref doc
            Iterator isoIdIterator = ISOCMITEMOID_ID_VERSION_MAPPING.keySet().iterator();
            
            while (isoIdIterator.hasNext())
            {
                docId = (String)isoIdIterator.next();
                Map valueMap = (Map)ISOCMITEMOID_ID_VERSION_MAPPING.get(docId);
                
                displayVersion = (String)valueMap.get("displayVersion");
                docCmItemOid = (String)valueMap.get("OID");
                
                sourceRefDocPs.setString(1, docId);
                // 参考doc的version须为整数
                sourceRefDocPs.setInt(2, Integer.parseInt(displayVersion));
                
                sourceRefDocResultSet = sourceRefDocPs.executeQuery();
                
                while (sourceRefDocResultSet.next())
                {
                    String refDocId = sourceRefDocResultSet.getString("isoebg003");
                    
                    String refIsoCmItemOid = (String)ISOCMITEMOID_ID_MAPPING.get(refDocId);
                    
                    if (refIsoCmItemOid == null)
                    {
                        System.out.println(new StringBuilder("Can not find Ref Doc OID by doc id:")
                                .append(refDocId).toString());
                        
                        continue;
                    }
                    
                    checkRefDocPs.setString(1, docCmItemOid);
                    checkRefDocPs.setString(2, refIsoCmItemOid);
                    
                    destCheckRefResultSet = checkRefDocPs.executeQuery();
                    
                    if (destCheckRefResultSet.next())
                    {
                        int count = destCheckRefResultSet.getInt(1);
                        
                        if (count <= 0)
                        {
                            insertRefDocStatement.setString(1, docCmItemOid);
                            insertRefDocStatement.setString(2, refIsoCmItemOid);
                            
                            insertRefDocStatement.executeUpdate();
                            
                            System.out.println(new StringBuilder()
                                    .append("Insert DocCmItemOID:").append(docCmItemOid).append(
                                            ", RefOID:").append(refIsoCmItemOid).toString());
                        }
                    }
                    
                    destCheckRefResultSet.close();
                }
                
                // close the result set
                sourceRefDocResultSet.close();
            }
            
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            JDBCHelper.releaseStatement(insertRefDocStatement);
            
            JDBCHelper.releaseStatement(desStatement);
            JDBCHelper.releaseStatement(sourceRefDocPs);
            JDBCHelper.releaseStatement(checkRefDocPs);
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
