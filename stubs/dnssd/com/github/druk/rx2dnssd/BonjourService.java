/*
 * Stand-in for the DNSSD library's com.github.druk.rx2dnssd, which no registry serves: only what
 * the app calls, built on the com.github.druk.dnssd stand-in.
 */
package com.github.druk.rx2dnssd;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.Map;

/**
 * One browse result. Host name, port and TXT entries are set once it is resolved, the IPv4
 * address once that is queried; each step gives a new object.
 */
public class BonjourService {
    final int flags;
    final int ifIndex;
    final String serviceName;
    final String regType;
    final String domain;
    final boolean lost;
    final String hostname;
    final int port;
    final Map<String, String> txtRecords;
    final Inet4Address inet4Address;

    BonjourService(int flags, int ifIndex, String serviceName, String regType, String domain, boolean lost,
                   String hostname, int port, Map<String, String> txtRecords, Inet4Address inet4Address) {
        this.flags = flags;
        this.ifIndex = ifIndex;
        this.serviceName = serviceName;
        this.regType = regType;
        this.domain = domain;
        this.lost = lost;
        this.hostname = hostname;
        this.port = port;
        this.txtRecords = txtRecords;
        this.inet4Address = inet4Address;
    }

    BonjourService resolved(String hostname, int port, Map<String, String> txtRecords) {
        return new BonjourService(flags, ifIndex, serviceName, regType, domain, lost, hostname, port, txtRecords, inet4Address);
    }

    BonjourService withAddress(Inet4Address address) {
        return new BonjourService(flags, ifIndex, serviceName, regType, domain, lost, hostname, port, txtRecords, address);
    }

    public boolean isLost() {
        return lost;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    /**
     * Empty until resolved.
     */
    public Map<String, String> getTxtRecords() {
        return txtRecords == null ? Collections.<String, String>emptyMap() : txtRecords;
    }

    public Inet4Address getInet4Address() {
        return inet4Address;
    }

    @Override
    public String toString() {
        return "BonjourService{name='" + serviceName + "', regType='" + regType + "', domain='" + domain
                + "', lost=" + lost + ", hostname='" + hostname + "', port=" + port
                + ", address=" + inet4Address + ", txt=" + txtRecords + '}';
    }
}
