/*
 * Stand-in for the Oracle driver's data source (oracle.jdbc.pool.OracleDataSource).
 * It opens the URL from the settings with DriverManager; for runs here that is an H2 URL in MODE=Oracle.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleDataSource {
    private String url;
    private String user;
    private String password;

    public void setURL(String pUrl) {
        url = pUrl;
    }

    public void setUser(String pUser) {
        user = pUser;
    }

    public void setPassword(String pPassword) {
        password = pPassword;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
