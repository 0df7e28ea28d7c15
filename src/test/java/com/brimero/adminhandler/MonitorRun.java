package com.brimero.adminhandler;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.brimero.adminhandler.utilities.Common;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * What one monitor run in a test JVM needs: GreenMail on a loopback port, a free loopback port for
 * the stand-in admin server, brimero.properties where the program reads it, and the console.
 */
class MonitorRun {

    static final long INTERVAL = 1000;

    final GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    final int adminPort;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    MonitorRun(String settings) throws Exception {
        smtp.start();
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            adminPort = socket.getLocalPort();
        }
        Files.writeString(Path.of(Common.getRunnigDirectory(), "brimero.properties"), "admin.server.username=weblogic\n"
                + "admin.server.password=welcome1\nadmin.server.hostname=localhost\nadmin.server.port=" + adminPort + "\n"
                + "admin.server.name=AdminServer\nadmin.domain.name=base_domain\nhealthcheck.interval=" + INTERVAL + "\n"
                + "mail.account.smtp.hostname=localhost\nmail.account.smtp.port=" + smtp.getSmtp().getPort() + "\n"
                + "mail.alarm.recipient.to=ops@brimero.test\n" + settings);
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                out.write(b);
            }
        }, true));
    }

    String console() {
        return console.toString();
    }

    /** Waits for a console line holding text; the first check comes 10 s after the start. */
    void waitForConsole(String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (console().contains(text))
                return;
            Thread.sleep(100);
        }
        fail("No console line with " + text);
    }

    /** Waits for the n-th alert mail and returns it, headers and HTML. */
    String mail(int n) {
        assertTrue(smtp.waitForIncomingEmail(30000, n), "mail " + n);
        return GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[n - 1]);
    }
}
