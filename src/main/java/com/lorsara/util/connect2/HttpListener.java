package com.lorsara.util.connect2;

/**
 * This is the interface for receive HTTP callbacks asynchronously.
 *
 */
interface HttpListener
{
    void notifyHTTPResponse(HttpHandler sender, TransferAgent.TransferRequest request);
}
