/*
 * Holds a raw lookup result, which NslookupResult parses line by line into the server, the
 * looked-up name and their address lists. Labels come from the localized R.string.Address text, so
 * parsing needs an Android Context.
 */
package connect.gson;

import android.content.Context;

import com.Melberel.EnJet.R;

import java.util.ArrayList;
import java.util.List;

public class NslookupInfo {
    public String result = null;

    public static class NslookupResult {
        public final String server;
        public final String name;
        public final List<String[]> serverAddresses;
        public final List<String[]> addresses;
        public final String server_name;
        public final ArrayList<String> address_name;

        public NslookupResult(Context mContext, String res){
            String[] dataString = res.split("\\n+");

            String server = null;
            String result_name = null;
            ArrayList<String[]> serverAddresses = new ArrayList<>();
            ArrayList<String[]> addresses = new ArrayList<>();
            String serverName = null;
            ArrayList<String> addressName = new ArrayList<>();
            Boolean isServer = null;

            // Address lines belong to the server or to the looked-up name, depending on the last header line seen
            for(String data: dataString) {
                try {
                    // A line made only of colons splits into an empty array, so tmp[0] throws and
                    // the catch skips that line.
                    String[] tmp = data.split(":");
                    if (tmp[0].startsWith("Server")) {
                        isServer = true;
                        // Reading from data past the first colon, not from tmp[1], keeps later
                        // colons intact, as in IPv6 values.
                        server = data.substring(tmp[0].length()+1).trim();
                    }
                    else if (tmp[0].startsWith("Name")) {
                        isServer = false;
                        result_name = data.substring(tmp[0].length()+1).trim();
                    }
                    else if (tmp[0].startsWith("Address")) {
                        // For "Address 1: x y" this yields ["x", "y"].
                        String[] addressParts = data.substring(tmp[0].length()+1).trim().split(" ");
                        if(isServer == null)
                            continue;
                        if (isServer) {
                            serverName = mContext.getString(R.string.Address);
                            serverAddresses.add(addressParts);
                        }
                        else {
                            addresses.add(addressParts);
                            // Keeps addressName parallel to addresses: "Address 1" becomes the
                            // localized word plus " 1".
                            addressName.add(tmp[0].replace("Address", mContext.getString(R.string.Address)));
                        }
                    }
                    else isServer = null;
                } catch (Exception e) {
                    continue;
                }
            }

            // Missing Server or Name lines leave server or name null. server_name stays null
            // unless a server address was read.
            this.server = server;
            this.name = result_name;
            this.serverAddresses = serverAddresses;
            this.addresses = addresses;
            this.server_name = serverName;
            this.address_name = addressName;
        }
    }
}
