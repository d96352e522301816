/*
 * Stand-in for the DNSSD library's com.github.druk.dnssd, which no registry serves: only what the
 * app calls, with the mDNS work done by JmDNS (org.jmdns:jmdns).
 */
package com.github.druk.dnssd;

public interface BrowseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
