/*
 * Subscribes to ping results through the WAMP websocket base class and turns each event's keyword
 * arguments into a PingResult. A caller runs start, waits for onOpen, then subscribes with target,
 * packet size, count and interval; unsubscribe uses the subscription id stored when the server
 * confirmed the request.
 */
package connect;

import com.Melberel.EnJet.storage.PingResult;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import javax.net.SocketFactory;

public class PingMonitor extends WebSocketHandler<PingResult>
{
    private static final String TAG   = "PingMonitor";
    
    /**
     * Returns false, sending nothing, until the session is welcomed and the socket is open; true
     * only means the request was sent.
     */
    public boolean subscribe(String ipaddr, int pktsz, int num, int intv) {
        return super.subscribe(SUBSCRIBE_TITLE_PING, SUBSCRIBE_TAG_PING, new PingOption(ipaddr, pktsz, num, intv));
    }
    public boolean unsubscribe() {
        Long subid = super.getSubscriptId(SUBSCRIBE_TAG_PING);
        // No recorded subscription for the ping tag means there is nothing to cancel, so success
        // is reported.
        return (subid != null) ? super.unsubscribe(SUBSCRIBE_TAG_PING, subid) : true;
    }
    
    public boolean start(SocketFactory sf, String ip, int port, WebsocketEventListener<PingResult> cb) {
        return super.start(sf, ip, port, cb);
    }
    public void stop() {
        super.stop();
    }
    
    /**
     * A missing key yields a null element and a wrong JSON type throws, so either case returns
     * null, and that null still reaches onReport.
     */
    protected PingResult parseData(final Gson gson, final Map<String, JsonElement> map) {
        try { //missing or malformed fields end up in the catch below
            int   seq     = map.get("seq").getAsInt();
            String ip     = map.get("ip").getAsString();
            String ttls   = map.get("ttl").getAsString();
            String pktszs = map.get("packet_size").getAsString();
            String times  = map.get("time").getAsString();
            // One-element arrays serve as out parameters for convertResult; because each starts at
            // zero, a failed parse leaves zero.
            int[] ttl     = new int[]{0};
            int[] pktsz   = new int[]{0};
            float[] time  = new float[]{0f};
            
            convertResult(ttls,   ttl,
                          pktszs, pktsz,
                          times,  time);
            return new PingResult(seq,
                                  ip,
                                  ttl[0],
                                  pktsz[0],
                                  time[0]);
            
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Each string is parsed on its own, so one bad field spares the others: "64", "abc" and "1.5"
     * give 64, 0 and 1.5f.
     */
    private void convertResult(String ttl, int[] rTtl, String pktsz, int[] rSz, String time, float[] rTime) {
        try {rTtl [0] = Integer.parseInt(ttl);  } catch(Exception ex) {}
        try {rSz  [0] = Integer.parseInt(pktsz);} catch(Exception ex) {}
        try {rTime[0] = Float.parseFloat(time);} catch(Exception ex) {}
    }
    
  //<editor-fold defaultstate="collapsed" desc=" Pre-Definition ">
    protected class PingOption extends SubscribeOptions {
        /**
         * Gson writes these fields by name as the options object of the subscribe message.
         */
        public PingOption(String ipaddr, int pktsz, int num, int interval) {
            super();
            this.dst_ip_addr = ipaddr;
            this.packet_size = pktsz;
            this.number_of_ping = num;
            this.interval = interval;
        }
        public final String dst_ip_addr  ;
        public final Integer packet_size  ;
        public final Integer number_of_ping;
        public final int interval         ;
    }
  //</editor-fold>
}
