package dev.valnetro.host;

import static dev.valnetro.host.Sessions.run;
import static dev.valnetro.host.Sessions.upload;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11-18, 20 and 21: the client mod in the game-client stand-in, joined to the server stand-in. */
class ClientJobsTest {
    @TempDir Path run;
    private String red;
    private String blue;

    @BeforeEach void pictures() throws Exception {
        red = Files.write(run.resolve("red.png"), Sessions.png(64, 64, Color.RED)).toString();
        blue = Files.write(run.resolve("blue.png"), Sessions.png(64, 64, Color.BLUE)).toString();
    }

    /** Connected, the wardrobe open past its tutorial, red then blue (named azul) imported. */
    private java.util.function.Function<String, String> twoSkins(String... settings) throws Exception {
        var session = Sessions.start(run, settings);
        run(session, "connect", "key k", "press Pular", "drop " + red, "fill Nome azul", "drop " + blue, "wait 1000");
        return session;
    }

    @Test void keyOpensTheWardrobeOnlyInGame() throws Exception {
        String out = run(Sessions.start(run), "key k", "screen", "connect", "key k", "screen", "quit");
        assertTrue(out.indexOf("screen: TitleScreen") < out.indexOf("screen: WardrobeScreen"), out);
    }

    @Test void titleButtonOpensTheWardrobeBesideTheAvatar() throws Exception {
        String out = run(Sessions.start(run), "mouse 10 10", "save " + run.resolve("left.png"), "mouse 630 10", "save " + run.resolve("right.png"),
                "screen", "press Abrir guarda-roupa", "screen", "quit");
        assertTrue(out.contains("widget 'Abrir guarda-roupa' at 164,98 20x20"), out);
        assertTrue(out.contains("screen: WardrobeScreen"), out);
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(run.resolve("left.png")), Files.readAllBytes(run.resolve("right.png"))));
    }

    @Test void pauseScreenShowsTheButtonAndNewUntilTheTutorialIsDone() throws Exception {
        var session = Sessions.start(run);
        String out = run(session, "connect", "pause", "screen");
        assertTrue(out.contains("widget 'Abrir guarda-roupa'") && out.contains("| Novo"), out);
        out = run(session, "press Abrir guarda-roupa", "press Pular", "pause", "screen", "quit");
        assertTrue(out.contains("screen: PauseScreen") && !out.contains("| Novo"), out);
    }

    @Test void browsingTabsScopesPagesModelAndStatus() throws Exception {
        var session = twoSkins("width=320", "height=240");
        String out = run(session, "screen", "click 180 200", "screen", "press Clássico", "screen", "press Capas", "screen", "press Skins", "press Conta", "screen", "quit");
        assertTrue(out.contains("1 · 1/2 |") && out.contains("widget 'azul'"), out);
        assertTrue(out.contains("1 · 2/2 |") && out.contains("widget 'red'"), out);
        assertTrue(out.contains("widget 'Slim'"), out);
        assertTrue(out.contains("widget 'Adicionar capa'"), out);
        assertTrue(out.contains("Conta offline"), out);
    }

    @Test void importedPngIsSyncedToTheServer() throws Exception {
        Files.writeString(run.resolve("not.png"), "not a picture");
        var session = twoSkins();
        String out = run(session, "cmd Steve /skin list", "drop " + run.resolve("not.png"), "screen", "quit");
        assertTrue(out.contains("s1 - red\ns2 - azul"), out);
        assertTrue(out.contains("Skin inválida: use um PNG 64×64 ou 64×32"), out);
        assertTrue(Files.exists(run.resolve("arthous-skins/library/skins/index.json")));
    }

    @Test void applyLocalEntryWithAModelAndAServerOutfit() throws Exception {
        var session = twoSkins();
        String out = run(session, "press red", "press Clássico", "press Aplicar", "wait 1000", "key esc", "skin");
        assertTrue(out.contains("model=SLIM") && out.contains("body=arthous_skins_ui:appearance/"), out);
        out = run(session, "key k", "press Outfits", "fill Nome Casual", "press +", "press Casual", "press Aplicar", "cmd Steve /outfit list", "quit");
        assertTrue(out.contains("Aparência confirmada pelo backend.") && out.contains(" - Casual"), out);
    }

    @Test void renameAndDeleteLocallyAndOnTheServer() throws Exception {
        var session = twoSkins();
        String out = run(session, "press azul", "fill Nome nome!", "press Renomear", "screen", "fill Nome Azul Claro", "press Renomear", "wait 1000", "press red", "press Excluir", "screen", "press Yes", "wait 1000", "cmd Steve /skin list", "screen", "quit");
        assertTrue(out.contains("Nome inválido"), out);
        assertTrue(out.contains("screen: ConfirmScreen") && out.contains("Excluir \"red\"?"), out);
        assertTrue(out.contains("chat: [wardrobe skin manager] s2 - Azul Claro\nscreen:") && !out.substring(out.lastIndexOf("screen:")).contains("widget 'red'"), out);
    }

    @Test void outfitFromTheCurrentLook() throws Exception {
        var session = twoSkins();
        String out = run(session, "press Outfits", "fill Nome Roupa", "press +", "cmd Steve /outfit list", "quit");
        assertTrue(out.contains(" - Roupa"), out);
    }

    @Test void tutorialStepsAndFinishStaysDone() throws Exception {
        var session = Sessions.start(run);
        String out = run(session, "connect", "key k", "screen", "press Próximo", "press Próximo", "press <", "press Próximo", "press Próximo", "press Próximo", "screen");
        assertTrue(out.contains("1 / 5  ·  Bem-vindo ao guarda-roupa") && out.contains("5 / 5") && out.contains("widget 'Concluir'"), out);
        out = run(session, "press Concluir", "key esc", "key k", "screen", "quit");
        assertTrue(Files.exists(run.resolve("config/arthous-skins-tutorial-v1.done")));
        assertFalse(out.contains("/ 5"), out);
    }

    @Test void customLooksOfOtherPlayersThroughPlayerInfo() throws Exception {
        var session = Sessions.start(run);
        String out = run(session, "connect", "join Alex bridge", "send Alex " + upload("skins", "azul", "slim", Sessions.png(64, 64, Color.BLUE), "r1"),
                "send Alex " + upload("capes", "verde", "classic", Sessions.png(64, 32, Color.GREEN), "r2"), "skin Alex", "quit");
        assertTrue(out.matches("(?s).*skin Alex: body=arthous_skins_ui:appearance/\\w+ cape=arthous_skins_ui:appearance/(\\w+) elytra=arthous_skins_ui:appearance/\\1 model=SLIM.*"), out);
    }
}
