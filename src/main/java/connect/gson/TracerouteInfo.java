/*
 * Carries raw traceroute console text in result. TracerouteResultSummary parses such text once, in
 * its constructor: the header line fills the target fields, and each later line becomes one route
 * entry. No parse failure escapes; it falls back to zero, null or a placeholder hop.
 */
package connect.gson;

import android.util.SparseArray;

import com.Melberel.EnJet.storage.TracerouteResult;

public class TracerouteInfo {
    public String result = null;

    public static class TracerouteResultSummary {
        public final String        targetName;
        public final String        targetIpAddress;
        public final int           maxHops;
        public final int           bytePerPacket;
        public final SparseArray<TracerouteResult> routes;
        public final String        headText;

        /**
         * Null input, empty input or a header with fewer than four tokens ends in the outer catch,
         * which gives headText "" and routes null. A target name that was parsed before the
         * failure is kept.
         */
        public TracerouteResultSummary(String consoleText) {
            String[] lines = null;
            String targetName       = null;
            String targetIpAddress  = null;
            int    maxHops          = 0;
            int    bytePerPacket    = 0;

            try {
                lines = consoleText.split("\\n");
                // traceroute to google.com (74.125.24.113), 30 hops max, 60 byte packets
                String[] firstLine = lines[0].split(" ");
                targetName = firstLine[2];
                targetIpAddress = firstLine[3];
                targetIpAddress = targetIpAddress.substring(1, targetIpAddress.length() - 2);
                try { maxHops        = Integer.parseInt(firstLine[4]); } catch(Exception ex){ }
                // A non-numeric size leaves 0. Any other failure, such as a header shorter than
                // eight tokens, nulls lines, so no routes are built even though the target fields
                // stay set.
                try { bytePerPacket  = Integer.parseInt(firstLine[7]); } catch(NumberFormatException ex) {
                } catch(Exception ex) { lines  = null; }
            }
            catch(Exception ex) {
                targetIpAddress = null;
                lines = null;
            }
            this.maxHops       = maxHops;
            this.bytePerPacket = bytePerPacket;
            this.targetName    = targetName;
            this.targetIpAddress= targetIpAddress;

            if (lines == null) {
                this.headText  = "";
                this.routes = null;
                return;
            }

            routes = new SparseArray<TracerouteResult>();
            headText = lines[0].trim();
            for(int i=1; i<lines.length; i++) {
                String ipAddress = null;
                int    deviceIdx = 0;
                float  hopTime   = 0f;
                TracerouteResult.TimeUnit timeUnit = TracerouteResult.TimeUnit.UNKNOWN;
                String[] tokens = lines[i].trim().split("\\s+");
                try {
                    deviceIdx = Integer.parseInt(tokens[0]);
                    ipAddress = tokens[1];
                    hopTime   = Float.parseFloat(tokens[2]);
                    timeUnit = tokens[3].equalsIgnoreCase("ms")? TracerouteResult.TimeUnit.MSEC: TracerouteResult.TimeUnit.UNKNOWN;
                }
                catch (Exception ex) {
                    // A line that fails at any token, such as "4 * * *", is stored under its line
                    // index with address "*" and time 0. This replaces any hop number already
                    // parsed.
                    ipAddress = "*";
                    deviceIdx = i;
                    hopTime   = 0f;
                    timeUnit  = TracerouteResult.TimeUnit.UNKNOWN;
                }
                // put overwrites an entry with the same key, so a repeated hop number keeps only
                // the last line.
                routes.put(deviceIdx, new TracerouteResult(ipAddress, hopTime, timeUnit));
            }
        }
    }
}
