/*
 * Stand-in for the DNSSD library's com.github.druk.dnssd, which no registry serves: only what the
 * app calls, with the mDNS work done by JmDNS (org.jmdns:jmdns).
 */
package com.github.druk.dnssd;

/**
 * A failed DNS-SD call. The code is a DNS-SD error number (negative, e.g. -65537 "unknown").
 */
public class DNSSDException extends Exception {
    private final int errorCode;

    public DNSSDException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
