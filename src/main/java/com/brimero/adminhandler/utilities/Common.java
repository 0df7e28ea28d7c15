package com.brimero.adminhandler.utilities;

import com.bea.logging.DateFormatter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Common {

    private static Logger logger = Logger.getLogger("BRIMEROLogger");

    private static String currentPath = null;
    private static String JarPath = null;
    private static String wsdmVersion = null;

    public static final String errorMessage = "Error occured! Please check log file";

    private static String nl = System.getProperty("line.separator");

    /**
     * Returns OS specific Line Separator
     * 
     * @return OS specific Line Separator
     */
    public static String getOSLineSep() {
        return nl;
    }

    /**
     * Transforms health state of Admin Server to user friendly String.
     * 
     * @param hState health state
     * @return user friendly string
     */
    public static String healtStateToString(int hState) {

        // Derived health state values
        if (hState == -1) {
            // -1 and -2 are values made up by this code; handleClear passes -1 when its reads
            // fail.
            return "Shutdown (or Not Reachable)";
        } else if (hState == -2) {
            return "Server Not Found";
        }

        // WebLogic health states
        else if (hState == 0) {
            return "OK";
        } else if (hState == 1) {
            return "Warning";
        } else if (hState == 2) {
            return "Critical";
        } else if (hState == 3) {
            return "Failed";
        } else if (hState == 4) {
            return "Overloaded";
        } else {
            // Values outside -2..4 are logged and shown as Unknown.
            logger.log(Level.WARNING, "HealthState - UNKNOWN_STATE: " + hState);
            return "Unknown";
        }
    }

    /**
     * Returns the directory containing the running jar
     * 
     * @return the directory containing the running jar
     */
    public static String getRunnigDirectory() {

        if (currentPath != null)
            return currentPath;

        // Computed once and cached. Escapes such as %20 are decoded. getParent is null for a root
        // path; storing "" keeps later calls on the cache.
        currentPath = new File(URI.create(Common.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParent();

        if (currentPath == null)
            currentPath = "";

        return currentPath;
    }

    /**
     * Returns the jar file path
     * 
     * @return the jar file path
     */
    public static String getJarFilePath() {
        if (JarPath != null)
            return JarPath;

        // Cached after the first call; this is the code source location, normally the jar itself.
        JarPath = new File(URI.create(Common.class.getProtectionDomain().getCodeSource().getLocation().toString())).getAbsolutePath();

        if (JarPath == null)
            JarPath = "";

        return JarPath;
    }

    /**
     * Returns BRIMERO version
     * 
     * @return BRIMERO version
     */
    public static String getVersion() {
        if (wsdmVersion != null)
            return wsdmVersion;

        // Set to "" before reading, so a failed read is cached and never retried.
        wsdmVersion = "";

        try (JarFile jar = new JarFile(getJarFilePath())) {
            Manifest m = jar.getManifest();
            Attributes attr = m.getMainAttributes();

            Set<Object> keys = attr.keySet();
            Iterator<Object> iterator = keys.iterator();
            Object key;
            while (iterator.hasNext()) {
                key = iterator.next();
                // Attribute names are matched ignoring case.
                if (String.valueOf(key).equalsIgnoreCase("BRIMERO-Version")) {
                    wsdmVersion = (String) attr.get(key);
                    break;
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            writeToConsole(errorMessage, Level.SEVERE.getLocalizedName());
        }

        // Keeps the text before the first hyphen, e.g. "2.1-b17" becomes "2.1".
        if (wsdmVersion.indexOf("-b") > -1) {
            wsdmVersion = wsdmVersion.split("-")[0];
        }

        return wsdmVersion;
    }

    /**
     * Writes to console after adding default WebLogic console message start. This message is used to indicate messages for WebLogic
     * Console. i.e. <date> <severity> <BRIMERO> <my info message>
     * 
     * @param message
     *            my message
     * @param severity
     *            severity level (log level)
     */
    public static void writeToConsole(String message, String severity) {
        // Copies the WebLogic console line layout, <date> <severity> <BRIMERO> <message>, on
        // standard out.
        System.out.println("<" + DateFormatter.getDefaultInstance().formatDate(new Date()) + "> <" + severity
                + "> <BRIMERO> <" + message + ">");
    }
}
