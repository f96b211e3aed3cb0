/*
 * Tests LocalWardrobe against a temporary game directory. They check that saved entries, renames
 * and selections survive a new instance and come out of syncAssets. They also check that
 * serverScope hides server rows that duplicate local entries by content.
 */
package dev.valnetro.skins.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalWardrobeTest {
    @TempDir Path game;

    @Test
    void selectionsAndEntriesOutliveTheInstance() throws Exception {
        var library = new LocalWardrobe(game);
        var skin = library.save("skins", "Azul", "classic", new byte[] {1, 2}, true);
        // A cape is saved as classic even when asked for slim.
        assertEquals("classic", library.save("capes", "Capa", "slim", new byte[] {3}, false).model());
        library.selectAccount("capes");
        // Selecting an entry in another model yields a new entry with its own id rather than
        // changing the original.
        var slim = library.select(skin, "slim");
        assertNotEquals(skin.id(), slim.id());
        library.rename(slim, "Fina");

        var again = new LocalWardrobe(game);
        assertEquals(List.of("Azul", "Fina"), again.entries("skins").stream().map(LocalWardrobe.Entry::name).toList());
        var assets = again.syncAssets();
        // Sync lists the selected slim skin first, then the account cape marker chosen by
        // selectAccount.
        assertEquals(List.of(slim.id(), "account_capes"), assets.stream().map(LocalSync.Asset::id).toList());
        assertEquals("slim", assets.get(0).model());
        assertArrayEquals(new byte[] {1, 2}, assets.get(0).png());
        assertFalse(assets.get(1).temporary());

        // Deleting the selected slim entry clears the skins selection, while the original entry
        // and its bytes remain.
        again.delete(again.entries("skins").get(1));
        assertFalse(again.hasSelection("skins"));
        assertArrayEquals(new byte[] {1, 2}, again.read(again.entries("skins").getFirst()));
        again.clearSelection("capes");
        // With both selections cleared, a fresh instance has nothing to sync.
        assertEquals(List.of(), new LocalWardrobe(game).syncAssets());
    }

    @Test
    void serverCopiesOfLocalEntriesAreHidden() throws Exception {
        var library = new LocalWardrobe(game);
        var a = library.save("skins", "A", "classic", new byte[] {1}, false);
        var b = library.save("skins", "B", "slim", new byte[] {2}, false);
        // The part of contentKey before its colon is what server rows carry in sha256.
        String sha = LocalWardrobe.contentKey(b).split(":")[0];
        var rows = JsonParser.parseString("[{\"id\":\"s1\"},{\"id\":\"s2\",\"sha256\":\"" + sha + "\",\"model\":\"slim\"},"
                + "{\"id\":\"s3\",\"sha256\":\"" + sha + "\"}]").getAsJsonArray();
        var local = library.entries("skins");
        var merged = LocalWardrobe.serverScope("skins", true, local, rows, Map.of(a.id(), "s1"));
        // s1 is A's recorded server copy and s2 matches B by hash and slim model, so both are
        // hidden; s3 has B's hash but no model and stays. Local entries come first, carrying their
        // copies' server_id.
        assertEquals(2, merged.hidden());
        assertEquals(List.of(b.id(), a.id(), "s3"), ids(merged.rows()));
        assertEquals("s2", merged.rows().get(0).getAsJsonObject().get("server_id").getAsString());
        assertEquals("s1", merged.rows().get(1).getAsJsonObject().get("server_id").getAsString());
        // With local entries left out, only the unmatched server row is listed.
        assertEquals(List.of("s3"), ids(LocalWardrobe.serverScope("skins", false, local, rows, Map.of(a.id(), "s1")).rows()));
        // Null server rows give just the local entries.
        assertEquals(List.of(b.id(), a.id()), ids(LocalWardrobe.serverScope("skins", true, local, null, Map.of()).rows()));

        var profile = JsonParser.parseString("{\"selection\":{\"skin_id\":\"s2\"}}").getAsJsonObject();
        // True only when the given copy id is the profile's selected skin_id; a null copy id gives
        // false.
        assertTrue(LocalWardrobe.serverEquips(b, new JsonPrimitive("s2"), profile));
        assertFalse(LocalWardrobe.serverEquips(a, new JsonPrimitive("s1"), profile));
        assertFalse(LocalWardrobe.serverEquips(b, null, profile));
    }

    private static List<String> ids(JsonArray rows) {
        return rows.asList().stream().map(r -> r.getAsJsonObject().get("id").getAsString()).toList();
    }
}
