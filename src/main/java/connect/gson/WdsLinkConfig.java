/*
 * Request body that pairs a cipher mode and passphrase with an array of WdsLinkNode peers. The
 * copy constructor creates a new node for each non-null peer.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AEnum;
import com.lorsara.util.connect2.gson.metadata.AFormat;

import connect.gson.metadata.GsonRules;

public class WdsLinkConfig extends ApiRequest {
    @AEnum(enumSet = GsonRules.CipherMode.class) public String security = null;
    /**
     * The pattern accepts 8 to 63 ASCII characters or exactly 64 hex digits. The field listens to
     * security matching ccmp.
     */
    @AClaim(listensTo = "security", matches = "ccmp")
    @AFormat(minLength = 8, maxLength = 64, pattern = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$") public String passphrase = null;
    public WdsLinkNode[] nawds = null;

    public static class WdsLinkNode {
        public Boolean enable = null;
        /**
         * Requires six uppercase hex octets separated by ':' or '-', and the second digit of the
         * first octet must be even. A multicast address such as 01:00:5E:00:00:01 therefore fails.
         */
        @AFormat(pattern = "^([0-9A-F][02468ACE][:-])([0-9A-F]{2}[:-]){4}([0-9A-F]{2})$") public String dev_mac_addr = null;

        public WdsLinkNode() { }
        public WdsLinkNode (WdsLinkNode obj) {
            enable = obj.enable;
            dev_mac_addr = obj.dev_mac_addr;
        }
    }

    public WdsLinkConfig() { }
    public WdsLinkConfig(WdsLinkConfig obj) {
        security = obj.security;
        passphrase = obj.passphrase;

        if (obj.nawds != null) {
            int idx = 0;

            nawds = new WdsLinkNode[obj.nawds.length];
            // idx advances even for null nodes, so a null entry leaves a null slot and the copy
            // keeps the original length and order.
            for (WdsLinkNode node : obj.nawds) {
                if (node != null) {
                    nawds[idx] = new WdsLinkNode (node);
                }
                idx++;
            }
        }
    }
}
