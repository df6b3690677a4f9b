/*
 * Stand-in for the i-net SQL Server driver's data source (com.inet.tds.PDataSource).
 * The product's SQL Server can't be had here: it opens an H2 database in MODE=MSSQLServer
 * on the H2 TCP server at serverName:portNumber, with only the members JDBCHelper calls.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class PDataSource {
    private String databaseName;
    private String serverName;
    private int portNumber;
    private String user;
    private String password;

    public void setCharset(String pCharset) {
        // H2 keeps text as unicode: the charset is not needed
    }

    public void setDatabaseName(String pDatabaseName) {
        databaseName = pDatabaseName;
    }

    public void setServerName(String pServerName) {
        serverName = pServerName;
    }

    public void setPortNumber(int pPortNumber) {
        portNumber = pPortNumber;
    }

    public void setUser(String pUser) {
        user = pUser;
    }

    public void setPassword(String pPassword) {
        password = pPassword;
    }

    public Connection getConnection() throws SQLException {
        // Identifiers keep their case but match case-insensitively, as SQL Server's default
        // collation does.
        String tUrl = new StringBuilder("jdbc:h2:tcp://").append(serverName).append(":").append(portNumber)
                .append("/").append(databaseName)
                .append(";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE").toString();
        return DriverManager.getConnection(tUrl, user, password);
    }
}
