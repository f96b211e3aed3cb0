/*
 * Keeps the client's local library per kind in memory, loaded from index.json at construction and
 * rewritten whole by store after every change. Entry ids are derived from kind, hash prefix and
 * model, so saving the same content again finds and replaces its entry. The synchronized methods
 * hold the lock across both the list change and store. The static helpers merge local entries with
 * server rows for display, matching copies by acknowledged id or by the "sha256:model" content
 * key. They also tell whether the server profile wears such a copy.
 */
package dev.valnetro.skins.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * The player's own skins and capes under the game folder: arthous-skins/library/<kind>/ holds
 * <sha256>.png files and index.json with the entries (newest first) and the selection, an entry
 * id or "account".
 */
final class LocalWardrobe {
    /**
     * Only these two kinds are loaded; each gets a list even when no index exists.
     */
    private static final List<String> KINDS = List.of("skins", "capes");
    private final Path root;
    /**
     * Per kind, ordered newest first.
     */
    private final Map<String, List<Entry>> entries = new HashMap<>();
    /**
     * Per kind, either an entry id or "account"; a missing key means nothing is chosen.
     */
    private final Map<String, String> selection = new HashMap<>();

    record Entry(String id, String kind, String name, String model, String sha256) {}

    record Merged(JsonArray rows, int hidden) {}

    LocalWardrobe(Path gameDirectory) throws IOException {
        root = gameDirectory.resolve("arthous-skins").resolve("library");
        for (String kind : KINDS) {
            var list = new ArrayList<Entry>();
            entries.put(kind, list);
            Path index = dir(kind).resolve("index.json");
            if (!Files.exists(index)) continue;
            // A malformed index makes the constructor throw. Ids are recomputed through entry,
            // because store writes only name, model and sha256.
            var stored = JsonParser.parseString(Files.readString(index)).getAsJsonObject();
            for (JsonElement element : stored.getAsJsonArray("entries")) {
                var e = element.getAsJsonObject();
                list.add(entry(kind, e.get("name").getAsString(), e.get("model").getAsString(),
                        e.get("sha256").getAsString()));
            }
            if (stored.has("selection")) selection.put(kind, stored.get("selection").getAsString());
        }
    }

    /** The id names the content, so one skin PNG in both models makes two entries. */
    private static Entry entry(String kind, String name, String model, String sha256) {
        // Capes always use classic. A slim skin gets "local_skins_" plus the first 16 hex digits
        // plus "_slim", while a cape given slim still ends in "_classic". The hash must be at
        // least 16 characters, or substring throws.
        String m = kind.equals("skins") ? model : "classic";
        return new Entry("local_" + kind + "_" + sha256.substring(0, 16) + "_" + m, kind, name, m, sha256);
    }

    private Path dir(String kind) throws IOException {
        // createDirectories also runs on read paths, so a kind's folder exists after any access.
        return Files.createDirectories(root.resolve(kind));
    }

    private Path file(Entry entry) throws IOException {
        return dir(entry.kind()).resolve(entry.sha256() + ".png");
    }

    /**
     * Matches by id only, so a renamed entry is still found; returns -1 when absent.
     */
    private int indexOf(Entry entry) {
        var list = entries.get(entry.kind());
        for (int i = 0; i < list.size(); i++) if (list.get(i).id().equals(entry.id())) return i;
        return -1;
    }

    private void store(String kind) throws IOException {
        var list = new JsonArray();
        for (Entry entry : entries.get(kind)) {
            var e = new JsonObject();
            e.addProperty("name", entry.name());
            e.addProperty("model", entry.model());
            e.addProperty("sha256", entry.sha256());
            list.add(e);
        }
        var index = new JsonObject();
        index.add("entries", list);
        if (selection.containsKey(kind)) index.addProperty("selection", selection.get(kind));
        // The whole index is rewritten; selection is left out when nothing is chosen.
        Files.writeString(dir(kind).resolve("index.json"), index.toString());
    }

    synchronized List<Entry> entries(String kind) {
        // A copy, so callers neither change the library nor see later changes.
        return List.copyOf(entries.get(kind));
    }

    /** Saving content that is already there only renames its entry. */
    synchronized Entry save(String kind, String name, String model, byte[] png, boolean select) throws Exception {
        Entry entry = entry(kind, name, model,
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png)));
        // The PNG is written before the index; identical content overwrites the same file with the
        // same bytes.
        Files.write(file(entry), png);
        int at = indexOf(entry);
        // New entries go to the front; an existing one keeps its position and takes the new name.
        if (at < 0) entries.get(kind).addFirst(entry);
        else entries.get(kind).set(at, entry);
        if (select) selection.put(kind, entry.id());
        store(kind);
        return entry;
    }

    byte[] read(Entry entry) throws IOException {
        return Files.readAllBytes(file(entry));
    }

    synchronized Entry rename(Entry entry, String name) throws IOException {
        var renamed = new Entry(entry.id(), entry.kind(), name, entry.model(), entry.sha256());
        // The entry must still be in the list, or set at index -1 throws.
        entries.get(entry.kind()).set(indexOf(entry), renamed);
        store(entry.kind());
        return renamed;
    }

    synchronized void delete(Entry entry) throws IOException {
        var list = entries.get(entry.kind());
        list.removeIf(e -> e.id().equals(entry.id()));
        // The two-argument remove clears the selection only if it points at this entry.
        selection.remove(entry.kind(), entry.id());
        // The PNG may still back the same skin in the other model.
        if (list.stream().noneMatch(e -> e.sha256().equals(entry.sha256()))) Files.deleteIfExists(file(entry));
        store(entry.kind());
    }

    /** Selects the entry in the given model; another model is a new entry placed right after it. */
    synchronized Entry select(Entry entry, String model) throws IOException {
        var list = entries.get(entry.kind());
        Entry chosen = entry(entry.kind(), entry.name(), model, entry.sha256());
        int at = indexOf(chosen);
        // The new model's entry goes right after the original; if the original is gone, indexOf
        // gives -1 and the entry lands at the front.
        if (at < 0) list.add(indexOf(entry) + 1, chosen);
        else chosen = list.get(at);
        selection.put(entry.kind(), chosen.id());
        store(entry.kind());
        return chosen;
    }

    synchronized void clearSelection(String kind) throws IOException {
        selection.remove(kind);
        store(kind);
    }

    synchronized void selectAccount(String kind) throws IOException {
        // "account" is the marker syncAssets turns into LocalSync.Asset.account.
        selection.put(kind, "account");
        store(kind);
    }

    synchronized boolean hasSelection(String kind) {
        return selection.containsKey(kind);
    }

    synchronized boolean active(Entry entry) {
        return entry.id().equals(selection.get(entry.kind()));
    }

    /** The chosen look of each kind, as LocalSync sends it. */
    synchronized List<LocalSync.Asset> syncAssets() throws IOException {
        var assets = new ArrayList<LocalSync.Asset>();
        for (String kind : KINDS) {
            String id = selection.get(kind);
            // A selected id with no matching entry adds nothing for that kind. Reading the PNG
            // from disk may throw IOException.
            if ("account".equals(id)) assets.add(LocalSync.Asset.account(kind));
            else for (Entry e : entries.get(kind))
                if (e.id().equals(id)) assets.add(new LocalSync.Asset(e.id(), kind, e.name(), e.model(), read(e)));
        }
        return assets;
    }

    static JsonObject row(Entry entry) {
        var row = new JsonObject();
        row.addProperty("id", entry.id());
        row.addProperty("name", entry.name());
        row.addProperty("model", entry.model());
        // Local cards are always ready, flagged local, and carry no sha256.
        row.addProperty("status", "ready");
        row.addProperty("local", true);
        return row;
    }

    /**
     * Local cards come first on the first page. A server row that copies a local entry, by the
     * acknowledged id or by content, is left out on every page and its id set as the card's
     * server_id. Without server rows only the local cards remain.
     */
    static Merged serverScope(String kind, boolean firstPage, List<Entry> local, JsonArray serverRows,
                              Map<String, String> acknowledged) {
        // The cards are the same objects put into rows on the first page, so server_id added below
        // shows up there. On later pages the cards are not returned.
        var cards = local.stream().map(LocalWardrobe::row).toList();
        var rows = new JsonArray();
        if (firstPage) cards.forEach(rows::add);
        int hidden = 0;
        if (serverRows != null) for (JsonElement element : serverRows) {
            var row = element.getAsJsonObject();
            String id = row.get("id").getAsString();
            // Rows without sha256 can match only by acknowledged id.
            String content = row.has("sha256") ? row.get("sha256").getAsString() + ":" + skinModel(row, kind) : null;
            int copy = -1;
            for (int i = 0; i < local.size() && copy < 0; i++)
                if (id.equals(acknowledged.get(local.get(i).id())) || contentKey(local.get(i)).equals(content)) copy = i;
            if (copy < 0) rows.add(row);
            else {
                hidden++;
                // For example, a local classic skin with hash h has key "h:classic". A server row
                // with sha256 h and no model also gives "h:classic", so the row is hidden, hidden
                // becomes 1 and the card gets server_id.
                cards.get(copy).add("server_id", row.get("id"));
            }
        }
        return new Merged(rows, hidden);
    }

    static String skinModel(JsonObject row, String kind) {
        // Capes, and skin rows without a model, count as classic.
        return kind.equals("skins") && row.has("model") ? row.get("model").getAsString() : "classic";
    }

    static JsonObject previewModel(JsonObject row, String kind, String model) {
        // A null row or a non-skin row is returned as is; a skin row is deep-copied so the
        // caller's row keeps its model.
        if (row == null || !kind.equals("skins")) return row;
        var copy = row.deepCopy();
        copy.addProperty("model", model);
        return copy;
    }

    /** Whether the server profile's selection wears the server copy of this entry. */
    static boolean serverEquips(Entry entry, JsonElement serverId, JsonObject profile) {
        if (serverId == null || profile == null || !profile.has("selection") || !profile.get("selection").isJsonObject())
            return false;
        // Compares JSON elements with selection.skin_id or selection.cape_id; a missing key yields
        // null, which never equals serverId.
        return serverId.equals(profile.getAsJsonObject("selection")
                .get((entry.kind().equals("skins") ? "skin" : "cape") + "_id"));
    }

    /** "<sha256 of the PNG>:<model>", the content the server knows the entry by. */
    static String contentKey(Entry entry) {
        return entry.sha256() + ":" + entry.model();
    }
}
