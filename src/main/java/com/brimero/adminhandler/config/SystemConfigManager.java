package com.brimero.adminhandler.config;

import com.brimero.adminhandler.utilities.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings file brimero.properties from the directory holding the running jar.
 */
public class SystemConfigManager {

    private static final String CONFIG_FILE = "brimero.properties";

    private Properties props = new Properties();

    /**
     * @throws IOException when brimero.properties is missing or cannot be read
     */
    public SystemConfigManager() throws IOException {
        InputStream in = new FileInputStream(new File(Common.getRunnigDirectory(), CONFIG_FILE));
        try {
            props.load(in);
        } finally {
            in.close();
        }
    }

    public String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }
}
