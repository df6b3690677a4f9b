package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.sql.CLOB;

public class InsertZFXISO
{
    /** 系统属性路径KEY值 */
    private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
    private static final String SUBDIR = "conf";

    private JDBCHelper jdbcHelper = null;
    private List tempClobs = new ArrayList();
    private List insertColumnName = new ArrayList();
    private Set NOCMDOCUMENTOID = new HashSet();


    public static final String syncTable[] =
    { "ISODocCmItem", "Documents", "ISOFile", "DeployDocServer", "DocCmItem_AccessRight", "DocCmItem_Category", "DocCmItem_ISODocLevel" };

    /**
     * 构造方法
     */
    public InsertZFXISO(JDBCHelper pJDBCHelper)
    {
        jdbcHelper = pJDBCHelper;
    }

    public static void main(String[] args)
    {
        JDBCHelper tJDBCHelper = null;

        try
        {
            // 准备数据库连接相关信息
            tJDBCHelper = getJDBCHelper(args[0]);
        }
        catch (FileNotFoundException e)
        {
            System.out.println("Connection File " + args[0] + " not found, please add this file.");
            return;
        }
        catch (IOException e)
        {
            System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
            return;
        }

        try
        {
            tJDBCHelper.getSourceConnection().setAutoCommit(false);
            tJDBCHelper.getDesConnection().setAutoCommit(false);
        }
        catch (SQLException e)
        {
            System.out.println("SQLException " + e.getMessage());
        }

        // 开始实际任务
        InsertZFXISO tInsertZFXISO = new InsertZFXISO(tJDBCHelper);
        try
        {
            long tBeginTime = System.currentTimeMillis();

            System.out.println("1");
            
            // 同步一般表数据
            tInsertZFXISO.syncTable();
            
            //补充NoCmDocument数据
            tInsertZFXISO.syncNoCmDocumentTable();

            System.out.println("2");
            // 如果都成功了，就提交数据
            try
            {
                tJDBCHelper.getSourceConnection().commit();
                tJDBCHelper.getDesConnection().commit();
            }
            catch (SQLException e1)
            {
                System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
            }

            long tEndTime = System.currentTimeMillis();
            long tSpentSeconds = tEndTime - tBeginTime;

            System.out.println("Spent " + tInsertZFXISO.tranTime(tSpentSeconds) + " to backup data.");
        }
        catch (SQLException e)
        {
            System.out.println("SQLException " + e.getMessage());
            try
            {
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
            // 释放所有资源
            tJDBCHelper.releaseResource();
        }

    }

    /** 建立一个{@link JDBCHelper}对象 */
    private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException
    {
        return new JDBCHelper(pFileName);
    }

    /**
     * 同步一般表
     * 
     * @throws SQLException
     */
    public void syncTable() throws SQLException
    {

        StringBuffer tSQL = new StringBuffer();
        Statement tSourceStatement = null;
        tSourceStatement = jdbcHelper.createSourceStatement();
        ResultSet tSourceRSet = null;

        String tTableName = null;

        for (int i = 0; i < syncTable.length; i++)
        {
            System.out.println("Sync general table, name " + syncTable[i].trim() + "(" + (i + 1) + "/" + syncTable.length + ")");

            tSQL = new StringBuffer();
            tTableName = syncTable[i];
            if (tTableName.equals("ISODocCmItem"))
            {
                tSQL.append("Select ISODocCmItem.* From ISODocCmItem, DocCmItem_ISODocLevel, ISODocLevel ");
                tSQL.append("Where ISODocCmItem.OID = DocCmItem_ISODocLevel.DocCmItemOID and DocCmItem_ISODocLevel.ISODocLevelOID = ISODocLevel.OID ");
                tSQL.append("And ISODocLevel.isoDocTypeOID = '2c94806f28f150d10128f75bfaa2005f' ");
            }
            else if (tTableName.equals("Documents"))
            {
                tSQL.append("Select Documents.* From Documents, ISODocCmItem, DocCmItem_ISODocLevel, ISODocLevel ");
                tSQL.append("Where Documents.containerOID = ISODocCmItem.OID And ISODocCmItem.OID = DocCmItem_ISODocLevel.DocCmItemOID ");
                tSQL.append("And DocCmItem_ISODocLevel.ISODocLevelOID = ISODocLevel.OID ");
                tSQL.append("And ISODocLevel.isoDocTypeOID = '2c94806f28f150d10128f75bfaa2005f' ");
            }
            else if (tTableName.equals("ISOFile"))
            {
                tSQL.append("Select ISOFile.* From ISOFile, Documents, ISODocCmItem, DocCmItem_ISODocLevel, ISODocLevel ");
                tSQL.append("Where ISOFile.documentOID = Documents.OID And Documents.containerOID = ISODocCmItem.OID ");
                tSQL.append("And ISODocCmItem.OID = DocCmItem_ISODocLevel.DocCmItemOID And DocCmItem_ISODocLevel.ISODocLevelOID = ISODocLevel.OID ");
                tSQL.append("And ISODocLevel.isoDocTypeOID = '2c94806f28f150d10128f75bfaa2005f' ");
            }
            else if (tTableName.equals("DeployDocServer"))
            {
                tSQL.append("Select DeployDocServer.* From DeployDocServer, Documents, ISODocCmItem, DocCmItem_ISODocLevel, ISODocLevel ");
                tSQL.append("Where DeployDocServer.documentOID = Documents.OID And Documents.containerOID = ISODocCmItem.OID ");
                tSQL.append("And ISODocCmItem.OID = DocCmItem_ISODocLevel.DocCmItemOID And DocCmItem_ISODocLevel.ISODocLevelOID = ISODocLevel.OID ");
                tSQL.append("And ISODocLevel.isoDocTypeOID = '2c94806f28f150d10128f75bfaa2005f' ");
            }
            else if (tTableName.equals("DocCmItem_AccessRight"))
            {
                tSQL.append("Select DocCmItem_AccessRight.* From DocCmItem_AccessRight,ISODocCmItem, DocCmItem_ISODocLevel, ISODocLevel ");
                tSQL.append("Where DocCmItem_AccessRight.DocCmItemOID = ISODocCmItem.OID ");
                tSQL.append("And ISODocCmItem.OID = DocCmItem_ISODocLevel.DocCmItemOID And DocCmItem_ISODocLevel.ISODocLevelOID = ISODocLevel.OID ");
                tSQL.append("And ISODocLevel.isoDocTypeOID = '2c94806f28f150d10128f75bfaa2005f' ");
            }
            else if (tTableName.equals("DocCmItem_Category"))
            {
                tSQL.append("Select DocCmItem_Category.* From DocCmItem_Category,ISODocCmItem, DocCmItem_ISODocLevel, ISODocLevel ");
                tSQL.append("Where DocCmItem_Category.DocCmItemOID = ISODocCmItem.OID ");
                tSQL.append("And ISODocCmItem.OID = DocCmItem_ISODocLevel.DocCmItemOID And DocCmItem_ISODocLevel.ISODocLevelOID = ISODocLevel.OID ");
                tSQL.append("And ISODocLevel.isoDocTypeOID = '2c94806f28f150d10128f75bfaa2005f' ");
            }
            else if (tTableName.equals("DocCmItem_ISODocLevel"))
            {
                tSQL.append("Select DocCmItem_ISODocLevel.* From ISODocCmItem, DocCmItem_ISODocLevel, ISODocLevel ");
                tSQL.append("Where ISODocCmItem.OID = DocCmItem_ISODocLevel.DocCmItemOID And DocCmItem_ISODocLevel.ISODocLevelOID = ISODocLevel.OID ");
                tSQL.append("And ISODocLevel.isoDocTypeOID = '2c94806f28f150d10128f75bfaa2005f' ");
            }
            System.out.println("Sync general table, SQL:" + tSQL);

            tSourceRSet = tSourceStatement.executeQuery(tSQL.toString());

            syncToDestData(tSourceRSet, tTableName);

            tSourceRSet.close();
        }

    }

    /**
     * 同步特定的一般用表
     * 
     * @param pSourceResultSet
     *            ResultSet
     * @param pTableName
     *            String
     * @throws SQLException
     */
    private void syncToDestData(ResultSet pSourceResultSet, String pTableName) throws SQLException
    {
        ResultSetMetaData tMeta = pSourceResultSet.getMetaData();

        // 获取Schema
        String tQuerySchemaString = "select * from " + pTableName + " where 1=2";

        Statement tDesSchema = jdbcHelper.createDesPrepareStatement(tQuerySchemaString);

        ResultSet tDesSchemaRS = ((PreparedStatement) tDesSchema).executeQuery();

        insertColumnName = null;

        String tInsertSQLCommand = generateInsertString(tDesSchemaRS, pTableName);
        tDesSchemaRS.close();
        tDesSchema.close();

        PreparedStatement tInsertDes = jdbcHelper.createDesPrepareStatement(tInsertSQLCommand);

        List tPKs = new ArrayList();
        if (pTableName.equals("Doc_RelatedUnit"))
        {
            tPKs.add("DocOID");
            tPKs.add("UnitOID");

        }
        else if (pTableName.equals("Doc_DeployedUnit"))
        {
            tPKs.add("DocOID");
            tPKs.add("UnitOID");

        }
        else if (pTableName.equals("DocCmItem_RefDoc"))
        {
            tPKs.add("DocCmItemOID");
            tPKs.add("RefDocOID");
        }
        else if (pTableName.equals("DocCmItem_AccessRight"))
        {
            tPKs.add("DocCmItemOID");
            tPKs.add("AccessRightOID");
        }
        else if (pTableName.equals("DocCmItem_Category"))
        {
            tPKs.add("DocCmItemOID");
            tPKs.add("CategoryOID");
        }
        else if (pTableName.equals("DocCmItem_ISODocLevel"))
        {
            tPKs.add("DocCmItemOID");
            tPKs.add("ISODocLevelOID");
        }
        else
        {
            tPKs.add("OID");
        }

        // 生成检查和查询语句的WHERE条件
        StringBuilder tWhereCmd = new StringBuilder();

        tWhereCmd.append(" Where ");
        StringBuilder tCheckExist = new StringBuilder();

        tCheckExist.append("Select ");

        Iterator tIterPK = tPKs.iterator();
        int tCount = 0;
        String tPK = null;

        while (tIterPK.hasNext())
        {
            tPK = (String) tIterPK.next();
            if (tCount > 0)
            {
                tCheckExist.append(", ");
                tWhereCmd.append("and ");
            }
            tCheckExist.append(tPK);

            tWhereCmd.append(tPK);
            tWhereCmd.append(" = ? ");
            tCount++;
        }

        tCheckExist.append(" From ");
        tCheckExist.append(pTableName);
        tCheckExist.append(tWhereCmd);

        // 检查结构语句的准备
        PreparedStatement tCheckDesPS = jdbcHelper.createDesPrepareStatement(tCheckExist.toString());
        ResultSet tCheckDestExistRS = null;

        String tColumnName = null;

        tCount = 0;

        while (pSourceResultSet.next())
        {
            // 先检查DEST中是否已存在该记录
            for (int i = 0; i < tPKs.size(); i++)
            {
                tCheckDesPS.setObject(i + 1, pSourceResultSet.getString((String) tPKs.get(i)));
            }
            tCheckDestExistRS = tCheckDesPS.executeQuery();

            if (tCheckDestExistRS.next())
            {
                // 这个表暂时不做UPDATE 如果要UPDATE，请另外实现
            }
            else
            {
                for (int i = 0; i < insertColumnName.size(); i++)
                {
                    tColumnName = (String) insertColumnName.get(i);

                    setQueryParam(pSourceResultSet, tMeta, tInsertDes, tColumnName, i + 1);
                }
                tInsertDes.execute();
                JDBCHelper.releaseClobs(tempClobs);
            }

            tCheckDestExistRS.close();
        }

        tCheckDesPS.close();
        tInsertDes.close();

    }
    
    /**
     * 补充NoCmDocument数据
     */
    public void syncNoCmDocumentTable() throws SQLException
    {
        StringBuffer tStringBuffer = new StringBuffer();
        tStringBuffer.append("select * from NoCmDocument where OID in (");
        tStringBuffer.append("Select ISOFile.sourceFileOID From ISOFile, Documents, ISODocCmItem, DocCmItem_ISODocLevel, ISODocLevel ");
        tStringBuffer.append("Where ISOFile.documentOID = Documents.OID And Documents.containerOID = ISODocCmItem.OID ");
        tStringBuffer.append("And ISODocCmItem.OID = DocCmItem_ISODocLevel.DocCmItemOID And DocCmItem_ISODocLevel.ISODocLevelOID = ISODocLevel.OID ");
        tStringBuffer.append("And ISODocLevel.isoDocTypeOID = '2c94806f28f150d10128f75bfaa2005f') ");

        Statement tSourceStatement = null;
        tSourceStatement = jdbcHelper.createSourceStatement();
        ResultSet tSourceRSet = null;
        System.out.println("3");
        try
        {
            tSourceRSet = tSourceStatement.executeQuery(tStringBuffer.toString());
        }
        catch(SQLException e)
        {
            System.out.println("e:"+e.getMessage());
            throw e;
        }
        System.out.println("4");
        insertToNoCmDocumentData(tSourceRSet, "NoCmDocument");
        tSourceRSet.close();
    }
    
    /**
     * 将NoCmDocument中目标库尚不存在的记录插入目标数据库
     * @param pSourceResultSet ResultSet
     * @param pTableName String
     * @throws SQLException
     */
    private void insertToNoCmDocumentData(ResultSet pSourceResultSet, String pTableName) throws SQLException
    {
        System.out.println("Go1");
        ResultSetMetaData tMeta = pSourceResultSet.getMetaData();

        // 获取Schema
        String tQuerySchemaString = "select * from " + pTableName + " where 1=2";

        Statement tDesSchema = jdbcHelper.createDesPrepareStatement(tQuerySchemaString);

        ResultSet tDesSchemaRS = ((PreparedStatement) tDesSchema).executeQuery();

        insertColumnName = null;

        String tInsertSQLCommand = generateInsertString(tDesSchemaRS, pTableName);
        tDesSchemaRS.close();
        tDesSchema.close();

        System.out.println("tInsertSQLCommand :"+tInsertSQLCommand);
        
        PreparedStatement tInsertDes = jdbcHelper.createDesPrepareStatement(tInsertSQLCommand);

        List tPKs = new ArrayList();
        tPKs.add("OID");
        System.out.println("Go2");
        // 生成检查和查询语句的WHERE条件
        StringBuilder tWhereCmd = new StringBuilder();

        tWhereCmd.append(" Where ");
        StringBuilder tCheckExist = new StringBuilder();

        tCheckExist.append("Select ");

        Iterator tIterPK = tPKs.iterator();
        int tCount = 0;
        String tPK = null;

        while (tIterPK.hasNext())
        {
            tPK = (String) tIterPK.next();
            if (tCount > 0)
            {
                tCheckExist.append(", ");
                tWhereCmd.append("and ");
            }
            tCheckExist.append(tPK);

            tWhereCmd.append(tPK);
            tWhereCmd.append(" = ? ");
            tCount++;
        }

        tCheckExist.append(" From ");
        tCheckExist.append(pTableName);
        tCheckExist.append(tWhereCmd);

        // 检查结构语句的准备
        PreparedStatement tCheckDesPS = jdbcHelper.createDesPrepareStatement(tCheckExist.toString());
        ResultSet tCheckDestExistRS = null;

        String tColumnName = null;

        tCount = 0;

        while (pSourceResultSet.next())
        {
            // 先检查DEST中是否已存在该记录
            for (int i = 0; i < tPKs.size(); i++)
            {
                tCheckDesPS.setObject(i + 1, pSourceResultSet.getString((String) tPKs.get(i)));
            }
            tCheckDestExistRS = tCheckDesPS.executeQuery();

            if (tCheckDestExistRS.next())
            {
                // 这个表暂时不做UPDATE 如果要UPDATE，请另外实现
            }
            else
            {
                for (int i = 0; i < insertColumnName.size(); i++)
                {
                    tColumnName = (String) insertColumnName.get(i);

                    setQueryParam(pSourceResultSet, tMeta, tInsertDes, tColumnName, i + 1);
                }
                tInsertDes.execute();
                JDBCHelper.releaseClobs(tempClobs);
            }

            tCheckDestExistRS.close();
        }

        tCheckDesPS.close();
        tInsertDes.close();
    }

    /**
     * 生成插入式
     * 
     * @param pResultSet
     *            ResultSet
     * @param pTableName
     *            String
     * @throws SQLException
     * @return String
     */
    private String generateInsertString(ResultSet pResultSet, String pTableName) throws SQLException
    {
        ResultSetMetaData tMeta = pResultSet.getMetaData();

        String tQueryString = "insert into " + pTableName + "(";
        String tColumnName = null;
        insertColumnName = new ArrayList();

        for (int i = 1; i <= tMeta.getColumnCount(); i++)
        {
            tColumnName = tMeta.getColumnName(i);
            tQueryString += tColumnName;

            insertColumnName.add((i - 1), tColumnName);

            if (i != tMeta.getColumnCount())
            {
                tQueryString += ",";
            }

        }
        tQueryString += ") values (";
        for (int i = 1; i <= tMeta.getColumnCount(); i++)
        {
            tQueryString += "?";
            if (i != tMeta.getColumnCount())
            {
                tQueryString += ",";
            }
        }
        tQueryString += ")";
        return tQueryString;

    }


    /**
     * 根据目标数据类型设置参数
     * 
     * @param pResultSet
     *            ResultSet
     * @param pMeta
     *            ResultSetMetaData
     * @param pQuery
     *            PreparedStatement
     * @param pColumnName
     *            String
     * @param pIndex
     *            int
     * @throws SQLException
     */
    private void setQueryParam(ResultSet pResultSet, ResultSetMetaData pMeta, PreparedStatement pQuery, String pColumnName, int pIndex) throws SQLException
    {
        int tColumnIndex = pResultSet.findColumn(pColumnName);
        String tColumnTypeName = pMeta.getColumnTypeName(tColumnIndex);
        int tColumnType = pMeta.getColumnType(tColumnIndex);

        if (tColumnType == java.sql.Types.BIGINT)
        {
            pQuery.setLong(pIndex, pResultSet.getLong(tColumnIndex));
        }
        else if (tColumnType == java.sql.Types.INTEGER)
        {
            pQuery.setInt(pIndex, pResultSet.getInt(tColumnIndex));
        }
        else if (tColumnType == java.sql.Types.SMALLINT)
        {
            pQuery.setShort(pIndex, pResultSet.getShort(tColumnIndex));
        }
        else if ((tColumnType == java.sql.Types.BIT) || (tColumnType == java.sql.Types.BOOLEAN))
        {
            pQuery.setBoolean(pIndex, pResultSet.getBoolean(tColumnIndex));
        }
        else if ((tColumnType == java.sql.Types.DECIMAL) || (tColumnType == java.sql.Types.NUMERIC))
        {
            pQuery.setBigDecimal(pIndex, pResultSet.getBigDecimal(tColumnIndex));
        }
        else if (tColumnType == java.sql.Types.DOUBLE)
        {
            pQuery.setDouble(pIndex, pResultSet.getDouble(tColumnIndex));
        }
        else if ((tColumnType == java.sql.Types.FLOAT) || (tColumnType == java.sql.Types.REAL))
        {
            pQuery.setFloat(pIndex, pResultSet.getFloat(tColumnIndex));
        }
        else if ((tColumnType == java.sql.Types.TIMESTAMP) || (tColumnType == java.sql.Types.DATE))
        {
            pQuery.setTimestamp(pIndex, pResultSet.getTimestamp(tColumnIndex));
        }
        else if ((tColumnType == java.sql.Types.CHAR) || (tColumnType == java.sql.Types.VARCHAR) || (tColumnType == java.sql.Types.LONGVARCHAR))
        {
            pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
        }
        else if ((tColumnType == java.sql.Types.BINARY) || (tColumnType == java.sql.Types.VARBINARY) || (tColumnType == java.sql.Types.LONGVARBINARY))
        {
            pQuery.setBytes(pIndex, pResultSet.getBytes(tColumnIndex));
        }
        else if (tColumnType == java.sql.Types.NVARCHAR)
        {
            pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
        }
        else if (tColumnType == java.sql.Types.CLOB)
        {
            if (jdbcHelper.desIsOracle())
            {
                CLOB tNewClob = CLOB.createTemporary(jdbcHelper.getDesConnection(), false, CLOB.DURATION_SESSION);
                tNewClob.setString(1, getClob(pResultSet, tColumnIndex));
                tempClobs.add(tNewClob);

                pQuery.setClob(pIndex, tNewClob);
            }
            else
            {

                pQuery.setString(pIndex, getClob(pResultSet, tColumnIndex));
            }
        }
        else if (tColumnType == java.sql.Types.LONGNVARCHAR)
        {
            if (jdbcHelper.desIsOracle())
            {
                CLOB tNewClob = CLOB.createTemporary(jdbcHelper.getDesConnection(), false, CLOB.DURATION_SESSION);
                tNewClob.setString(1, getClob(pResultSet, tColumnIndex));
                tempClobs.add(tNewClob);

                pQuery.setClob(pIndex, tNewClob);
            }
            else
            {

                pQuery.setString(pIndex, getClob(pResultSet, tColumnIndex));
            }
        }
        else
        {
            throw new SQLException("Cannot handle Column :" + pColumnName + ", TypeName :" + tColumnTypeName + ", ColumnType: " + tColumnType);
        }
        if (pResultSet.wasNull())
        {
            pQuery.setNull(pIndex, tColumnType);
        }
    }

    /**
     * 计算耗时时间
     * 
     * 
     * @param pMinSecond
     * @return
     */
    private String tranTime(long pMinSecond)
    {
        long tHours, tMinutes, tSeconds;
        long tMinSecond = pMinSecond;

        tHours = tMinSecond / (60 * 1000 * 60);

        tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;
        tMinutes = tMinSecond / (60 * 1000);

        tMinSecond = tMinSecond - tMinutes * 1000 * 60;
        tSeconds = tMinSecond / 1000;

        StringBuffer tTime = new StringBuffer();
        if (tHours < 10)
        {
            tTime.append("0").append(tHours);
        }
        else
        {
            tTime.append(tHours);
        }

        tTime.append(":");

        if (tMinutes < 10)
        {
            tTime.append("0").append(tMinutes);
        }
        else
        {
            tTime.append(tMinutes);
        }

        tTime.append(":");

        if (tSeconds < 10)
        {
            tTime.append("0").append(tSeconds);
        }
        else
        {
            tTime.append(tSeconds);
        }

        return tTime.toString();
    }

    /**
     * 从ResultSet中获取CLOB型数据
     * 
     * 
     * @param pRs
     *            ResultSet 数据源
     * @param pColumnIndex
     *            int 需要获取数据的列索引
     * @return String 数据
     * @throws SQLException
     */
    protected String getClob(ResultSet pRs, int pColumnIndex) throws SQLException
    {
        Clob tClob = pRs.getClob(pColumnIndex);
        return tClob == null ? "" : tClob.getSubString(1, (int) tClob.length());
    }

}
