/*
 * Sends one HTTP request through OkHttp and blocks the calling thread until the response, a
 * failure or an abort arrives. sendRequest2 builds the client and request from the
 * TransferRequest: an optional custom IPv6 socket factory, caller headers, and either a JSON body
 * (POST or PATCH) or a multipart file upload. The call is enqueued and the caller waits on this
 * object's monitor; the OkHttp callbacks and abort share resMessage, myError and requestStopped
 * with it under that lock and wake it with notify. When the request ends, the HttpListener is told
 * once, through sendRequest2's finally block or its requestOn check.
 */
package com.lorsara.util.connect2;

import com.lorsara.util.LOG;
import com.lorsara.util.connect2.okhttp.MyMultipartBody;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Class used to handle HTTP requests.
 */
class HttpHandler
{
    private static final String TAG = "HttpHandler";
    /**
     * True only when both the TX and RX debug flags of HttpConnectorBase are on; it gates every
     * debug log line in this class.
     */
    private final boolean DEBUG = HttpConnectorBase.DEBUG_TX && HttpConnectorBase.DEBUG_RX;

    /**
     * Separates the fields of an upload descriptor in requestData: file path, form parameter name,
     * then the file name sent to the server.
     */
    static final String UPLOADINFO_SEPERATOR = "<>";
    static final String DEFAULT_UPLOAD_NAME = "fileName";
    static final String DEFAULT_UPLOAD_FILE = "upgrade.bin";
    /**
     * Mutable and static, so setting it affects every handler: each request then throws before
     * sending, and that surfaces as a FAILED_CONN ApiException.
     */
    static boolean FAKE_TX = false;

    static final int HTTP_MAX_CONNECTIONS = 30;
    static final int HTTP_REQUEST_TIMEOUT_MS = 8 * 1000;
    static final int HTTP_SOCKET_TIMEOUT_MS = 12 * 1000;
    static final int MAX_BUFFER_SIZE = 1 * 1024 * 1024; // 1MB
    /**
     * Multipart boundary passed to MyMultipartBody for every upload.
     */
    static final String UPLOAD_BOUNDARY = "-----sun-of-the-beach-----";

    private final TransferAgent.TransferRequest request;
    private final Map<String, String> header;

    /**
     * Set from the upload file's length only after a response body has been read; it stays 0 for
     * JSON requests and for failed uploads.
     */
    private long uploadedBytes;
    private String resMessage;
    private Map<String, List<String>> resHeader;
    private int resCode;
    private String httpMsg;

    /**
     * requestFailed is set by sendRequest2's catch; requestStarted marks that a thread may be
     * waiting; requestStopped means finished or aborted, and once true the listener is no longer
     * notified.
     */
    private boolean requestFailed;
    private boolean requestStarted;
    private boolean requestStopped;
    private Exception myError;
    private HttpListener httpListener;

    /**
     * Basic HttpHandler constructor, setup everything.
     *
     * @param request HTTP Request to use.
     * @param header HTTP Request header to use.
     */
    public HttpHandler(TransferAgent.TransferRequest request, Map<String,String> header)
    {
        this.request = request;
        this.header = header;
        this.uploadedBytes = 0;
        this.resHeader = null;
        requestStarted = false;
        requestFailed = false;
        requestStopped = false;
        myError = null;
        resMessage = null;
        // Stays -1 until a response arrives, so -1 means no HTTP status was received.
        resCode = -1;
        httpMsg = "";
    }

    /**
     * Method to check if the request was stopped or not.
     *
     * @return True if stopped, false otherwise.
     */
    public boolean isStopped()
    {
        return requestStopped;
    }

    /**
     * Method to check if the request failed or not.
     *
     * @return True if failed, false otherwise.
     */
    public boolean isFailed()
    {
        return requestFailed;
    }

    /**
     * Method to get the set URL.
     *
     * @return HTTP URL as a string.
     */
    public String getURL()
    {
        // Returns the request's full target URL, the same string used to build the OkHttp request.
        return request.request.targetUrls;
    }

    /**
     * Method to get the response message.
     *
     * @return HTTP response message as a string.
     */
    public String getResponse()
    {
        return resMessage;
    }

    /**
     * Method to get the response status code.
     *
     * @return HTTP response code.
     */
    public int getHttpResCode()
    {
        return resCode;
    }

    /**
     * Method to get the response http message string.
     *
     * @return HTTP status message.
     */
    public String getHttpResMsg()
    {
        return httpMsg;
    }

    /**
     * Method to get the response http headers.
     *
     * @return headers received from server.
     */
    public Map<String, List<String>> getHttpResHeader()
    {
        return resHeader;
    }

    /**
     * Method to get the uploaded byte count (used for file upload only).
     *
     * @return Total uploaded bytes.
     */
    public long getUploadedBytes()
    {
        return uploadedBytes;
    }

    /**
     * Method to get the header set.
     *
     * @return Request header set.
     */
    public Map<String, String> getHeader()
    {
        return header;
    }

    /**
     * Method to set the HTTP listener for any callbacks.
     *
     * @param httpListener Listener to use.
     */
    public void addHttpListener(HttpListener httpListener)
    {
        this.httpListener = httpListener;
    }

    /**
     * Method to stop the HTTP request if possible (hazard).
     */
    public void abort()
    {
        synchronized (this) {
            // Acts only while no result or error has arrived and no earlier stop happened. notify
            // is skipped before requestStarted, as no thread waits yet; sendRequest2 then sees the
            // flag before enqueueing and returns null.
            if ((resMessage == null) && (myError == null) && !requestStopped) {
                requestStopped = true;
                if(requestStarted)
                    notify();
            }
        }
    }

    /**
     * Method used to send the request by OKHTTP and wait for its response.
     *
     * @param picker Connection picker providing custom socket factories.
     * @return Response message, or null if the request was not sent or was stopped.
     */
    public String sendRequest2(TransferAgent.ConnectionPicker picker) throws Exception
    {
        // Sets a JVM-wide system property on every call, not only for this handler.
        System.setProperty("http.maxConnections", String.valueOf(HTTP_MAX_CONNECTIONS));

        try {
            // A request switched off is never sent: the listener is told at once and null
            // returned; requestStopped is set so the finally block does not notify it a second
            // time.
            if (!request.request.requestOn) {
                if(!requestStopped) {
                    httpListener.notifyHTTPResponse(this, request);
                    if(DEBUG) LOG.d(TAG, "HTTP request2 stopped (" + request.request.targetUrls + ").");
                    requestStopped = true;
                }
                return null;
            }
       
            // create request
            okhttp3.OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // A custom factory is used only when networkType is at least -1, a picker is given,
            // the target is an IPv6 host, and the picker returns a non-null factory; otherwise
            // OkHttp's default socket factory stays.
            if (request.request.networkType >= -1 && picker != null) {
                if (TransferAgent.isIPv6Host(request.request.targetUrls)) {
                    SocketFactory factory = picker.getSocket6Factory(request.request.networkType);
                    if (factory != null) {
                        LOG.i(TAG, "set custom socket factory for " + request.request.targetUrls);
                        clientBuilder.socketFactory(factory);
                    }
                }
            }

            // trust all certificates for https
            if (request.request.targetUrls.startsWith("https")) {
                if (DEBUG) LOG.d(TAG, "set https");
                clientBuilder = getUnsafeOkHttpClient(clientBuilder);
            }

            // setup builder
            OkHttpClient client = clientBuilder
                    .connectTimeout(request.request.connTimeout, TimeUnit.MILLISECONDS).readTimeout(request.request.sockTimeout, TimeUnit.MILLISECONDS)
                    .build();
                    
            //set headers
            Request.Builder reqBuilder = new Request.Builder().url(request.request.targetUrls);
            // header may be null; each entry replaces any earlier value for that name.
            if(header != null) {
                for(Map.Entry<String, String> entry : header.entrySet()) {
                    if (DEBUG) LOG.d(TAG, "set '" + entry.getKey() + "' : '" + entry.getValue() + "'");
                    reqBuilder.header(entry.getKey(), entry.getValue());
                }
            }

            //load data into request builder
            long contentLength = 0;
            if(request.request.requestData != null) {
                if(request.request.isUpload) {
                    // upload data is "file path<>parameter name<>file name"
                    String[] uploadInfo = request.request.requestData.split(UPLOADINFO_SEPERATOR);
                    String uploadFilename;
                    String uploadParameterName;
                    String uploadURL;
                    try {
                        uploadFilename = uploadInfo[0];
                        uploadParameterName = uploadInfo[1];
                        if(uploadParameterName == null)
                            uploadParameterName = DEFAULT_UPLOAD_NAME;
                        uploadURL = uploadInfo[2];
                        if(uploadURL == null)
                            uploadURL = DEFAULT_UPLOAD_FILE;
                    } catch (Exception e) {
                        uploadFilename = uploadInfo[0];
                        uploadParameterName = (uploadInfo.length > 1) ? uploadInfo[1] : DEFAULT_UPLOAD_NAME;
                        uploadURL = DEFAULT_UPLOAD_FILE;
                    }
                    if(DEBUG) LOG.d(TAG, "upload params: " + uploadFilename + " : " + uploadParameterName + " : " + uploadURL);

                    File f = new File(uploadFilename);

                    RequestBody requestBade = RequestBody.create(MediaType.parse("application/octet-stream"), f);
                    // The file's length is kept here and copied to uploadedBytes once the response
                    // body is read.
                    contentLength = requestBade.contentLength();

                    // The request's abortContentLength is handed to the multipart body builder
                    // together with the single file part.
                    MyMultipartBody multipartBody = new MyMultipartBody.Builder(UPLOAD_BOUNDARY)
                                   .setType(MyMultipartBody.FORM)
                                   .addPart(Headers.of("Content-Disposition", "form-data; name=\""+uploadParameterName+"\"; filename=\""+uploadURL+"\""),
                                           requestBade)
                                   .abortLength(request.request.abortContentLength)
                                   .build();

                    if(DEBUG) LOG.d(TAG, "POST upload " + uploadURL + " (" + contentLength + ")");

                    if (FAKE_TX)
                        throw new RuntimeException("TX is disabled.");

                    reqBuilder.post(multipartBody);
                } else {
                    RequestBody requestBade = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),request.request.requestData);

                    // Byte length in the platform default charset, used only for the debug log.
                    int len = request.request.requestData.getBytes().length;
                    if (DEBUG) LOG.d(TAG, (request.applyPatch?"PATCH":"POST")+" request (" + len + "): " + request.request.requestData);

                    if (FAKE_TX)
                        throw new RuntimeException("TX is disabled.");

                    // applyPatch selects PATCH; otherwise the JSON body is POSTed.
                    if (request.applyPatch)
                        reqBuilder.patch(requestBade);
                    else
                        reqBuilder.post(requestBade);
                }
            } else {
                // Without requestData the builder keeps OkHttp's default GET method.
                if (FAKE_TX)
                    throw new RuntimeException("TX is disabled.");
            }
            
            //send request
            final long uploadbytes = contentLength;
            final Call call = client.newCall(reqBuilder.build());
            Callback cb = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Runs on an OkHttp thread; it stores the error and wakes the waiting caller,
                    // unless abort already did.
                    call.cancel();
                    synchronized (HttpHandler.this) {
                        myError = e;
                        if (!requestStopped) {
                            HttpHandler.this.notify();
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String json = null;
                    try {
                        // Reads the whole body into memory; a read failure is reported exactly
                        // like a connection failure.
                        json = response.body().string();
                        uploadedBytes = uploadbytes;
                    } catch (Exception e) {
                        // body could not be read, reported as failure
                        synchronized (HttpHandler.this) {
                            myError = e;
                            if (!requestStopped) {
                                HttpHandler.this.notify();
                            }
                        }
                        return;
                    }
                    // Keeps resMessage non-null after a response, so a null result from
                    // sendRequest2 means stopped or not sent.
                    if (json == null)
                        json = "";

                    // Written before the synchronized block that notifies, so the woken caller
                    // sees them once it regains the monitor.
                    httpMsg = response.message();
                    resCode = response.code();
                    resHeader = response.headers().toMultimap();
                    synchronized (HttpHandler.this) {
                        resMessage = json;
                        if (!requestStopped) {
                            HttpHandler.this.notify();
                        }
                    }
                }
            };

            //perform http request
            if (requestStopped)
                return null;

            // The caller holds the monitor while enqueueing; wait() releases it, which lets the
            // callbacks and abort take the lock and notify. The flag is checked again inside the
            // lock because abort may have run just before.
            synchronized (this) {
                if (requestStopped)
                    return null;
                requestStarted = true;
                call.enqueue(cb);
                wait();
            }
            
            // requestStopped here means abort woke the caller. If no result or error came yet, the
            // queued call is cancelled so its callback work is dropped; null is returned and, as
            // the flag is already set, the listener is not notified.
            if (requestStopped) {
                // aborted before any result arrived
                if ((myError == null) && (resMessage == null)) {
                    call.cancel();
                }
                return null;
            } else if (myError != null) {
                // Rethrows the callback's exception; the catch below wraps it.
                throw myError;
            }

            if (DEBUG) LOG.d(TAG, "response from request2: " + request.request.targetUrls + " " + httpMsg + " (" + resCode + ").");
            if (DEBUG) LOG.d(TAG, "(" + resMessage.length() + ") ==> " + resMessage + " <==");
            
            return resMessage;
        } catch (Exception e) {
            //request failed
            requestFailed = true;
            if (DEBUG) LOG.printStackTrace(TAG, e);
            throw new ApiException(ApiException.ExceptionType.FAILED_CONN, "Fail to complete request!", e);
        } finally {
            //request finished
            if(!requestStopped) {
                httpListener.notifyHTTPResponse(this, request);
                if(DEBUG) LOG.d(TAG, "HTTP request2 stopped (" + request.request.targetUrls + ").");
                requestStopped = true;
            }
        }
    }

    private static OkHttpClient.Builder getUnsafeOkHttpClient(OkHttpClient.Builder builder)
    {
        try{
            // Set up a TrustManager that trusts everything
            final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager(){
                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException { }
                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException { }
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers(){
                        return new java.security.cert.X509Certificate[]{};
                    }
            }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) { return true; }
            });
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static SSLSocketFactory getTrustAllSslSocketFactory() throws Exception
    {
        SSLContext sslCtx = SSLContext.getInstance("TLS");
        X509TrustManager tm = new X509TrustManager(){
            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException { }
            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException { }
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
         };
        sslCtx.init(null, new TrustManager[]{tm}, new SecureRandom());
        return sslCtx.getSocketFactory();
    }
}
