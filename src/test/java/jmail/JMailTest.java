/*
 * Checks jmail.JMail end to end by writing its newline-separated inputs to args.txt, running it in
 * a child JVM and reading the one-word result it leaves in status.log. A GreenMail SMTP server,
 * shared by all tests, receives what gets sent. Before each test it purges the server's mailboxes,
 * removes the old status.log and recreates the two attachment files. One test inspects a delivered
 * multipart message, and two check that bad input gives "failure" with nothing delivered.
 */
package jmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs JMail.main as the front end does, in surefire's working directory under target/, against
 * GreenMail on 127.0.0.1.
 */
public class JMailTest {

    /**
     * Started once for the whole class, so its mailboxes persist across tests until clean() purges
     * them.
     */
    private static GreenMail greenMail;

    @BeforeClass
    public static void startServer() {
        // With a dynamic port, the SMTP port is chosen at start, so the tests read it back through
        // getSmtp().getPort().
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        // Only alice/secret can log in, which is why the "wrong" password run must fail.
        greenMail.setUser("alice@example.com", "alice", "secret");
    }

    @AfterClass
    public static void stopServer() {
        greenMail.stop();
    }

    @Before
    public void clean() throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
        // Without this, a run that writes no status.log could pass by reading a previous test's
        // result.
        Files.deleteIfExists(Paths.get("status.log"));
        Files.write(Paths.get("a.txt"), "first attachment".getBytes());
        Files.write(Paths.get("b.txt"), "second attachment".getBytes());
    }

    /**
     * Starts jmail.JMail in a JVM of its own, as the front end does. In this JVM it would share
     * Session.getDefaultInstance with GreenMail's receiving side, which the session refuses.
     */
    private static String runJMail() throws Exception {
        Process jmail = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "jmail.JMail").redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe, and
        // echoes its log into the test output.
        System.out.print(new String(jmail.getInputStream().readAllBytes()));
        jmail.waitFor();
        return new String(Files.readAllBytes(Paths.get("status.log"))).trim();
    }

    private static String run(String password, String attachments) throws Exception {
        // Per the assertions, line one becomes From, line seven the subject, line eight the HTML
        // body, line nine the recipient, and the last line the '@'-separated attachment names.
        String args = "bob@example.com\n127.0.0.1\n" + greenMail.getSmtp().getPort() + "\nSMTP\nalice\n"
                + password + "\nHello\n<b>Hi Alice</b>\nalice@example.com\n" + attachments + "\n";
        Files.write(Paths.get("args.txt"), args.getBytes());
        return runJMail();
    }

    @Test
    public void sendsMailWithAttachments() throws Exception {
        assertEquals("sended", run("secret", "a.txt@b.txt"));

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        MimeMessage m = received[0];
        assertEquals("bob@example.com", m.getFrom()[0].toString());
        assertEquals("alice@example.com", m.getAllRecipients()[0].toString());
        assertEquals("Hello", m.getSubject());
        MimeMultipart parts = (MimeMultipart) m.getContent();
        assertEquals(3, parts.getCount());
        assertEquals("a.txt", parts.getBodyPart(0).getFileName());
        assertEquals("first attachment", parts.getBodyPart(0).getContent());
        assertEquals("b.txt", parts.getBodyPart(1).getFileName());
        assertEquals("second attachment", parts.getBodyPart(1).getContent());
        assertTrue(parts.getBodyPart(2).isMimeType("text/html"));
        assertEquals("<b>Hi Alice</b>", parts.getBodyPart(2).getContent());
    }

    @Test
    public void incompleteArgsGiveFailure() throws Exception {
        // Only the first five fields are given, ending at the username.
        String args = "bob@example.com\n127.0.0.1\n" + greenMail.getSmtp().getPort() + "\nSMTP\nalice\n";
        Files.write(Paths.get("args.txt"), args.getBytes());

        assertEquals("failure", runJMail());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void sendErrorsGiveFailure() throws Exception {
        assertEquals("failure", run("wrong", "a.txt"));
        assertEquals("failure", run("secret", "a.txt@missing.txt"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
