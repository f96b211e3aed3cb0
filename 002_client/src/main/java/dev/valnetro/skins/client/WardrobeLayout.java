/*
 * Sizes the centred wardrobe panel into a sidebar, a grid of item cells and a preview column.
 */
package dev.valnetro.skins.client;

public record WardrobeLayout(int x, int y, int width, int height,
                             int sidebar, int preview, int columns, int rows) {
    public static WardrobeLayout of(int screenWidth, int screenHeight) {
        int width = Math.min(960, screenWidth - 20);
        int height = Math.min(480, screenHeight - 40);
        int sidebar = Math.max(58, Math.min(105, width / 8));
        int preview = Math.max(108, width * 30 / 100);
        int available = width - sidebar - preview - 20;
        // Gives two columns whenever the grid is at least 100 wide, even when 64-pixel cells would
        // not fit.
        int columns = Math.max(available >= 100 ? 2 : 1, Math.min(4, available / 64));
        int rows = Math.max(1, Math.min(3, (height - 85) / 60));
        // For a 1000x600 screen: width 960, sidebar 105, preview 288, grid 547, 4 columns, 3 rows,
        // origin (20, 60).
        return new WardrobeLayout((screenWidth - width) / 2, (screenHeight - height) / 2,
                width, height, sidebar, preview, columns, rows);
    }

    public int gridX() {
        return x + sidebar + 10;
    }

    public int gridY() {
        return y + 53;
    }

    public int gridWidth() {
        // Equals available from of, leaving 10 pixels on each side of the grid.
        return width - sidebar - preview - 20;
    }

    public int previewX() {
        return x + width - preview;
    }

    public int cellWidth() {
        return gridWidth() / columns;
    }

    public int cellHeight() {
        return (height - 82) / rows;
    }

    public int capacity() {
        return columns * rows;
    }
}
