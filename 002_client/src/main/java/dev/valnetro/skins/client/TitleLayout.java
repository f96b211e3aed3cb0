/*
 * Places the player avatar and a button beside the title-screen menu column. The avatar goes on
 * the left of the column, or is mirrored to the right when one specific custom menu screen is
 * open. of measures the column from the screen's widgets, while beside takes its edges directly.
 * Both pass the free space to PauseLayout and only flip its result.
 */
package dev.valnetro.skins.client;

import java.util.List;

public record TitleLayout(int avatarLeft, int avatarRight, int avatarTop,
                          int avatarBottom, int buttonX, int buttonY, int scale) {
    public static boolean customMenu(boolean loaded, String screenName) {
        // The constant is on the left, so a null screen name yields false instead of throwing.
        return loaded && "com.dumenu.client.screen.DuMenuScreen".equals(screenName);
    }

    public record Widget(int x, int y, int width, int height) {}

    public static TitleLayout of(int screenWidth, int screenHeight,
                                 List<Widget> widgets, boolean customMenu) {
        // Only widgets at least 80 wide that end 12 or more pixels above the bottom count as menu
        // buttons, so small icons and bottom-edge rows do not widen the column.
        var menu = widgets.stream()
                .filter(w -> w.width() >= 80 && w.y() + w.height() <= screenHeight - 12)
                .toList();
        // With no qualifying widget the column is taken as 200 wide and centred, e.g. 100 to 300
        // on a 400-wide screen.
        int left = menu.stream().mapToInt(Widget::x)
                .min().orElse(screenWidth / 2 - 100);
        int right = menu.stream().mapToInt(w -> w.x() + w.width())
                .max().orElse(screenWidth / 2 + 100);
        return beside(screenWidth, screenHeight, left, right, customMenu);
    }

    public static TitleLayout beside(int screenWidth, int screenHeight,
                                     int menuLeft, int menuRight, boolean customMenu) {
        int space = customMenu ? screenWidth - menuRight : menuLeft;
        var pause = PauseLayout.beside(screenHeight, space);
        if (customMenu) {
            // Mirrored case: the free space is right of the menu and x positions are reflected
            // across the screen. The button is also shifted by 20, so pause.buttonX 30 on a
            // 400-wide screen gives 350.
            return new TitleLayout(screenWidth - pause.avatarRight(),
                    screenWidth - pause.avatarLeft(), pause.avatarTop(),
                    pause.avatarBottom(), screenWidth - pause.buttonX() - 20,
                    pause.buttonY(), pause.scale());
        }
        return new TitleLayout(pause.avatarLeft(), pause.avatarRight(),
                pause.avatarTop(), pause.avatarBottom(),
                pause.buttonX(), pause.buttonY(), pause.scale());
    }
}
