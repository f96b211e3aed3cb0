package dev.valnetro.skins.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Account looks applied on the title or wardrobe screen, kept for one connection only. */
final class TemporaryAccountSelections {
    private Object connection;
    private final Map<String, LocalSync.Asset> looks = new HashMap<>();

    void put(Object connection, String kind, String model, byte[] png) {
        if (this.connection != connection) clear();
        this.connection = connection;
        looks.put(kind, LocalSync.Asset.account(kind, model, png));
    }

    /** Puts this connection's temporary look in place of the plain account choice of its kind. */
    List<LocalSync.Asset> merge(Object connection, List<LocalSync.Asset> assets) {
        if (this.connection != connection) return assets;
        return assets.stream().map(a -> a.account() ? looks.getOrDefault(a.kind(), a) : a).toList();
    }

    void clear() {
        looks.clear();
        connection = null;
    }
}
