package com.brimero.adminhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brimero.adminhandler.monitoring.CheckState;

import org.junit.jupiter.api.Test;

import weblogic.Server;

/** One monitor for this JVM: CheckState's settings are static. */
class AdminHandlerTest {

    @Test
    void alertsWhileTheAdminServerIsDownAndLogsItsRecovery() throws Exception {
        MonitorRun run = new MonitorRun("healthcheck.alarm.maxcount=2\n");
        AdminHandler.main(new String[0]);

        // Nothing listening: two mails for this outage, then only console lines.
        run.waitForConsole("<Reached to maximum alarm generation count. Operation passed.>");
        assertTrue(run.console().matches(
                "(?s).*\n<[^<>]+> <SEVERE> <BRIMERO> <Admin Server 'AdminServer' Status: Down, State: N/A, HealthState: N/A>\r?\n.*"));
        assertTrue(run.mail(1).contains("<td>Connection Error</td>"));
        assertTrue(run.mail(2).contains("<td>Connection Error</td>"));

        Server admin = new Server("AdminServer", run.adminPort);
        run.waitForConsole("<Admin Server 'AdminServer' Status: Up, State: RUNNING, HealthState: OK>");

        // A dropped connection, then an admin server under another name: both are State alerts.
        admin.stop();
        assertTrue(run.mail(3).contains("<td>State</td>"));
        admin = new Server("OtherServer", run.adminPort);
        String missing = run.mail(4);
        assertTrue(missing.contains("<td>State</td>") && missing.contains("<td style=\"color:#FD2828\">Shutdown (or Not Reachable)</td>"));
        // Each failed check closes its JMX connection; one stays open while the server is up, none after the stop.
        Thread.sleep(MonitorRun.INTERVAL);
        assertTrue(openConnections() <= 1);
        admin.stop();
        admin = new Server("AdminServer", run.adminPort);
        Thread.sleep(3 * MonitorRun.INTERVAL);
        assertEquals(1, openConnections());

        new CheckState().stopProcess();
        Thread.sleep(3 * MonitorRun.INTERVAL);
        assertEquals(0, openConnections());
        int length = run.console().length();
        Thread.sleep(3 * MonitorRun.INTERVAL);
        assertEquals(length, run.console().length());
        admin.stop();
    }

    /** Each open JMX client connection keeps one heartbeat thread. */
    private static long openConnections() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("JMX client heartbeat")).count();
    }
}
