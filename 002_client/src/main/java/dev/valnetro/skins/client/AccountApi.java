/*
 * Wraps the Minecraft account profile service for one player, given a bearer token and that
 * player's UUID. Each public method that changes the account first calls profile() to confirm that
 * the session belongs to the owner. It then sends its request through a Transport, and call()
 * turns error statuses into translatable failures. Static helpers read and check PNG files or
 * official texture URLs. rows() turns a profile's skins or capes arrays into display rows.
 */
package dev.valnetro.skins.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class AccountApi {
    /**
     * The path is added to the end of the profile base URL; the package-private constructor lets a
     * Transport be given in place of the HTTP client.
     */
    @FunctionalInterface interface Transport { Reply send(String method, String path, String type, byte[] body) throws Exception; }
    record Reply(int status, String body) {}

    private final Transport transport; private final String owner;
    /**
     * The owner is stored without dashes to match how profile() compares ids. Redirects are never
     * followed. The body is read up to 1 MiB plus one byte, so a reply of exactly 1048576 bytes
     * passes and one more byte raises account_response_too_large.
     */
    public AccountApi(String token, UUID owner){this.owner=owner.toString().replace("-", ""); var client=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).build(); transport=(m,p,ct,b)->{var r=HttpRequest.newBuilder(URI.create("https://api.minecraftservices.com/minecraft/profile"+p)).timeout(Duration.ofSeconds(25)).header("Authorization","Bearer "+token); if(ct!=null)r.header("Content-Type",ct); r.method(m,b==null?HttpRequest.BodyPublishers.noBody():HttpRequest.BodyPublishers.ofByteArray(b)); var h=client.send(r.build(),HttpResponse.BodyHandlers.ofInputStream()); try(var s=h.body()){var body=s.readNBytes(1024*1024+1); if(body.length>1024*1024)throw ClientMessages.failure("arthous_skins_ui.error.account_response_too_large","Resposta da conta excedeu o limite."); return new Reply(h.statusCode(),new String(body,StandardCharsets.UTF_8));}};}
    AccountApi(UUID owner, Transport transport){this.owner=owner.toString().replace("-",""); this.transport=transport;}
    /**
     * Statuses are checked in order: 401 or 403 means the session was rejected, 429 means rate
     * limited, and anything else outside 200–299 means unavailable with the status as a format
     * argument. For example, a 503 gives account_unavailable with argument 503. On success the raw
     * body is returned.
     */
    private String call(String m,String p,String ct,byte[] b) throws Exception{var r=transport.send(m,p,ct,b);if(r.status==401||r.status==403)throw ClientMessages.failure("arthous_skins_ui.error.account_session_rejected","Sessão da conta recusada. Entre novamente pelo launcher."); if(r.status==429)throw ClientMessages.failure("arthous_skins_ui.error.account_rate_limited","Muitas alterações. Aguarde antes de tentar novamente.");if(r.status<200||r.status>=300)throw ClientMessages.failure("arthous_skins_ui.error.account_unavailable","Serviço da conta indisponível (HTTP "+r.status+"). Tente novamente.", r.status); return r.body;}
    /**
     * The id comparison ignores case and dashes, and a reply with no "id" fails the same way as a
     * mismatch.
     */
    public JsonObject profile()throws Exception{var o=JsonParser.parseString(call("GET","",null,null)).getAsJsonObject();if(!o.has("id")||!owner.equalsIgnoreCase(o.get("id").getAsString().replace("-","")))throw ClientMessages.failure("arthous_skins_ui.error.account_owner_mismatch","A sessão não pertence ao jogador deste launcher.");return o;}
    /**
     * The model check is case-sensitive, so "Slim" is rejected. The multipart body uses a random
     * boundary and holds a "variant" field followed by the PNG "file" part. It is closed with the
     * boundary plus "--".
     */
    public void uploadSkin(Path f,String m)throws Exception{uploadSkin(readPng(f),m);}  public void uploadSkin(byte[] png,String m)throws Exception{validatePng(png,false); if(!m.equals("classic")&&!m.equals("slim"))throw ClientMessages.failure("arthous_skins_ui.error.invalid_skin_model","Modelo de skin inválido.");profile();var b="asm"+UUID.randomUUID();var o=new ByteArrayOutputStream();o.write(("--"+b+"\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"+m+"\r\n--"+b+"\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));o.write(png);o.write(("\r\n--"+b+"--\r\n").getBytes(StandardCharsets.UTF_8));call("POST","/skins","multipart/form-data; boundary="+b,o.toByteArray());}
    /**
     * A null id clears the active cape without any ownership check, though profile() still runs
     * first. Otherwise the id must equal one of the profile's "capes" entries, and a profile with
     * no "capes" array counts as not owned.
     */
    public void cape(String id)throws Exception{var o=profile(); if(id==null){call("DELETE","/capes/active",null,null);return;} boolean owns=false;if(o.has("capes"))for(var c:o.getAsJsonArray("capes"))if(id.equals(c.getAsJsonObject().get("id").getAsString()))owns=true;if(!owns)throw ClientMessages.failure("arthous_skins_ui.error.cape_not_owned","Esta capa não pertence à sua conta.");var b=new JsonObject();b.addProperty("capeId",id);call("PUT","/capes/active","application/json",b.toString().getBytes(StandardCharsets.UTF_8));}
    /**
     * profile() runs first, so a session for another player fails before the DELETE is sent.
     */
    public void resetSkin()throws Exception{profile();call("DELETE","/skins/active",null,null);}
    /**
     * Bytes 20–23 hold the IHDR height, so a cape must be 32 high; a valid 64×64 skin file is
     * rejected here.
     */
    public static byte[] readPng(Path p,boolean cape)throws Exception{var png=readPng(p);if(cape&&ByteBuffer.wrap(png,20,4).getInt()!=32)throw ClientMessages.failure("arthous_skins_ui.error.cape_dimensions","Capas personalizadas precisam de PNG 64×32.");return png;} 
    /**
     * The size is checked before reading, and the read stops at the limit plus one byte. If the
     * file grows between the check and the read, validatePng's length check still rejects it.
     */
    public static byte[] readPng(Path p)throws Exception{if(!Files.isRegularFile(p)||Files.size(p)>256*1024)throw ClientMessages.failure("arthous_skins_ui.error.png_file_size","Selecione um PNG de até 256 KiB.");byte[] b;try(var s=Files.newInputStream(p)){b=s.readNBytes(256*1024+1);}validatePng(b,false);return b;}
    private static void validatePng(byte[] b,boolean cape)throws Exception{
        // PNG signature first; the IHDR width and height sit at byte offset 16
        if(b==null||b.length<24||b.length>256*1024||ByteBuffer.wrap(b).getLong()!=0x89504E470D0A1A0AL)throw ClientMessages.failure("arthous_skins_ui.error.png_required","O arquivo precisa ser uma imagem PNG.");
        // ByteBuffer reads big-endian by default, which matches the PNG header order.
        var d=ByteBuffer.wrap(b,16,8);int w=d.getInt(),h=d.getInt();
        // Only 64×64 and 64×32 pass; with cape set, only 64×32 passes.
        if(w!=64||(h!=32&&h!=64)||(cape&&h!=32))throw ClientMessages.failure("arthous_skins_ui.error.png_dimensions","Use um PNG 64×64 ou 64×32; capas precisam de 64×32.");
        // The full decode catches files whose header is valid but whose data ImageIO cannot read;
        // the decoded image itself is not used.
        BufferedImage image=ImageIO.read(new ByteArrayInputStream(b));if(image==null)throw ClientMessages.failure("arthous_skins_ui.error.png_invalid","PNG inválido.");
    }
    /**
     * An http texture URL is rewritten to https. The path must be /texture/ followed by letters
     * and digits only, so other hosts or query strings fail. Any status other than 200 fails, and
     * the body is capped so validatePng can reject oversized data.
     */
    public static byte[] readTexture(String url,boolean cape)throws Exception{var u=url.replace("http://textures.minecraft.net/","https://textures.minecraft.net/");if(!u.matches("https://textures[.]minecraft[.]net/texture/[a-zA-Z0-9]+"))throw ClientMessages.failure("arthous_skins_ui.error.account_texture_url","Endereço de textura da conta inválido.");try(var client=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).build()){var request=HttpRequest.newBuilder(URI.create(u)).timeout(Duration.ofSeconds(25)).GET().build();var h=client.send(request,HttpResponse.BodyHandlers.ofInputStream());try(var s=h.body()){if(h.statusCode()!=200)throw ClientMessages.failure("arthous_skins_ui.error.account_texture_unavailable","Não foi possível ler a textura oficial da conta.");var png=s.readNBytes(256*1024+1);validatePng(png,cape);return png;}}}
    /**
     * Entries whose URL fails the texture pattern are skipped. Row ids take the form "account_" +
     * type + "_" + id, so skin "abc" becomes "account_skins_abc". A row is active only when its
     * state is "ACTIVE". If the skins array yields no rows, one default row is added with no
     * image_url; a null profile returns an empty array even for skins.
     */
    public static JsonArray rows(JsonObject p,String type){var a=new JsonArray();if(p==null)return a;for(JsonElement e:p.has(type)?p.getAsJsonArray(type):new JsonArray()){var x=e.getAsJsonObject();var url=x.get("url").getAsString().replace("http://textures.minecraft.net/","https://textures.minecraft.net/");if(!url.matches("https://textures[.]minecraft[.]net/texture/[a-zA-Z0-9]+"))continue;var o=new JsonObject();var id=x.get("id").getAsString();o.addProperty("id","account_"+type+"_"+id);o.addProperty("account_id",id);o.addProperty("name",type.equals("skins")?"Skin da conta":x.has("alias")?x.get("alias").getAsString():"Capa oficial");if(type.equals("skins"))o.addProperty("name_key","arthous_skins_ui.name.account_skin");else if(!x.has("alias"))o.addProperty("name_key","arthous_skins_ui.name.official_cape");o.addProperty("image_url",url);o.addProperty("status","ready");o.addProperty("active",x.has("state")&&"ACTIVE".equals(x.get("state").getAsString()));if(type.equals("skins"))o.addProperty("model",x.has("variant")?x.get("variant").getAsString().toLowerCase(Locale.ROOT):"classic");a.add(o);}if(type.equals("skins")&&a.isEmpty()){var d=new JsonObject();d.addProperty("id","account_skins_default");d.addProperty("name","Skin padrão da conta");d.addProperty("status","ready");d.addProperty("name_key","arthous_skins_ui.name.account_default_skin");d.addProperty("default",true);d.addProperty("active",true);a.add(d);}return a;}
}
