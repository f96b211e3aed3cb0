// Stand-in for Minecraft's Font: a fixed 6-unit advance per character and 9-unit lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int width(String text) { return text.length() * 6; }

    public int width(Component text) { return width(text.getString()); }

    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.max(0, Math.min(text.length(), width / 6)));
    }

    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            // Breaks only at spaces, so a word wider than the limit stays on one over-wide line;
            // Minecraft's splitter also cuts such words.
            if (!line.isEmpty() && width(line + " " + word) > width) {
                String done = line.toString();
                lines.add(() -> done);
                line.setLength(0);
            }
            line.append(line.isEmpty() ? "" : " ").append(word);
        }
        String last = line.toString();
        if (!last.isEmpty()) lines.add(() -> last);
        return lines;
    }
}
