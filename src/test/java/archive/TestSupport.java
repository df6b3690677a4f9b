package archive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Shared test helpers: an in-process H2 TCP server on port 1433 (the port the tools name), fresh databases
 * holding stubs/schema.sql, conf files under a temporary archive.home, and a tool's main run as a user runs it.
 */
final class TestSupport {
    /**
     * DATABASE_TO_UPPER=FALSE keeps unquoted names as written; CASE_INSENSITIVE_IDENTIFIERS lets
     * the tools' mixed-case table and column names still match.
     */
    private static final String FLAGS = ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static Server server;
    /**
     * Numbers the generated databases db1, db2 and so on within one JVM.
     */
    private static int counter;

    private TestSupport() {
    }

    /**
     * Synchronized so two callers never get the same name or start the server twice.
     */
    static synchronized String newDatabase(String pMode) throws Exception {
        return newDatabase("db" + (++counter), pMode);
    }

    static synchronized String newDatabase(String pName, String pMode) throws Exception {
        if (server == null) {
            // Started once per JVM. -ifNotExists lets a client connection create a new database,
            // and the temporary base folder makes each run start empty. If port 1433 is already
            // taken, start throws.
            server = Server.createTcpServer("-tcp", "-tcpPort", "1433", "-ifNotExists", "-baseDir",
                    Files.createTempDirectory("h2").toString()).start();
        }
        // The schema path is relative to the working folder, so tests must run from the project
        // root.
        try (Connection tConn = connect(pName, pMode); FileReader tReader = new FileReader("stubs/schema.sql")) {
            RunScript.execute(tConn, tReader);
        }
        return pName;
    }

    /**
     * A fresh database used as source and des, its settings written to conf/db.properties (MSSQLServer) or
     * conf/oracle.properties (Oracle) under pHome; returns a connection to it.
     */
    static Connection singleDatabase(Path pHome, String pMode) throws Exception {
        String tDb = newDatabase(pMode);
        // Any mode other than "Oracle" takes the SQL Server path.
        boolean tIsOracle = "Oracle".equals(pMode);
        writeConf(pHome, tIsOracle ? "oracle.properties" : "db.properties", tIsOracle ? oracleConf(tDb, tDb) : dbConf(tDb, tDb));
        return connect(tDb, pMode);
    }

    static String url(String pName, String pMode) {
        return "jdbc:h2:tcp://localhost:1433/" + pName + ";MODE=" + pMode + FLAGS;
    }

    static Connection connect(String pName, String pMode) throws SQLException {
        // These credentials match the ones written by dbConf and oracleConf.
        return DriverManager.getConnection(url(pName, pMode), "sa", "YOUR_PASSWORD");
    }

    static void exec(Connection pConn, String... pSQLs) throws SQLException {
        // One statement runs every SQL in order; the first failure throws, and the statements
        // before it stay executed.
        try (Statement tStatement = pConn.createStatement()) {
            for (String tSQL : pSQLs) {
                tStatement.execute(tSQL);
            }
        }
    }

    /** The rows of a query, columns joined by '|', rows by ','. */
    static String query(Connection pConn, String pSQL) throws SQLException {
        StringBuilder tRows = new StringBuilder();
        try (Statement tStatement = pConn.createStatement(); ResultSet tRS = tStatement.executeQuery(pSQL)) {
            int tColumns = tRS.getMetaData().getColumnCount();
            while (tRS.next()) {
                if (tRows.length() > 0) {
                    tRows.append(",");
                }
                for (int i = 1; i <= tColumns; i++) {
                    tRows.append(i > 1 ? "|" : "").append(tRS.getString(i));
                }
            }
        }
        return tRows.toString();
    }

    /** Settings of the SQL Server path, source and des on the stand-in. */
    static String dbConf(String pSource, String pDes) {
        StringBuilder tConf = new StringBuilder();
        for (String[] tPair : new String[][] {{"source", pSource}, {"des", pDes}}) {
            // Keys take the prefix, for example sourceDBName=db1 and desServerPort=1433.
            tConf.append(tPair[0]).append("ServerType=MSSQL\n").append(tPair[0]).append("DBName=").append(tPair[1])
                    .append("\n").append(tPair[0]).append("ServerIP=localhost\n").append(tPair[0])
                    .append("ServerPort=1433\n").append(tPair[0]).append("UserId=sa\n").append(tPair[0])
                    .append("Password=YOUR_PASSWORD\n");
        }
        return tConf.toString();
    }

    /** Settings of the Oracle path, on H2 databases in MODE=Oracle. */
    static String oracleConf(String pSource, String pDes) {
        StringBuilder tConf = new StringBuilder();
        for (String[] tPair : new String[][] {{"source", pSource}, {"des", pDes}}) {
            tConf.append(tPair[0]).append("ServerType=Oracle\n").append(tPair[0]).append("ConnectionURL=")
                    .append(url(tPair[1], "Oracle")).append("\n").append(tPair[0]).append("UserId=sa\n")
                    .append(tPair[0]).append("Password=YOUR_PASSWORD\n");
        }
        return tConf.toString();
    }

    /** Source on the SQL Server path, des on the Oracle path. */
    static String oracleDesConf(String pSource, String pDes) {
        // (?m) makes ^ match at every line start, and each line ends in \n, so whole lines go: the
        // SQL Server source lines come first, then the Oracle des lines.
        return dbConf(pSource, pSource).replaceAll("(?m)^des.*\n", "") + oracleConf(pDes, pDes).replaceAll("(?m)^source.*\n", "");
    }

    static void writeConf(Path pHome, String pName, String pText) throws IOException {
        // The conf folder must exist before the file is written.
        Files.createDirectories(pHome.resolve("conf"));
        Files.write(pHome.resolve("conf").resolve(pName), pText.getBytes(StandardCharsets.UTF_8));
    }

    static String readLog(Path pHome, String pName) throws IOException {
        return new String(Files.readAllBytes(pHome.resolve("log").resolve(pName)), StandardCharsets.UTF_8);
    }

    /**
     * Runs the tool in its own JVM with pDir as working folder and archive.home, the environment plus pEnv
     * (a PATH given there goes first), and returns what it printed; fails when it runs for over 30 seconds.
     */
    static String runIn(Path pDir, Map<String, String> pEnv, Class<?> pTool, String... pArgs) throws Exception {
        List<String> tCommand = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java")
                .toString(), "-Darchive.home=" + pDir, "-cp", System.getProperty("java.class.path"), pTool.getName()));
        tCommand.addAll(Arrays.asList(pArgs));
        ProcessBuilder tBuilder = new ProcessBuilder(tCommand).directory(pDir.toFile()).redirectErrorStream(true);
        for (Map.Entry<String, String> tEntry : pEnv.entrySet()) {
            // A key already in the environment gets the new value first: PATH "X" plus given "Y"
            // becomes "Y" + separator + "X". Other keys are added as given.
            tBuilder.environment().merge(tEntry.getKey(), tEntry.getValue(), (pOld, pNew) -> pNew + File.pathSeparator + pOld);
        }
        Path tPrintedFile = Files.createTempFile("printed", ".txt");
        // Output goes to a file, not a pipe, so a tool that prints a lot cannot block on a full
        // pipe while this thread waits.
        Process tProcess = tBuilder.redirectOutput(tPrintedFile.toFile()).start();
        boolean tEnded = tProcess.waitFor(30, TimeUnit.SECONDS);
        // This has no effect on a process that has ended, and it stops one that ran past the limit
        // before its output is read.
        tProcess.destroyForcibly();
        String tPrinted = new String(Files.readAllBytes(tPrintedFile), StandardCharsets.UTF_8);
        Files.delete(tPrintedFile);
        // Echoed so the output also shows in the test log.
        System.out.print(tPrinted);
        if (!tEnded) {
            throw new AssertionError(pTool.getName() + " did not end within 30 seconds");
        }
        return tPrinted;
    }

    /** Runs the tool's main with archive.home set to pHome and returns what it printed. */
    static String run(Path pHome, Class<?> pTool, String... pArgs) throws Exception {
        // Runs in this JVM: a System.exit in the tool ends the test run, and the property stays
        // set after the call.
        System.setProperty("archive.home", pHome.toString());
        PrintStream tOut = System.out;
        ByteArrayOutputStream tBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(tBytes, true, "UTF-8"));
        try {
            // An exception thrown by main reaches the caller wrapped in InvocationTargetException.
            pTool.getMethod("main", String[].class).invoke(null, (Object) pArgs);
        } finally {
            // Restored even when main throws, so later output is not captured.
            System.setOut(tOut);
        }
        String tPrinted = tBytes.toString("UTF-8");
        tOut.print(tPrinted);
        return tPrinted;
    }
}
