/*
 * Remembers whether the first-run tutorial is done, through an in-memory flag plus a marker file
 * in the config directory.
 */
package dev.valnetro.skins.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class TutorialState {
    private static boolean dismissed;

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("arthous-skins-tutorial-v1.done");
    }

    public static boolean firstRun() {
        return !dismissed && !Files.exists(file());
    }

    public static void finish() {
        // The flag is set before writing, so firstRun turns false for this session even if the
        // marker write fails.
        dismissed = true;
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), "Tutorial concluído ou pulado. Use ? no guarda-roupa para rever.\n");
        } catch (IOException ignored) {
            ClientUi.status = "arthous_skins_ui.tutorial.preference_failed";
        }
    }
}
