/*
 * Supplies the look drawn for the signed-in account when no player entity exists: a base look from
 * ClientVersion, with skin and cape changes made this session laid over it. accountPreview()
 * registers a changed PNG under a fixed title id, and render() draws the result, optionally with a
 * wardrobe card's texture swapped in. clear() releases those ids and forgets the changes.
 */
package dev.valnetro.skins.client;

import com.google.gson.JsonObject;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;

/** The account's look where there is no player: the title screen and the wardrobe opened from it. */
public final class TitleAvatar {
    public record Skin(String texture, String cape, String model) {}

    private static final String SKIN = "arthous_skins_ui:title/skin";
    private static final String CAPE = "arthous_skins_ui:title/cape";
    private static Supplier<Skin> lookup;
    // Account changes made from the title screen, shown until clear().
    private static String skin;
    private static String cape;
    private static String model;

    private TitleAvatar() {}

    private static Skin current() {
        // The lookup is resolved once, on first use; if ClientVersion throws while providing one,
        // the default title skin is used from then on.
        if (lookup == null) {
            try {
                lookup = ClientVersion.titleSkinLookup();
            } catch (RuntimeException e) {
                lookup = ClientVersion::defaultTitleSkin;
            }
        }
        Skin base = lookup.get();
        // The model follows the skin: a session skin brings its own variant, otherwise the base
        // model is kept, even when only the cape changed.
        return new Skin(skin != null ? skin : base.texture(), cape != null ? cape : base.cape(),
                skin != null ? model : base.model());
    }

    static void render(GuiGraphics g, int left, int top, int right, int bottom, int scale, int mouseX, int mouseY) {
        ClientVersion.titlePreview(g, left, top, right, bottom, scale, mouseX, mouseY, current());
    }

    /** A card's look: its skin in the row's model, or the current look with its cape. */
    static void render(GuiGraphics g, int left, int top, int right, int bottom, int scale, int mouseX, int mouseY,
                       JsonObject row, String kind) {
        Skin look = current();
        String card = row == null ? null : Textures.rowTexture(row);
        if (card != null) look = kind.equals("capes") ? new Skin(look.texture(), card, look.model())
                : new Skin(card, look.cape(), Textures.model(row));
        ClientVersion.titlePreview(g, left, top, right, bottom, scale, mouseX, mouseY, look);
    }

    static void accountPreview(String kind, String variant, byte[] png) {
        boolean isCape = kind.equals("capes");
        try {
            // One fixed id per kind means only the latest PNG of each kind is tracked; if
            // registration throws, the earlier choice is left as it was.
            ClientVersion.register(isCape ? CAPE : SKIN, png);
        } catch (Exception e) {
            return;
        }
        if (isCape) cape = CAPE;
        else {
            skin = SKIN;
            model = variant;
        }
    }

    static void clear() {
        if (skin != null) ClientVersion.release(SKIN);
        if (cape != null) ClientVersion.release(CAPE);
        skin = cape = model = null;
        ClientVersion.clearTitleModels();
    }
}
