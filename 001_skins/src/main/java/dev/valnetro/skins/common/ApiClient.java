/*
 * Sends the appearance API's requests over HTTP/1.1 and turns the answers into JSON or raw bytes.
 * call, content and uploadFile each build a request through request(), which joins the trimmed
 * base URL with the path and adds the bearer key and X-Actor header, then hand it to send(). send
 * returns the body of any 2xx answer and throws ApiFailure with the HTTP status otherwise, so
 * network, server and size failures all reach callers as one exception type.
 */
package dev.valnetro.skins.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * The appearance API of LocalAppearanceBackend, spoken over HTTP to backend-url with the api-key as
 * a bearer token.
 */
public final class ApiClient implements AppearanceBackend {
  /**
   * HTML escaping is off, so characters such as < or = go into request bodies as written; object()
   * and call() both serialize through this instance.
   */
  public static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
  /**
   * Used both when the server cannot be reached and when its error answer cannot be read.
   */
  private static final String UNREACHABLE = "Backend de aparência indisponível.";
  /**
   * The 5-second limit covers only connecting; each request also gets its own 20-second limit in
   * request().
   */
  private final HttpClient client = HttpClient.newBuilder()
      .version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();
  private final String baseUrl;
  private final String apiKey;

  /**
   * The status is kept so callers can sort failures, for example treating 412 and anything from
   * 500 up as retryable.
   */
  public static final class ApiFailure extends RuntimeException {
    private final int status;

    public ApiFailure(int status, String message) {
      super(message);
      this.status = status;
    }

    public int status() { return status; }
  }

  public ApiClient(String baseUrl, String apiKey) {
    this.baseUrl = baseUrl.replaceFirst("/+$", "");
    this.apiKey = apiKey;
  }

  /**
   * Values may be strings, booleans, numbers, JSON elements or null.
   */
  static JsonObject object(Object... keysAndValues) {
    JsonObject object = new JsonObject();
    // Arguments are read in key/value pairs, so an odd count runs past the end and a non-String
    // key fails the cast; a null value becomes a JSON null member, e.g. object("model", null)
    // gives {"model":null}.
    for (int index = 0; index < keysAndValues.length; index += 2)
      object.add((String) keysAndValues[index], JSON.toJsonTree(keysAndValues[index + 1]));
    return object;
  }

  @Override public boolean supportsAssetReferences() { return true; }

  @Override
  public JsonElement call(String method, String path, String actor, JsonElement body, Map<String, String> headers) {
    // Content-Type is always JSON; with no body an empty body is sent.
    HttpRequest.Builder request = request(path, actor).header("Content-Type", "application/json").method(method,
        body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(JSON.toJson(body)));
    // Caller headers such as If-Match are added after the fixed ones.
    headers.forEach(request::header);
    String text = new String(send(request), StandardCharsets.UTF_8);
    // A blank answer, such as an empty 204, becomes JsonNull instead of a parse error.
    return text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
  }

  @Override
  public byte[] content(String actor, String encodedId, int expected) {
    // The size check runs after the whole body is read; with an expected limit of 262144 bytes, a
    // 300000-byte answer is refused with 502.
    byte[] png = send(request("/assets/" + encodedId, actor).GET());
    if (png.length > expected) throw new ApiFailure(502, "Imagem do backend maior que o esperado.");
    return png;
  }

  @Override
  public JsonElement uploadFile(String actor, String kind, String model, String sha256, byte[] content, String mediaType) {
    // The hash goes into the path and kind and model into the query; the answer body is parsed as
    // JSON.
    return JsonParser.parseString(new String(send(request("/assets/" + sha256 + "?kind=" + kind + "&model=" + model, actor)
        .header("Content-Type", mediaType).PUT(HttpRequest.BodyPublishers.ofByteArray(content))), StandardCharsets.UTF_8));
  }

  private HttpRequest.Builder request(String path, String actor) {
    // The 20-second timeout covers the whole exchange of one request.
    return HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(20))
        .header("Authorization", "Bearer " + apiKey).header("X-Actor", actor);
  }

  /** A non-2xx answer becomes an ApiFailure with the server's error text. */
  private byte[] send(HttpRequest.Builder request) {
    HttpResponse<byte[]> response;
    try {
      response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    } catch (IOException | InterruptedException exception) {
      // The interrupt flag is restored so the thread's owner still sees the interruption.
      if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
      // Both kinds of failure are reported as 503, which callers treat as retryable.
      throw new ApiFailure(503, UNREACHABLE);
    }
    // Integer division accepts exactly 200 to 299; 204 / 100 is 2.
    if (response.statusCode() / 100 == 2) return response.body();
    String error;
    try {
      // The error body must be a JSON object with an "error" string; a non-JSON body, a non-object
      // or a missing key throws and falls to the catch.
      error = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject().get("error").getAsString();
    } catch (RuntimeException unreadable) {
      error = UNREACHABLE;
    }
    throw new ApiFailure(response.statusCode(), error);
  }
}
