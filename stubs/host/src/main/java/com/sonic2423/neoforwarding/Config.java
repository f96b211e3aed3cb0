// Stands in for NeoForwarding's settings class, whose static fields VelocityTrust reads by reflection.
package com.sonic2423.neoforwarding;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class Config {
    public static boolean enableForwarding;
    public static String forwardingSecret;

    /** Reads enable-forwarding and forwarding-secret from a properties file. */
    public static void load(Path file) throws IOException {
        var p = new Properties();
        try (Reader r = Files.newBufferedReader(file)) { p.load(r); }
        enableForwarding = Boolean.parseBoolean(p.getProperty("enable-forwarding"));
        forwardingSecret = p.getProperty("forwarding-secret");
    }
}
