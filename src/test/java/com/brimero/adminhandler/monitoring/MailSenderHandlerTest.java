/*
 * Sends alert mails through MailSenderHandler and EmailSender to a GreenMail SMTP server on a free
 * loopback port. brimero.properties is rewritten to point at that server before each sender is
 * built. Mailboxes are purged before each test, so counts start at zero. The first test checks
 * recipients, subject, sender and that the listed placeholders are filled, the second checks SMTP
 * login, and the third checks that an empty recipient list sends nothing.
 */
package com.brimero.adminhandler.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brimero.adminhandler.utilities.Common;
import com.brimero.adminhandler.utilities.EmailSender;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One SMTP port for this JVM: without a user, EmailSender takes the JVM's default mail session, and
 * GreenMail makes that session too when a mail arrives. So the mail without a user goes first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailSenderHandlerTest {

    private static GreenMail smtp;

    @BeforeAll
    static void startSmtp() {
        // Port 0 with dynamicPort lets GreenMail choose a free port, and settings reads it back
        // through getSmtp().getPort().
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
    }

    @AfterAll
    static void stopSmtp() {
        smtp.stop();
    }

    @BeforeEach
    void purge() throws Exception {
        // Received mail would otherwise carry over between tests and inflate each test's message
        // counts.
        smtp.purgeEmailFromAllMailboxes();
    }

    private static void settings(String lines) throws Exception {
        // Overwrites the whole file, so each call must repeat every mail key its test needs. Only
        // hostname and port are fixed to this GreenMail server.
        Files.writeString(Path.of(Common.getRunnigDirectory(), "brimero.properties"), "mail.account.smtp.hostname=localhost\n"
                + "mail.account.smtp.port=" + smtp.getSmtp().getPort() + "\n" + lines);
    }

    @Test
    @Order(1)
    void sendsTheFilledTemplateToEveryRecipient() throws Exception {
        settings("mail.alarm.recipient.to=a@one.test, b@two.test\nmail.alarm.recipient.cc=c@three.test\n"
                + "mail.alarm.recipient.bcc=d@four.test\n");
        // The console URL holds a dollar sign and a backslash, characters that regex replacement
        // treats specially, and the body check below expects them unchanged.
        new MailSenderHandler().sendMail("AdminServer STATE ALERT", "base_domain", "AdminServer", CheckState.STATE_SHUTDOWN, "SHUTDOWN",
                "Connection Error", 12345, "localhost:7001$\\1");

        // One SMTP transaction, delivered once to each recipient.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        // GreenMail keeps one copy per recipient mailbox, so two To, one Cc and one Bcc address
        // give four messages from a single send.
        assertEquals(4, smtp.getReceivedMessages().length);
        for (String recipient : new String[] { "a@one.test", "b@two.test", "c@three.test", "d@four.test" })
            assertNotNull(smtp.getUserManager().getUserByEmail(recipient), recipient);
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("AdminServer STATE ALERT", mail.getSubject());
        // No SMTP username is set here, so the From address is admin@brimero under the display
        // name BRIMERO Admin.
        assertEquals("BRIMERO Admin <admin@brimero>", mail.getFrom()[0].toString());
        String html = GreenMailUtil.getBody(mail);
        // STATE_SHUTDOWN must appear as its friendly name and bring the red colour style with it.
        for (String value : new String[] { "base_domain", "AdminServer", "Shutdown (or Not Reachable)", "SHUTDOWN", "Connection Error",
                "12345", "localhost:7001$\\1", "style=\"color:#FD2828\"" })
            assertTrue(html.contains(value), value);
        for (String placeholder : new String[] { "DOMAIN_NAME", "ADMIN_SERVER", "ADMIN_STATE", "ADMIN_HEALTH", "ALERT_REASON",
                "FIRST_CONN_TIME", "CURRENT_TIMESTAMP", "ADMIN_CONSOLE_URL", "ADMINSTATE_COLOR" })
            assertFalse(html.contains(placeholder), placeholder);
    }

    @Test
    void authenticatesAsTheSmtpUser() throws Exception {
        // GreenMail accepts a login for this account only with the password secret.
        smtp.setUser("alert@brimero.test", "alert@brimero.test", "secret");
        settings("mail.account.smtp.username=alert@brimero.test\nmail.account.smtp.password=wrong\nmail.alarm.recipient.to=ops@five.test\n");
        // The wrong password makes the login fail, so no mail is received.
        new EmailSender().sendSelfHandlerMail("s", "d", "a", "RUNNING", "OK", "Slow Connection", 1, "u");
        assertEquals(0, smtp.getReceivedMessages().length);

        settings("mail.account.smtp.username=alert@brimero.test\nmail.account.smtp.password=secret\nmail.alarm.recipient.to=ops@five.test\n");
        new MailSenderHandler().sendMail("s", "d", "a", "RUNNING", "OK", "Slow Connection", 1, "u");
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        // With a username set, that username becomes the From address.
        assertEquals("BRIMERO Admin <alert@brimero.test>", mail.getFrom()[0].toString());
        // A RUNNING state gets an empty colour style, unlike the red style used for shutdown.
        assertTrue(GreenMailUtil.getBody(mail).contains("style=\"\""));
    }

    @Test
    void sendsNothingWithoutARecipient() throws Exception {
        settings("mail.alarm.recipient.to=\n");
        // An empty To value yields no mail, and no exception reaches the test.
        new EmailSender().sendSelfHandlerMail("s", "d", "a", "RUNNING", "OK", "State", 1, "u");
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
