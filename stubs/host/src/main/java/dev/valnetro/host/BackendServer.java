// Stands in for the HTTP appearance backend: LocalAppearanceBackend's API over loopback HTTP.
package dev.valnetro.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.valnetro.skins.common.ApiClient;
import dev.valnetro.skins.common.LocalAppearanceBackend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves the API with the api key as a bearer token, except /textures/SHA256, which game clients
 * read. The profile's skin gets textures signed by a key pair made at start.
 */
public final class BackendServer implements AutoCloseable {
    private static final int MAX_PNG = 256 * 1024;
    private final HttpServer server;
    private final LocalAppearanceBackend backend;
    private final String apiKey;
    private final KeyPair keys;
    /** A fixed timestamp keeps the signed value, and so the signature, equal for an equal look. */
    private final long started = System.currentTimeMillis();

    private BackendServer(Path dataDir, int port, String apiKey) throws Exception {
        backend = new LocalAppearanceBackend(dataDir);
        this.apiKey = apiKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(Path dataDir, int port, String apiKey) throws Exception {
        return new BackendServer(dataDir, port, apiKey);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(Path.of(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("Backend de aparência em http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String actor = exchange.getRequestHeaders().getFirst("X-Actor");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        boolean image = method.equals("GET") && (path.startsWith("/textures/") || path.startsWith("/assets/"));
        byte[] answer;
        try {
            if (image && path.startsWith("/textures/")) answer = backend.content("", path.substring(10), MAX_PNG);
            else if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) throw new ApiClient.ApiFailure(401, "Chave de API inválida.");
            else if (image) answer = backend.content(actor, path.substring(8), MAX_PNG);
            else if (method.equals("PUT") && path.startsWith("/assets/")) {
                Map<String, String> parameters = parameters(query);
                answer = json(backend.uploadFile(actor, parameters.get("kind"), parameters.get("model"), path.substring(8), body,
                        exchange.getRequestHeaders().getFirst("Content-Type")));
            } else {
                String revision = exchange.getRequestHeaders().getFirst("If-Match");
                JsonElement result = backend.call(method, query == null ? path : path + "?" + query, actor,
                        body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)),
                        revision == null ? Map.of() : Map.of("If-Match", revision));
                if (path.equals("/profile")) sign(result.getAsJsonObject(), actor);
                answer = json(result);
            }
        } catch (ApiClient.ApiFailure failure) {
            status = failure.status();
            answer = error(failure.getMessage());
        } catch (Exception failure) {
            status = 400;
            answer = error(String.valueOf(failure.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", image && status == 200 ? "image/png" : "application/json");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * Adds skin.textures {value, signature}: value is the base64 textures JSON pointing at this
     * server's texture endpoint, signature its SHA256withRSA in base64.
     */
    private void sign(JsonObject profile, String actor) throws Exception {
        if (!profile.get("skin").isJsonObject()) return;
        JsonObject skin = profile.getAsJsonObject("skin");
        JsonObject textures = new JsonObject();
        JsonObject texture = new JsonObject();
        texture.addProperty("url", "http://127.0.0.1:" + port() + "/textures/" + skin.get("sha256").getAsString());
        if ("slim".equals(skin.get("model").getAsString())) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("model", "slim");
            texture.add("metadata", metadata);
        }
        textures.add("SKIN", texture);
        if (profile.get("cape").isJsonObject()) {
            JsonObject cape = new JsonObject();
            cape.addProperty("url", "http://127.0.0.1:" + port() + "/textures/" + profile.getAsJsonObject("cape").get("sha256").getAsString());
            textures.add("CAPE", cape);
        }
        JsonObject content = new JsonObject();
        content.addProperty("timestamp", started);
        content.addProperty("profileId", actor.replace("-", ""));
        content.add("textures", textures);
        String value = Base64.getEncoder().encodeToString(content.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(value.getBytes(StandardCharsets.US_ASCII));
        JsonObject signed = new JsonObject();
        signed.addProperty("value", value);
        signed.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
        skin.add("textures", signed);
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            parameters.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private static byte[] json(JsonElement value) {
        return ApiClient.JSON.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("error", text);
        return json(error);
    }
}
