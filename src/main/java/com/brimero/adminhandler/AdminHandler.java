/*
 * Starts the admin-server monitor: it reads brimero.properties, prints a start line, then passes
 * the connection, timing and alarm settings to CheckState.startProcess in one call.
 */
package com.brimero.adminhandler;

import com.brimero.adminhandler.config.SystemConfigManager;
import com.brimero.adminhandler.monitoring.CheckState;
import com.brimero.adminhandler.utilities.Common;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Starts the monitor with the settings of brimero.properties, beside the jar.
 */
public class AdminHandler {

    public static void main(String[] args) throws IOException {
        // Throws IOException when brimero.properties is absent, so main ends before any console
        // line.
        SystemConfigManager scm = new SystemConfigManager();

        Common.writeToConsole("BRIMERO Admin Handler " + Common.getVersion() + " starting", Level.INFO.getLocalizedName());

        // Numbers go through parseInt and parseLong, so a non-numeric value ends main with
        // NumberFormatException. Username, password and hostname default to null, protocol to t3,
        // port to 7001, and the check interval to 60000 ms.
        new CheckState().startProcess(scm.getProperty("admin.server.username", null), scm.getProperty("admin.server.password", null),
                scm.getProperty("admin.server.protocol", "t3"), scm.getProperty("admin.server.hostname", null),
                Integer.parseInt(scm.getProperty("admin.server.port", "7001")),
                Long.parseLong(scm.getProperty("healthcheck.interval", "60000")), scm.getProperty("admin.domain.name", ""),
                scm.getProperty("admin.server.name", ""), Integer.parseInt(scm.getProperty("healthcheck.alarm.maxcount", "1")),
                Long.parseLong(scm.getProperty("healthcheck.slowconnection.threshold", "10000")),
                Long.parseLong(scm.getProperty("healthcheck.connection.timeout", "10000")));
    }
}
