// Stands in for Mojang's profile (api.minecraftservices.com) and texture (textures.minecraft.net) services.
package dev.valnetro.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves both host names from one certificate on 127.0.0.1. Requests run on the server's single
 * dispatcher thread, so account state needs no locking.
 */
public final class MojangServices {
    private static final String TEXTURES = "https://textures.minecraft.net/texture/";
    private static final Pattern CAPE_ID = Pattern.compile("\"capeId\"\\s*:\\s*\"([^\"]+)\"");

    private static final class Account {
        final UUID id; final String name; String skin, variant = "CLASSIC", cape;
        Account(UUID id, String name, String skin) { this.id = id; this.name = name; this.skin = skin; }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> textures = new ConcurrentHashMap<>();
    /** Every account owns these capes: id to {alias, texture hash}. */
    private final Map<String, String[]> capes = new LinkedHashMap<>();
    private final MessageDigest sha256;
    private final String defaultSkin;
    private final HttpsServer server;

    private MojangServices(int port, Path keyStore) throws Exception {
        sha256 = MessageDigest.getInstance("SHA-256");
        defaultSkin = image(64, 64, 0x3C6E47);
        // Every account owns these same two capes, made once at start, whereas a real Mojang
        // account owns only the capes granted to it.
        capes.put(UUID.randomUUID().toString(), new String[] {"Migrator", image(64, 32, 0x2A5DB0)});
        capes.put(UUID.randomUUID().toString(), new String[] {"Vanilla", image(64, 32, 0xB03A2A)});
        char[] password = "changeit".toCharArray();
        var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStore.toFile(), password), password);
        var ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Listens on 127.0.0.1:port with the key in keyStore (PKCS12, password changeit). */
    public static MojangServices start(int port, Path keyStore) throws Exception { return new MojangServices(port, keyStore); }

    /** Registers an account with the default skin, both capes owned and none active. */
    public void account(String token, UUID id, String name) { accounts.put(token, new Account(id, name, defaultSkin)); }

    public void close() { server.stop(0); }

    /** Arguments: port, key store, token, profile id, name. */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Path.of(args[1])).account(args[2], UUID.fromString(args[3]), args[4]);
    }

    private String store(byte[] png) {
        var hash = HexFormat.of().formatHex(sha256.digest(png));
        textures.put(hash, png);
        return hash;
    }

    private String image(int width, int height, int rgb) throws IOException {
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        var g = image.createGraphics(); g.setColor(new Color(rgb)); g.fillRect(0, 0, width, height); g.dispose();
        var out = new ByteArrayOutputStream(); ImageIO.write(image, "png", out);
        return store(out.toByteArray());
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath(), auth = x.getRequestHeaders().getFirst("Authorization");
            if (path.startsWith("/texture/")) { byte[] png = textures.get(path.substring(9)); reply(x, png == null ? 404 : 200, png); return; }
            Account a = auth != null && auth.startsWith("Bearer ") ? accounts.get(auth.substring(7)) : null;
            if (a == null) { reply(x, 401, null); return; }
            byte[] body = x.getRequestBody().readAllBytes();
            switch (method + " " + path) {
                case "GET /minecraft/profile" -> {}
                case "POST /minecraft/profile/skins" -> upload(a, body, x.getRequestHeaders().getFirst("Content-Type"));
                case "DELETE /minecraft/profile/skins/active" -> { a.skin = defaultSkin; a.variant = "CLASSIC"; }
                case "DELETE /minecraft/profile/capes/active" -> a.cape = null;
                case "PUT /minecraft/profile/capes/active" -> {
                    var m = CAPE_ID.matcher(new String(body, StandardCharsets.UTF_8));
                    if (!m.find() || !capes.containsKey(m.group(1))) { reply(x, 400, null); return; }
                    a.cape = m.group(1);
                }
                default -> { reply(x, 404, null); return; }
            }
            reply(x, 200, profile(a).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads the variant and file parts; ISO-8859-1 keeps the PNG bytes as they are. */
    private void upload(Account a, byte[] body, String type) {
        // Only multipart bodies are read, and the uploaded bytes are stored without checking that
        // they form a valid skin image. Mojang's skin endpoint also accepts a JSON body naming a
        // skin URL, and it rejects images that are not skins.
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
            if (head.contains("name=\"variant\"")) a.variant = value.toUpperCase(Locale.ROOT);
            else if (head.contains("name=\"file\"")) a.skin = store(value.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private String profile(Account a) {
        var owned = new StringJoiner(",");
        capes.forEach((id, c) -> owned.add("{\"id\":\"%s\",\"state\":\"%s\",\"url\":\"%s\",\"alias\":\"%s\"}"
            .formatted(id, id.equals(a.cape) ? "ACTIVE" : "INACTIVE", TEXTURES + c[1], c[0])));
        return "{\"id\":\"%s\",\"name\":\"%s\",\"skins\":[{\"id\":\"%s\",\"state\":\"ACTIVE\",\"url\":\"%s\",\"variant\":\"%s\"}],\"capes\":[%s]}"
            .formatted(a.id.toString().replace("-", ""), a.name, a.skin, TEXTURES + a.skin, a.variant, owned);
    }

    private static void reply(HttpExchange x, int status, byte[] body) throws IOException {
        if (body == null) { x.sendResponseHeaders(status, -1); return; }
        x.getResponseHeaders().set("Content-Type", body[0] == '{' ? "application/json" : "image/png");
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
    }
}
