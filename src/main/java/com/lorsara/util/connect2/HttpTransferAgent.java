/*
 * Sends HTTP requests on behalf of TransferAgent requests and tracks their outcome. requestHttp
 * wraps the caller's settings in an HttpTransferRequest, merges headers and starts an HttpHandler
 * through continueHttpRequest. The handler reports back through notifyHTTPResponse, which either
 * re-issues the request on a 301/302 redirect or sets the result flags. The query methods read
 * those flags and assume requestHttp has already set r.request. The taskOn flag is shared state:
 * release() clears it, after which no new sends start and every request reads as canceled.
 */
package com.lorsara.util.connect2;

import com.lorsara.util.LOG;
import com.lorsara.util.connect2.TransferAgent.TransferRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpTransferAgent implements HttpListener {
	
	private static final String TAG = "HttpTransferAgent";
    

    /**
     * Per-send state: fixed settings from requestHttp, plus status, body and flags that
     * notifyHTTPResponse writes and the query methods read.
     */
    static class HttpTransferRequest
    {
    	public int statusCode = 0;
    	public String statusMsg = null;
    	public long txBytes = 0;

    	public String httpResponse = "";
    	public boolean responseReceived = false;
    	public boolean responseAborted = false;
    	public boolean requestOn = true;
    	
    	public TransferRequest coworkRequest = null;
    	
    	public HttpHandler handler = null;
    	
    	public final int networkType;
    	public final int sockTimeout;
    	public final int connTimeout;
    	public final String requestData;
    	public final String[] requestUrls;
    	public String[] resultUrls;
    	public final String targetUrls;
    	public final boolean isUpload;
    	public final boolean abortContentLength;
    	
		public HttpTransferRequest(int netType, int sockTimeout, int connTimeout, String data, String url, String subUrl, boolean isUpload, boolean abortContentLength)
		{
			this.networkType = netType;
			this.sockTimeout = sockTimeout;
			this.connTimeout = connTimeout;
			this.requestData = data;
			requestUrls = parseUrlStr4((url != null)?url:"", subUrl);
			resultUrls = new String[]{requestUrls[0], requestUrls[1], requestUrls[2], requestUrls[3]};
			targetUrls = concatUrlStr4(resultUrls);
			this.isUpload = isUpload;
			this.abortContentLength = abortContentLength;
		}

    }
    
	private final TransferAgent mTransferAgent;
	
    /**
     * Used in place of any negative socket or connect timeout passed to requestHttp.
     */
    int defaultSockTimeout = 12000; // mSecond
	int defaultConnTimeout = 8000; // mSecond
	
	/**
	 * Iteration always holds this list's own lock: in the type queries and in release().
	 */
	final ArrayList<TransferRequest> mRequestList = new ArrayList<TransferRequest>();

    final HashMap<String, String> mHttpHeaders = new HashMap<String, String>();

    /**
     * Once release() sets this false it is never set true again here, so later sends are refused
     * and isCanceled reports true for every request.
     */
    boolean taskOn = true;
    
    HttpTransferAgent(TransferAgent agent)
    {
    	this.mTransferAgent = agent;
    }
    
	/**
	 * Keeps list order and duplicates; a null requestType is added as null.
	 */
	String[] getRequestTypes()
	{
		ArrayList<String> types = new ArrayList<String>();
		synchronized (mRequestList)
		{
			for ( TransferRequest r : mRequestList )
			{
				if ( !r.isCanceled() )
					types.add(r.requestType);
			}
		}
		return types.toArray(new String[0]);
	}
	
    /**
     * An empty requestType matches every live request, and a non-null one matches requests with an
     * equal type. A null requestType matches only requests whose own type is null.
     */
    final TransferRequest[] getRequests(String requestType)
    {
    	ArrayList<TransferRequest> matches = new ArrayList<TransferRequest>();
    	synchronized (mRequestList)
    	{
    		for ( TransferRequest r : mRequestList )
    		{
    			if ( r.isCanceled() )
    				continue;
    			if ( requestType != null && (requestType.isEmpty() || (r.requestType != null && r.requestType.equals(requestType))) || 
    					requestType == null && r.requestType == null )
    				matches.add(r);
    		}
    	}
    	return matches.toArray(new TransferRequest[0]);
    }
    
    /**
     * Returns whether responseReceived is set by the time the send returns. Timeouts below zero
     * fall back to the agent defaults.
     */
    final boolean requestHttp(TransferRequest request,
					    		boolean useDefaultHeaders, 
								int networkType, String url, String subUrl,
								boolean isUpload, 
								String data, 
								int sockTimeout, 
								int connTimeout, 
								Map<String, String> headers, boolean abortContentLength) throws ApiException
    {
		if ( !taskOn )
		{
			LOG.w(TAG, "cannot send request in exiting, op ignored.");
			return false;
		}
		
		HttpTransferRequest newrequest = new HttpTransferRequest(networkType, (sockTimeout >= 0)?sockTimeout:defaultSockTimeout, (connTimeout >= 0)?connTimeout:defaultConnTimeout, data, url, subUrl, isUpload, abortContentLength);

		// Attached before any waiting so that cancelHttpRequest can find this request and clear
		// requestOn during the fake-mode loop.
		request.request = newrequest;

    	// Fake mode polls every 50 ms until the tick total reaches mFakeDelay, then takes the fake
    	// result. Example: a delay of 120 skips ticks 1 and 2 (50 and 100 ms) and answers on tick
    	// 3. The loop ends early on interrupt, cancel or release.
    	if ( TransferAgent.withFakeResults )
    	{
    		int tick = 0;
    		while ( !request.request.responseReceived && request.request.requestOn && taskOn )
    		{
    			try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					LOG.printStackTrace(TAG, e);
					break;
				}
    			tick++;
    			if ( tick * 50 < TransferAgent.mFakeDelay )
    	    	{
					if ( request.isCanceled() )
						break;
					continue;
    	    	}
    			if ( HttpConnectorBase.DEBUG )
    				LOG.d(TAG, "notify HTTP fake response");
    			newrequest.httpResponse = TransferAgent.getFakeResult(request.signature);
				if ( HttpConnectorBase.DEBUG_RX )
					LOG.d(TAG, "get fake response: "+newrequest.httpResponse);
				request.request.responseReceived = true;
    			break;
    		}
    		
    		return request.request.responseReceived;
    	}
		
		// This check comes after the fake branch, so fake mode runs even without a URL.
		if ( url == null || url.isEmpty() )
		{
			LOG.w(TAG, "sendHttpRequest with null URL!");
			return false;
		}
		
		Map<String, String> concatHeaders = new HashMap<String, String>();
		if ( !useDefaultHeaders )
		{
			for ( String k : mHttpHeaders.keySet() )
				concatHeaders.put(k, mHttpHeaders.get(k));
		}
		// Caller headers replace existing keys that match case-insensitively, so "content-type"
		// from the caller removes a merged "Content-Type".
		if ( headers != null )
		{
			for ( String k : headers.keySet() )
			{
				List<String> duplicates = getHeaderKeys(concatHeaders, k);
				if ( duplicates != null )
				{
					for ( String dup : duplicates )
						concatHeaders.remove(dup);
				}
				concatHeaders.put(k, headers.get(k));
			}
		}
		
		if ( isUpload )
		{
			List<String> cts = getHeaderKeys(concatHeaders, "Content-Type");
			if ( cts != null )
			{
				for ( String c : cts )
					concatHeaders.remove(c);
			}
			List<String> accepts = getHeaderKeys(concatHeaders, "accept");
			if ( accepts != null )
			{
				for ( String c : accepts )
					concatHeaders.remove(c);
			}
		}
		// With a body, Content-Type defaults to JSON, or to multipart for uploads. Without a body,
		// any Content-Type is removed.
		if ( data != null )
		{
			if ( getHeaderKeys(concatHeaders, "Content-Type") == null )
				concatHeaders.put("Content-Type", isUpload?"multipart/form-data; boundary="+"-----sun-of-the-beach-----":"application/json");
		}
		else
		{
			List<String> cts = getHeaderKeys(concatHeaders, "Content-Type");
			if ( cts != null )
			{
				for ( String c : cts )
					concatHeaders.remove(c);
			}
		}

		if ( getHeaderKeys(concatHeaders, "accept") == null )
			concatHeaders.put("accept", "*/*");
		
		String targetUrl = concatUrlStr4(newrequest.resultUrls);
		if ( HttpConnectorBase.DEBUG )
			LOG.d(TAG, "sendHttpRequest URL="+targetUrl);

		// The returned string is ignored. The result is read from responseReceived, which
		// notifyHTTPResponse sets.
		continueHttpRequest(request, concatHeaders);
		
		return request.request.responseReceived;
	}
    
    /**
     * Used for both the first send and each redirect. It adds the agent User-Agent when no case
     * variant is present. It stores the new handler in request.request.handler so that
     * cancellation aborts the current connection. Any exception is logged and null is returned.
     */
    private final String continueHttpRequest(TransferRequest request, Map<String,String> concatHeaders)
    {
		if ( !taskOn || !request.request.requestOn )
			return null;

		if ( concatHeaders == null )
			concatHeaders = new HashMap<String, String>();
		if ( TransferAgent.mUserAgent != null )
		{
			if ( getHeaderKeys(concatHeaders, "User-Agent") == null )
					concatHeaders.put("User-Agent", TransferAgent.mUserAgent);
		}
		HttpHandler handler = new HttpHandler(request, concatHeaders);
		handler.addHttpListener(this);
		
		request.request.handler = handler;
		
		try
		{
			return handler.sendRequest2(mTransferAgent.connectionPicker);
		}
		catch ( Exception e )
		{
			LOG.printStackTrace(TAG, e);
			return null;
		}
    }
    
    /**
     * Returns every key equal to compare ignoring case, or null (not an empty list) when none
     * match, so callers test for null.
     */
    private static final List<String> getHeaderKeys(Map<String,String> map, String compare)
    {
    	List<String> ks = null;
    	for ( String k : map.keySet() )
    	{
    		if ( k.equalsIgnoreCase(compare) )
    		{
    			if ( ks == null )
    				ks = new ArrayList<String>();
    			ks.add(k);
    		}
    	}
    	return ks;
    }
    
    /**
     * taskOn is cleared before the loop, so requests cannot start new sends while the listed ones
     * are being aborted.
     */
    void release()
    {
    	taskOn = false;
    	synchronized (mRequestList)
    	{
    		for ( TransferRequest r : mRequestList )
    		{
    			cancelHttpRequest(r);
    		}
    	}
    }
    
	/**
	 * Deferred cancel: the signature is recorded in blacktags, but only for requests whose
	 * requestType is null.
	 */
	final void cancelHttpRequest(TransferRequest r, String signature)
	{
		if ( r.requestType != null )
			return;
		LOG.d(TAG, "HTTP request ("+signature+") cancels later.");
		r.blacktags.add(signature);
	}
    
    /**
     * True when blacktags contains the request's own type; requests with a null type never match.
     */
    final boolean isTagCanceled(TransferRequest r)
    {
		if ( r.requestType == null )
			return false;
		for ( String tag : r.blacktags )
			if ( tag.equals(r.requestType) )
				return true;
		return false;
	}
    
	/**
	 * Aborts the live handler of this request and of its cowork request, then clears requestOn so
	 * that notifyHTTPResponse ignores late callbacks. A repeat call does no further aborts because
	 * requestOn is already false.
	 */
	final void cancelHttpRequest(TransferRequest r)
	{
		r.cancel();
		if ( r.request != null )
		{
			if ( r.request.requestOn )
			{
				LOG.d(TAG, "HTTP request ("+r.requestType+") cancels now.");
				final HttpHandler h = r.request.handler;
				if ( h != null )
					h.abort();
				r.request.requestOn = false;
			}
		
			if ( r.request.coworkRequest != null )
			{
				r.request.coworkRequest.cancel();
				if ( r.request.coworkRequest.request != null && r.request.coworkRequest.request.requestOn )
				{
					LOG.d(TAG, "HTTP co-request ("+r.request.coworkRequest.requestType+") cancels now.");
					final HttpHandler h = r.request.coworkRequest.request.handler;
					if ( h != null )
						h.abort();
					r.request.coworkRequest.request.requestOn = false;
				}
			}
		}
	}
	
	final boolean isRequesting(TransferRequest r)
	{
		return taskOn && r.request.requestOn;
	}
	 
	final boolean responseReceived(TransferRequest r)
	{
		return r.request.responseReceived;
	}
	
	final boolean responseAborted(TransferRequest r)
	{
		return r.request.responseAborted;
	}
	
	final boolean isCanceled(TransferRequest r)
	{
		if ( !taskOn )
			return true;
		return r.isCanceled();
	}
	
	/**
	 * Returns "" unless there are exactly four parts. The "://" and ":" separators are added only
	 * when the protocol or port is non-empty. Example: {"", "host", "", "/x"} gives "host/x".
	 */
	private final static String concatUrlStr4(String[] urlStrs4)
	{
		if ( urlStrs4.length != 4 )
			return "";
		String urlStr = "";
		if ( !urlStrs4[0].isEmpty() )
			urlStr += urlStrs4[0]+"://";
		urlStr += urlStrs4[1];
		if ( !urlStrs4[2].isEmpty() )
			urlStr += ":"+urlStrs4[2];
		if ( !urlStrs4[3].isEmpty() )
			urlStr += urlStrs4[3];
		return urlStr;
	}
	
	/**
	 * Copies parts of from only into slots of to that are empty. This lets a relative redirect
	 * keep the earlier protocol, host and port: "/new" parses to {"", "", "", "/new"} and becomes
	 * {"http","host","80","/new"}.
	 */
	private static void fillUrlStr4(String[] from, String[] to)
	{
		if ( from.length != 4 )
			return;
		if ( to.length != 4 )
			return;
		if ( to[0].isEmpty() && !from[0].isEmpty() )
			to[0] = from[0];
		if ( to[1].isEmpty() && !from[1].isEmpty() )
			to[1] = from[1];
		if ( to[2].isEmpty() && !from[2].isEmpty() )
			to[2] = from[2];
		if ( to[3].isEmpty() && !from[3].isEmpty() )
			to[3] = from[3];
	}
	
	static String[] parseUrlStr4(String urlStr)
	{
		return parseUrlStr4(urlStr, null);
	}
	
	private static Pattern ipv6Pattern;

	private static String[] parseUrlStr4(String urlStr, String subUrl)
	{
		if ( urlStr == null )
			return null;
		String protocol = "";
		String[] medium = urlStr.split("://");
		if ( medium.length == 2 )
			protocol = medium[0];
		medium = medium.length == 2?medium[1].split("/"):urlStr.split("/");
		String ip = "";
		String port = "";
		if ( ipv6Pattern == null )
			ipv6Pattern = Pattern.compile("\\[.*\\]");
		Matcher matcher = ipv6Pattern.matcher(medium[0]);
		if ( matcher.find() )
		{
			ip = matcher.group(0);
		}
		else
		{
			if ( isIpv6Host(medium[0]) )
				ip = medium[0];
		}
		String pattern = ip;
		// The -1 limit keeps trailing empty pieces, so "host:" yields port "".
		String[] ipPort = medium[0].substring(pattern.length()).split(":", -1);
		if ( ipPort.length == 2 )
			port = ipPort[1];
		// Unless exactly one colon follows the matched host, the whole first segment becomes the
		// host and the port stays empty.
		if ( ipPort.length != 2 )
			ip = medium[0]; // host will be 'ip' in str[] result.
		else if ( ip.isEmpty() )
			ip = ipPort[0];
		String path = "";
		if ( subUrl == null || subUrl.isEmpty() )
		{
			subUrl = "/";
			for ( int i = 1; i < medium.length; i++ )
			{
				if ( i > 1 )
					subUrl += "/";
				subUrl += medium[i];
			}
		}
		else
		{
			if ( !subUrl.startsWith("/") )
				subUrl = "/"+subUrl;
		}
		path = ""+subUrl;
		return new String[]{protocol, ip, port, path};
	}
	
	/**
	 * The scheme and path are stripped first. Example: "host:80" splits on ":" into two pieces and
	 * gives false, while "fe80::1" splits on "::" into two pieces and gives true.
	 */
	static final boolean isIpv6Host(String host)
	{
		if ( host == null )
			return false;
		if ( host.isEmpty() )
			return false;
		String[] mediums = host.split("://");
		String[] parts = mediums[(mediums.length>1)?1:0].split("/");
		String hostParts = parts[0];
		String[] match = hostParts.split("::");
		if ( match.length > 1 )
			return true;
		String[] seps = hostParts.split(":");
		return seps.length > 2;
	}

	/**
	 * Status is recorded only when the status message is non-empty. A 301 or 302 reads the first
	 * Location header, merges it into resultUrls and re-sends with the handler's headers, leaving
	 * requestOn set. Otherwise, failure or a null body sets responseAborted. Success records
	 * uploaded bytes for uploads and sets responseReceived with requestOn cleared.
	 */
	@Override
	public void notifyHTTPResponse(HttpHandler that, TransferRequest request)
	{
		try
		{
			if ( !request.request.requestOn )
			{
				if ( HttpConnectorBase.DEBUG )
					LOG.e(TAG, "notify from canceled request: "+ that.getURL() + " ("+request.requestType+")");
				return;
			}
			
			request.request.httpResponse = that.getResponse();

			String resMsg = that.getHttpResMsg();
	        if ( resMsg != null && resMsg.length() != 0 )
	        {
			request.request.statusCode = that.getHttpResCode();
			request.request.statusMsg = that.getHttpResMsg();
			if ( request.request.statusCode == 301 || request.request.statusCode == 302 )
			{
				String locationUrl = that.getHttpResHeader().get("Location").get(0);
				if ( HttpConnectorBase.DEBUG )
				{
					LOG.i(TAG, "Redirect "+that.getURL() + " >> "+locationUrl);
				}
				final String[] locationUrlStrs4 = parseUrlStr4(locationUrl);
				fillUrlStr4(request.request.resultUrls, locationUrlStrs4);
				request.request.resultUrls = locationUrlStrs4;
				final String newUrl = concatUrlStr4(request.request.resultUrls);
				if ( HttpConnectorBase.DEBUG )
					LOG.i(TAG, "Redirect to: "+newUrl);
				continueHttpRequest(request, that.getHeader());
				return;
			}
	        }
			
			if ( that.isFailed() )
			{
				request.request.responseAborted = true;
				return;
			}
			
			if ( request.request.httpResponse == null )
			{
				request.request.responseAborted = true;
				return;
			}
			
			if ( request.request.isUpload )
				request.request.txBytes = that.getUploadedBytes();
			
			request.request.responseReceived = true;
			request.request.requestOn = false;
		}
		catch ( Exception e )
		{
			LOG.printStackTrace(TAG, e);
		}
	}

}
