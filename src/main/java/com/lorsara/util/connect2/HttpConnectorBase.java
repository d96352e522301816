/*
 * Turns calls on an annotated Java interface into HTTP requests and delivers the parsed results on
 * an Android Handler. A subclass is registered once, which yields a dynamic proxy whose ApiHandler
 * reads each method's APrototype and AParameter annotations to build the path, body, retry
 * settings and headers. ApiHandler then sends through the connector's TransferAgent and maps the
 * JSON reply to the method's return type. HttpRequestTask threads run a subclass's procRequest
 * under the connector's semaphore and log in again once when a reply says login is required.
 * Connectors are cached per id in a static map, tasks are tracked per connector, and a
 * per-connector isLoggingIn flag keeps logins from overlapping.
 */
package com.lorsara.util.connect2;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.lorsara.util.LOG;
import com.lorsara.util.connect2.gson.DummyReq;
import com.lorsara.util.connect2.gson.GsonRes;
import com.lorsara.util.connect2.gson.SimpleRes;
import com.lorsara.util.connect2.gson.UploadReq;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.net.SocketFactory;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class HttpConnectorBase implements TransferAgent.ConnectionPicker {
    private static final String TAG = "HttpConnectorBase";
    // Set together by setDebug; DEBUG gates most logging and stack traces, DEBUG_TX gates logging
    // of the outgoing body in invoke.
    static boolean DEBUG = false, DEBUG_TX = false, DEBUG_RX = false;

    protected final String mID;
    // One-element array used both as the lock object and as the connector's "a login is in
    // progress" flag; request tasks and ApiHandler.invoke test-and-set it under its own lock, and
    // waiters poll it every 100 ms until it drops back to false.
    private final boolean[] isLoggingIn = {false};
    // Null when max_thread <= 0, in which case tasks run without any limit; otherwise each task
    // holds one permit while running, or all semaphoreSize permits when mutexAsOne is set.
    protected final Semaphore semaphore;
    protected final int semaphoreSize;
    protected boolean mutexAsOne;
    protected final TransferAgent mTxAgent;
    // Once true, ApiHandler.invoke returns null at once for any call made with this connector's
    // requests.
    protected boolean released;

    // Connector cache keyed by id; getInstance fills it and releaseInstance empties it, both under
    // its own lock.
    private final static HashMap<String, HttpConnectorBase> mConnMap = new HashMap<>();
    // Live and recently ended tasks per connector, guarded by its own lock; entries are pruned of
    // canceled or finished tasks each time a new task is added.
    private final static HashMap<HttpConnectorBase, List<HttpRequestTask>> mTaskMap = new HashMap<>();
    // Called once by releaseAll after every connector is released, then cleared.
    private static SubclassReleaseHandler mSubclassReleaseHandler = null;
    // Fully qualified name of the one registered subclass; createConnector instantiates connectors
    // from it by reflection, and it stays set until releaseAll clears it.
    private static String mSubclassName = null;
    // Shared by every proxy from registerSubclass, so all proxies use one Gson instance with the
    // fail-safe number deserializers.
    static ApiHandler apiHandler = new ApiHandler();

    // Both methods are called on the thread of the Handler given to the task, from the task's
    // procResult runnable.
    public interface HttpResultHandler<T> {
        public void onResult(T result);

        public void onError(Exception error);
    }

    // One request run on its own thread: run() takes semaphore permits, calls procRequest, retries
    // once after a relogin when needed, and posts the result to the caller's Handler. Tasks
    // register themselves in mTaskMap at construction, so the static helpers below can count and
    // cancel them.
    public abstract static class HttpRequestTask<T extends ApiRequest, W> extends Thread {
        protected final T request;
        protected final Object query;
        protected final String option;
        final HttpResultHandler<W> callback;
        final WeakReference<Handler> wHandler;
        /**
         * started is set once run holds its permits; canceled suppresses delivery; finished is set
         * in run's finally unless canceled, after which cancel() does nothing.
         */
        private boolean finished, canceled, started;

        protected final TransferAgent.TransferRequest txreq;
        /**
         * Copy of txreq handed to procRelogin; its own cancel state is checked afterwards and
         * cancels this task too.
         */
        private TransferAgent.TransferRequest reloginReq;
        /**
         * Holds either procRequest's return value or the ApiException it threw; procResult tells
         * them apart with instanceof Exception.
         */
        Object result;
        final Runnable procResult;

        public HttpRequestTask(HttpConnectorBase connector, T req, Object q, String opt, Handler handler, HttpResultHandler h) {
            request = req;
            query = q;
            option = opt;
            callback = h;
            wHandler = new WeakReference<>(handler);
            finished = canceled = started = false;
            txreq = new TransferAgent.TransferRequest(connector, this);
            reloginReq = null;
            result = null;

            procResult = addProcHandler();

            // Registration and insertion of txreq into the TransferAgent happen here, so a task is
            // counted by getRequestingNumber and reachable by the cancel helpers as soon as it is
            // constructed, before start() is called.
            addRequestTask(this);
        }

        /**
         * Same as the other constructor but with no ApiRequest; procRequest then receives null for
         * request.
         */
        public HttpRequestTask(HttpConnectorBase connector, Object q, String opt, Handler handler, HttpResultHandler h) {
            request = null;
            query = q;
            option = opt;
            callback = h;
            wHandler = new WeakReference<>(handler);
            finished = canceled = started = false;
            txreq = new TransferAgent.TransferRequest(connector, this);
            reloginReq = null;
            result = null;

            procResult = addProcHandler();

            addRequestTask(this);
        }

        /**
         * Runs on the task thread; a non-null return is delivered through onResult, null means
         * nothing is delivered, and a thrown ApiException becomes the result and may trigger the
         * relogin path in run().
         */
        public abstract W procRequest(TransferAgent.TransferRequest req, T request, Object query, String option) throws ApiException;

        @Override
        public void run() {
            try {
                // The mode is read once before acquiring, so the finally block releases the same
                // number of permits that were taken even if mutexAsOne changes while the task
                // runs.
                boolean mutex = false;
                if (null != txreq.connector.semaphore) {
                    mutex = txreq.connector.mutexAsOne;
                    if (mutex) {
                        // Taking every permit makes this task exclusive: with max_thread 4 it
                        // waits until all 4 permits are free, and no other task starts until it
                        // releases them.
                        txreq.connector.semaphore.acquire(txreq.connector.semaphoreSize);
                    } else {
                        txreq.connector.semaphore.acquire();
                    }
                }

                try {
                    started = true;

                    //check black tag here
                    if (!canceled) {
                        // A blacklisted tag equal to this request's type cancels the task before
                        // anything is sent; the list is cleared afterwards whether or not it
                        // matched.
                        for (String btag : txreq.blacktags) {
                            if (btag.equals(txreq.requestType)) {
                                canceled = true;
                                break;
                            }
                        }

                    }
                    txreq.blacktags.clear();
                    if (canceled) {
                        // Returning inside the try still runs the finally, which releases the
                        // permits but skips the post below, so a canceled task never reaches its
                        // callback.
                        return; //get cancel notify asap
                    }

                    try {
                        result = procRequest(txreq, request, query, option);
                    } catch (ApiException e) {
                        if(DEBUG){
                            LOG.printStackTrace(TAG, e);
                        }
                        result = e;
                    }
                    if (canceled) {
                        return; //get cancel notify asap
                    } else if (result != null) {
                        if (result instanceof Exception &&
                                result instanceof ApiException) {
                            ApiException ae = (ApiException)result;
                            // Relogin is tried only for an error reply whose document the subclass
                            // judges as needing login, when the request is not itself a login
                            // request and its TransferRequest allows relogin.
                            if (ae.errorType == ApiException.ExceptionType.NG_RES
                                && txreq.connector.isLoginRequired((GsonRes)ae.errorCause)
                                && !txreq.connector.isLoginTag(txreq.requestType)
                                && txreq.reloginOK) {
                                boolean needLogin;
                                boolean otherLogin;
                                // Test-and-set under the lock: only the task that saw the flag
                                // false performs the login; any task that saw it true waits for
                                // that login instead of starting a second one.
                                synchronized(txreq.connector.isLoggingIn) {
                                    otherLogin = txreq.connector.isLoggingIn[0];
                                    txreq.connector.isLoggingIn[0] = true;
                                }
                                if (otherLogin) {
                                    waitForLoggingIn();
                                    if (canceled) {
                                        return;
                                    }
                                    // After waiting, the other task's login outcome is judged by
                                    // calling isLoginRequired with null instead of with a reply
                                    // document.
                                    needLogin = txreq.connector.isLoginRequired(null);
                                } else {
                                    synchronized(txreq.connector.isLoggingIn) {
                                        txreq.connector.isLoggingIn[0] = true;
                                    }
                                    reloginReq = new TransferAgent.TransferRequest(txreq);
                                    needLogin = txreq.connector.procRelogin(reloginReq);
                                    // Clearing the flag right after procRelogin, before any
                                    // return, lets waiting tasks leave waitForLoggingIn even when
                                    // this task is canceled.
                                    synchronized(txreq.connector.isLoggingIn) {
                                        txreq.connector.isLoggingIn[0] = false;
                                    }
                                    if (reloginReq.isCanceled()) {
                                        canceled = true;
                                    }
                                    if (canceled) {
                                        return;
                                    }
                                }
                                // Only one retry is made; if the repeated call fails again, that
                                // failure is delivered as the result without another login.
                                if (needLogin) {
                                    try {
                                        result = procRequest(txreq, request, query, option);
                                    } catch (ApiException e) {
                                        if(DEBUG){
                                            LOG.printStackTrace(TAG, e);
                                        }
                                        result = e;
                                    }
                                    if (canceled) {
                                        return; //get cancel notify asap
                                    } else if (result == null) {
                                        return; //void result, nothing to deliver
                                    }
                                }
                            }
                        }
                    } else {
                        //void result, nothing to deliver
                        return;
                    }
                } finally {
                    // finished stays false for canceled tasks; both states make the task count as
                    // ended for getRequestingNumber and refreshTasks.
                    if (!canceled) {
                        finished = true;
                    }
                    if (null != txreq.connector.semaphore) {
                        if (mutex) {
                            txreq.connector.semaphore.release(txreq.connector.semaphoreSize);
                        } else {
                            txreq.connector.semaphore.release();
                        }
                    }
                }
                // The Handler is held weakly; if it has been collected the result is dropped
                // without calling the callback.
                Handler handler = wHandler.get();
                if (null != handler) handler.post(procResult);
            } catch (InterruptedException e) {
                //interrupted while waiting for the semaphore
                e.printStackTrace();
            }
        }

        /**
         * Sets the flag only while the task is neither canceled nor finished; run() checks it
         * between steps, so work already sent is not aborted here.
         */
        public void cancel() {
            if (!canceled && !finished) {
                canceled = true;
                if (!started) {
                    // Before started, the thread may be blocked in semaphore.acquire, and the
                    // interrupt makes acquire throw InterruptedException, which run() catches so
                    // nothing is delivered.
                    interrupt();
                }
            }
        }

        public boolean isCanceled(){
            return canceled;
        }

        /**
         * Setting applyPatch to false before the call stops invoke from replacing it with the
         * annotation's allowPatch value for a JSON body.
         */
        public void avoidPatch(){
            txreq.applyPatch = false;
        }

        public TransferAgent.TransferRequest getRequestAgent() { return txreq; }

        /**
         * Runs on the Handler's thread: a canceled task delivers nothing; an Exception result goes
         * to procException then onError, any other result to procResponse then onResult, and an
         * exception thrown by onResult is passed to onError.
         */
        private Runnable addProcHandler() {
            return () -> {
                if (canceled) return;

                if (result instanceof Exception) {
                    Exception e = (Exception) result;
                    txreq.connector.procException(txreq.requestType, e);
                    callback.onError(e);
                } else {
                    txreq.connector.procResponse(txreq.requestType, result);
                    try {
                        callback.onResult((W) result);
                    } catch (Exception e){
                        if(DEBUG) LOG.printStackTrace(TAG, e);
                        callback.onError(e);
                    }
                }
            };
        }

        /**
         * Polls every 100 ms until isLoggingIn is false or the task is canceled; an interrupt
         * during sleep marks the task canceled and ends the wait.
         */
        private void waitForLoggingIn() {
            long WT = 100; //ms
            while (true) {
                try {
                    Thread.sleep(WT);
                } catch (InterruptedException e) {
                    canceled = true;
                    break;
                }
                if (!txreq.connector.isLoggingIn[0] ||
                        canceled) {
                    break;
                }
            }
        }

        /**
         * Counts tasks of this connector that are neither canceled nor finished, including ones
         * constructed but not yet started; a connector never seen returns 0.
         */
        public static int getRequestingNumber(HttpConnectorBase connector){
            synchronized(mTaskMap) {
                if (!mTaskMap.containsKey(connector)) {
                    return 0;
                }
                int result = 0;
                for (HttpRequestTask task: mTaskMap.get(connector)){
                    if(!task.canceled && !task.finished) result += 1;
                }
                return result;
            }
        }

        /**
         * Cancels every live task whose Handler is the same object as the one given, across all
         * connectors, and removes them from their lists; it only sets the flag, so a running task
         * stops at its next check. Returns how many were canceled, 0 for a null Handler.
         */
        public static int cancelTasks(Handler handler){
            if(null == handler) return 0;
            int result = 0;
            synchronized(mTaskMap) {
                for (HttpConnectorBase key: mTaskMap.keySet()){
                    List<HttpRequestTask> tasks = mTaskMap.get(key);
                    List<HttpRequestTask> deletions = null;
                    for (HttpRequestTask task: tasks){
                        if(task.canceled || task.finished) continue;
                        if(task.wHandler.get() == handler){
                            result += 1;
                            task.canceled = true;
                            if(null == deletions) deletions = new ArrayList<>();
                            deletions.add(task);
                        }
                    }
                    if(null != deletions){
                        for(HttpRequestTask drop: deletions){
                            tasks.remove(drop);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Removal is done in a second pass because removing from the list while iterating it would
         * throw ConcurrentModificationException.
         */
        private static void refreshTasks(List<HttpRequestTask> tasks){
            List<HttpRequestTask> deletions = null;
            for (HttpRequestTask task: tasks){
                if(task.canceled || task.finished){
                    if(null == deletions) deletions = new ArrayList<>();
                    deletions.add(task);
                }
            }
            if(null != deletions){
                for(HttpRequestTask drop: deletions){
                    tasks.remove(drop);
                }
            }
        }

        /**
         * Prunes ended tasks before adding, so each connector's list does not grow with every
         * request made; the TransferAgent insertion runs outside the mTaskMap lock.
         */
        private static void addRequestTask(HttpRequestTask task){
            synchronized(mTaskMap) {
                List<HttpRequestTask> tasks = mTaskMap.get(task.txreq.connector);
                if (null == tasks) {
                    tasks = new ArrayList<>();
                    mTaskMap.put(task.txreq.connector, tasks);
                }
                refreshTasks(tasks);
                tasks.add(task);
            }
            task.txreq.connector.mTxAgent.insertTxRequest(task.txreq);
        }
    }

    // Static, so one User-Agent value is shared by the TransferAgent of every connector.
    protected static void setUserAgent(String userAgent) {
        if (DEBUG) LOG.d(TAG, "set User-Agent: " + userAgent);
        TransferAgent.mUserAgent = userAgent;
    }

    protected static void setFakeTx(boolean fake) {
        HttpHandler.FAKE_TX = fake;
    }

    // When debug is turned on with a context, logs the library name and version read from
    // resources; a missing resource only logs its stack trace.
    protected static void setDebug(Context context, boolean debug, boolean debugTx, boolean debugRx) {
        DEBUG = debug;
        DEBUG_TX = debugTx;
        DEBUG_RX = debugRx;
        if (DEBUG && null != context) {
            try {
                String copyrights = context.getResources().getString(R.string.httpconnector_name)
                        + " debug on, version "
                        + context.getResources().getString(R.string.httpconnector_version)
                        + " ("
                        + context.getResources().getInteger(R.integer.httpconnector_versioncode)
                        + ")";
                LOG.d(TAG, copyrights);
            } catch (Exception e) {
                LOG.printStackTrace(TAG, e);
            }
        }
    }

    public interface SubclassReleaseHandler {
        public void onSubclassRelease();
    }

    // Only the first registration succeeds: a later call returns null, and logs an error when it
    // names a different class. The returned proxy routes every interface method to the shared
    // apiHandler.
    protected static <T> T registerSubclass(Class subclass, Class<T> connectorclass, SubclassReleaseHandler h) {
        if (!_registerSubclass(subclass)) {
            return null;
        }
        mSubclassReleaseHandler = h;
        T proxyInstance = connectorclass.cast(Proxy.newProxyInstance(
                connectorclass.getClassLoader(),
                new Class[]{connectorclass},
                apiHandler));
        return proxyInstance;
    }

    // Returns false for any call while a name is already registered, including the same name
    // again, so the release handler and proxy are set up only once until releaseAll.
    private static boolean _registerSubclass(Class subclass) {
        if (mSubclassName != null) {
            if (!mSubclassName.equals(subclass.getName())) {
                LOG.e(TAG, "ERROR already registered (" + mSubclassName + ") is not " + subclass + "!");
            }
            return false;
        }
        if (DEBUG) LOG.d(TAG, "register subclass: " + subclass.getName());
        mSubclassName = subclass.getName();
        return true;
    }

    // Requires the registered subclass to have a public (String, int) constructor; any reflection
    // failure is logged and yields null.
    private static HttpConnectorBase createConnector(String id, int max_thread) {
        if (DEBUG) LOG.d(TAG, "create connector of " + mSubclassName + " for " + id);
        try {
            Class[] params = {String.class, int.class};
            Class conn_class = Class.forName(mSubclassName);
            Constructor ctor = conn_class.getConstructor(params);
            return (HttpConnectorBase) ctor.newInstance(id, max_thread);
        } catch (Exception e) {
            LOG.printStackTrace(TAG, e);
            return null;
        }
    }

    // Returns the cached connector for id, ignoring max_thread in that case; otherwise creates one
    // with max_thread and caches it. Returns null without caching when creation fails, so a later
    // call tries again.
    protected static HttpConnectorBase getInstance(String id, int max_thread) {
        HttpConnectorBase obj = null;
        synchronized (mConnMap) {
            if (mConnMap.containsKey(id)) {
                if (DEBUG) LOG.i(TAG, "registered connector key=" + id + " found.");
                obj = mConnMap.get(id);
            } else {
                LOG.d(TAG, "create instance for " + id);
                obj = createConnector(id, max_thread);
                if (obj == null) {
                    if (DEBUG) LOG.e(TAG, "fail to create instance of HttpConnectorBase (" + id + ")!");
                    return null;
                }
                mConnMap.put(id, obj);
            }
        }
        return obj;
    }

    // Takes one connector at a time out of the map under its lock and releases it outside the
    // lock, looping until the map is empty, since releaseInstance itself locks the map to remove
    // the entry.
    protected static void releaseAll() {
        if (DEBUG) LOG.d(TAG, "release all now...");
        while (true) {
            HttpConnectorBase conn = null;
            synchronized (mConnMap) {
                for (Iterator<HttpConnectorBase> iter = mConnMap.values().iterator();
                     iter.hasNext(); ) {
                    conn = iter.next();
                    break;
                }
            }
            if (null != conn) {
                releaseInstance(conn);
            }
            if (mConnMap.isEmpty()) {
                break;
            }
        }
        if (mSubclassReleaseHandler != null) {
            mSubclassReleaseHandler.onSubclassRelease();
        }
        // Clearing the name allows registerSubclass to succeed again afterwards.
        mSubclassName = null;
        mSubclassReleaseHandler = null;
        if (DEBUG) LOG.d(TAG, "release all done.");
    }

    // Cancels all transfers, marks every tracked task canceled so none delivers a result, releases
    // the TransferAgent and removes the connector from the cache by its id.
    public static void releaseInstance(HttpConnectorBase obj) {
        obj.mTxAgent.cancelAllRequests();
        synchronized (mTaskMap){
            if(mTaskMap.containsKey(obj)) {
                List<HttpRequestTask> tasks = mTaskMap.remove(obj);
                for (HttpRequestTask task: tasks){
                    task.canceled = true;
                }
                tasks.clear();
            }
        }
        obj.mTxAgent.release();
        synchronized (mConnMap) {
            mConnMap.remove(obj.mID);
        }
    }

    public String getDeviceId() {
        return mID;
    }

    public boolean setSocketTimeout(int timeout) {
        return mTxAgent.setSocketTimeout(timeout);
    }

    public boolean setConnectTimeout(int timeout) {
        return mTxAgent.setConnectTimeout(timeout);
    }

    protected void clearHeaders() {
        mTxAgent.clearHeaders();
    }

    protected void setHeader(String key, String value){
        mTxAgent.setHeader(key, value);
    }

    protected String getHeader(String key) {
        return mTxAgent.getHeader(key);
    }

    protected static SocketFactory getSocket6Factory(String ifname) {
        SocketFactory factory;
        try {
            factory = InterfaceSocket6Factory.byName(ifname);
        } catch (Exception e) {
            if (DEBUG) LOG.printStackTrace(TAG, e);
            factory = null;
        }
        return factory;
    }

    protected static SocketFactory cloneSocket6Factory(SocketFactory factory) {
        InetAddress localAddress = ((InterfaceSocket6Factory) factory).getLocalAddress();
        if (DEBUG) LOG.d(TAG, "clone socket factory: " + localAddress.getHostAddress());
        return new InterfaceSocket6Factory(localAddress);
    }

    public void cancelHttpRequest(TransferAgent.TransferRequest httpRequest) {
        mTxAgent.cancelRequest(httpRequest);
    }

    public void cancelHttpRequests(String reqType) {
        mTxAgent.cancelTagRequests(reqType);
    }

    public void cancelAllRequests() {
        mTxAgent.cancelAllRequests();
    }

    protected boolean requestJson(TransferAgent.TransferRequest txreq, boolean absolutely, String host, String path, String body, int rxgap, int retryGap, Map<String, String> headers) throws ApiException{
        return mTxAgent.requestJson(txreq, absolutely, host, path, body, rxgap, retryGap, headers);
    }

    protected boolean requestUpload(TransferAgent.TransferRequest txreq, String host, String path, String body, int rxgap, int retryGap, Map<String, String> headers, boolean abort_length) throws ApiException{
        return mTxAgent.requestUpload(txreq, host, path, body, rxgap, retryGap, headers, abort_length);
    }

    // Maps a missing response to an empty string, so callers never get null.
    public final String getResponseData(TransferAgent.TransferRequest txreq) {
        String data = mTxAgent.getResponseData(txreq);
        return data == null ? "" : data;
    }

    // Returns the request's type only while the TransferAgent reports it as in progress, and an
    // empty string otherwise.
    public final String getRequestType(TransferAgent.TransferRequest txreq){
        if(mTxAgent.isRequesting(txreq)){
            return txreq.requestType;
        }else {
            return "";
        }
    }

    // Called with the error reply when a task's request fails with NG_RES, and with null after a
    // task has waited for another task's login.
    protected abstract boolean isLoginRequired(GsonRes res);

    // Login requests are never relogged-in by run(), and invoke keeps concurrent calls of these
    // types from logging in twice.
    protected abstract boolean isLoginTag(String type);

    // A true return makes the task repeat its failed request once; the passed request is a copy of
    // the task's TransferRequest.
    protected abstract boolean procRelogin(TransferAgent.TransferRequest req);

    // Called on the Handler's thread with each delivered result, before the task's callback sees
    // it.
    protected abstract void procResponse(String requestType, Object answer);

    // Called on the Handler's thread with each failure, before the task's onError.
    protected abstract void procException(String requestType, Exception e);

    public abstract String getHostUrl();

    // Proxy handler behind every interface method: validates the TransferRequest, builds the path
    // from the annotations, picks the body and trailing options from the arguments, sends with
    // retries, and converts the reply into the declared return type, throwing ApiException with a
    // type naming the failed step.
    protected static class ApiHandler implements InvocationHandler {
        final FailSafeDoubleJsonDeserializer failSafeDoubleJsonDeserializer = new FailSafeDoubleJsonDeserializer();
        final FailSafeIntegerJsonDeserializer failSafeIntegerJsonDeserializer = new FailSafeIntegerJsonDeserializer();
        /**
         * Integer and double fields, boxed or primitive, go through the fail-safe deserializers,
         * so a malformed number yields null instead of failing the whole reply.
         */
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(int.class, failSafeIntegerJsonDeserializer)
                .registerTypeAdapter(Integer.class, failSafeIntegerJsonDeserializer)
                .registerTypeAdapter(double.class, failSafeDoubleJsonDeserializer)
                .registerTypeAdapter(Double.class, failSafeDoubleJsonDeserializer)
                .create();

        public ApiHandler() {
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            // Every proxied method needs at least its first argument, the TransferRequest.
            if (null == args || args.length < 1) {
                throw new ApiException(
                        ApiException.ExceptionType.NULL_PARAMS,
                        "invoke " + methodName + ": insufficient args!",
                        null);
            }
            int requestIndex = -1;
            Object firstParam = args[0];
            if (null == firstParam || !(firstParam instanceof TransferAgent.TransferRequest)) {
                throw new ApiException(
                        ApiException.ExceptionType.ILLEGAL_PARAMS,
                        "invoke " + methodName + ": no tx-request!",
                        null);
            }
            TransferAgent.TransferRequest txreq = (TransferAgent.TransferRequest) firstParam;
            HttpConnectorBase connector = txreq.connector;
            // A released connector answers null without sending; a void-returning method ignores
            // it, and callers of other methods must allow for null.
            if(connector.released){
                return null; //get release notify asap
            }
            // The method name becomes the request type, which the blacklist checks, isLoginTag and
            // cancel-by-tag all compare against.
            txreq.requestType = methodName;
            List<String> txSignature = new ArrayList<>();
            txSignature.add(methodName);
            for (int i = 1; i < args.length; i++) {
                if (args[i] instanceof ApiRequest) {
                    requestIndex = i;
                } else if (args[i] instanceof String) {
                    txSignature.add((String) args[i]);
                } else if (args[i] instanceof Number) {
                    // Numbers enter the signature as their double text, so an argument of 5 is
                    // recorded as "5.0".
                    txSignature.add("" + ((Number) args[i]).doubleValue());
                }
            }
            txreq.signature = txSignature.toArray(new String[]{});
            // A request canceled by its tag is marked canceled here too, so callers that poll
            // txreq.isCanceled see it.
            boolean canceled = txreq.isCanceled();
            if (!canceled) {
                canceled = connector.mTxAgent.isTagCanceled(txreq);
                if (canceled) txreq.cancel();
            }
            txreq.blacktags.clear();
            if (canceled) {
                return null; //get cancel notify asap
            }
            APrototype prototypeAnno = method.getAnnotation(APrototype.class);
            String reqPath = prototypeAnno.path();
            // The annotated path must be relative to the host and begin with "/", even when the
            // request goes to an absolute url.
            if (!reqPath.startsWith("/")) {
                throw new ApiException(
                        ApiException.ExceptionType.ILLEGAL_ANNO,
                        "invoke " + methodName + ": no path!",
                        null);
            }
            boolean allow_patch = prototypeAnno.allowPatch();
            // The system property "enjet.fw.server" replaces an annotated url, so that a run can
            // point the firmware list query at a stand-in on this machine.
            String absPath = prototypeAnno.url().isEmpty() ? "" : System.getProperty("enjet.fw.server", prototypeAnno.url());

            // Path and query parameters are applied in argument order; each annotated argument may
            // rewrite reqPath, including appending to its query string.
            int NP = args.length;
            boolean[] hitList = new boolean[NP];
            Annotation[][] panno = method.getParameterAnnotations();
            for (int ix = 0; ix < panno.length; ++ix) {
                hitList[ix] = false;
                for (Annotation annotation : panno[ix]) {
                    if (annotation instanceof AParameter) {
                        hitList[ix] = true;
                        reqPath = processParameter(methodName, reqPath, (AParameter) annotation, args[ix]);
                        break;
                    }
                }
            }

            int start_num = -1, initial_docpi = -1;
            boolean format_ok = true;
            // Annotated arguments must form one unbroken run after the TransferRequest; for
            // example [txreq, @id, 100, @page] fails because an annotated argument follows a plain
            // one that came after the run.
            if (hitList[0]) { //the first parameter is the tx-request and must not be annotated
                format_ok = false;
            } else {
                for (int ix = 1; ix < NP; ix++) {
                    if (hitList[ix]) {
                        if (initial_docpi == -1) {
                            initial_docpi = ix;
                        } else if (start_num > 0) {
                            format_ok = false;
                            break;
                        }
                    } else {
                        if (initial_docpi >= 0 && start_num == -1) {
                            start_num = ix;
                        }
                    }
                }
            }
            if (!format_ok) {
                throw new ApiException(
                        ApiException.ExceptionType.ILLEGAL_ANNO,
                        "invoke " + methodName + ": invalid annotation!",
                        null);
            }

            // With no annotated arguments, option arguments start right after the TransferRequest
            // at index 1; when the annotated run reaches the end, start_num is NP and no options
            // are read.
            if (start_num == -1) {
                start_num = initial_docpi > 0 ? NP : 1;
            }

            // POST
            String postData = null;
            boolean isUpload = false;
            boolean abort_length = false;
            // The body is taken only from an ApiRequest argument; the last one found wins, and
            // without one postData stays null and lastIndex below is not shifted.
            if ((args.length - 1) > 0) {
                try {
                    Object param = null;
                    if (requestIndex >= 0) {
                        param = args[requestIndex];
                    }
                    if (null != param) {
                        // DummyReq sends an empty JSON object; UploadReq is packed as file_uri,
                        // opt_name and opt_value joined by "<>" for requestUpload.
                        if(param instanceof DummyReq) {
                            postData = "{}";
                        }else if(param instanceof UploadReq){
                            isUpload = true;
                            UploadReq uploadReq = (UploadReq)param;
                            postData = uploadReq.file_uri + "<>" + uploadReq.opt_name;
                            postData += "<>" + uploadReq.opt_value;
                            abort_length = uploadReq.abortContentLength;
                        }else {
                            // Only a JSON body takes the annotation's allowPatch, and only when
                            // the caller has not set applyPatch; the next line sets it to false
                            // for the other body kinds.
                            if (txreq.applyPatch == null) txreq.applyPatch = allow_patch;
                            postData = gson.toJson(param);
                        }
                        if (txreq.applyPatch == null) txreq.applyPatch = false;
                        if(DEBUG_TX) LOG.d(TAG, "invoke " + methodName + " " + (txreq.applyPatch ? "PATCH" : "POST") + " body:\n" + postData);
                    }
                } catch (Exception e) {
                    throw new ApiException(
                            ApiException.ExceptionType.ILLEGAL_REQ,
                            "invoke " + methodName + ": fail to request POST body!",
                            e);
                }
            }

            // Uploads always go to the connector's host; other requests go to the annotated url
            // when one is given.
            boolean isAbsolutely = !isUpload && !absPath.isEmpty(); // upload always not-absolutely
            String host = isAbsolutely ? absPath : (connector.getHostUrl());
            Map<String, String> headers = null;
            int rxGap = -1;
            int retryGap = -1;
            // Total number of send attempts, 3 unless an option argument overrides it.
            int MAX_RETRY = 3;
            // trailing arguments: [rxGap, retryGap[, maxRetry]] [headers] [request body]
            int lastIndex = args.length - 1;
            // The body argument is assumed to be the last argument, so it is skipped before
            // looking for the headers map.
            if (null != postData) {
                lastIndex--;
            }
            try {
                Object param = args[lastIndex];
                if (null != param && param instanceof Map) {
                    headers = (Map<String, String>) param;
                    lastIndex--;
                }
                // extra counts option arguments after start_num minus one: for [txreq, @id, 100,
                // 200, headers, body], start_num is 2 and lastIndex ends at 3, so extra is 1 and
                // rxGap=100, retryGap=200; a third value sets MAX_RETRY. A wrong argument type
                // fails the cast and becomes ILLEGAL_REQN.
                int extra = lastIndex - start_num;
                if (extra >= 1) {
                    rxGap = (Integer) args[start_num];
                    retryGap = (Integer) args[start_num + 1];
                }
                if (extra >= 2) {
                    MAX_RETRY = (Integer) args[start_num + 2];
                }
            } catch (Exception e) {
                throw new ApiException(
                        ApiException.ExceptionType.ILLEGAL_REQN,
                        "invoke " + methodName + ": illegal request params!",
                        e);
            }

            // Only one login request per connector is sent at a time; a second concurrent login
            // call waits for the first and returns getLoginResult() instead of sending.
            boolean isLoginReq = txreq.connector.isLoginTag(txreq.requestType);
            if(isLoginReq) {
                boolean otherLogin;
                synchronized(txreq.connector.isLoggingIn) {
                    otherLogin = txreq.connector.isLoggingIn[0];
                    txreq.connector.isLoggingIn[0] = true;
                }
                if (otherLogin) {
                    // An interrupted wait or a canceled request returns null; this path returns
                    // before the finally below, so the waiting call leaves the flag to the login
                    // that set it.
                    if(waitForLoginDone(txreq)){
                        return null;
                    }
                    return txreq.connector.getLoginResult();
                }
            }

            //do request...
            String responseData = null;
            String jsonString = null;
            int retried = 0;
            try {
            // Repeats while no response body arrived, up to MAX_RETRY sends; with the default 3,
            // at most 3 sends are made.
            do {
                if (DEBUG) {
                    LOG.d(TAG, "invoke " + methodName + ": host=" + host + ", path=" + reqPath +
                            (isUpload ? " upload" : ""));
                }
                if(isUpload){
                    connector.requestUpload(txreq, host, reqPath, postData, rxGap, retryGap, headers, abort_length);
                }else {
                    connector.requestJson(txreq, isAbsolutely, host, reqPath, postData, rxGap, retryGap, headers);
                }
                canceled = txreq.isCanceled();
                if(canceled){
                    break; //get cancel notify asap
                }
                // The raw response is kept for error messages, while jsonString holds only the
                // text from the first brace or bracket, or null if there is none.
                if (connector.mTxAgent.hasResponse(txreq)) {
                    responseData = connector.mTxAgent.getResponseData(txreq);
                    jsonString = extractJsonData(responseData);
                }
                if (null == responseData) {
                    responseData = "";
                }
                retried++;
                if(retried >= MAX_RETRY) break;
                // An internal-error status empties the response so the loop sends again; on the
                // last attempt the loop has already exited, so that body is kept and parsed.
                if(TransferAgent.isHttpResultInternalError(txreq.request.statusCode)) responseData = "";
            } while (responseData.isEmpty());
            } finally {
            // Clears the login flag on every exit from the loop, including exceptions from the
            // send, so waiting callers are not blocked forever.
            if(isLoginReq) {
                synchronized (txreq.connector.isLoggingIn) {
                    txreq.connector.isLoggingIn[0] = false;
                }
            }
            }
            if(canceled){
                return null; //get cancel notify asap
            }
            // Reached when every attempt came back empty; void methods also fail here, since this
            // check comes before the return type is looked at.
            if (responseData.isEmpty()) {
                throw new ApiException(
                        ApiException.ExceptionType.NULL_RES,
                        "invoke " + methodName + ": connection w/o result!",
                        null);
            }

            Class returnClass = method.getReturnType();
            Object result = null;
            if (returnClass != void.class) {
                try {
                    Class<?> mapValueClass = prototypeAnno.maptype();
                    Class<?> mapKeyClass = prototypeAnno.keyset();
                    // Absolute urls return the raw JSON as the value itself; relative paths return
                    // a GsonRes envelope whose status decides success and whose data holds the
                    // value.
                    if(isAbsolutely){
                        // A reply without JSON becomes NG_RES carrying the HTTP status and
                        // message, so run() can pass it to isLoginRequired.
                        if(null == jsonString){
                            GsonRes responseDoc = new GsonRes();
                            responseDoc.status_code = txreq.request.statusCode;
                            responseDoc.reason_phrase = txreq.request.statusMsg;
                            throw new ApiException(
                                    ApiException.ExceptionType.NG_RES,
                                    methodName + ": " + responseDoc.status_code + " " + responseDoc.reason_phrase,
                                    responseDoc);
                        }
                        // A Map return is first parsed as a JsonObject, then converted with the
                        // annotation's key and value types.
                        Object answer = gson.fromJson(jsonString, (Type) (returnClass == Map.class ? JsonObject.class : returnClass));
                        if (returnClass == Map.class) {
                            if(mapValueClass == Void.class) {
                                throw new ApiException(ApiException.ExceptionType.ILLEGAL_ANNO,
                                        "invoke " + methodName + ": unknown map value type!",
                                        null);
                            }
                            JsonObject jo = (JsonObject)answer;
                            // The StubEnum key set means plain string keys; any other key class is
                            // resolved tag by tag through RestEnum.fromTag.
                            result = mapKeyClass == AttributeValidator.StubEnum.class ?
                                    getMappedResult(jo, String.class, mapValueClass) :
                                    getMappedResult(jo, mapKeyClass, mapValueClass);
                        }else{
                            result = answer;
                        }
                    }else{
                        GsonRes responseDoc = null;
                        if(null == jsonString){
                            responseDoc = new GsonRes();
                            responseDoc.status_code  = txreq.request.statusCode;
                            responseDoc.reason_phrase = txreq.request.statusMsg;
                        }else {
                            responseDoc = gson.fromJson(jsonString, GsonRes.class);
                        }
                        // An envelope status outside the ok range throws NG_RES with the envelope
                        // as cause, which is what run() checks for relogin.
                        if (!TransferAgent.isHttpResultOk(responseDoc.status_code)) {
                            throw new ApiException(
                                    ApiException.ExceptionType.NG_RES,
                                    methodName + ": " + responseDoc.status_code + " " + responseDoc.reason_phrase,
                                    responseDoc);
                        }

                        // SimpleRes carries only the envelope's status code and reason phrase, so
                        // data is not parsed for it.
                        if (returnClass == SimpleRes.class) {
                            SimpleRes answer = new SimpleRes(responseDoc.status_code, responseDoc.reason_phrase);
                            result = answer;
                        } else if (returnClass == Map.class) {
                            if(mapValueClass == Void.class) {
                                throw new ApiException(ApiException.ExceptionType.ILLEGAL_ANNO,
                                        "invoke " + methodName + ": unknown map value type!",
                                        null);
                            }
                            JsonObject jo = responseDoc.data.getAsJsonObject();
                            result = mapKeyClass == AttributeValidator.StubEnum.class ?
                                    getMappedResult(jo, String.class, mapValueClass) :
                                    getMappedResult(jo, mapKeyClass, mapValueClass);
                        } else {
                            Object answer = gson.fromJson(responseDoc.data, (Type) returnClass);
                            result = answer;
                        }
                    }
                } catch (JsonSyntaxException e) {
                    throw new ApiException(
                            ApiException.ExceptionType.NONJSON_RES,
                            responseData,
                            e);
                } catch (JsonParseException e) {
                    // JsonSyntaxException is itself a JsonParseException, so both catches report
                    // NONJSON_RES with the raw response as message.
                    throw new ApiException(
                            ApiException.ExceptionType.NONJSON_RES,
                            responseData,
                            e);
                } catch (ApiException e) {
                    // ApiExceptions thrown above pass through unchanged instead of being wrapped
                    // as ILLEGAL_RES by the catch below.
                    throw e;
                } catch(Exception e){
                    throw new ApiException(
                            ApiException.ExceptionType.ILLEGAL_RES,
                            responseData,
                            e);
                }
            }
            return result;
        }

        /**
         * Path parameters replace "{name}" in the path with the URL-encoded value, for example
         * "/item/{id}" with 7 gives "/item/7"; query parameters are appended, so "/list" with
         * page=3 then size=10 gives "/list?page=3&size=10". Any other location throws
         * ILLEGAL_ANNO.
         */
        private String processParameter(String requestType, String original, AParameter parameter, Object arg) throws ApiException {
            String name = parameter.name();
            String where = parameter.location();
            if("path".equals(where)){
                String value = null;
                try {
                    value = URLEncoder.encode(String.valueOf(arg), "UTF-8");
                    // The name is placed inside a regex, so every occurrence of the placeholder is
                    // replaced.
                    return original.replaceAll("\\{"+name+"\\}", value);
                } catch (UnsupportedEncodingException e) {
                    throw new ApiException(
                            ApiException.ExceptionType.ILLEGAL_ANNO,
                            "param " + requestType + ": illegal path " + arg,
                            e);
                }
            }else if("query".equals(where)){
                // Only text after a single "?" is kept as the existing query; the encoded value is
                // appended with "&" when a query is already present.
                String[] pair = original.split("\\?");
                String query = pair.length == 2 ? pair[1] : "";
                try {
                    String value = URLEncoder.encode(String.valueOf(arg), "UTF-8");
                    if(query.isEmpty()) {
                        query += name + "=" + value;
                    }else {
                        query += "&" + name + "=" + value;
                    }
                    return pair[0] + "?" + query;
                } catch (UnsupportedEncodingException e) {
                    throw new ApiException(
                            ApiException.ExceptionType.ILLEGAL_ANNO,
                            "param " + requestType + ": illegal query " + arg,
                            e);
                }
            }else {
                throw new ApiException(
                        ApiException.ExceptionType.ILLEGAL_ANNO,
                        "param " + requestType + ": unknown location " + where,
                        null);
            }
        }

        /**
         * Builds a HashMap from the JSON object's entries, converting each value to valueClass
         * with the shared Gson; a key that fromTag cannot resolve throws, which invoke reports as
         * ILLEGAL_RES.
         */
        private <T, V> Map<T, V> getMappedResult(JsonObject jo, Class<T> keyClass, Class<V> valueClass){
            try {
                Map<T, V> mappedResult = new HashMap<>();
                boolean mapkey_is_string = keyClass == String.class;
                for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
                    JsonElement value_je = entry.getValue();
                    String key_string = entry.getKey();
                    T key = mapkey_is_string ? (T) key_string : (T) AttributeValidator.RestEnum.fromTag(keyClass, key_string);
                    if (null == key) {
                        throw new RuntimeException("Key not found (" + key_string + ")!");
                    }
                    V value = gson.fromJson(value_je, valueClass);
                    mappedResult.put(key, value);
                }
                return mappedResult;
            } catch (Exception e) {
                throw e;
            }
        }

        /**
         * Polls every 100 ms until no login is in progress; returns true when interrupted or when
         * the request is canceled, telling invoke to return null, and false once the other login
         * has finished.
         */
        private boolean waitForLoginDone(TransferAgent.TransferRequest txreq){
            boolean result = false;
            long WT = 100; //ms
            while (true) {
                try {
                    Thread.sleep(WT);
                } catch (InterruptedException e) {
                    result = true;
                    break;
                }
                if(txreq.isCanceled()){
                    result = true;
                }
                if (!txreq.connector.isLoggingIn[0] ||
                        result) {
                    break;
                }
            }
            return result;
        }

        /**
         * Returns null instead of throwing when the element's text is not a valid number.
         */
        private static final class FailSafeDoubleJsonDeserializer implements JsonDeserializer<Double> {
            @Override
            public Double deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
                try {
                    return je.getAsDouble();
                }catch (NumberFormatException e) {
                }
                return null;
            }
        }

        /**
         * Same fail-safe rule for integers: text that getAsInt cannot parse as a number yields
         * null rather than a parse failure.
         */
        private static final class FailSafeIntegerJsonDeserializer implements JsonDeserializer<Integer> {
            @Override
            public Integer deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
                try {
                    return je.getAsInt();
                }catch (NumberFormatException e) {
                }
                return null;
            }
        }
    }

    // Connectors are built reflectively by createConnector, which requires this (String, int)
    // constructor shape in the subclass.
    public HttpConnectorBase(String id, int max_thread) {
        mID = id;
        // The semaphore is fair, so waiting tasks get permits in arrival order and an exclusive
        // task waiting for all permits is not passed over indefinitely.
        semaphore = max_thread > 0 ? new Semaphore(max_thread, true) : null;
        semaphoreSize = null == semaphore ? 0 : max_thread;
        // The connector is passed twice, once as the agent's owner and once as its
        // ConnectionPicker.
        mTxAgent = new TransferAgent(this, this);
        mutexAsOne = false;
        released = false;
    }

    // Returns the response from its first JSON opening character to the end, or null when no
    // matching brace or bracket pair exists; text after the closing character is kept.
    private static String extractJsonData(String responseString) {
        if (responseString == null) return null;

        int object_s = responseString.indexOf("{");
        int array_s = responseString.indexOf("[");
        int object_e = responseString.lastIndexOf("}");
        int array_e = responseString.lastIndexOf("]");
        boolean has_object = object_s >= 0 && object_e > 0 && object_e > object_s;
        boolean has_array = array_s >= 0 && array_e > 0 && array_e > array_s;
        // Nested structures start at the outer opening: for "x[{...}]" the array encloses the
        // object, so the text from "[" is returned; otherwise an object wins over an array.
        boolean parallel = has_object && has_array &&
                ((object_s > array_s && object_e < array_e) ||
                        (object_s < array_s && object_e > array_e));
        if (parallel) {
            int ix = Math.min(object_s, array_s);
            return responseString.substring(ix);
        } else if (has_object) {
            return responseString.substring(object_s);
        } else if (has_array) {
            return responseString.substring(array_s);
        } else {
            return null;
        }
    }

    private void onLoginStarted(){
    }

    // Returned by invoke to a login call that found another login already running, once that login
    // has ended.
    protected abstract Object getLoginResult() throws Throwable;
}
