package dev.valnetro.host;

import static dev.valnetro.host.Sessions.run;
import static dev.valnetro.host.Sessions.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-8: the server mod, started by the example host with its mixins applied. */
class ServerJobsTest {
    @TempDir Path run;

    @Test void startWritesSettingsAndABadModeDisablesTheMod() throws Exception {
        var session = Sessions.start(run);
        assertTrue(run(session, "quit").contains("Armazenamento local iniciado"));
        assertTrue(Files.readString(run.resolve("config/arthous-skins/server.properties")).contains("backend-mode=local"));
        assertTrue(Files.exists(run.resolve("config/arthous-skins/messages.properties")));
        Path other = run.resolve("bad");
        Sessions.serverProperties(other, "backend-mode=ftp\n");
        String out = run(Sessions.start(other), "join Alex", "cmd Alex /skin list", "quit");
        assertTrue(out.contains("Appearance service disabled: backend-mode deve ser local ou http."), out);
        assertTrue(out.contains("armazenamento indisponível"), out);
    }

    @Test void commandsListSelectDeleteAndCreateOutfits() throws Exception {
        var session = Sessions.start(run);
        String out = run(session, "join Alex bridge", "send Alex " + upload("skins", "azul", "classic", Sessions.png(64, 64, Color.BLUE), "r1"),
                "suggest Alex skin ", "suggest Alex skin select ", "cmd Alex /skin select s1 slim", "cmd Alex /outfit create Casual",
                "cmd Alex /skin delete s1", "cmd Alex /skin list", "cmd Alex /outfit list");
        assertTrue(out.contains("suggestions: list, select, reset, delete"), out);
        assertTrue(out.contains("suggestions: s1"), out);
        assertTrue(out.contains("Aparência confirmada pelo backend."), out);
        assertTrue(out.contains("Repita com confirm no final para excluir: /skin delete s1 confirm"), out);
        assertTrue(out.contains("s1 - azul") && out.contains("Casual"), out);
        out = run(session, "cmd Alex /skin delete s1 confirm", "cmd Alex /outfit reset", "cmd Alex /skin delete s1 confirm", "cmd Alex /skin list", "quit");
        assertTrue(out.contains("Desvincule o item ativo antes de excluí-lo."), out);
    }

    @Test void bridgeHandshakeAndLibraryPages() throws Exception {
        String out = run(Sessions.start(run), "join Alex bridge", "send Alex {\"hello\":1}", "send Alex {\"kind\":\"capes\",\"page\":0}", "quit");
        assertTrue(out.contains("\"local_sync\":1,\"server_session\":"), out);
        assertTrue(out.contains("\"asset_refs\":1,\"account_selection\":1,\"account_temporary\":1,\"library_management\":1"), out);
        assertTrue(out.contains("{\"kind\":\"capes\",\"page\":0,\"rows\":[],\"total\":0,\"catalog\":[],\"profile\":{"), out);
        assertTrue(out.contains("\"selection\":{"), out);
    }

    @Test void uploadAndAssetReference() throws Exception {
        byte[] cape = Sessions.png(64, 32, Color.GREEN);
        String sha = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(cape));
        String ref = "{\"asset_ref\":{\"kind\":\"capes\",\"name\":\"verde\",\"model\":\"classic\",\"sha256\":\"" + sha + "\"},\"request_id\":\"%s\"}";
        String out = run(Sessions.start(run), "join Alex bridge", "send Alex " + ref.formatted("r1"), "send Alex " + upload("capes", "verde", "classic", cape, "r2"),
                "send Alex " + ref.formatted("r3"), "send Alex " + upload("capes", "grande", "classic", Sessions.png(64, 64, Color.RED), "r4"), "quit");
        assertTrue(out.contains("{\"asset_required\":{\"kind\":\"capes\",\"sha256\":\"" + sha + "\"},\"request_id\":\"r1\"}"), out);
        assertTrue(out.contains("{\"uploaded\":{\"kind\":\"capes\",\"id\":\"c1\"},\"request_id\":\"r2\"}"), out);
        assertTrue(out.contains("{\"uploaded\":{\"kind\":\"capes\",\"id\":\"c1\"},\"request_id\":\"r3\"}"), out);
        assertTrue(out.contains("{\"error\":\"A capa deve ter 64x32 pixels (layout Minecraft/elytra).\",\"retryable\":false,\"request_id\":\"r4\"}"), out);
    }

    @Test void temporaryAccountLookIsKeptUntilLeave() throws Exception {
        var session = Sessions.start(run);
        String file = Sessions.base64(Sessions.png(64, 64, Color.ORANGE));
        String out = run(session, "join Alex bridge", "send Alex {\"account_select\":{\"kind\":\"skins\",\"model\":\"slim\",\"file\":\"" + file + "\"},\"request_id\":\"t1\"}",
                "send Alex {\"account_select\":{\"kind\":\"capes\"},\"request_id\":\"t2\"}");
        assertTrue(out.contains("{\"account_selected\":{\"kind\":\"skins\"},\"request_id\":\"t1\"}"), out);
        assertTrue(out.contains("{\"account_selected\":{\"kind\":\"capes\"},\"request_id\":\"t2\"}"), out);
        assertTrue(out.contains("\"temporary\":true"), out);
        Path temporary = run.resolve("config/arthous-skins/account-temporary");
        try (var files = Files.walk(temporary)) { assertEquals(1, files.filter(Files::isRegularFile).count()); }
        run(session, "leave Alex", "quit");
        try (var files = Files.walk(temporary)) { assertEquals(0, files.filter(Files::isRegularFile).count()); }
    }

    @Test void libraryRenameAndDelete() throws Exception {
        String out = run(Sessions.start(run), "join Alex bridge", "send Alex " + upload("skins", "azul", "classic", Sessions.png(64, 64, Color.BLUE), "r1"),
                "cmd Alex /skin reset",
                "send Alex {\"library_manage\":{\"kind\":\"skins\",\"action\":\"rename\",\"id\":\"s1\",\"name\":\"Azul escuro\"},\"request_id\":\"m1\"}",
                "cmd Alex /skin list",
                "send Alex {\"library_manage\":{\"kind\":\"skins\",\"action\":\"rename\",\"id\":\"s1\",\"name\":\"nome!\"},\"request_id\":\"m2\"}",
                "send Alex {\"library_manage\":{\"kind\":\"skins\",\"action\":\"delete\",\"id\":\"s1\"},\"request_id\":\"m3\"}", "cmd Alex /skin list", "quit");
        assertTrue(out.contains("{\"library_managed\":{\"kind\":\"skins\",\"action\":\"rename\"},\"request_id\":\"m1\"}"), out);
        assertTrue(out.contains("s1 - Azul escuro"), out);
        assertTrue(out.contains("\"request_id\":\"m2\"") && out.contains("Nome inválido"), out);
        assertTrue(out.contains("{\"library_managed\":{\"kind\":\"skins\",\"action\":\"delete\"},\"request_id\":\"m3\"}"), out);
        assertTrue(out.endsWith("Nenhum item.\nstopped\n"), out);
    }

    @Test void appearanceReachesModdedPlayersThatTrackTheSubject() throws Exception {
        var session = Sessions.start(run);
        run(session, "join Alex bridge", "join Bob bridge", "join Carl", "send Bob {\"hello\":1}");
        String out = run(session, "send Alex " + upload("skins", "azul", "slim", Sessions.png(64, 64, Color.BLUE), "r1"), "send Alex {\"kind\":\"skins\",\"page\":0}");
        String alex = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()).toString();
        assertTrue(out.contains("[Bob] <= {\"appearance\":{\"minecraft_uuid\":\"" + alex + "\",\"skin\":{"), out);
        assertTrue(out.contains("[Alex] <= {\"asset_image\":{\"kind\":\"skins\",\"id\":\"s1\""), out);
        assertFalse(out.contains("[Carl] <="), out);
        out = run(session, "join Dana bridge", "send Dana {\"hello\":1}", "quit");
        assertTrue(out.contains("[Dana] <= {\"appearance\":{\"minecraft_uuid\":\"" + alex + "\",\"skin\":{"), out);
    }
}
