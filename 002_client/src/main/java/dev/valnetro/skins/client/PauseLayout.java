package dev.valnetro.skins.client;

public record PauseLayout(int avatarLeft, int avatarRight, int avatarTop, int avatarBottom,
                          int buttonX, int buttonY, int scale, int menuLeft) {
    public static PauseLayout beside(int screenHeight, int menuLeft) {
        // The button keeps 36 px from the menu for the "new" label drawn right of it; the avatar
        // box takes the space left of the button, over the middle half of the screen height.
        int buttonX = Math.max(2, menuLeft - 56);
        int left = 4, right = Math.max(left, buttonX - 4);
        int top = screenHeight / 4, bottom = screenHeight * 3 / 4;
        // The standing player is about 1.8 scales tall and 1 wide.
        int scale = Math.max(8, Math.min((bottom - top) * 2 / 5, (right - left) * 2 / 3));
        return new PauseLayout(left, right, top, bottom, buttonX, top + 8, scale, menuLeft);
    }
}
