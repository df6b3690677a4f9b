/*
 * Runs the tools that reach a mail server, a web server, a system property or a stored XML form,
 * and checks what local servers received or what the tool returned. The two mail tests share
 * startSmtp, which listens on port 25 and adds one entry to a shared list for each mail it
 * receives. The web test listens on port 80 with the JDK HttpServer. Each server is stopped in a
 * finally block before any assertion, so a failing tool does not leave the port held for the next
 * test.
 */
package archive;

import static archive.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.helper.SimpleMessageListenerAdapter;
import org.subethamail.smtp.server.SMTPServer;

/** The tools that call the product's hosts: a local SMTP server on port 25, HTTP on port 80 (stubs/hosts). */
class HostsTest {
    /**
     * JUnit gives each test method its own empty directory, and every writeConf and run call uses
     * it as the tools' home, so config files from one test are never seen by another.
     */
    @TempDir
    Path home;

    /** Starts an SMTP server on port 25 that keeps "recipient: message" of each mail it gets. */
    private static SMTPServer startSmtp(final List<String> pMails) {
        // Each sender and recipient is accepted, so the list holds every recipient the server was
        // handed.
        SMTPServer tServer = new SMTPServer(new SimpleMessageListenerAdapter(new SimpleMessageListener() {
            public boolean accept(String pFrom, String pRecipient) {
                return true;
            }

            // The adapter calls deliver once per accepted recipient, so one mail sent to three
            // recipients gives three entries.
            public void deliver(String pFrom, String pRecipient, InputStream pData) throws IOException {
                // Each entry reads "recipient: whole message text", and the tests split on the
                // first ':' to get the recipient back.
                pMails.add(pRecipient + ": " + new String(pData.readAllBytes(), StandardCharsets.UTF_8));
            }
        }));
        // The port is fixed, so only one of these servers can run at a time, and the tool must
        // reach it through its own host setting.
        tServer.setPort(25);
        tServer.start();
        return tServer;
    }

    @Test
    void testSendMailReachesTheLocalSmtpServer() throws Exception {
        // The list is synchronized because deliver runs on a server thread while the test thread
        // reads the list.
        List<String> tMails = Collections.synchronizedList(new ArrayList<String>());
        SMTPServer tServer = startSmtp(tMails);
        try {
            run(home, TestSendMail.class);
        } finally {
            // Stopping in finally frees port 25 even when the tool throws, so a later test can
            // bind it again.
            tServer.stop();
        }
        assertEquals(1, tMails.size());
        // The failure message is the mail itself, so a wrong recipient or subject shows in the
        // report.
        assertTrue(tMails.get(0).startsWith("recipient@mail.example: ") && tMails.get(0).contains("Subject: Test"), tMails.get(0));
    }

    @Test
    void isoAbolishedMailSenderMailsUnitsAndReceivers() throws Exception {
        String tDb = newDatabase("MSSQLServer");
        // Source and destination are given the same database name, so the tool reads and writes
        // one database.
        writeConf(home, "db.properties", dbConf(tDb, tDb));
        // The mail host is localhost with empty credentials. One document id exists and one does
        // not, and one receiver holds a space.
        writeConf(home, "isocustom.properties", "mailServerIP=localhost\nuserID=\npassword=\n"
                + "senderAddress=iso-admin@mail.example\ndocID=DOC-001,NOPE\nreceiverMail=boss@mail.example,bad address@mail.example\n");
        try (Connection tConn = connect(tDb, "MSSQLServer")) {
            // CM1's lastVersion of 2 makes D1v2 the current version. It is deployed to OU1, which
            // has a group mail, and to OU2, whose group mail is empty and whose function F1 is
            // held by user U1.
            exec(tConn, "insert into ISODocCmItem(OID, id, lastVersion) values ('CM1', 'DOC-001', 2)",
                    "insert into Documents(OID, containerOID, version, displayVersion, docName) values "
                            + "('D1v1', 'CM1', 1, 'A', 'Old'), ('D1v2', 'CM1', 2, 'B', 'Quality manual')",
                    "insert into DeployedUnit(OID, documentOID, orgUnitOID) values ('DU1', 'D1v2', 'OU1'), ('DU2', 'D1v2', 'OU2')",
                    "insert into OrganizationUnit(OID, ORGANIZATIONGROUPMAIL) values ('OU1', 'ou1@mail.example'), ('OU2', '')",
                    "insert into Functions(OID, organizationUnitOID, occupantOID) values ('F1', 'OU2', 'U1')",
                    "insert into Users(OID, Id, mailAddress) values ('U1', 'u1', 'u1@mail.example')");
        }
        List<String> tMails = Collections.synchronizedList(new ArrayList<String>());
        SMTPServer tServer = startSmtp(tMails);
        String tOut;
        try {
            tOut = run(home, ISOAbolishedMailSender.class, "db.properties", "isocustom.properties");
        } finally {
            tServer.stop();
        }
        // An unknown id must be reported as text and must not stop the run with an exception.
        assertTrue(tOut.contains("Can not find Doc by id: NOPE") && !tOut.contains("Exception"), tOut);
        List<String> tRecipients = new ArrayList<String>();
        for (String tMail : tMails) {
            tRecipients.add(tMail.substring(0, tMail.indexOf(':')));
        }
        // Sorting removes any dependence on delivery order. The expected list shows OU2 reached
        // through its occupant U1, and no entry for the receiver with a space.
        Collections.sort(tRecipients);
        assertEquals("[boss@mail.example, ou1@mail.example, u1@mail.example]", tRecipients.toString());
    }

    @Test
    void testWebCallPrintsTheLocalServersAnswer() throws Exception {
        HttpServer tServer = HttpServer.create(new InetSocketAddress(80), 0);
        tServer.createContext("/", pExchange -> {
            pExchange.getResponseHeaders().add("Content-Type", "text/html");
            // The length 2 must equal the byte count of "ok". With 200 the JDK client reports the
            // reason phrase "OK".
            pExchange.sendResponseHeaders(200, 2);
            pExchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            // Closing the exchange ends the response, so the client's read can finish.
            pExchange.close();
        });
        tServer.start();
        String tOut;
        try {
            tOut = run(home, TestWebCall.class);
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            tServer.stop(0);
        }
        assertTrue(tOut.contains("Content Type: text/html") && tOut.contains("Response Code: 200")
                && tOut.contains("Response Message: OK"), tOut);
    }

    @Test
    void callJndiServicePrintsTheConfiguredSender() throws Exception {
        // The expected output repeats the value set here after "DefaultSender:".
        System.setProperty("archive.defaultSender", "admin@mail.example");
        assertTrue(run(home, CallJndiService.class).contains("DefaultSender:admin@mail.example"));
    }

    @Test
    void testDOMPrintsTheFormTwice() throws Exception {
        try (Connection tConn = singleDatabase(home, "MSSQLServer")) {
            // The form row is looked up by this exact OID. Its fieldValues hold a whole XML
            // document, declaration included.
            exec(tConn, "insert into FormInstance(OID, fieldValues) values ('0033d340c9e51004846a2b0a7fa6bc00', "
                    + "'<?xml version=\"1.0\" encoding=\"UTF-8\"?><Form><a>1</a></Form>')");
        }
        String tOut = run(home, TestDOM.class, "db.properties");
        // The first print is the stored text unchanged, declaration included.
        assertTrue(tOut.contains("1.<?xml version=\"1.0\" encoding=\"UTF-8\"?><Form><a>1</a></Form>"), tOut);
        // The second print is the same form after a round trip that drops the XML declaration.
        assertTrue(tOut.contains("2.<Form><a>1</a></Form>"), tOut);
        // A config file that does not exist must give a "not found" message in the returned text.
        assertTrue(run(home, TestDOM.class, "missing.properties").contains("not found"));
    }
}
