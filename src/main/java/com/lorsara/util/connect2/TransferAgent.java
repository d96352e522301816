package com.lorsara.util.connect2;

import com.lorsara.util.LOG;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

/**
 * Front for HttpTransferAgent. It forwards requests, headers, timeouts, queries and cancels to the
 * agent it creates, and it holds the static fake-result table shared by all instances.
 */
public final class TransferAgent {
	private static final String TAG = "TxAgent";
	
	/**
	 * Stays -2 until setNetworkType is called, and is passed unchanged as the connect type of
	 * every request.
	 */
	private int connectType = -2;
	private final HttpTransferAgent mHttpTransferAgent = new HttpTransferAgent(this);
	private final HttpConnectorBase mConnector;
	ConnectionPicker connectionPicker;
	
	final void insertTxRequest(TransferRequest req) {
		// Changes to the request list are made while holding the list's own lock, so they don't
		// race with other code that locks the same list.
		synchronized (mHttpTransferAgent.mRequestList) {
			mHttpTransferAgent.mRequestList.add(req);
		}
	}
	
	final void removeTxRequest(TransferRequest req) {
		synchronized (mHttpTransferAgent.mRequestList) {
			mHttpTransferAgent.mRequestList.remove(req);
		}
	}
	
	public TransferAgent(HttpConnectorBase connector, ConnectionPicker pkr) {
		mConnector = connector;
		connectionPicker = pkr;
	}
	
	public final void setNetworkType(int iType) {
		connectType = iType;
	}
	
	public HttpConnectorBase getConnector() {
		return mConnector;
	}
	
	public static class FakeResult {
		/** 
		 * request type (index 0) and subsequent arguments
		 */
		public final String[] arguments;
		/** 
		 * desired string to be returned when rules are hit
		 */
		public final String result;
		public FakeResult(final String[] args
				, final String result) {
			this.arguments = args;
			this.result = result;
		}
	}

	private static Map<String, FakeResult[]> mFakeResultMap;
	static int mFakeDelay;	// in millisecond
	static boolean withFakeResults;
	/** 
	 * Builds a fake response mapping for all requests matching any condition.
	 * Once defined, those matched will get a fake response from this definition.<br/>
	 <br/>
	 * A FakeResult array is used to describe a fixed results for certain App requests.
	 * When matches certain arguments in the same order array contains, the final result
	 * element is returned directly, no matter the real effect calling some API. See {@link
	 * FakeResult} for more details.
	 * 
	 * @param LUT a map using request type as keys, and values are the FakeResult array containing
	 * available results of the specific API. If equal to null, disables the fake mechanism and
	 * remove all FakeResult's.
	 * @param delay
	 * delay time in milliseconds that waits for deferring returning. if not positive,
	 * no delay is used.
	 */
	public static void setupFakeResults(final Map<String, FakeResult[]> LUT, int delay) {
		if (HttpConnectorBase.DEBUG) {
			LOG.d(TAG, (LUT == null ? "disable" : "enable") + " fake results.");
		}
		// Only a null map turns fakes off. An empty map keeps them on but matches nothing.
		withFakeResults = LUT != null;
		if (!withFakeResults) {
			if (mFakeResultMap != null) {
				mFakeResultMap.clear();
				mFakeResultMap = null;
			}
			return;
		}
		// Zero or negative delays are stored as 0, so -5 becomes 0.
		mFakeDelay = delay <= 0 ? 0 : delay;
		if (mFakeResultMap == null) {
			mFakeResultMap = new HashMap<String, FakeResult[]>();
		} else {
			// Each call replaces the whole table, and entries from an earlier call are dropped.
			// Later puts into LUT are not seen, but the FakeResult arrays are shared.
			mFakeResultMap.clear();
		}
		mFakeResultMap.putAll(LUT);
	}
	
	/** 
	 * check for best result and returns if exists
	 * 
	 * @param argus
	 * request type (index 0) followed by argument values; a FakeResult matches when each
	 * of its non-null arguments equals the value at the same position
	 * @return
	 * the result of the first matching FakeResult, or null if none matches
	 */
	static String getFakeResult(final String[] argus) {
		if (mFakeResultMap == null) {
			return null;
		}
		// The request type at index 0 picks the candidate rules.
		final FakeResult[] results = mFakeResultMap.get(argus[0]);
		if (results == null || results.length == 0) {
			return null;
		}

		if (argus == null) {
			return null;
		}

		/** whether arguments contains break condition */
		boolean shouldBreak;
		for (FakeResult r : results) {
			/** check each argument if matching category */
			shouldBreak = false;
			// Index 0 is skipped because the map key already matched it. Only positions present in
			// both arrays are compared. For example, rule {"t", null, "a"} matches {"t", "x", "a"}
			// and also {"t", "x"}. The first matching rule wins, so put specific rules before
			// broad ones.
			for (int i = 1; i < r.arguments.length && i < argus.length; ++i) {
				// A null argument in a rule matches any value at that position.
				if (r.arguments[i] == null || argus[i].equals(r.arguments[i])) {
					continue;
				}
				shouldBreak = true;
				break;
			}
			if (!shouldBreak) {
				return r.result;
			}
		}

		return null;
	}
	
	public void release() {
		if (mHttpTransferAgent != null) {
			mHttpTransferAgent.release();
		}
	}
	
	// request accepted but not finished yet
	public static boolean isHttpUnfinished(TransferRequest req) {
		// A request with no HTTP request yet is not counted as unfinished.
		if (req.request == null) {
			return false;
		}
		// Only 202 Accepted counts as accepted but not finished.
		return req.request.statusCode == HttpURLConnection.HTTP_ACCEPTED;
	}
	
	protected static boolean isHttpResultInternalError(int statusCode) {
		return statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR;
	}
	
	protected static boolean isHttpResultOk(int statusCode) {
		// This accepts the whole 2xx range, while SimpleRes.isOk accepts only 200.
		return statusCode >= 200 && statusCode < 300;	// range from 200~299
	}
	
	protected boolean requestUpload(TransferRequest request,
			String requestType,
			String uriStr, String filepath,
			int defaultSockTimeout,
			int defaultConnTimeout,
			Map<String, String> params,
			boolean abortContentLength) throws ApiException {
		// Uploads are sent with reloginOK false and no parameter map. data carries the file path.
		return request(request, false, requestType, uriStr
				, true, filepath, defaultSockTimeout, defaultConnTimeout, null, abortContentLength);
	}
	
	protected boolean requestJson(TransferRequest request, boolean reloginOK,
			String requestType,
			String uriStr, String json,
			int defaultSockTimeout,
			int defaultConnTimeout,
			Map<String, String> params) throws ApiException {
		// A JSON request carries the body in data and never sets abortContentLength.
		return request(request, reloginOK, requestType, uriStr
				, false, json, defaultSockTimeout, defaultConnTimeout, params, false);
	}
	
	private boolean request(TransferRequest request, boolean reloginOK,
			String requestType,
			String uriStr,
			boolean isUpload, String data,
			int defaultSockTimeout,
			int defaultConnTimeout,
			Map<String, String> params, boolean abortContentLength)
					throws ApiException {
		if (mHttpTransferAgent == null) {
			return false;
		}
		return mHttpTransferAgent.requestHttp(request, reloginOK, connectType, requestType
				, uriStr, isUpload, data, defaultSockTimeout, defaultConnTimeout, params, abortContentLength);
	}
	
	/**
	 * Per-call state. Cancel state lives in the shared task, so copies made with the copy
	 * constructor cancel together.
	 */
	public static final class TransferRequest {
		
		final HttpConnectorBase connector;
		final HttpConnectorBase.HttpRequestTask task;
		public boolean isCanceled() {
			return task.isCanceled();
		}
		public void cancel() {
			task.cancel();
		}

		String requestType = null;
		String[] signature = null;
		HttpTransferAgent.HttpTransferRequest request = null;
		ArrayList<String> blacktags = new ArrayList<String>();
		Boolean applyPatch = null;
		final boolean reloginOK;
		
		TransferRequest(HttpConnectorBase connector, HttpConnectorBase.HttpRequestTask task) {
			reloginOK = true;
			this.connector = connector;
			this.task = task;
		}
		
		TransferRequest(HttpConnectorBase connector, HttpConnectorBase.HttpRequestTask task, boolean reloginOK) {
			this.reloginOK = reloginOK;
			this.connector = connector;
			this.task = task;
		}
		
		/**
		 * The source must already have its HTTP request set, and that request's coworkRequest is
		 * pointed at this copy. The copy always has reloginOK false.
		 */
		TransferRequest(TransferRequest request) {
			this.connector = request.connector;
			this.task = request.task;
			request.request.coworkRequest = this;
			reloginOK = false;
		}
	}
	
	public final boolean isTagRequesting() {
		return isTagRequesting(null);
	}
	
	/**
	 * Checks out if any request with this given tag is doing HTTP-request
	 * communications in background.
	 * @param tag
	 * given tag for finding out; if tag is null, all requests are checked.
	 * @return
	 * true if any request has the same request type as tag and is still
	 * requesting; or if tag is null, true if any request is still requesting
	 */
	public final boolean isTagRequesting(String tag) {
		if (mHttpTransferAgent == null) {
			return false;
		}
		// When the agent's task is off, nothing counts as requesting, whatever is in the list.
		if (!mHttpTransferAgent.taskOn) {
			return false;
		}
		TransferRequest[] ttr = mHttpTransferAgent.getRequests(tag);
		for (TransferRequest req : ttr) {
			// With a tag, requests of another type or with no type are skipped.
			if (tag != null && (req.requestType == null || !req.requestType.equals(tag))) {
				continue;
			}
			if (req.request == null) {
				continue;
			}
			if (req.request.requestOn) {
				return true;
			}
		}
		return false;
	}
	
	public final int getRequestNumber() {
		if (mHttpTransferAgent == null) {
			return 0;
		}
		if (!mHttpTransferAgent.taskOn) {
			return 0;
		}
		// Uses the same "" tag as cancelAllRequests. Requests without an HTTP request yet are not
		// counted.
		TransferRequest[] ttr = mHttpTransferAgent.getRequests("");
		int iNum = 0;
		for (TransferRequest req : ttr) {
			if (req.request == null) {
				continue;
			}
			if (req.request.requestOn) {
				++iNum;
			}
		}
		return iNum;
	}
	
	public final boolean isRequesting(TransferRequest request) {
		if (mHttpTransferAgent == null) {
			return false;
		}
		if (!mHttpTransferAgent.taskOn) {
			return false;
		}
		// request.request must be set by this point.
		return request.request.requestOn;
	}
	
	public final boolean hasResponse(TransferRequest request) {
		if (mHttpTransferAgent == null) {
			return false;
		}
		return mHttpTransferAgent.responseReceived(request);
	}
	
	public final String getResponseData(TransferRequest request) {
		if (request.request == null) {
			return null;
		}
		return request.request.httpResponse;
	}
	
	protected void cancelAllRequests() {
		cancelTagRequests("");
	}
	
	protected final void cancelTagRequests(final String tag) {
		if (mHttpTransferAgent == null) {
			return;
		}
		for (TransferRequest request : mHttpTransferAgent.getRequests(tag)) {
			mHttpTransferAgent.cancelHttpRequest(request);
		}
		// The second pass runs only for a non-empty tag, and tag must not be null.
		if (!tag.isEmpty()) {
			// also cancel requests keyed by the given tag across all requests
			for (TransferRequest request : mHttpTransferAgent.getRequests(null)) {
				mHttpTransferAgent.cancelHttpRequest(request, tag);
			}
		}
	}

	/**
	 * Cancels a specific tasks
	 * @param request
	 * (maybe) requesting task to /be canceled
	 */
	protected final void cancelRequest(TransferRequest request) {
		if (mHttpTransferAgent == null) {
			return;
		}
		mHttpTransferAgent.cancelHttpRequest(request);
	}
	
	/**
	 * Checks whether the tag of a specific task is canceled
	 * @param request
	 * task to be checked
	 * @return true if canceled, or if there is no transfer agent
	 */
	protected final boolean isTagCanceled(TransferRequest request) {
		if (mHttpTransferAgent == null) {
			// With no agent, a request counts as canceled.
			return true;
		}
		return mHttpTransferAgent.isTagCanceled(request);
	}
	
	void clearHeaders() {
		if (mHttpTransferAgent != null) {
			mHttpTransferAgent.mHttpHeaders.clear();
		}
	}
	
	String getHeader(String key) {
		if (mHttpTransferAgent == null) {
			return null;
		}
		if (key == null) {
			return null;
		}
		return mHttpTransferAgent.mHttpHeaders.get(key);
	}
	
	void setHeader(String key, String value) {
		if (mHttpTransferAgent == null) {
			return;
		}
		if (key == null) {
			return;
		}
		// A null value removes the header, while a null key is ignored above.
		if (value == null) {
			if (mHttpTransferAgent.mHttpHeaders.containsKey(key)) {
				mHttpTransferAgent.mHttpHeaders.remove(key);
			}
		} else {
			mHttpTransferAgent.mHttpHeaders.put(key, value);
		}
	}
	
	/** 
	 * set default socket timeout
	 * @return 
	 * true if set; false if there is no transfer agent
	 */
	boolean setSocketTimeout(int defaultSockTimeout) {
		if (mHttpTransferAgent == null) {
			return false;
		}
		if (defaultSockTimeout < 0) {
			// A negative value restores the 12000 ms default, and 0 is stored as given. For
			// example, -1 becomes 12000.
			mHttpTransferAgent.defaultSockTimeout = 12000;
		} else {
			mHttpTransferAgent.defaultSockTimeout = defaultSockTimeout;
		}
		return true;
	}
	/** 
	 * set default connect timeout
	 * @return 
	 * true if set; false if there is no transfer agent
	 */
	boolean setConnectTimeout(int defaultConnTimeout) {
		if (mHttpTransferAgent == null) {
			return false;
		}
		if (defaultConnTimeout < 0) {
			// A negative value restores the 8000 ms default, and 0 is stored as given.
			mHttpTransferAgent.defaultConnTimeout = 8000;
		} else {
			mHttpTransferAgent.defaultConnTimeout = defaultConnTimeout;
		}
		return true;
	}
	
	public static String[] parseUrl4Str(String uriStr) {
		return HttpTransferAgent.parseUrlStr4(uriStr);
	}
	
	public static boolean isIPv6Host(String host) {
		return HttpTransferAgent.isIpv6Host(host);
	}
	
	protected static interface ConnectionPicker {
		SocketFactory getSocket6Factory(int networkType);
	}
	
	/**
	 * Static, so one value is shared by every TransferAgent.
	 */
	static String mUserAgent;
}
