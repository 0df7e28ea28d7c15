/*
 * Watches one WebLogic admin server over JMX on a background thread and mails alerts when the
 * server cannot be reached, is missing from the domain's server runtimes, or answers slowly.
 * startProcess copies its arguments into static settings and starts a HealthCheck thread. That
 * thread waits ten seconds and then loops. check() reuses or opens a cached connection and looks
 * for the admin server; handle() mails up to the alarm limit and drops the connection;
 * handleClear() logs the server's state once after a recovery. stopProcess ends the loop after the
 * current check and sleep, and the connection is then closed.
 */
package com.brimero.adminhandler.monitoring;

import com.brimero.adminhandler.utilities.Common;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import weblogic.health.HealthState;
import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;

public class CheckState {

    /**
     * Volatile so the check thread sees the false written by stopProcess; the loop reads it once
     * per pass.
     */
    private static volatile boolean keepRun = true;

    private static Logger logger = Logger.getLogger("BRIMEROLogger");

    private static String username = null;
    private static String password = null;
    private static String protocol = null;
    private static String host = null;
    /**
     * These defaults are replaced by startProcess before the check thread starts.
     */
    private static int port = 7001;
    private static int maxAlarmGenCount = 1;
    /**
     * Passed as the JMX request waiting timeout in getConnection.
     */
    private static long connectionTimeout = 10000;
    private static long interval = 60000;
    /**
     * Limit in milliseconds for the timed Name read in check(); a longer read marks the check
     * slow.
     */
    private static long slowConnThreshhold = 10000;
    private static String domainName = "";
    private static String adminServerName = "";

    /**
     * Logged instead of a mail once the alarm count has reached maxAlarmGenCount.
     */
    private static final String MAX_EMAIL_MESSAGE = "Reached to maximum alarm generation count. Operation passed.";

    /**
     * Public because EmailSender compares the reported state with it to choose the red highlight.
     */
    public static final String STATE_SHUTDOWN = "Shutdown (or Not Reachable)";

    /**
     * Names the admin server's ServerRuntime MBean read by handleClear(); it stays null if
     * building the name fails.
     */
    private static ObjectName SERVER_RUNTIME = null;

    /**
     * Checks given admin server to verify it is running or not.
     * 
     * @param user WLS user name
     * @param pass WLS password
     * @param prtcl protocol
     * @param hst host name
     * @param prt port
     * @param hcinterval the time between the checks in milliseconds
     * @param dmnName domain name
     * @param admSName admin server name
     * @param maxAlrm maximum allowed alert count
     * @param scThreshhold connection threshold value to alert 'Slow Connection' message
     * @param timeOut connection request timeout in milliseconds
     */
    public void startProcess(String user, String pass, String prtcl, String hst, int prt, long hcinterval, String dmnName,
            String admSName, int maxAlrm, long scThreshhold, long timeOut) {
        // All arguments go into static fields before the thread starts, and Thread.start makes
        // these writes visible to the new thread.
        username = user;
        password = pass;
        protocol = prtcl;
        host = hst;
        port = prt;
        interval = hcinterval;
        domainName = dmnName;
        adminServerName = admSName;
        maxAlarmGenCount = maxAlrm;
        slowConnThreshhold = scThreshhold;
        connectionTimeout = timeOut;
        try {
            // The admin server name fills both the Name and Location keys; on failure the thread
            // is still started.
            SERVER_RUNTIME = new ObjectName("com.bea:Name=" + adminServerName + ",Location=" + adminServerName + ",Type=ServerRuntime");
        } catch (MalformedObjectNameException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            Common.writeToConsole(Common.errorMessage, Level.SEVERE.getLocalizedName());
        } catch (NullPointerException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            Common.writeToConsole(Common.errorMessage, Level.SEVERE.getLocalizedName());
        }
        // Each call starts a new thread, and its HealthCheck shares the static connection and
        // state fields with any other running one.
        Thread t = new Thread(new HealthCheck());
        t.start();
    }

    /**
     * Stops health checking.
     */
    public void stopProcess() {
        keepRun = false;
    }

    /**
     * admState, admHealth, reason, conn, connector and sender are static and shared by every instance. The
     * alarm counter, diff and hasClear belong to one instance.
     */
    private static class HealthCheck implements Runnable {
        /**
         * Only failed checks that find the server missing or throw set state and health, to
         * STATE_SHUTDOWN and SHUTDOWN, and nothing resets them.
         */
        private static String admState = "N/A";
        private static String admHealth = "N/A";
        private static int defaultTimer = 10000;
        /**
         * Shared by getConnection, handleClear and closeConnection; check() shadows it with a
         * local of the same name.
         */
        private static MBeanServerConnection conn = null;
        private static JMXConnector connector = null;
        private static final String REASON_STATE = "State";
        private static final String REASON_CONNECTION_NULL = "Null Connection";
        private static final String REASON_CONNECTION_ERROR = "Connection Error";
        private static final String REASON_CONNECTION_SLOW = "Slow Connection";
        private static String reason = "";
        /**
         * Number of alerts mailed since the last successful check, compared with maxAlarmGenCount
         * in handle().
         */
        private int currentAlarmGenCount = 0;
        /**
         * Milliseconds taken by the timed read in the last check that found the server; checks
         * that fail earlier leave it unchanged.
         */
        private long diff = 0;
        /**
         * Set by a successful check that follows mailed alerts, so run() calls handleClear() once
         * per recovery.
         */
        private boolean hasClear = false;

        private static MailSenderHandler sender = null;

        public void run() {

            try {
                // An interrupt here is only logged, and the loop then begins early.
                Thread.sleep(defaultTimer);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            sender = new MailSenderHandler();

            // Each pass runs one check, then either handles the failure or, right after a
            // recovery, logs the current state, then sleeps interval milliseconds.
            while (keepRun) {
                if (!check()) {
                    handle();
                } else {
                    if (hasClear)
                        handleClear();
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }
            // Reached once keepRun is false; releases the cached JMX connector.
            closeConnection();
        }

        /**
         * A return value of 'true' means everything is ok
         * 
         * @return true if everything is ok
         */
        private boolean check() {
            boolean found = false;
            boolean slowConn = false;
            MBeanServerConnection conn = null;
            try {
                conn = getConnection();
            } catch (IOException e) {
                // A connect failure is reported as a connection error; admState and admHealth keep
                // their earlier values here and in the null case.
                reason = REASON_CONNECTION_ERROR;
                logger.log(Level.SEVERE, e.getMessage(), e);
                return false;
            }

            // connection is null
            if (conn == null) {
                reason = REASON_CONNECTION_NULL;
                return false;
            }

            try {
                // Reads every running server's runtime MBean from the domain runtime service and
                // looks for the one whose Name equals adminServerName.
                ObjectName[] srt = (ObjectName[]) conn.getAttribute(new ObjectName(DomainRuntimeServiceMBean.OBJECT_NAME),
                        "ServerRuntimes");
                for (ObjectName sr : srt) {
                    String serverName = (String) conn.getAttribute(sr, "Name");

                    // search admin server
                    if (serverName.equals(adminServerName)) {
                        found = true;

                        // Times a second read of the same attribute: t1 = 1000 and t2 = 12500 give
                        // a diff of 11500, which exceeds the default threshold of 10000 and marks
                        // the check slow.
                        long t1 = Calendar.getInstance().getTimeInMillis();
                        conn.getAttribute(sr, "Name");
                        long t2 = Calendar.getInstance().getTimeInMillis();
                        diff = t2 - t1;
                        // time to first connection is over the threshold.
                        if (diff > slowConnThreshhold) {
                            slowConn = true;
                        }
                        break;
                    }
                }

                // admin server not found!
                if (!found) {
                    reason = REASON_STATE;
                    admState = STATE_SHUTDOWN;
                    admHealth = "SHUTDOWN";

                    return false;
                }

                // time to first connection is over the threshold.
                if (slowConn) {
                    reason = REASON_CONNECTION_SLOW;

                    return false;
                }

            } catch (Exception e) {
                // Any failure while reading, such as a failed cast or a null Name, is reported as
                // the server being shut down.
                reason = REASON_STATE;

                admState = STATE_SHUTDOWN;
                admHealth = "SHUTDOWN";

                logger.log(Level.SEVERE, e.getMessage(), e);
                return false;
            }

            /*
             * This block, has clear flag and reset clear counter
             */
            hasClear = false;
            // After mailed alerts (for example a count of 1), a success sets hasClear and returns
            // the count to 0, so a later outage mails again from the start.
            if (currentAlarmGenCount > 0) {
                // if alarm mail send, clear
                hasClear = true;
                // reset for each clear
                currentAlarmGenCount = 0;
            }
            return true;
        }

        private void handle() {
            String msg = "";

            // With a limit of 1, the first failure mails and sets the count to 1, and later
            // failures only log until a success resets the count; with a limit of 0, no mail is
            // sent.
            if (currentAlarmGenCount < maxAlarmGenCount) {

                // MailSenderHandler sends on its own thread, so this call does not wait for SMTP.
                sender.sendMail(adminServerName + " STATE ALERT", domainName, adminServerName, admState, admHealth, reason, diff, host
                        + ":" + port);

                currentAlarmGenCount++;

            } else {
                logger.log(Level.INFO, MAX_EMAIL_MESSAGE);
                Common.writeToConsole(MAX_EMAIL_MESSAGE, Level.INFO.getLocalizedName());
            }

            // Logged for each failed check whether or not a mail was sent.
            msg = "Admin Server '" + adminServerName + "' Status: Down, State: " + admState + ", HealthState: " + admHealth;

            logger.log(Level.SEVERE, msg);
            Common.writeToConsole(msg, Level.SEVERE.getLocalizedName());

            // close and drop the cached connection so the next check reconnects
            closeConnection();
        }

        private void closeConnection() {
            // conn is cleared first, so getConnection reconnects even if close throws; a close
            // failure is logged only at FINE.
            conn = null;
            if (connector == null)
                return;
            try {
                connector.close();
            } catch (IOException e) {
                logger.log(Level.FINE, e.getMessage(), e);
            }
            connector = null;
        }

        /**
         * Runs only right after a successful check, so the static conn is open. If a read fails,
         * the defaults N/A and -1 remain, and -1 is shown as Shutdown (or Not Reachable).
         */
        private void handleClear() {
            String state = "N/A";
            int hState = -1;
            String msg = "";

            try {
                state = (String) conn.getAttribute(SERVER_RUNTIME, "State");
                HealthState serverHealthState = (HealthState) conn.getAttribute(SERVER_RUNTIME, "HealthState");
                hState = serverHealthState.getState();
            } catch (AttributeNotFoundException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                Common.writeToConsole(Common.errorMessage, Level.SEVERE.getLocalizedName());
            } catch (InstanceNotFoundException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                Common.writeToConsole(Common.errorMessage, Level.SEVERE.getLocalizedName());
            } catch (MBeanException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                Common.writeToConsole(Common.errorMessage, Level.SEVERE.getLocalizedName());
            } catch (ReflectionException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                Common.writeToConsole(Common.errorMessage, Level.SEVERE.getLocalizedName());
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                Common.writeToConsole(Common.errorMessage, Level.SEVERE.getLocalizedName());
            }

            msg = "Admin Server '" + adminServerName + "' Status: Up, State: " + state + ", HealthState: "
                    + Common.healtStateToString(hState);

            logger.log(Level.FINE, msg);
            Common.writeToConsole(msg, Level.FINE.getLocalizedName());
        }

        /**
         * Opens the connection through WebLogic's remote provider with the stored credentials and
         * timeout, keeping the connector and connection in static fields.
         */
        private MBeanServerConnection getConnection() throws IOException {
            // One connection is reused across checks until handle() or the loop's end closes it.
            if (conn != null) {
                return conn;
            }

            // The JNDI path selects the domain runtime MBean server, which serves the
            // DomainRuntimeServiceMBean that check() reads.
            JMXServiceURL serviceURL = new JMXServiceURL(protocol, host, port, "/jndi/weblogic.management.mbeanservers.domainruntime");

            Hashtable<String, Object> h = new Hashtable<String, Object>();
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
            h.put(Context.SECURITY_PRINCIPAL, username);
            h.put(Context.SECURITY_CREDENTIALS, password);
            // Request waiting timeout in milliseconds, taken from connectionTimeout (default 10000).
            h.put("jmx.remote.x.request.waiting.timeout", connectionTimeout);

            // A failed connect throws IOException and leaves conn null, so the next check tries
            // again.
            connector = JMXConnectorFactory.connect(serviceURL, h);
            conn = connector.getMBeanServerConnection();

            return conn;
        }
    }
}
