/*
 * Stand-in for the DNSSD library's com.github.druk.dnssd, which no registry serves: only what the
 * app calls, with the mDNS work done by JmDNS (org.jmdns:jmdns).
 */
package com.github.druk.dnssd;

import android.content.Context;

/**
 * The form used before Android 12. The stand-in runs JmDNS in the app here too, closed as soon as
 * the last operation stops.
 */
public class DNSSDBindable extends DNSSD {
    public DNSSDBindable(Context context) {
        super(context, 0);
    }
}
