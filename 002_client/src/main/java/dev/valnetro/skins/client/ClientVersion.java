/*
 * Wraps the game APIs the wardrobe UI calls: skin lookup, title-screen player models, bridge
 * registration and sending, the open key, dynamic textures, entity previews, thumbnails and icons.
 * Title previews draw from a pool of baked player models. In each frame, marked by a new pose
 * stack, every call takes the next of 13 slots and reuses that slot's cached classic or slim
 * model. A new entity model set discards the whole pool.
 */
package dev.valnetro.skins.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.valnetro.skins.neo.BridgePayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;

public final class ClientVersion {
    private static net.minecraft.client.model.geom.EntityModelSet titleModelSet;
    // Maximum number of title previews drawn per frame.
    private static final int TITLE_MODEL_SLOTS = 13;
    /**
     * Each slot holds a classic model at index 0 and a slim one at index 1, baked on first use.
     */
    private static final net.minecraft.client.model.player.PlayerModel[][] titleModels =
            new net.minecraft.client.model.player.PlayerModel[TITLE_MODEL_SLOTS][2];
    /**
     * The pose stack seen on the last call; a different one marks a new frame and restarts slot
     * numbering.
     */
    private static org.joml.Matrix3x2fStack titleFramePose;
    private static int titleModelSlot;

    /**
     * The lookup is created once, and the supplier converts whatever skin it currently holds on
     * each call.
     */
    public static java.util.function.Supplier<TitleAvatar.Skin> titleSkinLookup() {
        var mc = Minecraft.getInstance();
        var lookup = mc.getSkinManager().createLookup(mc.getGameProfile(), false);
        return () -> titleSkin(lookup.get());
    }

    public static TitleAvatar.Skin defaultTitleSkin() {
        return titleSkin(net.minecraft.client.resources.DefaultPlayerSkin.get(
                Minecraft.getInstance().getUser().getProfileId()));
    }

    private static TitleAvatar.Skin titleSkin(net.minecraft.world.entity.player.PlayerSkin skin) {
        // Texture paths become strings, a missing cape becomes null, and the model becomes slim or
        // classic.
        return new TitleAvatar.Skin(skin.body().texturePath().toString(),
                skin.cape() == null ? null : skin.cape().texturePath().toString(),
                skin.model() == net.minecraft.world.entity.player.PlayerModelType.SLIM
                        ? "slim" : "classic");
    }

    /** Drops the cached title models so they are rebuilt on next use. */
    public static void clearTitleModels() {
        titleModelSet = null;
        titleFramePose = null;
        titleModelSlot = 0;
        for (var slot : titleModels) java.util.Arrays.fill(slot, null);
    }

    public static void titlePreview(
            GuiGraphics g, int x, int y, int right, int bottom, int scale,
            int mouseX, int mouseY, TitleAvatar.Skin skin) {
        var models = Minecraft.getInstance().getEntityModels();
        // Models baked from an older model set are discarded when the set changes.
        if (titleModelSet != models) {
            clearTitleModels();
            titleModelSet = models;
        }
        if (titleFramePose != g.pose()) {
            titleFramePose = g.pose();
            titleModelSlot = 0;
        }
        // E.g. a fourteenth preview in the same frame is skipped.
        if (titleModelSlot >= TITLE_MODEL_SLOTS) return; // no slot left this frame
        var slot = titleModels[titleModelSlot++];
        boolean slim = "slim".equals(skin.model());
        int variant = slim ? 1 : 0;
        var model = slot[variant];
        if (model == null) {
            model = new net.minecraft.client.model.player.PlayerModel(
                    models.bakeLayer(slim ? net.minecraft.client.model.geom.ModelLayers.PLAYER_SLIM
                            : net.minecraft.client.model.geom.ModelLayers.PLAYER), slim);
            slot[variant] = model;
        }
        var window = Minecraft.getInstance().getWindow();
        var look = TitleLook.at(x, y, right, bottom, scale,
                window.getGuiScaledWidth(), window.getGuiScaledHeight(), mouseX, mouseY);
        model.head.xRot = (float) Math.toRadians(look.headPitch());
        model.head.yRot = (float) Math.toRadians(look.headYaw());
        model.head.zRot = 0;
        // The standing model is 2.125 units tall; scale it down to fit the box height.
        float fit = Math.min(scale, Math.max(1, bottom - y) / 2.125F);
        g.submitSkinRenderState(model, net.minecraft.resources.Identifier.parse(skin.texture()),
                fit, 0.0F, -look.bodyYaw(), -0.0625f * 17.0F,
                x, y, right, bottom);
    }

    public static void registerBridge(
            IEventBus bus,
            net.neoforged.neoforge.network.handling.IPayloadHandler<BridgePayload> handler) {
        // Optional keeps the UI inert on servers without the bridge.
        bus.addListener((net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent e) -> e
                .registrar("1").optional()
                .playBidirectional(BridgePayload.TYPE, BridgePayload.CODEC,
                        handler, (ignored, context) -> {}));
    }

    public static void sendToServer(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(payload);
    }
    public static KeyMapping key() {
        return new KeyMapping("key.arthous_skins_ui.open", 75, KeyMapping.Category.MISC);
    }

    public static void register(String id, byte[] bytes) throws Exception {
        // NativeImage.read decodes the bytes, and a decode failure is thrown to the caller before
        // anything is registered.
        NativeImage image = NativeImage.read(new java.io.ByteArrayInputStream(bytes));
        Minecraft.getInstance().getTextureManager().register(net.minecraft.resources.Identifier.parse(id),
                new DynamicTexture(() -> "valnetro appearance", image));
    }

    public static void release(String id) {
        Minecraft.getInstance().getTextureManager().release(net.minecraft.resources.Identifier.parse(id));
    }

    public static void preview(
            GuiGraphics graphics, int x, int y, int right, int bottom, int zoom,
            int mouseX, int mouseY, LivingEntity player) {
        var angles = PreviewAngles.at(x, y, right, bottom, mouseX, mouseY);
        InventoryScreen.renderEntityInInventoryFollowsAngle(
                graphics, x, y, right, bottom,
                zoom, 0.0625f, angles.yaw(), angles.pitch(), player);
    }

    public static void thumbnail(GuiGraphics g, String id, int x, int y, int size, boolean skin) {
        // Skins are drawn square from the 8×8 face at (8,8) of a 64×64 texture. Capes are drawn
        // 10:16 from the 10×16 front at (1,1) of a 64×32 texture, centred in the square; e.g. size
        // 32 gives width 20 and offset 6.
        int width = skin ? size : Math.max(1, size * 10 / 16);
        int offset = (size - width) / 2;
        g.blit(RenderPipelines.GUI_TEXTURED, net.minecraft.resources.Identifier.parse(id),
                x + offset, y, skin ? 8f : 1f, skin ? 8f : 1f, width, size,
                skin ? 8 : 10, skin ? 8 : 16, 64, skin ? 64 : 32);
    }

    // Overlays are drawn in their own stratum so they sit above earlier GUI elements.
    public static void beginOverlay(GuiGraphics g) {
        g.nextStratum();
    }

    public static void endOverlay(GuiGraphics g) {
        g.nextStratum();
    }

    public static void icon(GuiGraphics g, String name, int x, int y, int size) {
        // Icons are 32×32 textures under the mod namespace, scaled to size.
        g.blit(RenderPipelines.GUI_TEXTURED,
                net.minecraft.resources.Identifier.fromNamespaceAndPath(
                        "arthous_skins_ui", "textures/gui/" + name + ".png"),
                x, y, 0f, 0f, size, size, 32, 32, 32, 32);
    }
}
