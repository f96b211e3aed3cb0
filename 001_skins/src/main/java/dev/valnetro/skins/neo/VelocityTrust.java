/*
 * Decides whether a local proxy setup can be relied on for player identity. It returns false when
 * no proxy config path is given and true only when every check passes. A failing check throws
 * IllegalStateException instead of returning false. The checks run in order: a loopback bind for
 * the game server, the forwarding mod and its reflected settings, then the proxy's own config
 * file.
 */
package dev.valnetro.skins.neo;

import com.electronwill.nightconfig.core.file.FileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.neoforged.fml.ModList;

final class VelocityTrust {
    static boolean verified(String serverBind, String proxyConfig) throws Exception {
        if (proxyConfig == null || proxyConfig.isBlank()) return false;
        if (!Set.of("127.0.0.1", "::1", "localhost").contains(serverBind)) throw new IllegalStateException("Trusted local proxy requires the game server to bind to loopback");
        if (!ModList.get().isLoaded("neoforwarding")) throw new IllegalStateException("Trusted proxy requires NeoForwarding");
        Class<?> forwarding = Class.forName("com.sonic2423.neoforwarding.Config");
        if (!forwarding.getField("enableForwarding").getBoolean(null)) throw new IllegalStateException("NeoForwarding must enforce modern forwarding");
        String secret = (String) forwarding.getField("forwardingSecret").get(null);
        Path path = Path.of(proxyConfig).toAbsolutePath();
        try (FileConfig proxy = FileConfig.of(path)) {
            proxy.load(); if (!Boolean.TRUE.equals(proxy.get("online-mode")) || !"modern".equals(proxy.get("player-info-forwarding-mode"))) throw new IllegalStateException("Trusted proxy must authenticate accounts and use modern forwarding");
            String bind = proxy.get("bind"); if (bind == null || !bind.startsWith("127.0.0.1:")) throw new IllegalStateException("This integration requires a loopback-only Velocity proxy");
            // The secret file is resolved next to the proxy config, trimmed, and compared exactly
            // with the mod's secret, which must be at least 12 characters.
            String secretFile = proxy.get("forwarding-secret-file"); if (secretFile == null || secret == null || secret.length() < 12 || !secret.equals(Files.readString(path.getParent().resolve(secretFile)).trim())) throw new IllegalStateException("Proxy forwarding secrets do not match");
        }
        return true;
    }
}
