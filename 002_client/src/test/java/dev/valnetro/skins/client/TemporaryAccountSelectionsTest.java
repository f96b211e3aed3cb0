/*
 * Checks that a temporary account skin replaces only the plain account skin asset of the
 * connection it was stored for. The replacement must keep its model and PNG, and the skin must be
 * gone after clear().
 */
package dev.valnetro.skins.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class TemporaryAccountSelectionsTest {
    @Test
    void replacesThePlainAccountChoiceOfItsConnectionOnly() {
        var temporary = new TemporaryAccountSelections();
        var connection = new Object();
        byte[] png = {1};
        temporary.put(connection, "skins", "slim", png);
        var cape = new LocalSync.Asset("local_capes_x", "capes", "C", "classic", new byte[] {2});
        var assets = List.of(LocalSync.Asset.account("skins"), cape);
        var merged = temporary.merge(connection, assets);
        assertTrue(merged.get(0).temporary());
        assertEquals("slim", merged.get(0).model());
        assertSame(png, merged.get(0).png());
        assertSame(cape, merged.get(1));
        // Another connection object gets the assets back unchanged.
        assertEquals(assets, temporary.merge(new Object(), assets));
        temporary.clear();
        assertEquals(assets, temporary.merge(connection, assets));
    }
}
