/*
 * Builds and sends an HTML alert mail over SMTP with JavaMail, using settings read once at
 * construction. The constructor takes server, account and recipient settings from
 * SystemConfigManager, with defaults. It marks the sender not ready when the host or the To list
 * is empty. sendSelfHandlerMail fills the loaded template with the alert values and builds a
 * session that authenticates only when a user name is set. It then sets sender and recipients and
 * sends a one-part multipart message. Send failures are logged and written to the console, not
 * thrown.
 */
package com.brimero.adminhandler.utilities;

import com.brimero.adminhandler.config.SystemConfigManager;
import com.brimero.adminhandler.monitoring.CheckState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailSender {

    private String host;
    private String port;

    private String user;
    private String pass;
    private String displayName;

    private String to;
    private String cc;
    private String bcc;

    private String selfHandlerTemp = null;
    private static Logger logger = Logger.getLogger("BRIMEROLogger");
    private HTMLTemplateLoader loader;
    /**
     * False when the SMTP host or the To list is empty; sendSelfHandlerMail then returns without
     * sending.
     */
    private boolean redyToSend = true;

    /**
     * Formats the CURRENT_TIMESTAMP value as month, day and year, then 24-hour time with
     * milliseconds.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

    public EmailSender() throws IOException {
        SystemConfigManager scm = new SystemConfigManager();

        // Each missing setting falls back to the default given here; the port falls back to 25.
        host = scm.getProperty("mail.account.smtp.hostname", "");
        port = scm.getProperty("mail.account.smtp.port", "25");

        user = scm.getProperty("mail.account.smtp.username", "");
        pass = scm.getProperty("mail.account.smtp.password", "");
        displayName = scm.getProperty("mail.account.smtp.displayName", "BRIMERO Admin");

        to = scm.getProperty("mail.alarm.recipient.to", "");
        cc = scm.getProperty("mail.alarm.recipient.cc", "");
        bcc = scm.getProperty("mail.alarm.recipient.bcc", "");

        loader = new HTMLTemplateLoader();

        if (host.equalsIgnoreCase("") || to.equalsIgnoreCase(""))
            redyToSend = false;
    }

    /**
     * Without a user name, JavaMail's JVM-wide default session is used, which is created on its
     * first call and then returned as is, so later properties do not apply to it; with a user
     * name, a new session answers authentication with the stored user and password.
     */
    private Session getSession(final Properties props) {
        Session s = null;

        if (user.equals("")) {
            s = Session.getDefaultInstance(props);
        } else {
            s = Session.getInstance(props, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, pass);
                }
            });
        }

        return s;
    }

    /**
     * The user name doubles as the From address, with a fixed placeholder address when it is
     * empty; both use the display name encoded as UTF-8.
     */
    private InternetAddress getFromAddress() throws UnsupportedEncodingException {
        // user@host
        if (!user.equals(""))
            return new InternetAddress(user, displayName, "UTF-8");
        else
            // dummy address
            return new InternetAddress("admin@brimero", displayName, "UTF-8");
    }

    public void sendSelfHandlerMail(String subject, String domainName, String adminServerName, String adminServerState,
            String adminServerHealth, String reason, long time, String adminServerUrl) {

        if (!redyToSend)
            return;

        // A new session is built for every mail from getProperties.
        Session session = getSession(getProperties());

        String htmlBody = getSelfHandlerTemplate();
        // The values go in as plain text, so a '$' or '\' in them stays as it is.
        htmlBody = htmlBody.replace("DOMAIN_NAME", domainName);
        // Each replacement works on the previous result, so a value that contains a later
        // placeholder name, such as a domain name holding ADMIN_SERVER, is replaced too.
        htmlBody = htmlBody.replace("ADMIN_SERVER", adminServerName);
        htmlBody = htmlBody.replace("ADMIN_STATE", adminServerState);
        htmlBody = htmlBody.replace("ADMIN_HEALTH", adminServerHealth);
        htmlBody = htmlBody.replace("ALERT_REASON", reason);
        // replaceAll reads its first argument as a regex; these placeholder names and the digit,
        // date and colour values contain no special characters.
        htmlBody = htmlBody.replaceAll("FIRST_CONN_TIME", String.valueOf(time));
        htmlBody = htmlBody.replaceAll("CURRENT_TIMESTAMP", sdf.format(Calendar.getInstance().getTimeInMillis()));
        htmlBody = htmlBody.replace("ADMIN_CONSOLE_URL", adminServerUrl);

        // Only the shut down state gets the red highlight.
        if (adminServerState.equals(CheckState.STATE_SHUTDOWN))
            htmlBody = htmlBody.replaceAll("ADMINSTATE_COLOR", "color:#FD2828");
        else
            htmlBody = htmlBody.replaceAll("ADMINSTATE_COLOR", "");

        // AddressException from a bad recipient is a MessagingException and is caught here, so no
        // failure leaves this method.
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(getFromAddress());
            setMessageRecipients(message);
            message.setSubject(subject, "UTF-8");

            Multipart multipart = new MimeMultipart();

            MimeBodyPart html = new MimeBodyPart();
            html.setContent(htmlBody, "text/html; charset=UTF-8");
            multipart.addBodyPart(html);

            message.setContent(multipart);
            Transport.send(message);
        } catch (MessagingException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            Common.writeToConsole(Common.errorMessage, Level.SEVERE.getLocalizedName());
        } catch (UnsupportedEncodingException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            Common.writeToConsole(Common.errorMessage, Level.SEVERE.getLocalizedName());
        }
    }

    private Properties getProperties() {
        Properties props = new Properties();

        // mail.smtp.auth is set only when a user name is set, and is false when the password is
        // empty.
        if (!user.equals("")) {
            String auth = "true";

            if (pass.equalsIgnoreCase(""))
                auth = "false";

            props.put("mail.smtp.auth", auth);
        }
        props.put("mail.smtp.host", host);

        props.put("mail.smtp.port", port);

        // Connect, read and write each time out after 10000 milliseconds.
        props.put("mail.smtp.connectiontimeout", 10000);
        props.put("mail.smtp.timeout", 10000);
        props.put("mail.smtp.writetimeout", 10000);

        return props;
    }

    private void setMessageRecipients(MimeMessage message) throws AddressException, MessagingException {
        // A comma after the first character selects the list form, so 'a@x, b@y' gives two
        // addresses; a single address, or a string starting with a comma, is parsed whole.
        if (to.indexOf(',') > 0)
            message.addRecipients(Message.RecipientType.TO, recipientList(to));
        else
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));

        // CC and BCC are skipped when empty, while To is never empty here because redyToSend
        // guards the send.
        if (!cc.equalsIgnoreCase("")) {
            if (cc.indexOf(',') > 0)
                message.addRecipients(Message.RecipientType.CC, recipientList(cc));
            else
                message.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
        }

        if (!bcc.equalsIgnoreCase("")) {
            if (bcc.indexOf(',') > 0)
                message.addRecipients(Message.RecipientType.BCC, recipientList(bcc));
            else
                message.addRecipient(Message.RecipientType.BCC, new InternetAddress(bcc));
        }
    }

    /**
     * Splits on commas and trims each part; split drops trailing empty parts, so 'a@x,b@y,' yields
     * two addresses.
     */
    public static InternetAddress[] recipientList(String s) throws AddressException {
        String[] recipientList = s.split(",");
        InternetAddress[] recipientAddress = new InternetAddress[recipientList.length];
        int counter = 0;
        for (String recipient : recipientList) {
            recipientAddress[counter] = new InternetAddress(recipient.trim());
            counter++;
        }
        return recipientAddress;
    }

    /**
     * Loaded on first use and cached on this instance; a null result is loaded again on the next
     * call.
     */
    public String getSelfHandlerTemplate() {
        if (selfHandlerTemp != null)
            return selfHandlerTemp;

        selfHandlerTemp = loader.getMainSelfHandlerTemplate();
        return selfHandlerTemp;
    }
}
