package com.brimero.adminhandler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import weblogic.Server;

/** One monitor for this JVM: CheckState's settings are static. */
class SlowConnectionTest {

    @Test
    void alertsWhenTheTimedReadIsOverTheThreshold() throws Exception {
        // Any read takes longer than -1 ms.
        MonitorRun run = new MonitorRun("healthcheck.slowconnection.threshold=-1\n");
        Server admin = new Server("AdminServer", run.adminPort);
        AdminHandler.main(new String[0]);

        assertTrue(run.mail(1).contains("<td>Slow Connection</td>"));
        run.waitForConsole("<Admin Server 'AdminServer' Status: Down, State: N/A, HealthState: N/A>");
        admin.stop();
    }
}
