/*
 * Checks that SystemConfigManager reads brimero.properties from the running directory, returns the
 * caller's default for an absent key, and throws IOException once the file is gone.
 */
package com.brimero.adminhandler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brimero.adminhandler.utilities.Common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SystemConfigManagerTest {

    @Test
    void readsBrimeroPropertiesBesideTheJar() throws IOException {
        Path file = Path.of(Common.getRunnigDirectory(), "brimero.properties");
        Files.writeString(file, "mail.account.smtp.port=2525\n");
        SystemConfigManager scm = new SystemConfigManager();
        assertEquals("2525", scm.getProperty("mail.account.smtp.port", "25"));
        // The file has no displayName key, so the default that was passed in comes back.
        assertEquals("BRIMERO Admin", scm.getProperty("mail.account.smtp.displayName", "BRIMERO Admin"));

        Files.delete(file);
        assertThrows(IOException.class, SystemConfigManager::new);
    }
}
