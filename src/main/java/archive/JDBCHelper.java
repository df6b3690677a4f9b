/*
 * Opens and caches three JDBC connections (source, second source and destination) from a
 * Properties set, which is loaded from a file or filled from constructor arguments, and caches
 * statements per connection keyed by their SQL text. Each connection getter picks an
 * OracleDataSource when the matching server type property is exactly "Oracle" and a PDataSource
 * otherwise, opens the connection with auto-commit on, and reopens it if the cached one reports
 * closed. The create methods prepare statements through those getters, so asking for a statement
 * opens its connection on demand, and a cached statement is reused until it is closed. The release
 * methods close the cached statements of their connections, drop the maps and can also close the
 * connections, after which the next request opens new ones. The static helpers close or free
 * single JDBC objects and print any SQLException to standard output instead of throwing it.
 */
package archive;

import com.inet.tds.PDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

/**
 * This class is the helper class to help get the jdbc connection and manage statements.
 *
 */
public class JDBCHelper {
    /**
     * System property naming the base directory; when it is set, the file constructor reads the
     * properties file from its conf subfolder instead of treating the given name as a path.
     */
    private final static String PROPERTY_PATH_KEY_VALUE = "archive.home";
    /**
     * Folder under the archive.home directory where the properties file is looked up, joined with
     * '/' separators.
     */
    private final static String SUBDIR = "conf";
    // Place the sql created within this class here with key 'DEFAULT'
    private String DEFAULT_STATEMENT = "DEFAULT";
    // To store the properties within the properties file
    private Properties databaseProperties = new Properties();
    
    // source db JDBC Connection
    private Connection sourceConnection;
    // destination db JDBC Connection
    private Connection desConnection;
    // the second source JDBC Connection
    private Connection secondSourceConnection;

    // to indicate the destination db is Oracle or not
    private boolean desIsOracle = false;
    
    // Cached statements, keyed by their sql string
    private Map sourceStatments = null;
    /**
     * Statement cache for the second source connection, keyed by SQL text;
     * getSecondSourceStatements creates it lazily and releaseResource sets it back to null.
     */
    private Map secondSourceStatments = null;
    /**
     * Statement cache for the destination connection; it also holds the plain Statement under the
     * DEFAULT key.
     */
    private Map desStatments = null;
    
    /**
     * Get an instance of Connection which source database uses with access to be committed immediately.
     * @return the Connection to source database
     * @throws SQLException
     */
    public Connection getSourceConnection() throws SQLException{
       	// The match is exact and case-sensitive: a missing sourceServerType, or any other value
       	// such as 'oracle', takes the PDataSource branch.
       	if (!"Oracle".equals(databaseProperties.getProperty("sourceServerType"))){
            // This branch runs on the first call, or on the first call after a release or rollback
            // has set the field to null, and builds a new data source from the source properties.
            if(sourceConnection == null){
                // A new data source object is built for each open; only the resulting connection
                // is kept.
                PDataSource tDataSourceImpl = new PDataSource();
                // The charset is applied only when sourceCharset is present and non-empty;
                // otherwise the driver default stays in effect.
                if( databaseProperties.getProperty("sourceCharset") != null &&
                		!"".equals(databaseProperties.getProperty("sourceCharset"))){
                	tDataSourceImpl.setCharset(databaseProperties.getProperty("sourceCharset"));
                }
                tDataSourceImpl.setDatabaseName(databaseProperties.getProperty("sourceDBName"));
                tDataSourceImpl.setServerName(databaseProperties.getProperty("sourceServerIP"));
                // sourceServerPort must be a decimal integer, so '1433' gives 1433; a missing or
                // non-numeric value throws NumberFormatException, which on this path is not
                // wrapped in an SQLException.
                int tPortNumber = new Integer(databaseProperties.getProperty("sourceServerPort")).intValue();
                tDataSourceImpl.setPortNumber(tPortNumber);
                tDataSourceImpl.setUser(databaseProperties.getProperty("sourceUserId"));
                tDataSourceImpl.setPassword(databaseProperties.getProperty("sourcePassword"));
                // On this first-open path a connection failure reaches the caller as the driver's
                // own SQLException.
                sourceConnection = tDataSourceImpl.getConnection();
                // The auto commit switch must be open.
                sourceConnection.setAutoCommit(true);
            }
            else{
                // A cached connection is reused as it is unless it reports closed; no other health
                // check is made.
                try{
                    if(sourceConnection.isClosed()){
                    	// The field is cleared first, so if reopening fails it stays null and the
                    	// next call takes the fresh-open branch instead of testing the closed
                    	// connection again.
                    	sourceConnection = null;
                        PDataSource tDataSourceImpl = new PDataSource();
                        tDataSourceImpl.setDatabaseName(databaseProperties.getProperty("sourceDBName"));
                        tDataSourceImpl.setServerName(databaseProperties.getProperty("sourceServerIP"));
                        int tPortNumber = new Integer(databaseProperties.getProperty("sourceServerPort")).intValue();
                        tDataSourceImpl.setPortNumber(tPortNumber);
                        tDataSourceImpl.setUser(databaseProperties.getProperty("sourceUserId"));
                        tDataSourceImpl.setPassword(databaseProperties.getProperty("sourcePassword"));
                        sourceConnection = tDataSourceImpl.getConnection();
                        // The auto commit switch must be open.
                        sourceConnection.setAutoCommit(true);
                    }
                }catch(Exception e){
                	// Any exception while reopening, including NumberFormatException from the
                	// port, becomes an SQLException that carries only the original message text;
                	// the cause is not attached.
                	throw new SQLException(new StringBuilder("Fail to get jdbc connection.").
                			 append("ErrMsg:").append(e.getMessage()).toString());
                }
            }
    	}
       	else{
       		// source connection is oracle
    		if(sourceConnection == null){
                // In the Oracle branch the whole location comes from sourceConnectionURL, so the
                // DB name, IP and port properties are not read.
                OracleDataSource tDataSourceImpl = new OracleDataSource();
                tDataSourceImpl.setURL(databaseProperties.getProperty("sourceConnectionURL"));
                tDataSourceImpl.setUser(databaseProperties.getProperty("sourceUserId"));
                tDataSourceImpl.setPassword(databaseProperties.getProperty("sourcePassword"));
                sourceConnection = tDataSourceImpl.getConnection();
                // The auto commit switch must be open.
                sourceConnection.setAutoCommit(true);
    		}
            else{
                try{
                    // The same reopen-if-closed rule as the PDataSource branch applies, with the
                    // same URL and credentials.
                    if(sourceConnection.isClosed()){
                    	sourceConnection = null;
                        OracleDataSource tDataSourceImpl = new OracleDataSource();
                        tDataSourceImpl.setURL(databaseProperties.getProperty("sourceConnectionURL"));
                        tDataSourceImpl.setUser(databaseProperties.getProperty("sourceUserId"));
                        tDataSourceImpl.setPassword(databaseProperties.getProperty("sourcePassword"));
                        sourceConnection = tDataSourceImpl.getConnection();                            
                        // The auto commit switch must be open.
                        sourceConnection.setAutoCommit(true);
                    }
                }catch(Exception e){
                	throw new SQLException(new StringBuilder("Fail to get jdbc connection.").
               			 append("ErrMsg:").append(e.getMessage()).toString());
                }
            }
    	}
        // Every call returns the same Connection object until it is closed or released, so all
        // callers share it; if a caller closes it directly, the next call opens a new one.
        return sourceConnection;
    }


    /**
     * Get an instance of Connection which second source database uses with access to be committed immediately.
     * @return the Connection to second source database
     * @throws SQLException
     */
    public Connection getSecondSourceConnection() throws SQLException{
       	// Mirrors getSourceConnection but reads the secondSource keys and has its own type switch,
       	// so the two sources can use different drivers.
       	if (!"Oracle".equals(databaseProperties.getProperty("secondSourceServerType"))){
            if(secondSourceConnection == null){
            	PDataSource tDataSourceImpl = new PDataSource();
            	// secondSourceCharset, like sourceCharset, is applied only when it is non-empty.
            	if( databaseProperties.getProperty("secondSourceCharset") != null &&
                		!"".equals(databaseProperties.getProperty("secondSourceCharset"))){
                	tDataSourceImpl.setCharset(databaseProperties.getProperty("secondSourceCharset"));
                }
                tDataSourceImpl.setDatabaseName(databaseProperties.getProperty("secondSourceDBName"));
                tDataSourceImpl.setServerName(databaseProperties.getProperty("secondSourceServerIP"));
                // For example, secondSourceServerPort '1521' becomes 1521; a bad value throws
                // NumberFormatException on this first-open path.
                int tPortNumber = new Integer(databaseProperties.getProperty("secondSourceServerPort")).intValue();
                tDataSourceImpl.setPortNumber(tPortNumber);
                tDataSourceImpl.setUser(databaseProperties.getProperty("secondSourceUserId"));
                tDataSourceImpl.setPassword(databaseProperties.getProperty("secondSourcePassword"));
                secondSourceConnection = tDataSourceImpl.getConnection();
                // The auto commit switch must be open.
                secondSourceConnection.setAutoCommit(true);
            }
            else{
                try{
                    if(secondSourceConnection.isClosed()){
                    	// Nulling the field before reopening means a failed reopen leaves no
                    	// closed handle cached.
                    	secondSourceConnection = null;
                    	PDataSource tDataSourceImpl = new PDataSource();
                    	tDataSourceImpl.setDatabaseName(databaseProperties.getProperty("secondSourceDBName"));
                        tDataSourceImpl.setServerName(databaseProperties.getProperty("secondSourceServerIP"));
                        int tPortNumber = new Integer(databaseProperties.getProperty("secondSourceServerPort")).intValue();
                        tDataSourceImpl.setPortNumber(tPortNumber);
                        tDataSourceImpl.setUser(databaseProperties.getProperty("secondSourceUserId"));
                        tDataSourceImpl.setPassword(databaseProperties.getProperty("secondSourcePassword"));
                        secondSourceConnection = tDataSourceImpl.getConnection();
                        // The auto commit switch must be open.
                        secondSourceConnection.setAutoCommit(true);
                    }
                }catch(Exception e){
                	throw new SQLException(new StringBuilder("Fail to get jdbc connection.").
                			 append("ErrMsg:").append(e.getMessage()).toString());
                }
            }
    	}
       	else{
       		// second source connection is oracle
    		if(secondSourceConnection == null){
                // The Oracle branch reads only secondSourceConnectionURL plus the user and
                // password.
                OracleDataSource tDataSourceImpl = new OracleDataSource();
                tDataSourceImpl.setURL(databaseProperties.getProperty("secondSourceConnectionURL"));
                tDataSourceImpl.setUser(databaseProperties.getProperty("secondSourceUserId"));
                tDataSourceImpl.setPassword(databaseProperties.getProperty("secondSourcePassword"));
                secondSourceConnection = tDataSourceImpl.getConnection();
                // The auto commit switch must be open.
                secondSourceConnection.setAutoCommit(true);
    		}
            else{
                try{
                    if(secondSourceConnection.isClosed()){
                    	secondSourceConnection = null;
                        OracleDataSource tDataSourceImpl = new OracleDataSource();
                        tDataSourceImpl.setURL(databaseProperties.getProperty("secondSourceConnectionURL"));
                        tDataSourceImpl.setUser(databaseProperties.getProperty("secondSourceUserId"));
                        tDataSourceImpl.setPassword(databaseProperties.getProperty("secondSourcePassword"));
                        secondSourceConnection = tDataSourceImpl.getConnection();                            
                        // The auto commit switch must be open.
                        secondSourceConnection.setAutoCommit(true);
                    }
                }catch(Exception e){
                	throw new SQLException(new StringBuilder("Fail to get jdbc connection.").
               			 append("ErrMsg:").append(e.getMessage()).toString());
                }
            }
    	}
        // Within this class only releaseResource(true) closes this connection; there is no
        // rollback method for it.
        return secondSourceConnection;
    }

    
    /**
     * Get an instance of Connection which destination database uses with access to be committed immediately.
     * @return the Connection to destination database
     * @throws SQLException
     */
    public Connection getDesConnection() throws SQLException{
    	// The destination has no charset property; otherwise it uses the same type switch and
    	// reopen-if-closed logic as the source getters, reading the des keys.
    	if (!"Oracle".equals(databaseProperties.getProperty("desServerType"))){
    		// desIsOracle is refreshed from desServerType on every call, before the connection is
    		// opened, so it reflects the configured type even if opening then fails.
    		desIsOracle = false;
            if(desConnection == null){
                PDataSource tDataSourceImpl = new PDataSource();
                tDataSourceImpl.setDatabaseName(databaseProperties.getProperty("desDBName"));
                tDataSourceImpl.setServerName(databaseProperties.getProperty("desServerIP"));
                // desServerPort is parsed the same way, so '1433' gives 1433.
                int tPortNumber = new Integer(databaseProperties.getProperty("desServerPort")).intValue();
                tDataSourceImpl.setPortNumber(tPortNumber);
                tDataSourceImpl.setUser(databaseProperties.getProperty("desUserId"));
                tDataSourceImpl.setPassword(databaseProperties.getProperty("desPassword"));
                desConnection = tDataSourceImpl.getConnection();
                // The auto commit switch must be open.
                desConnection.setAutoCommit(true);
            }
            else{
                try{
                    if(desConnection.isClosed()){
                    	desConnection = null;
                        PDataSource tDataSourceImpl = new PDataSource();
                        tDataSourceImpl.setDatabaseName(databaseProperties.getProperty("desDBName"));
                        tDataSourceImpl.setServerName(databaseProperties.getProperty("desServerIP"));
                        int tPortNumber = new Integer(databaseProperties.getProperty("desServerPort")).intValue();
                        tDataSourceImpl.setPortNumber(tPortNumber);
                        tDataSourceImpl.setUser(databaseProperties.getProperty("desUserId"));
                        tDataSourceImpl.setPassword(databaseProperties.getProperty("desPassword"));
                        desConnection = tDataSourceImpl.getConnection();
                        // The auto commit switch must be open.
                        desConnection.setAutoCommit(true);
                    }
                }catch(Exception e){
                	throw new SQLException(new StringBuilder("Fail to get jdbc connection.").
               			 append("ErrMsg:").append(e.getMessage()).toString());
                }
            }
    	}else{
    	    // For an Oracle destination the flag is set before opening, and the connection comes
    	    // from desConnectionURL.
    	    desIsOracle = true;
    	    if(desConnection == null){
                OracleDataSource tDataSourceImpl = new OracleDataSource();
                tDataSourceImpl.setURL(databaseProperties.getProperty("desConnectionURL"));
                tDataSourceImpl.setUser(databaseProperties.getProperty("desUserId"));
                tDataSourceImpl.setPassword(databaseProperties.getProperty("desPassword"));
                desConnection = tDataSourceImpl.getConnection();
                // The auto commit switch must be open.
                desConnection.setAutoCommit(true);
            }
            else{
                try{
                    if(desConnection.isClosed()){
                    	desConnection = null;
                        OracleDataSource tDataSourceImpl = new OracleDataSource();
                        tDataSourceImpl.setURL(databaseProperties.getProperty("desConnectionURL"));
                        tDataSourceImpl.setUser(databaseProperties.getProperty("desUserId"));
                        tDataSourceImpl.setPassword(databaseProperties.getProperty("desPassword"));
                        desConnection = tDataSourceImpl.getConnection();                            
                        // The auto commit switch must be open.
                        desConnection.setAutoCommit(true);
                    }
                }catch(Exception e){
                	throw new SQLException(new StringBuilder("Fail to get jdbc connection.").
               			 append("ErrMsg:").append(e.getMessage()).toString());
                }
            }
    	}
        // As with the source getters, callers receive the shared cached connection.
        return desConnection;
    }

    /**
     * Rollback and close the source db connection.
     *
     */
	public void rollbackSourceConnection(){
        if(sourceConnection != null){
        	try{
	            // An SQLException from rollback skips the close and is only printed, not rethrown.
	            sourceConnection.rollback();
	            sourceConnection.close();
        	}catch(SQLException e){
        		System.out.println(new StringBuilder("Error message : ").append(e.getMessage()).toString());
        	}
        	// If rollback or close threw, the connection may still be open; releaseConnection
        	// closes it when isClosed reports false and does nothing otherwise.
        	releaseConnection(sourceConnection);
        }
        // The field is nulled even when closing failed, so the next getSourceConnection call opens
        // a fresh connection.
        sourceConnection = null;
	}

    /**
     * Rollback and close the destination db connection.
     *
     */
	public void rollbackDesConnection(){
        // Uses the same rollback, close and release sequence for the destination connection.
        if(desConnection != null){
        	try{
	            desConnection.rollback();
	            desConnection.close();
        	}catch(SQLException e){
        		System.out.println(new StringBuilder("Error message : ").append(e.getMessage()).toString());
        	}
        	releaseConnection(desConnection);
        }
        // desIsOracle keeps its last value; the next getDesConnection call sets it again.
        desConnection = null;
	}
	
	/**
	 * Get source statements store in this class.
	 * @return
	 */
    private Map getSourceStatements(){
    	// The map is created lazily, so the release methods can null the field to discard the
    	// cache and any later access starts with an empty map.
    	if(sourceStatments == null){
    		sourceStatments = new HashMap();
    	}
        return sourceStatments;
    }

    /**
	 * Get second source statements store in this class.
	 * @return
	 */
    private Map getSecondSourceStatements(){
    	// Lazily created, like the source map, so a release can discard it by nulling the field.
    	if(secondSourceStatments == null){
    		secondSourceStatments = new HashMap();
    	}
        return secondSourceStatments;
    }

    /**
     * Get destination db statements store in this class.
     * @return
     */
    private Map getDesStatements(){
    	// Lazily created, like the source map, so a release can discard it by nulling the field.
    	if(desStatments == null){
    		desStatments = new HashMap();
    	}
        return desStatments;
    }
    
    /**
     * The constructor to initial the properties that defined in specified
     * properties file.
     * 
     * @param pFileName
     *            The properties file name, it is placed into the conf folder
     *            under the archive.home directory.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public JDBCHelper(String pFileName) throws FileNotFoundException, IOException {

        // To get the properties file path.
        String tFullPropertyFileName = pFileName;
        // When archive.home is set, pFileName is resolved under its conf folder, so
        // archive.home=/opt/arc and 'db.properties' give '/opt/arc/conf/db.properties'; otherwise
        // pFileName is used as given, relative to the working directory if it is not absolute.
        if (System.getProperty(PROPERTY_PATH_KEY_VALUE) != null) {
            tFullPropertyFileName = new StringBuilder(System.getProperty(PROPERTY_PATH_KEY_VALUE)).append("/").append(
                    SUBDIR).append("/").append(pFileName).toString();
        }
        // The resolved path is printed before the file is opened, so a FileNotFoundException can
        // be traced to the exact path.
        System.out.println(new StringBuilder("file name ").append(tFullPropertyFileName).toString());
        File tFile = new File(tFullPropertyFileName);

        // To load the properties to the databaseProperties object.
        FileInputStream tPropertyStream = new FileInputStream(tFile);
        try {
            // Properties.load reads key=value lines; the connection getters look up keys such as
            // sourceServerType, sourceDBName and desConnectionURL from the result.
            databaseProperties.load(tPropertyStream);
        } finally {
            // The stream is closed in finally so it is released even if load throws IOException.
            tPropertyStream.close();
        }
    }

    /**
     * Constructor to get properties object.
     * 
     * @param pSourceServerType
     * @param pSourceDBName
     * @param pSourceServerIP
     * @param pSourceServerPort
     * @param pSourceUserId
     * @param pSourcePassword
     */
    public JDBCHelper(
            String pSourceServerType,
            String pSourceDBName,
            String pSourceServerIP,
            String pSourceServerPort,
            String pSourceUserId,
            String pSourcePassword) {

        // Only the six source keys are set, and Properties.setProperty throws NullPointerException
        // on a null value, so every argument must be non-null; other keys, such as sourceCharset
        // and the des settings, stay unset.
        databaseProperties.setProperty("sourceServerType", pSourceServerType);
        databaseProperties.setProperty("sourceDBName", pSourceDBName);
        databaseProperties.setProperty("sourceServerIP", pSourceServerIP);
        databaseProperties.setProperty("sourceServerPort", pSourceServerPort);
        databaseProperties.setProperty("sourceUserId", pSourceUserId);
        databaseProperties.setProperty("sourcePassword", pSourcePassword);
    }

    /**
     * Get a PreparedStatement with given Sql String.
     *
     * @param pSqlString
     * @return
     * @throws SQLException
     */
    public PreparedStatement createSourcePrepareStatement(String pSqlString) throws SQLException {

        // Caches by default, so repeated calls with the same SQL text return the same
        // PreparedStatement while it stays open.
        return createSourcePrepareStatement(pSqlString, true);
    }

    /**
     * Get a PreparedStatement with given Sql String.
     *
     * @param pSqlString
     * @param pIsAddInStatements
     * @return
     * @throws SQLException
     */
    public PreparedStatement createSourcePrepareStatement(String pSqlString, boolean pIsAddInStatements)
            throws SQLException {

        PreparedStatement tStatement = null;

        // The SQL text is rejected up front because it is the cache key.
        if (pSqlString == null || "".equals(pSqlString)) {
            throw new IllegalArgumentException("Argument pSqlString cannot be null or empty string");
        }

        // The assignment sits inside the condition: a cached statement is reused only if it is
        // present and still open; otherwise a new one is prepared, which also opens or reopens the
        // source connection as needed.
        if ((tStatement = (PreparedStatement) getSourceStatements().get(pSqlString)) == null || tStatement.isClosed()) {
            try {
                // getSourceConnection may itself throw an SQLException while opening; that
                // exception is rewrapped by the catch below as well.
                tStatement = this.getSourceConnection().prepareStatement(pSqlString);
            } catch (SQLException e) {
                // The exception is wrapped so callers see which operation failed; only the message
                // text of the driver exception is kept.
                throw new SQLException(new StringBuilder(
                        "Error occurred while invoking SourceConnection.prepareStatement(String).").append("ErrMsg:")
                        .append(e.getMessage()).toString());
            }

            // Uncached statements are not closed by the release methods, so the caller owns them
            // and must close them, for example with releaseStatement; a closed cached entry under
            // the same SQL stays in the map.
            if (pIsAddInStatements) {
                getSourceStatements().put(pSqlString, tStatement);
            }
        }

        return tStatement;
    }
    
    /**
     * Get a PreparedStatement with given Sql String.
     *
     * @param pSqlString
     * @param pIsAddInStatements
     * @return
     * @throws SQLException
     */
    public PreparedStatement createSecondSourcePrepareStatement(String pSqlString, boolean pIsAddInStatements)
            throws SQLException {

        PreparedStatement tStatement = null;

        if (pSqlString == null || "".equals(pSqlString)) {
            throw new IllegalArgumentException("Argument pSqlString cannot be null or empty string");
        }

        // Second-source variant: it uses the same validation and reuse-if-open rule, but with
        // getSecondSourceConnection and its own cache.
        if ((tStatement = (PreparedStatement) getSecondSourceStatements().get(pSqlString)) == null || tStatement.isClosed()) {
            try {
                tStatement = this.getSecondSourceConnection().prepareStatement(pSqlString);
            } catch (SQLException e) {
                throw new SQLException(new StringBuilder(
                        "Error occurred while invoking SecondSourceConnection.prepareStatement(String).").append("ErrMsg:")
                        .append(e.getMessage()).toString());
            }

            // Only cached statements are closed later by releaseResource.
            if (pIsAddInStatements) {
                getSecondSourceStatements().put(pSqlString, tStatement);
            }
        }

        return tStatement;
    }

    /**
     * Get a Statement default.
     * 
     * @return
     * @throws SQLException
     */
    public Statement createSourceStatement() throws SQLException {

        Statement tStatement = null;

        // The single plain Statement is cached under the DEFAULT key in the same map as the
        // prepared statements, so it is reused across calls and closed by the same release loops.
        if ((tStatement = (Statement) getSourceStatements().get(DEFAULT_STATEMENT)) == null || tStatement.isClosed()) {
            try {
                tStatement = this.getSourceConnection().createStatement();
            } catch (SQLException e) {
                throw new SQLException(new StringBuilder(
                        "Error occurred while invoking SourceConnection.prepareStatement(String).").append("ErrMsg:")
                        .append(e.getMessage()).toString());
            }

            // The plain Statement is always cached, because this method has no flag to skip
            // caching.
            getSourceStatements().put(DEFAULT_STATEMENT, tStatement);
        }

        return tStatement;
    }

    /**
     * Get a PreparedStatement with given pSqlString.
     * 
     * @param pSqlString
     * @return
     * @throws SQLException
     */
    public PreparedStatement createDesPrepareStatement(String pSqlString) throws SQLException {

        // Caches by default, like the source overload.
        return createDesPrepareStatement(pSqlString, true);
    }

    /**
     * Get a PreparedStatement with given pSqlString.
     * 
     * @param pSqlString
     * @param pIsAddInStatements
     * @return
     * @throws SQLException
     */
    public PreparedStatement createDesPrepareStatement(String pSqlString, boolean pIsAddInStatements)
            throws SQLException {

        PreparedStatement tStatement = null;

        if (pSqlString == null || "".equals(pSqlString)) {
            throw new IllegalArgumentException("Argument pSqlString cannot be null or empty string");
        }

        // Uses the same reuse-if-open rule on the destination cache; when a new statement is
        // prepared, getDesConnection also refreshes desIsOracle.
        if ((tStatement = (PreparedStatement) getDesStatements().get(pSqlString)) == null || tStatement.isClosed()) {
            try {
                tStatement = this.getDesConnection().prepareStatement(pSqlString);
            } catch (SQLException e) {
                throw new SQLException(new StringBuilder(
                        "Error occurred while invoking SourceConnection.prepareStatement(String).").append("ErrMsg:")
                        .append(e.getMessage()).toString());
            }

            // Only cached statements are closed later by releaseResource.
            if (pIsAddInStatements) {
                getDesStatements().put(pSqlString, tStatement);
            }
        }

        return tStatement;
    }

    /**
     * Get a Statement default.
     * 
     * @return
     * @throws SQLException
     */
    public Statement createDesStatement() throws SQLException {

        Statement tStatement = null;

        // Destination counterpart of createSourceStatement, cached under DEFAULT in the
        // destination map.
        if ((tStatement = (Statement) getDesStatements().get(DEFAULT_STATEMENT)) == null || tStatement.isClosed()) {
            try {
                tStatement = this.getDesConnection().createStatement();
            } catch (SQLException e) {
                throw new SQLException(new StringBuilder(
                        "Error occurred while invoking SourceConnection.prepareStatement(String).").append("ErrMsg:")
                        .append(e.getMessage()).toString());
            }

            getDesStatements().put(DEFAULT_STATEMENT, tStatement);
        }

        return tStatement;
    }

    /**
     * Release all resources pertain to this business.
     */
    public void releaseResource() {

        // By default the connections are closed as well as the statements.
        releaseResource(true);
    }

    /**
     * Release all resources pertain to this business.
     */
    public void releaseResource(boolean pReleaseConn) {

        // getSourceStatements creates an empty map if none exists, so the count prints 0 instead
        // of failing when nothing was cached.
        System.out.println(new StringBuilder("There are ").append(getSourceStatements().keySet().size()).append(
                " statements in source DB are ready to release.").toString());

        // Each cached statement is closed through releaseStatement, which prints and swallows
        // SQLException, so one failing close does not stop the loop.
        Iterator tIterKeys = getSourceStatements().keySet().iterator();
        Statement tStatement = null;
        String tKey = null;

        while (tIterKeys.hasNext()) {
            tKey = (String) tIterKeys.next();
            tStatement = (Statement) getSourceStatements().get(tKey);
            releaseStatement(tStatement);
        }

        // Dropping the map discards the closed entries; later create calls start with an empty
        // cache.
        sourceStatments = null;

        // The destination cache is counted, closed and dropped the same way as the source cache.
        System.out.println(new StringBuilder("There are ").append(getDesStatements().keySet().size()).append(
                " statements in des DB are ready to release.").toString());

        tIterKeys = getDesStatements().keySet().iterator();
        tStatement = null;
        tKey = null;

        while (tIterKeys.hasNext()) {
            tKey = (String) tIterKeys.next();
            tStatement = (Statement) getDesStatements().get(tKey);
            releaseStatement(tStatement);
        }

        desStatments = null;

        // Second-source statements are closed the same way, but they are iterated by value and not
        // counted in the output.
        tIterKeys = getSecondSourceStatements().values().iterator();
        while (tIterKeys.hasNext()) {
            releaseStatement((Statement) tIterKeys.next());
        }

        secondSourceStatments = null;

        // Here to release all connection related to this jdbc helper
        if (pReleaseConn) {
            // Connections are closed only after their statements, and each field is nulled
            // afterwards so the next getter opens a new connection.
            try {
                releaseConnection(sourceConnection);
            } catch (Exception e) {
                System.out.println(new StringBuilder("Error occurred while invoking release source connection. ErrMsg:")
                        .append(e.getMessage()).toString());
            }
            sourceConnection = null;
            try {
                releaseConnection(desConnection);
            } catch (Exception e) {
                System.out.println(new StringBuilder("Error occurred while invoking release des connection. ErrMsg:")
                        .append(e.getMessage()).toString());
            }
            desConnection = null;
            // The second source connection is closed last; releaseConnection itself catches
            // SQLException from the close.
            releaseConnection(secondSourceConnection);
            secondSourceConnection = null;
        }
    }

    /**
     * Release all resources pertain to source business.
     */
    public void releaseSourceResource() {

        // By default the source connection is closed too.
        releaseSourceResource(true);
    }

    /**
     * Release all resources pertain to source business.
     */
    public void releaseSourceResource(boolean pReleaseConn) {

        // Source-only version of releaseResource: the destination and second-source statements and
        // connections stay open.
        System.out.println(new StringBuilder("There are ").append(getSourceStatements().keySet().size()).append(
                " statements in source DB are ready to release.").toString());

        Iterator tIterKeys = getSourceStatements().keySet().iterator();
        Statement tStatement = null;
        String tKey = null;

        while (tIterKeys.hasNext()) {
            tKey = (String) tIterKeys.next();
            tStatement = (Statement) getSourceStatements().get(tKey);
            releaseStatement(tStatement);
        }

        sourceStatments = null;

        // Here to release the connection related to source jdbc helper
        if (pReleaseConn) {
            // With pReleaseConn false the connection stays open for new statements while the old
            // cache is discarded.
            try {
                releaseConnection(sourceConnection);
            } catch (Exception e) {
                System.out.println(new StringBuilder("Error occurred while invoking release source connection. ErrMsg:")
                        .append(e.getMessage()).toString());
            }
            sourceConnection = null;
        }
    }
    
    /**
     * @return Returns the desIsOracle.
     */
    public boolean desIsOracle() {
        // Stays false until getDesConnection has run at least once, since only that method sets
        // it; the destination create methods call it when they prepare a new statement.
        return desIsOracle;
    }

    /**
     * Release the connection.
     * 
     * @param pConn
     */
    public static void releaseConnection(Connection pConn) {
        try {
            // Null and already-closed connections are skipped, so a second call on the same
            // connection does nothing; close errors are printed, not thrown.
            if (pConn != null && !pConn.isClosed()) {
                pConn.close();
            }
        } catch (SQLException e) {
            System.out.println(new StringBuilder("Fail to close jdbc connection.").append(e.getMessage()).toString());
        }
    }

    /**
     * Release the statement.
     * 
     * @param pStmt
     */
    public static void releaseStatement(Statement pStmt) {
        try {
            // Null is ignored and close errors are only printed, so the release loops keep going
            // past a failing statement.
            if (pStmt != null) {
                pStmt.close();
            }
        } catch (SQLException e) {
            System.out.println(new StringBuilder("Fail to close jdbc statement.").append(e.getMessage()).toString());
        }
    }

    /**
     * Free the temporary clobs of a written row and empty the list.
     * 
     * @param pClobs
     */
    public static void releaseClobs(List pClobs) {
        try {
            // pClobs must be non-null and hold only Clob objects; an SQLException from one free
            // ends the loop, and the list is cleared in either case so it can be reused for the
            // next row.
            for (int i = 0; i < pClobs.size(); i++) {
                ((Clob) pClobs.get(i)).free();
            }
        } catch (SQLException e) {
            System.out.println(new StringBuilder("Fail to free clob.").append(e.getMessage()).toString());
        }
        pClobs.clear();
    }

    /**
     * Release the result set.
     * 
     * @param pResultSet
     */
    public static void releaseResultSet(ResultSet pResultSet) {
        try {
            // Null is ignored, and close errors are printed rather than thrown.
            if (pResultSet != null) {
                pResultSet.close();
                pResultSet = null;
            }
        } catch (SQLException e) {
            System.out.println(new StringBuilder("Fail to close jdbc resultset.").append(e.getMessage()).toString());
        }
    }
}
