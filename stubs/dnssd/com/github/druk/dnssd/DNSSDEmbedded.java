/*
 * Stand-in for the DNSSD library's com.github.druk.dnssd, which no registry serves: only what the
 * app calls, with the mDNS work done by JmDNS (org.jmdns:jmdns).
 */
package com.github.druk.dnssd;

import android.content.Context;

/**
 * DNS-SD run inside the app; its JmDNS closes stopTimerDelay ms after the last operation stops.
 */
public class DNSSDEmbedded extends DNSSD {
    public DNSSDEmbedded(Context context, long stopTimerDelay) {
        super(context, stopTimerDelay);
    }
}
