package com.brimero.adminhandler.monitoring;

import com.brimero.adminhandler.utilities.Common;
import com.brimero.adminhandler.utilities.EmailSender;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each alert mail to a new thread so the caller never waits on SMTP.
 */
public class MailSenderHandler {

    private static Logger logger = Logger.getLogger("BRIMEROLogger");
    /**
     * Static, so it is shared by all handlers and mail threads; each sendMail replaces it.
     */
    private static EmailSender sender = null;

    /**
     * Sends an email with given info. Info used to prepare html template.
     * 
     * @param subject mail subject
     * @param domainName related domain name
     * @param adminServerName related admin server name
     * @param adminServerState related admin server state
     * @param adminServerHealth related admin server health
     * @param reason reason for sending this mail
     * @param time measured response time of the admin server
     * @param adminServerUrl admin server url that mail has been sent for
     */
    public void sendMail(String subject, String domainName, String adminServerName, String adminServerState, String adminServerHealth,
            String reason, long time, String adminServerUrl) {
        try {
            // A new sender is built for every mail, so mail settings are read again each time. If
            // building fails, the field keeps the earlier sender, and with none no thread starts.
            sender = new EmailSender();
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            Common.writeToConsole(Common.errorMessage, Level.SEVERE.getLocalizedName());
            if (sender == null)
                return;
        }
        Thread t = new Thread(new SendMail(subject, domainName, adminServerName, adminServerState, adminServerHealth, reason, time,
                adminServerUrl));
        t.start();
    }

    /**
     * Captures the alert values at call time. run() reads the shared static sender when the thread
     * runs, not when it was created.
     */
    private static class SendMail implements Runnable {
        private String subject;
        private String domainName;
        private String adminServerName;
        private String adminServerState;
        private String adminServerHealth;
        private String reason;
        private String adminServerUrl;
        private long time;

        public SendMail(String subject, String domainName, String adminServerName, String adminServerState, String adminServerHealth,
                String reason, long time, String adminServerUrl) {
            this.subject = subject;
            this.domainName = domainName;
            this.adminServerName = adminServerName;
            this.adminServerState = adminServerState;
            this.adminServerHealth = adminServerHealth;
            this.reason = reason;
            this.time = time;
            this.adminServerUrl = adminServerUrl;
        }

        public void run() {
            // Send failures are logged inside EmailSender and do not reach this thread.
            sender.sendSelfHandlerMail(subject, domainName, adminServerName, adminServerState, adminServerHealth, reason, time,
                    adminServerUrl);
        }
    }
}
