package dev.valnetro.host;

import static dev.valnetro.host.Sessions.run;
import static dev.valnetro.host.Sessions.upload;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3, 9, 10 and 19: signed textures, the HTTP backend, the trusted proxy and the account services, each through its stand-in. */
class OutsideServersTest {
    private static final String HTTP = "backend-mode=http\nbackend-url=http://127.0.0.1:18181\napi-key=k1\n";
    @TempDir Path run;

    private java.util.function.Function<String, String> http(Path folder, String... settings) throws Exception {
        Sessions.serverProperties(folder, HTTP + String.join("\n", settings));
        return Sessions.start(folder, "backend-port=18181", "backend-key=k1", "online-mode=true");
    }

    @Test void savedLookComesBackOnJoinAndAfterRespawn() throws Exception {
        var session = http(run);
        String out = run(session, "join Bob", "join Alex bridge", "send Alex " + upload("skins", "azul", "slim", Sessions.png(64, 64, Color.BLUE), "r1"));
        assertTrue(out.contains("[Bob] <- ClientboundPlayerInfoRemovePacket\n[Bob] <- ClientboundPlayerInfoUpdatePacket Alex with signed textures"), out);
        out = run(session, "leave Alex", "join Alex bridge");
        assertTrue(out.contains("[Bob] <- ClientboundPlayerInfoUpdatePacket Alex with signed textures") && out.contains("[Alex] chat: [wardrobe skin manager] Perfil sincronizado."), out);
        out = run(session, "die Alex", "cmd Alex /skin reset");
        assertFalse(out.contains("[Bob] <- ClientboundPlayerInfoUpdatePacket"), out);
        out = run(session, "respawn Alex", "quit");
        assertTrue(out.contains("[Bob] <- ClientboundPlayerInfoUpdatePacket Alex\n"), out);
    }

    @Test void httpBackendServesTheCommandsAndNeedsAVerifiedIdentity() throws Exception {
        String out = run(http(run), "join Alex bridge", "send Alex " + upload("skins", "azul", "classic", Sessions.png(64, 64, Color.BLUE), "r1"),
                "cmd Alex /skin list", "cmd Alex /skin reset", "cmd Alex /skin delete s1 confirm", "cmd Alex /skin list", "quit");
        assertTrue(out.contains("{\"uploaded\":{\"kind\":\"skins\",\"id\":\"s1\"},\"request_id\":\"r1\"}") && out.contains("s1 - azul"), out);
        assertTrue(out.endsWith("Nenhum item.\nstopped\n"), out);
        Sessions.serverProperties(run.resolve("offline"), HTTP);
        out = run(Sessions.start(run.resolve("offline"), "backend-port=18181", "backend-key=k1"), "join Alex", "cmd Alex /skin list", "quit");
        assertTrue(out.contains("Identidade não autenticada."), out);
        Sessions.serverProperties(run.resolve("key"), HTTP);
        out = run(Sessions.start(run.resolve("key"), "backend-port=18181", "backend-key=other", "online-mode=true"), "join Alex", "quit");
        assertTrue(out.contains("Perfil indisponível."), out);
    }

    @Test void trustedLocalProxyCountsAsAuthenticated() throws Exception {
        Path proxy = Files.createDirectories(run.resolve("velocity"));
        for (String file : new String[] {"velocity.toml", "forwarding.secret", "neoforwarding.properties"}) Files.copy(Path.of("velocity", file), proxy.resolve(file));
        String trust = "trusted-local-velocity-config=" + proxy.resolve("velocity.toml");
        Sessions.serverProperties(run, HTTP + trust);
        var session = Sessions.start(run, "backend-port=18181", "backend-key=k1", "neoforwarding=" + proxy.resolve("neoforwarding.properties"));
        String out = run(session, "join Alex", "cmd Alex /skin list");
        assertTrue(out.contains("Perfil sincronizado.") && out.contains("Nenhum item."), out);
        Files.writeString(proxy.resolve("forwarding.secret"), "another-secret-of-16");
        out = run(session, "join Bob", "quit");
        assertTrue(out.contains("[Bob] chat: [wardrobe skin manager] A autenticação do proxy precisa ser corrigida."), out);
        Sessions.serverProperties(run.resolve("again"), HTTP + trust);
        out = run(Sessions.start(run.resolve("again"), "backend-port=18181", "backend-key=k1", "neoforwarding=" + proxy.resolve("neoforwarding.properties")), "quit");
        assertTrue(out.contains("Appearance service disabled: Proxy forwarding secrets do not match"), out);
    }

    @Test void accountSkinsAndCapesThroughTheAccountServices() throws Exception {
        String blue = Files.write(run.resolve("blue.png"), Sessions.png(64, 64, Color.BLUE)).toString();
        var session = Sessions.start(run, "mojang-port=443", "mojang-keystore=services.p12", "access-token=0123456789abcdef0123456789abcdef", "player-uuid=ade23545-3334-4399-9ef5-09f35b233094");
        String out = run(session, "connect", "key k", "press Pular", "wait 1000", "drop " + blue, "wait 1500", "key esc", "skin");
        assertTrue(out.contains("skin Steve: body=arthous_skins_ui:appearance/"), out);
        out = run(session, "key k", "wait 1000", "press Capas", "wait 1000", "press Migrator", "press Aplicar na conta", "wait 1500", "screen");
        assertTrue(out.contains("| Migrator | * | Vanilla"), out);
        out = run(session, "press Restaurar", "wait 1500", "screen", "press Skins", "press Skin da conta", "press Clássico", "press Aplicar na conta", "wait 1500", "press Skin da conta", "screen");
        assertTrue(out.contains("| Migrator | Vanilla") && out.contains("widget 'Slim'") && out.contains("widget 'Usar skin da conta'"), out);
        out = run(session, "press Restaurar", "wait 1500", "press Skin da conta", "screen", "quit");
        assertTrue(out.contains("widget 'Clássico'"), out);
    }
}
