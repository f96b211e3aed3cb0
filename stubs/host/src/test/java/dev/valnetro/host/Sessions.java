package dev.valnetro.host;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

/** Starts example-host sessions as the README's command does and feeds them action lines. */
final class Sessions {
    private Sessions() {
    }

    static Function<String, String> start(Path run, String... settings) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String setting : settings) map.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        return Launcher.start(run, map);
    }

    static String run(Function<String, String> session, String... lines) {
        StringBuilder output = new StringBuilder();
        for (String line : lines) output.append(session.apply(line)).append('\n');
        return output.toString();
    }

    static void serverProperties(Path run, String text) throws Exception {
        Files.createDirectories(run.resolve("config/arthous-skins"));
        Files.writeString(run.resolve("config/arthous-skins/server.properties"), text);
    }

    static byte[] png(int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        var graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static String upload(String kind, String name, String model, byte[] png, String request) {
        return "{\"upload\":{\"kind\":\"" + kind + "\",\"name\":\"" + name + "\",\"model\":\"" + model + "\",\"file\":\"" + base64(png) + "\",\"apply\":true},\"request_id\":\"" + request + "\"}";
    }
}
