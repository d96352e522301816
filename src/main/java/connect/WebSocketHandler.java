/*
 * Runs a WAMP subscriber over an OkHttp websocket and hands decoded events to a listener, leaving
 * payload decoding to subclasses through parseData. start builds the request and opens the socket;
 * the listener sends HELLO on open, and a WELCOME stores the session, sets hasWelcome and calls
 * onOpen. Only after that do subscribe and unsubscribe send requests. SUBSCRIBED replies fill
 * eventList, which maps subscription id to request tag and is locked because socket callbacks run
 * on OkHttp threads. EVENT messages for known subscriptions pass through parseData to onReport,
 * and stop aborts the session before closing the socket.
 */
package connect;

import android.util.Log;
import android.util.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.lorsara.util.connect2.TransferAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

/**
 * Base class of Websocket protocol, defines common behaviors.
 * The child class have to derived from a common base class
 */
public abstract class WebSocketHandler<T>
{
    private static final String TAG   = "WebSocketHandler";
    private static final boolean DEBUG = false;
    /**
     * When true, sendMessage logs every outgoing message in full.
     */
    private static final boolean DUMP_PACKET = true;
    
  //<editor-fold defaultstate="collapsed" desc=" Websocket Static Data ">
    private static final int CONNECT_TIMEOUT = 20;
    /**
     * Both timeouts are in seconds, as start passes TimeUnit.SECONDS.
     */
    private static final int READ_TIMEOUT = 20;
    /**
     * Codes passed to onError: DATA marks unreadable or binary frames and failed handling, while
     * SUBSCRIBE and UNSUBSCRIBE mark ERROR replies to those requests or bad SUBSCRIBED data.
     */
    public static final int WAMP_ERROR_DATA        = 101;
    public static final int WAMP_ERROR_EVENT       = 102;
    public static final int WAMP_ERROR_SUBSCRIBE   = 103;
    public static final int WAMP_ERROR_UNSUBSCRIBE = 104;
    public static final int WAMP_ERROR_UNKNOWN     = 105;
    /**
     * Reasons passed to onAbort when the peer closes the connection or the transport fails.
     */
    public static final String WAMP_ERROR_PEER     = "Peer refused";
    public static final String WAMP_ERROR_NETWORK  = "Network broken";
    
    /**
     * Topic names go last in SUBSCRIBE; the matching tags act as request ids for SUBSCRIBE and
     * UNSUBSCRIBE, and getSubscriptId looks them up.
     */
    protected static final String SUBSCRIBE_TITLE_GETSTATIONLIST = "getStationList";
    protected static final String SUBSCRIBE_TITLE_PING           = "getPingResult";
    protected static final long   SUBSCRIBE_TAG_GETSTATIONLIST   = 15290143L;
    protected static final long   SUBSCRIBE_TAG_PING             = 13147085L;
    
  //<editor-fold defaultstate="collapsed" desc=" WAMP Protocol Definition ">
    private static final int WAMP_HELLO = 1;
    /**
     * Message type codes form the first element of each WAMP array; onMessage dispatches on the
     * received ones.
     */
    private static final int WAMP_WELCOME = 2;
    private static final int WAMP_ABORT = 3;
    private static final int WAMP_GOODBYE = 6;
    private static final int WAMP_ERROR = 8;
    
    private static final int WAMP_SUBSCRIBE = 32;
    private static final int WAMP_SUBSCRIBED = 33;
    private static final int WAMP_UNSUBSCRIBE = 34;
    private static final int WAMP_UNSUBSCRIBED = 35;
    private static final int WAMP_EVENT = 36;
  //</editor-fold>
  
  //</editor-fold>
    
    private static final String WAMP_REALM   = "vendor.example";
    
    private WebSocket socket                 = null;
    /**
     * isRunning spans start to stop, isConnected tracks the open socket, and hasWelcome tracks an
     * established WAMP session that gates subscribe and unsubscribe.
     */
    private boolean isRunning                = false;
    private boolean isConnected              = false;
    private boolean hasWelcome               = false;
    protected String ip                      = null;
    protected int    port                    = 0;
    /**
     * Session id from WELCOME; start resets it to zero.
     */
    private long session;
    
    protected WebsocketEventListener<T> callback = null;
    
    /**
     * Maps subscription id, as assigned in SUBSCRIBED, to the request tag sent in SUBSCRIBE; every
     * access synchronizes on the map itself.
     */
    private LongSparseArray<Long> eventList = new LongSparseArray<>();
    /**
     * Compiled on first use by parseResponse.
     */
    private Pattern pattern = null;
    /**
     * Message type of the last parsed frame: parseResponse sets it and onMessage switches on it,
     * so for each frame the parse must come first.
     */
    private int event = 0;
    
    /** 
     * The common line for client/server side Json/Gson Object.
     */
    private final Gson gson = new Gson();
    
    /**
     * Called from websocket callback threads; onReport gets subscription and publication ids, and
     * onError gets the request id or 0 when none is known.
     */
    public interface WebsocketEventListener<S> {
        void onReport(long subid, long pubid, S new_value);
        void onError(int errcode, long req_id, String message);
        void onOpen();
        void onAbort(String reason, String message);
    }
    
    protected WebSocketHandler()
    {
    }
        
    /**
     * Returns false if already running or if the URL is rejected; true only means a connection
     * attempt is under way, and the outcome arrives through the listener.
     */
    protected boolean start(SocketFactory sf, String ip, int port, WebsocketEventListener<T> cb) {
        if(isRunning) return false;
        isRunning = true;
        this.ip = ip;
        this.port = port;
        this.callback = cb;
        // Resets session state so that a restart after stop begins with no stale subscriptions.
        hasWelcome = false;
        isConnected = false;
        event = 0;
        session = 0L;
        synchronized(eventList) {
            eventList.clear();
        }
        String[] urlParts   = TransferAgent.parseUrl4Str(ip);
        boolean  isIPv6Host = TransferAgent.isIPv6Host(urlParts[1]);
        // Element 0 is used as the scheme, defaulting to ws when empty, and element 1 as the host.
        String   hostProtocol = urlParts[0].isEmpty() ? "ws" : urlParts[0];
        String   hostUrl    = isIPv6Host && !urlParts[1].startsWith("[") ? "[" + urlParts[1] + "]" : urlParts[1];
        Request request = null;
        
        try {
            // An invalid URL throws here; the running flag is cleared so start can be called
            // again.
            request = new Request.Builder().url(hostProtocol + "://" + hostUrl + ":" + port).build();
        } catch(Exception ex) {
            isRunning = false;
            return false;
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                                        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                                        .addInterceptor(new Interceptor() {
                                            // Adds the WAMP subprotocol header and a user agent to
                                            // every request of this client, including the
                                            // websocket upgrade.
                                            @Override
                                            public Response intercept(Chain chain) throws IOException {
                                                Request request = chain.request();
                                                Headers headers = request.headers().newBuilder()
                                                                         .add("Sec-WebSocket-Protocol", "wamp-protocol")
                                                                         .add("User-Agent", "vendor.example").build();
                                                request = request.newBuilder().headers(headers).build();
                                                return chain.proceed(request);
                                            }
                                         });
        // The custom socket factory is used only for IPv6 hosts; otherwise OkHttp's default
        // applies.
        if(isIPv6Host && sf != null) {
            Log.i(TAG, "set custom socket factory");
            builder.socketFactory(sf);
        }
        builder.addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d(TAG, message);
            }
        }).setLevel(HttpLoggingInterceptor.Level.HEADERS));
        
        OkHttpClient   client = builder.build();
        socket                 = client.newWebSocket(request, listener);
        client.dispatcher().executorService().shutdown();        
        return true;
    }
    
    /**
     * Does nothing unless running. Clearing isRunning first makes onClosing and onFailure skip
     * reporting the closure this call causes, and a welcomed session is aborted before the socket
     * closes.
     */
    protected void stop() {
        if(!isRunning) return;
        isRunning = false;
        
        if(hasWelcome) {
            sayAbort();
        }
        stopNow();
    }
    private void stopNow() {
        if(socket != null) {
            // 1000 is the websocket normal-closure code.
            socket.close(1000, "onClick");
            socket = null;
        }
        isConnected = false;
    }
    
    /**
     * Handles ABORT and GOODBYE, whose elements after the type are details and reason. It acts
     * only on an established session, so a repeat is ignored. It drops all subscriptions and
     * reports the reason together with the first detail value if that value is a string, each
     * defaulting to empty.
     */
    private void procAbort(JsonElement details, JsonElement reason) {
        if(!hasWelcome) return;
        hasWelcome = false;
        String response    = null;
        String description = null;
        synchronized(eventList) {
            eventList.clear();
        }
        try {
            description = gson.fromJson( reason, String.class );
            Iterator<Map.Entry<String, JsonElement>> iter = details.getAsJsonObject().entrySet().iterator();
            if( iter.hasNext() ) {
                JsonElement elem = iter.next().getValue();
                if( elem.getAsJsonPrimitive().isString())
                    response = gson.fromJson(elem, String.class);
            }
        }
        catch (Exception ex) {ex.printStackTrace();}
        //if not set, both are null
        if(response == null)    response = "";
        if(description == null) description = "";
        if (callback != null) {
            callback.onAbort(description, response);
        }
    }
    
    /**
     * WELCOME carries the session id as its second element; a non-numeric id returns false and
     * leaves hasWelcome unset.
     */
    private boolean procWelcome(JsonElement elemSession) {
        try {
            session = gson.fromJson( elemSession, Long.class );
            hasWelcome = true;
            if( callback != null )
                callback.onOpen();
            return true;
        } catch( Exception ex ) {
            return false;
        }
    }
    
    /**
     * Takes the text from the first '[' to the last ']' on one line, since the regex is greedy and
     * dot skips line breaks, and parses it as a JSON array whose first element becomes the current
     * message type. With no match the empty string is parsed; any exception returns null, which
     * onMessage reports as a parse failure.
     */
    private JsonElement[] parseResponse(String data) {
        if(pattern == null) pattern = Pattern.compile("\\[.*\\]");
        Matcher m = pattern.matcher(data);
        String response;
        response = (m.find() ? m.group(0) : "");
            try
            {
                JsonElement[] result = gson.fromJson( response, JsonElement[].class );
                event = gson.fromJson(result[0], Integer.class);
                return result;
            }
            catch (Exception ex){}
        return null;
    }
    
    /**
     * Sends [32, tag, options, topic] with Gson-serialized options, and returns false without
     * sending unless both session and socket are up. Events are accepted only after SUBSCRIBED
     * records the subscription.
     */
    protected <V extends WebSocketHandler<T>.SubscribeOptions> 
    boolean subscribe(String subtitle, long tag, V options)
    {
        if(!hasWelcome || !isConnected) return false;
        sendMessage("subscribe", "[" + WAMP_SUBSCRIBE + ", " + tag + ", " + gson.toJson(options) + ", \"" + subtitle + "\"]");
        return true;
    }
    
    protected boolean unsubscribe(long tag, long subid)
    {
        if(!hasWelcome || !isConnected) return false;
        // The mapping goes before any reply arrives, so procEvent drops events still arriving for
        // this subscription.
        synchronized(eventList) {
            eventList.delete(subid);
        }
        sendMessage("unsubscribe", "[" + WAMP_UNSUBSCRIBE + ", " + tag + ", " + subid + "]");
        return true;
    }
    
    /**
     * Linear scan for the first subscription whose request tag equals the given tag; returns null
     * when none is confirmed or it was removed.
     */
    protected Long getSubscriptId(long tag) {
        synchronized(eventList) {
            for(int i=0; i<eventList.size(); i++) {
                long l = eventList.valueAt(i);
                if(l == tag)
                    return eventList.keyAt(i);
            }
        }
        return null;
    }
    
    public final boolean isRunning() {
        return isRunning;
    }
    public final boolean isConnected() {
        return isConnected;
    }
    public final boolean hasWelcome() {
        return hasWelcome;
    }
    
  //<editor-fold defaultstate="collapsed" desc="private methods">
    /**
     * The basic websocket mainstream.
     */
   
    private final WebSocketListener listener = new WebSocketListener() {
        // isConnected is set even after stop so it mirrors the socket, but HELLO is sent only
        // while running.
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            isConnected = true;
            if(!isRunning) {
                Log.e(TAG, "receive open event after close!?");
                return;
            }
            sayHello();
        }
        
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Logs at most the first ten characters.
            Log.d(TAG, "onMessage 1: " + text.substring(0, Math.min(text.length(), 10)) + "...");
            if(!isRunning) return;
            JsonElement jsons[] = parseResponse(text);
            if(jsons != null) {
                try {
                    // Indexes follow the WAMP layouts, e.g. ERROR is [8, type, request, details,
                    // error, args?] and EVENT is [36, subscription, publication, details, args?,
                    // kwargs?]. A frame too short for its type throws and is reported as a data
                    // error; unknown types are ignored.
                    switch(event) {
                        case WAMP_WELCOME      :
                            procWelcome   (jsons[1]);
                            break;
                        case WAMP_ERROR        :
                            procError     (jsons[1],
                                           jsons[2],
                                           jsons[3],
                                           jsons[4],
                                           (jsons.length > 5 ? jsons[5] : null));
                            break;
                        case WAMP_UNSUBSCRIBED :
                            procUnsubscribed(jsons[1]);
                            break;
                        case WAMP_SUBSCRIBED   :
                            procSubscribed(jsons[1],
                                           jsons[2]);
                            break;
                        case WAMP_EVENT        :
                            procEvent     (jsons[1],
                                           jsons[2],
                                           jsons[3],
                                           (jsons.length > 4 ? jsons[4] : null),
                                           (jsons.length > 5 ? jsons[5] : null) );
                            break;
                        case WAMP_ABORT        :
                        case WAMP_GOODBYE      :
                            procAbort     (jsons[1],
                                           jsons[2]);
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null)
                        callback.onError(WAMP_ERROR_DATA, 0, "gson data proc failed");
                }
            } else {
                if (callback != null)
                    callback.onError(WAMP_ERROR_DATA, 0, "gson parsing failed");
            }
        }
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are not decoded and are reported as data errors.
            Log.d(TAG, "onMessage 2: " + bytes.hex().substring(0, Math.min(bytes.size() * 2, 12)) + "...");
            if(!isRunning) return;
            if(callback != null)
                callback.onError(WAMP_ERROR_DATA, 0, "binary data!");
        }
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Reports the loss only while running, so a close caused by stop stays silent.
            isConnected = false;
            if(isRunning && callback != null) {
                callback.onAbort(WAMP_ERROR_PEER, "WebSocket connection lost.");
            }
        }
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Follows the same rule as onClosing; the throwable's message becomes the abort
            // message.
            isConnected = false;
            if(!isRunning) return;
            Log.i(TAG, "onFailure: " + (response == null ? "null" : response.message()) + " (" + t.getMessage() + ")");
            if (callback != null)
                callback.onAbort(WAMP_ERROR_NETWORK, t.getMessage());
        }
    };
    
    /**
     * SUBSCRIBED is [33, request, subscription]; the pair is stored so that later events and
     * unsubscribe can find it. Bad ids are reported with the request id if it was read, else 0.
     */
    private void procSubscribed(JsonElement elemRequest,
                                JsonElement elemSubscription)
    {
        Long request = null;
        try {
            request = gson.fromJson(elemRequest, Long.class);
            Long subscription = gson.fromJson(elemSubscription, Long.class);
            synchronized(eventList) {
                eventList.put( subscription, request );
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onError(WAMP_ERROR_SUBSCRIBE, request != null ? request : 0, "illegal subscribed data");
            }
        }
    }
    
    private void procUnsubscribed(JsonElement elemRequest) {
    }
    
    /**
     * Subclasses turn an event's keyword arguments into T; it may return null, and procEvent
     * catches any exception and passes null on.
     */
    protected abstract T parseData(final Gson gson, final Map<String, JsonElement> map);
    
    /**
     * Drops events for subscriptions not in eventList. Keyword arguments are copied into a map for
     * parseData; without them, or if parsing throws, onReport still receives null as the value.
     */
    private void procEvent(JsonElement elemSubscription,
                           JsonElement elemPublication,
                                JsonElement elemDetails,
                                JsonElement argumentList,
                                JsonElement argumentKwList)
    {
        try {
            Long subscription = gson.fromJson( elemSubscription, Long.class );
            Long publication = gson.fromJson( elemPublication, Long.class );
            Long requestId = null;
            synchronized(eventList) {
                requestId = eventList.get(subscription);
            }
            if(requestId == null) return;
            if(argumentKwList != null) {
                Map<String, JsonElement> map = null;
                T            result = null;
                try
                {
                    map    = new HashMap<>();
                    for(Map.Entry<String, JsonElement> e : argumentKwList.getAsJsonObject().entrySet()) {
                        map.put(e.getKey(), e.getValue());
                    }
                    result = parseData(gson, map);
                }catch(Exception ex) { ex.printStackTrace(); }
                if (callback != null)
                    callback.onReport(subscription, publication, result);
            }
            else {
                if (callback != null)
                    callback.onReport(subscription, publication, null);
            } 
            return;
        }   catch (Exception ex) {ex.printStackTrace();}
    }
    
    /**
     * Only errors for SUBSCRIBE and UNSUBSCRIBE reach the callback, carrying the request id and
     * the error URI as message; other types are just logged.
     */
    private void procError(JsonElement elemMsgType,
                           JsonElement elemRequest,
                                JsonElement elemDetail,
                                JsonElement errUri,
                                JsonElement elemArgument)
    {
        try {
            Long msgType = gson.fromJson(elemMsgType, Long.class);
            if(msgType == WAMP_SUBSCRIBE) {
                Long id = gson.fromJson(elemRequest, Long.class);
                String err = gson.fromJson(errUri, String.class);
                if( callback != null )
                    callback.onError(WAMP_ERROR_SUBSCRIBE, id, err);
            } else if(msgType == WAMP_UNSUBSCRIBE) {
                Long id = gson.fromJson(elemRequest, Long.class);
                String err = gson.fromJson(errUri, String.class);
                if( callback != null )
                    callback.onError(WAMP_ERROR_UNSUBSCRIBE, id, err);
            } else {
                Log.e(TAG, "unsupported error tag: " + msgType);    
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops the message without notice when there is no socket.
     */
    private void sendMessage(String tag, String message) {
        if(socket != null) {
            if(DUMP_PACKET) Log.d(TAG, tag + ":" + message);
            socket.send( message );
        }
    }
    
        
    /**
     * HELLO announces only the subscriber role for the fixed realm.
     */
    private void sayHello() {
        sendMessage("hello", "[" + WAMP_HELLO + ", \"" + WAMP_REALM + "\", {\"roles\" : {\"subscriber\" : {}}}]");
    }
    /**
     * Ends the session locally first by clearing subscriptions, then sends ABORT only if the
     * socket is still open.
     */
    private void sayAbort() {
        hasWelcome = false;
        synchronized(eventList) {
            eventList.clear();
        }
        if(isConnected)
            sendMessage("abort", "[" + WAMP_ABORT + ", {}, \"wamp.close.close_realm\"]");
    }
  //</editor-fold>
    
    protected abstract class SubscribeOptions {}
}
