/*
 * Queries one column of a source table through a JDBCHelper and prints the JDBC type code that the
 * driver reports for it. main builds a helper, turns off auto-commit on the source connection, and
 * calls get for a fixed table and column. It then commits, rolls back on SQLException, and always
 * releases the helper's resources in finally.
 */
package archive;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Prints the JDBC type code of a table column in the source DB.
 */

public class SQLTypesGetter
{

  private JDBCHelper   jdbcHelper  = null;

  public SQLTypesGetter(JDBCHelper pJDBCHelper)
  {
    this.jdbcHelper = pJDBCHelper;
  }

  public static void main(String args[])
  {
    JDBCHelper tJDBCHelper = null;
    tJDBCHelper = new JDBCHelper("MSSQL", "NaNa", "localhost", "1433", "sa", "YOUR_PASSWORD");
    try
    {
      tJDBCHelper.getSourceConnection().setAutoCommit(false);
    }
    catch (SQLException e)
    {
      System.out.println("SQLException " + e.getMessage());
    }

    SQLTypesGetter tSQLTypesGetter = new SQLTypesGetter(tJDBCHelper);
    try
    {
      long tBeginTime = System.currentTimeMillis();
      tSQLTypesGetter.get("Test","A");
      try
      {
        tJDBCHelper.getSourceConnection().commit();
      }
      catch (SQLException e)
      {
        System.out.println("Commit Error.ErrMsg : " + e.getMessage());
      }
    }
    catch (SQLException e)
    {
      System.out.println("SQLException " + e.getMessage());
      try
      {
        tJDBCHelper.getSourceConnection().rollback();
        // The destination connection is rolled back too, although get only reads from the source.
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
      tJDBCHelper.releaseResource();
    }
  }



  /**
   * The field and table names are concatenated straight into the select, so both must be bare
   * identifiers. findColumn resolves the column's position by name in the result; for this
   * one-column select that is 1. The type code is then read from the metadata at that position.
   */
  public void get(String pTableName, String pFieldName) throws SQLException
  {
    Statement tSourceStatement = null;
    tSourceStatement = this.jdbcHelper.createSourceStatement();
    ResultSet tResultSet = tSourceStatement.executeQuery("select " + pFieldName + " from " + pTableName);
    ResultSetMetaData tMeta = tResultSet.getMetaData();
    int tColumnIndex = tResultSet.findColumn(pFieldName);
    int tColumnType = tMeta.getColumnType(tColumnIndex);
    System.out.println("Type value:" + tColumnType);
  }


}
