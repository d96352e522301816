/*
 * Runs the system ping and ping6 binaries as child processes against broadcast or multicast
 * targets and returns each line of their standard output. The IPv4 broadcast target is computed
 * from the Wi-Fi DHCP address and netmask. The volatile fields currentProcess and canceled are
 * shared between the thread running a ping and a thread calling abort. Once abort is called the
 * flag is never reset, so every later ping or ping6 on the same instance returns null.
 */
package com.Melberel.EnJet.utility;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;

public class PingBroadcast {
    private Context mContext;
    private static final String TAG = "PingBroadcast";
    private static final boolean DEBUG = false;

    private volatile Process currentProcess = null;
    private volatile boolean canceled = false;

    public PingBroadcast(Context context) {
        mContext = context;
    }

    /**
     * Returns null when the Wi-Fi service or its DHCP info is unavailable; the IOException comes
     * from InetAddress.getByAddress.
     */
    public InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if(null == wifi) { return null; }
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if(null == dhcp) { return null; }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // The lowest byte of the int becomes the first octet, matching the byte order in which
        // DhcpInfo packs the address.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Blocks until the process closes its output. Returns null when already aborted, when the
     * address is null or empty, when aborted while reading, or when starting or reading the
     * process throws.
     */
    public String[] ping(String address, int count) {
        if(canceled) { return null; }
        if(null == address) { return null; }
        if(address.isEmpty()) { return null; }

        String[] result = null;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Arguments passed separately so the address cannot add options of its own
            Process process = runtime.exec(new String[] {"/system/bin/ping", "-c", String.valueOf(count), "-b", address});
            currentProcess = process;
            // Checked after publishing the process, so an abort that ran just before
            // currentProcess was set still stops this process.
            if(canceled) { process.destroy(); return null; }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s;
            ArrayList<String> resultList = new ArrayList<String>();
            while ((s = reader.readLine()) != null) {
                // Returns without collecting output; the abort that set the flag has already
                // destroyed the process.
                if(canceled) { return null; }
                resultList.add(s);
            }
            result = resultList.toArray(new String[0]);
        } catch (Exception e) {
            Log.e(TAG, " failed to ping!\n" + e.getMessage());
        } finally {
            // When canceled, abort has already destroyed and cleared the process, so the cleanup
            // here runs only on normal completion or error.
            Process process = currentProcess;
            if(!canceled && null != process) {
                process.destroy();
                currentProcess = null;
            }
        }
        return result;
    }

    public String[] ping6(String iface, int count) {
        if(canceled) { return null; }
        if(null == iface) { return null; }
        if(iface.isEmpty()) { return null; }

        String[] result = null;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Arguments passed separately so the interface name cannot add options of its own
            Process process = runtime.exec(new String[] {"/system/bin/ping6", "-I", iface, "-c", String.valueOf(count), "-b", "ff02::1"});
            currentProcess = process;
            if(canceled) { process.destroy(); return null; }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s;
            ArrayList<String> resultList = new ArrayList<String>();
            while ((s = reader.readLine()) != null) {
                if(canceled) { return null; }
                resultList.add(s);
            }
            result = resultList.toArray(new String[0]);
        } catch (Exception e) {
            Log.e(TAG, " failed to ping!\n" + e.getMessage());
        } finally {
            Process process = currentProcess;
            if(!canceled && null != process) {
                process.destroy();
                currentProcess = null;
            }
        }
        return result;
    }

    /**
     * The flag is set before the process is destroyed, so a ping thread that sees its output end
     * also sees canceled and returns null instead of partial results.
     */
    public void abort() {
        canceled = true;
        Process process = currentProcess;
        if(null != process) {
            process.destroy();
            currentProcess = null;
        }
    }

    public boolean isAborted() {
        return canceled;
    }
}
