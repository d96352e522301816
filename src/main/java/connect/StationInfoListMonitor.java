/*
 * Subscribes to periodic station lists through the WAMP websocket base class and decodes each
 * event into a map from radio type to that radio's stations. Subscribing needs a welcomed session,
 * and unsubscribe finds the subscription id stored when the server confirmed the request.
 */
package connect;

import com.Melberel.EnJet.storage.StationInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.metadata.GsonRules;

import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

public class StationInfoListMonitor extends WebSocketHandler< Map<GsonRules.WifiRadioType, StationInfo[]> >
{
    private static final String TAG   = "StationInfoListMonitor";
    
    /**
     * Any argument may be null; Gson leaves null fields out of the options object by default.
     */
    public boolean subscribe(Integer intv, Integer radio, Integer ssid) {
        return super.subscribe(SUBSCRIBE_TITLE_GETSTATIONLIST, SUBSCRIBE_TAG_GETSTATIONLIST, new StationInfoListOption(intv, radio, ssid));
    }
    /**
     * Without a recorded subscription there is nothing to cancel, so true is returned.
     */
    public boolean unsubscribe() {
        Long subid = super.getSubscriptId(SUBSCRIBE_TAG_GETSTATIONLIST);
        return (subid != null) ? super.unsubscribe(SUBSCRIBE_TAG_GETSTATIONLIST, subid) : true;
    }
    
    public boolean start(SocketFactory sf, String ip, int port, WebsocketEventListener<Map<GsonRules.WifiRadioType, StationInfo[]>> cb) {
        return super.start(sf, ip, port, cb);
    }
    public void stop() {
        super.stop();
    }
    
    //Each key of the input is a radio tag, each value the station list of that radio.
    protected Map<GsonRules.WifiRadioType, StationInfo[]> parseData(final Gson gson, final Map<String, JsonElement> map) {
        // Entries are handled one by one: an unrecognized radio tag or a value that isn't a
        // StationInfo array is logged and skipped. The map therefore holds only the good entries,
        // and it is empty, never null, when none are good.
        Map<GsonRules.WifiRadioType, StationInfo[]> result = new HashMap<>();
        for(Map.Entry<String, JsonElement> e : map.entrySet()) {
            try {
                GsonRules.WifiRadioType key = (GsonRules.WifiRadioType) AttributeValidator.RestEnum.fromTag(GsonRules.WifiRadioType.class, e.getKey());
                if(key != null)
                    result.put(key, gson.fromJson(e.getValue(), StationInfo[].class));
                else
                    throw new RuntimeException(TAG+"::parseData suffers null key!");
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
    
  //<editor-fold defaultstate="collapsed" desc=" Pre-Definition ">
    protected class StationInfoListOption extends SubscribeOptions {
        public StationInfoListOption(Integer intv, Integer r, Integer s) {
            super();
            this.interval = intv;
            this.radio    = r;
            this.ssid     = s;
        }
        public final Integer interval;
        public final Integer radio;
        public final Integer ssid;
    }
  //</editor-fold>
}
