/*
 * Sends locally chosen skin assets to a server one request at a time over a JSON channel. tick
 * repeats a hello handshake until a local_sync reply marks the server ready. It then dequeues each
 * asset, sends it with a fresh request_id, and retries with backoff if no reply arrives within
 * ACK_TIMEOUT. receive matches replies to that request_id and advances the queue. schedule
 * replaces the queue, and reset forgets everything, including the server session.
 */
package dev.valnetro.skins.client;

import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class LocalSync {
    /**
     * Both values are milliseconds on the clock passed to tick and receive.
     */
    static final long ACK_TIMEOUT = 90_000L, MAX_RETRY_DELAY = 30_000L;

    private final Predicate<JsonObject> send;
    private final Consumer<String> status;
    private final Runnable serverChanged;
    /**
     * An account_ id selects the account's own skin; with png bytes it is temporary and may carry
     * its file.
     */
    record Asset(String id,String kind,String name,String model,byte[] png) {
        static Asset account(String kind){return new Asset("account_"+kind,kind,"","classic",null);}
        static Asset account(String kind,String model,byte[] png){return new Asset("account_"+kind,kind,"",model,png);}
        boolean account(){return id.startsWith("account_");}
        boolean temporary(){return account()&&png!=null;}
    }
    private final ArrayDeque<Asset> queue=new ArrayDeque<>();private List<Asset>selected=List.of();
    private Asset inFlight;private String requestId,serverSession,inFlightHash;
    private long nextHello,nextAttempt,deadline,handshakeStarted=-1L;
    private boolean handshakeWarned,retryWarned,superseded,ready;
    private int attempts;
    private boolean references;private boolean sendFile;private boolean accountSelection;private boolean accountTemporary;
    private final Set<String>unsupportedAccount=new HashSet<>();
    /**
     * Maps an asset id to the id the server returned in its uploaded reply.
     */
    private final Map<String,String>acknowledged=new HashMap<>();

    LocalSync(Predicate<JsonObject>send,Consumer<String>status){this(send,status,()->{});}
    LocalSync(Predicate<JsonObject>send,Consumer<String>status,Runnable serverChanged){this.send=send;this.status=status;this.serverChanged=serverChanged;}

    void reset(){accountTemporary=false;accountSelection=false;references=false;ready=false;handshakeStarted=-1L;handshakeWarned=false;selected=List.of();queue.clear();clearCurrent();serverSession=null;nextAttempt=0L;nextHello=0L;acknowledged.clear();unsupportedAccount.clear();}
    Map<String,String>acknowledged(){return Collections.unmodifiableMap(acknowledged);}
    /**
     * A request still awaiting its reply is only marked superseded, so retry or asset_required
     * drops it instead of resending it.
     */
    void schedule(List<Asset>assets){selected=List.copyOf(assets);queue.clear();queue.addAll(assets);if(inFlight!=null&&deadline>0L)superseded=true;else{clearCurrent();nextAttempt=0L;}}
    boolean busy(){return inFlight!=null||(ready&&!queue.isEmpty());}

    /**
     * Hello repeats every 2 s during the handshake, every 30 s after the waiting notice, and every
     * 10 s once the server is ready.
     */
    private void hello(long now){var m=new JsonObject();m.addProperty("hello",1);if(serverSession!=null)m.addProperty("server_session",serverSession);send.test(m);nextHello=now+(ready?10_000:handshakeWarned?30_000:2_000);}
    private void clearCurrent(){inFlight=null;inFlightHash=null;requestId=null;deadline=0L;attempts=0;retryWarned=false;superseded=false;sendFile=false;}
    /**
     * Attempts 1 to 4 wait 2, 4, 8 and 16 s; later attempts reach 32 s and are capped to 30 s. The
     * retry notice shows once per request, from the third attempt on.
     */
    private void retry(long now){deadline=0L;if(superseded){clearCurrent();nextAttempt=now+100L;return;}long delay=Math.min(MAX_RETRY_DELAY,2_000L<<Math.min(4,Math.max(0,attempts-1)));nextAttempt=now+delay;if(attempts>=3&&!retryWarned){retryWarned=true;status.accept("arthous_skins_ui.sync.retry_saved");}}
    /**
     * Before the server is ready only the handshake runs; the waiting notice appears once, after
     * 30 s, if assets are queued at that moment.
     */
    void tick(long now){if(!ready){if(handshakeStarted<0L)handshakeStarted=now;if(!handshakeWarned&&now-handshakeStarted>=30_000L){handshakeWarned=true;if(!queue.isEmpty())status.accept("arthous_skins_ui.sync.waiting_support_saved");}if(now>=nextHello)hello(now);return;}if(serverSession!=null&&now>=nextHello)hello(now);
        if(inFlight!=null&&deadline>0L&&now>=deadline)retry(now);
        // A new asset starts as a full upload unless the server supports references; non-account
        // assets get the lowercase hex SHA-256 of their png, which asset_ref sends and
        // asset_required must echo.
        if(inFlight==null&&!queue.isEmpty()){inFlight=queue.remove();requestId=UUID.randomUUID().toString();attempts=0;sendFile=!references;if(!inFlight.account())try{inFlightHash=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(inFlight.png()));}catch(NoSuchAlgorithmException impossible){throw new AssertionError(impossible);}}
        // Sends only when nothing awaits a reply and the backoff has passed. Without server
        // account_selection, an account asset is dropped with one notice per kind. A false from
        // send goes straight to retry.
        if(inFlight!=null&&deadline<=0L&&now>=nextAttempt){var body=new JsonObject();if(inFlight.account()){if(!accountSelection){if(unsupportedAccount.add(inFlight.kind()))status.accept("arthous_skins_ui.sync.account_server_update");clearCurrent();nextAttempt=now+100L;return;}var choice=new JsonObject();choice.addProperty("kind",inFlight.kind());body.add("account_select",choice);if(inFlight.temporary()&&accountTemporary){choice.addProperty("model",inFlight.model());choice.addProperty("file",Base64.getEncoder().encodeToString(inFlight.png()));}}else{var data=new JsonObject();data.addProperty("kind",inFlight.kind());data.addProperty("name",inFlight.name());data.addProperty("model",inFlight.model());if(sendFile){data.addProperty("file",Base64.getEncoder().encodeToString(inFlight.png()));data.addProperty("apply",true);}else data.addProperty("sha256",inFlightHash);body.add(sendFile?"upload":"asset_ref",data);}body.addProperty("request_id",requestId);attempts=Math.min(31,attempts+1);deadline=now+ACK_TIMEOUT;if(!send.test(body))retry(now);}}

    boolean receive(JsonObject message,long now){
        // The handshake reply skips the request_id check. A blank session or one over 128
        // characters throws. A change from a known session drops acknowledgements, strips files
        // from temporary account assets and requeues the whole selection before serverChanged
        // runs. Each capability flag is on only for a value of 1 or more.
        if(message.has("local_sync")){String next=message.has("server_session")&&!message.get("server_session").isJsonNull()?message.get("server_session").getAsString():null;if(next!=null&&(next.isBlank()||next.length()>128))throw new IllegalArgumentException("Invalid server session");if(next!=null&&serverSession!=null&&!serverSession.equals(next)){clearCurrent();nextAttempt=0L;acknowledged.clear();unsupportedAccount.clear();selected=selected.stream().map(a->a.temporary()?Asset.account(a.kind()):a).toList();queue.clear();queue.addAll(selected);serverChanged.run();}serverSession=next;ready=message.get("local_sync").getAsInt()>=1;references=message.has("asset_refs")&&message.get("asset_refs").getAsInt()>=1;accountSelection=message.has("account_selection")&&message.get("account_selection").getAsInt()>=1;accountTemporary=message.has("account_temporary")&&message.get("account_temporary").getAsInt()>=1;nextHello=now+10_000L;return true;}
        // Other replies count only if they carry the current request_id while a request is in
        // flight.
        if(!message.has("request_id")||!Objects.equals(requestId,message.get("request_id").getAsString())||inFlight==null)return false;
        if(message.has("account_selected")){var choice=message.getAsJsonObject("account_selected");if(!inFlight.account()||!choice.has("kind")||!inFlight.kind().equals(choice.get("kind").getAsString()))return false;status.accept(inFlight.temporary()?accountTemporary?"arthous_skins_ui.sync.account_temporary_applied":"arthous_skins_ui.sync.account_temporary_server_update":"arthous_skins_ui.sync.account_applied");clearCurrent();nextAttempt=now+100L;return true;}
        // On a matching kind and hash, the same request_id is resent at once as a full upload with
        // attempts reset, unless the request was superseded.
        if(message.has("asset_required")){if(inFlight.account())return false;JsonObject required=message.getAsJsonObject("asset_required");if(!required.has("kind")||!inFlight.kind().equals(required.get("kind").getAsString())||!required.has("sha256")||!Objects.equals(inFlightHash,required.get("sha256").getAsString()))return false;if(superseded){clearCurrent();nextAttempt=now+100L;return true;}sendFile=true;deadline=0L;attempts=0;nextAttempt=now;return true;}
        // A matching uploaded reply records any server id and falls through to finish the request;
        // an error finishes it unless retryable, which backs off instead.
        if(message.has("uploaded")){if(inFlight.account())return false;JsonObject applied=message.getAsJsonObject("uploaded");if(applied.has("kind")&&inFlight.kind().equals(applied.get("kind").getAsString())){if(applied.has("id")&&applied.get("id").isJsonPrimitive())acknowledged.put(inFlight.id(),applied.get("id").getAsString());status.accept("arthous_skins_ui.sync.local_applied");}else return false;
        }else if(message.has("error")){if(message.has("retryable")&&message.get("retryable").getAsBoolean())retry(now);else{status.accept("arthous_skins_ui.sync.server_rejected_file_saved");clearCurrent();nextAttempt=now+100L;}return true;}
        else return false;
        // The next queued asset may go 100 ms later.
        clearCurrent();nextAttempt=now+100L;return true;
    }
}
