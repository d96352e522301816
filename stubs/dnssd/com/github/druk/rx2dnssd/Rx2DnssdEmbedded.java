/*
 * Stand-in for the DNSSD library's com.github.druk.rx2dnssd, which no registry serves: only what
 * the app calls, built on the com.github.druk.dnssd stand-in.
 */
package com.github.druk.rx2dnssd;

import android.content.Context;

import com.github.druk.dnssd.DNSSDEmbedded;

public class Rx2DnssdEmbedded extends Rx2Dnssd {
    public Rx2DnssdEmbedded(Context context) {
        super(new DNSSDEmbedded(context, 0));
    }
}
