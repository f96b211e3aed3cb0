/*
 * Turns the mouse position into body yaw, head yaw and head pitch so an avatar drawn in a box
 * appears to look at the cursor.
 */
package dev.valnetro.skins.client;

public record TitleLook(float bodyYaw, float headYaw, float headPitch) {
    public static float eyeY(int top, int bottom, int scale) {
        int fullHeight = Math.max(1, bottom - top);
        float fittedScale = Math.min(scale, fullHeight / 2.125f);
        // The eye sits 1.75 fitted scales above the bottom, e.g. top 0, bottom 170 and scale 100
        // give a fitted scale of 80 and an eye height of 30.
        return Math.max(top, Math.min(bottom, bottom - fittedScale * 1.75f));
    }

    public static TitleLook at(int left, int top, int right, int bottom,
                               int scale, int width, int height,
                               int mouseX, int mouseY) {
        float pivotX = (left + right) / 2.0f;
        float pivotY = eyeY(top, bottom, scale);
        pivotX = Math.max(1, Math.min(width - 1, pivotX));
        pivotY = Math.max(1, Math.min(height - 1, pivotY));
        float horizontal = position(mouseX, pivotX, Math.max(2, width));
        float vertical = position(mouseY, pivotY, Math.max(2, height));
        return new TitleLook(-horizontal * 10f, -horizontal * 55f, vertical * 35f);
    }

    private static float position(float mouse, float pivot, float extent) {
        float distance = mouse - pivot;
        // Distance is divided by the room on the mouse's own side, so mouse 250 with pivot 100 in
        // width 400 gives 150/300 = 0.5, which yields a head yaw of -27.5.
        float span = distance < 0 ? pivot : Math.max(1f, extent - pivot);
        return Math.max(-1f, Math.min(1f, distance / span));
    }
}
