/*
 * Stand-in for the Oracle driver's temporary CLOB (oracle.sql.CLOB).
 * A java.sql.Clob over the connection's own Connection.createClob().
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB implements Clob {
    public static final int DURATION_SESSION = 10;

    private final Clob clob;

    private CLOB(Clob pClob) {
        clob = pClob;
    }

    /**
     * pCache and pDuration are ignored and the Clob comes from Connection.createClob(), unlike the
     * Oracle driver, where they set the temporary CLOB's caching and lifetime.
     */
    public static CLOB createTemporary(Connection pConnection, boolean pCache, int pDuration) throws SQLException {
        return new CLOB(pConnection.createClob());
    }

    public long length() throws SQLException {
        return clob.length();
    }

    public String getSubString(long pPos, int pLength) throws SQLException {
        return clob.getSubString(pPos, pLength);
    }

    public Reader getCharacterStream() throws SQLException {
        return clob.getCharacterStream();
    }

    public Reader getCharacterStream(long pPos, long pLength) throws SQLException {
        return clob.getCharacterStream(pPos, pLength);
    }

    public InputStream getAsciiStream() throws SQLException {
        return clob.getAsciiStream();
    }

    public long position(String pSearch, long pStart) throws SQLException {
        return clob.position(pSearch, pStart);
    }

    public long position(Clob pSearch, long pStart) throws SQLException {
        return clob.position(pSearch, pStart);
    }

    public int setString(long pPos, String pString) throws SQLException {
        return clob.setString(pPos, pString);
    }

    public int setString(long pPos, String pString, int pOffset, int pLength) throws SQLException {
        return clob.setString(pPos, pString, pOffset, pLength);
    }

    public OutputStream setAsciiStream(long pPos) throws SQLException {
        return clob.setAsciiStream(pPos);
    }

    public Writer setCharacterStream(long pPos) throws SQLException {
        return clob.setCharacterStream(pPos);
    }

    public void truncate(long pLength) throws SQLException {
        clob.truncate(pLength);
    }

    public void free() throws SQLException {
        clob.free();
    }
}
