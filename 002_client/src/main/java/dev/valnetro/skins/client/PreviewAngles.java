package dev.valnetro.skins.client;

/** Angles for InventoryScreen.renderEntityInInventoryFollowsAngle, as the inventory turns its player. */
public record PreviewAngles(float yaw, float pitch) {
    public static PreviewAngles at(int x, int y, int right, int bottom, int mouseX, int mouseY) {
        // From the box centre; atan keeps each angle within ±π/2 however far the cursor is.
        return new PreviewAngles((float) Math.atan(((x + right) / 2f - mouseX) / 40f),
                (float) Math.atan(((y + bottom) / 2f - mouseY) / 40f));
    }
}
