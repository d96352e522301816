/*
 * Stand-in for the DNSSD library's com.github.druk.dnssd, which no registry serves: only what the
 * app calls, with the mDNS work done by JmDNS (org.jmdns:jmdns).
 */
package com.github.druk.dnssd;

/**
 * A running browse, resolve or query. After stop() its listener hears nothing more.
 */
public interface DNSSDService {
    void stop();
}
