/*
 * Runs one MQTT connection as a state machine held in mState and driven through a Handler. start()
 * prepares the device id, persistence and connect options and registers a connectivity receiver.
 * Each network-available event or delayed reset then runs preConnect(), checkConnectionData() and
 * connect(), and a successful connect subscribes the session's default topic plus every stored
 * filter. Failures pass through disconnect() and close() into reConnect() or onConnectFailed(),
 * which move state 2 back to 1 and post RESET_RUNNABLE; stop() sets 4, and its teardown ends in 5.
 * Caller topic changes are queued in mWaitingTopicOrders and applied by TOPIC_MANAGE_RUNNABLE, and
 * arriving messages are rebroadcast as app-scoped intents, after a POST handshake when the message
 * asks for one.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import so.partner.lib.android.dev.Logger;
import so.partner.lib.android.network.volley.toolbox.JsonRequest;
import so.partner.lib.android.utils.DeviceInfoUtils;
import so.partner.lib.android.utils.FileUtils;
import so.partner.lib.android.utils.Utils;

/**
 * Serves as the Paho client callback through setCallback(this) and is handed to AlarmPingSender.
 * Its fields are read and written from the Handler's thread, the client's callback threads and
 * caller threads.
 */
class PartnerMqttConnection implements MqttConnection {
    private static final String TAG = PartnerMqttConnection.class.getSimpleName();

    /**
     * Reason code that makes a failed connect remove this connection by name from the stored
     * connections and the manager's map, then stop, instead of scheduling a retry.
     */
    private static final int CONNACK_BANNED = 0xF0;// 240
    /**
     * Milliseconds before RESET_RUNNABLE runs after a failed server request or a restart from
     * state 5.
     */
    private static final long RESET_DELAY = 2000L;
    /**
     * Shorter wait used by reConnect after a close or a failed disconnect.
     */
    private static final long RECONNECT_DELAY = 500L;
    /**
     * Pause between topic-loop passes while connecting, and after a batch has been sent.
     */
    private static final long TOPIC_MANAGE_DELAY = 1000L;

    private static final String ROUTE_API_V2 = "/api/v2";
    private static final String ROUTE_CONNECT = ROUTE_API_V2 + "/connect";
    private static final String ROUTE_BROKER = ROUTE_API_V2 + "/broker";
    /**
     * The two slots are filled with the session id and the message key in messageArrived to build
     * the handshake URL.
     */
    private static final String ROUTE_RESPONSE = ROUTE_API_V2 + "/response/%s/%s";

    private static final String THIRD_PARTY_RESPONSE_CODE_SUCCEED = "SUCCEED";
    /**
     * Filled in start() with the package name and a device id.
     */
    private static final String DEVICE_ID_FORMAT = "andr_%s_%s";
    /**
     * Default topic for the session; every other filter is nested under it by MQTT_TOPIC_FORMAT,
     * and broadcastMessage strips that prefix back off.
     */
    private static final String MQTT_DEFAULT_TOPIC_FORMAT = "pp-push/%s";
    private static final String MQTT_TOPIC_FORMAT = "pp-push/%s/%s";
    @Deprecated
    private static final String BROKER_URI_FORMAT = "tcp://%s";

    private final String NAME;
    /**
     * Address the MQTT client connects to; both constructors give SERVER_URI the same value.
     */
    private final String BROKER_URI;
    @Deprecated
    private final String SERVER_URI;
    @Deprecated
    private final String GET_SESSION_URI;
    @Deprecated
    private final String GET_BROKER_URI;
    @Deprecated
    private final String RESPONSE_URI;
    private final String API_KEY;
    private final String CLIENT_ID;
    private final String PASSWORD;
    /**
     * Kept false so the broker keeps the session, including subscriptions, between connects.
     */
    private final boolean CLEAN_SESSION = false;
    private final int ALIVE_INTERVAL;
    private final Handler HANDLER;
    /**
     * Posted by onConnectFailed, reConnect and start(). It only calls preConnect when the network
     * is up; otherwise the connectivity receiver triggers the next attempt.
     */
    private final Runnable RESET_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
                preConnect();
            }
        }
    };
    /**
     * Applies queued topic orders according to the state. In state 2 it waits and retries, in
     * state 3 it sends them to the broker, and in any other state it folds them straight into
     * mTopicFilters, so the next connect subscribes them with the rest.
     */
    private final Runnable TOPIC_MANAGE_RUNNABLE = new Runnable() {

        @Override
        public void run() {
            // The posted flag is cleared only here, so a new order posts the loop again only once
            // the queue has drained; the lock of reserveTopicOrder keeps an order queued meanwhile
            // from being left behind.
            synchronized (PartnerMqttConnection.this) {
                if (mWaitingTopicOrders.size() == 0) {
                    mPostedTopicRunnable = false;
                    return;
                }
            }
            if (mState != 2) {
                if (mState == 3) {
                    // Raw filters are kept to update mTopicFilters once the broker answers; the
                    // prefixed forms are what the broker is sent.
                    HashSet<String> subscribeTopicFilterSet = new HashSet<String>();
                    HashSet<String> unsubscribeTopicFilterSet = new HashSet<String>();
                    HashSet<String> formattedSubscribeTopicFilterSet = new HashSet<String>();
                    HashSet<String> formattedUnsubscribeTopicFilterSet = new HashSet<String>();
                    // Each order is removed before it is sent. A failure puts it back through
                    // putTopicFilter, and a success lets removeTopicFilter clear any
                    // same-direction copy queued in the meantime.
                    Iterator<Map.Entry<String, Boolean>> iterator = mWaitingTopicOrders.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Boolean> topicOrder = iterator.next();
                        iterator.remove();
                        String topicFilter = topicOrder.getKey();
                        if (topicOrder.getValue()) // subscribe
                            addSubscribedTopic(subscribeTopicFilterSet, formattedSubscribeTopicFilterSet, topicFilter);
                        else
                            addUnsubscribedTopic(unsubscribeTopicFilterSet, formattedUnsubscribeTopicFilterSet,
                                    topicFilter);
                    }
                    subscribe(formattedSubscribeTopicFilterSet, subscribeTopicFilterSet);
                    unsubscribe(formattedUnsubscribeTopicFilterSet, unsubscribeTopicFilterSet);
                    // Runs again after a pause, so orders that arrived or were put back meanwhile
                    // are sent; a pass that finds the map empty clears the posted flag.
                    HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
                } else {
                    Iterator<Map.Entry<String, Boolean>> iterator = mWaitingTopicOrders.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Boolean> topicOrder = iterator.next();
                        iterator.remove();
                        if (topicOrder.getValue()) {
                            // With no live subscription the order only changes the stored set,
                            // which connect() subscribes in full on success.
                            mTopicFilters.add(topicOrder.getKey());
                        } else {
                            mTopicFilters.remove(topicOrder.getKey());
                        }
                    }
                    // Posted at once, so the next pass normally finds the map empty and clears
                    // mPostedTopicRunnable.
                    HANDLER.post(TOPIC_MANAGE_RUNNABLE);
                }
            } else {
                // State 2 means a connect is in progress; orders wait until it reaches 3 or falls
                // back.
                HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
            }
        }
    };

    // Connection Data
    private String mDeviceId;
    /**
     * Prefix for every subscribe, unsubscribe, publish and handshake URL; the session-request path
     * overwrites it from the server reply.
     */
    @Deprecated
    // SessionData
    private String mSessionId;
    // Broker Info
    private String mBrokerUri;
    // MQTT 相关
    private MqttAsyncClient mClient;
    /**
     * Created with each new client, and stopped and dropped in both disconnect() and close().
     */
    private AlarmPingSender mAlarmPingSender;
    /**
     * Chosen once in start(): the caller's persistence, otherwise file persistence in an
     * app-private directory, or memory persistence if that throws.
     */
    private MqttClientPersistence mPersistence;
    /**
     * Built once in start() and reused for every connect.
     */
    private MqttConnectOptions mOpts;
    // Concurrent, as the loop, callers and client callbacks use them on different threads.
    private Set<String> mTopicFilters;
    /**
     * Pending orders keyed by filter, true to subscribe and false to unsubscribe; a later order
     * for the same filter replaces the earlier one.
     */
    private ConcurrentHashMap<String, Boolean> mWaitingTopicOrders;
    // State
    private volatile int mState;
    /**
     * True while TOPIC_MANAGE_RUNNABLE is posted or running, so callers post it at most once at a
     * time.
     */
    private volatile boolean mPostedTopicRunnable;
    // 上下文
    private Context mContext;

    /**
     * Same as the other constructor but with no password, so start() catches the resulting
     * NullPointerException and sets an empty password.
     */
    @Deprecated
    private PartnerMqttConnection(String name, String serverUri, String apiKey, String clientId, String[] topicFilters,
                                  int aliveInterval) {
        NAME = name;
        BROKER_URI = serverUri;
        SERVER_URI = serverUri;
        GET_SESSION_URI = serverUri + ROUTE_CONNECT;
        GET_BROKER_URI = serverUri + ROUTE_BROKER;
        RESPONSE_URI = serverUri + ROUTE_RESPONSE;
        API_KEY = apiKey;
        CLIENT_ID = clientId;
        PASSWORD = null;
        // The session id is part of every topic; it is the client id.
        mSessionId = clientId;
        ALIVE_INTERVAL = aliveInterval;
        HANDLER = new Handler();
        mTopicFilters = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        if (topicFilters != null) {
            for (String topicFilter : topicFilters)
                if (!Utils.isStrEmpty(topicFilter))
                    mTopicFilters.add(topicFilter);
        }
        mWaitingTopicOrders = new ConcurrentHashMap<String, Boolean>();
    }

    /**
     * Builds the request URLs by appending fixed routes to the broker address and keeps only the
     * non-empty initial filters. The Handler is bound to the looper of the thread that calls this
     * constructor, so both runnables run on that thread.
     */
    PartnerMqttConnection(String name, String brokerUri, String apiKey, String clientId, String password,
                          String[] topicFilters, int aliveInterval) {
        NAME = name;
        BROKER_URI = brokerUri;
        SERVER_URI = brokerUri;
        GET_SESSION_URI = brokerUri + ROUTE_CONNECT;
        GET_BROKER_URI = brokerUri + ROUTE_BROKER;
        // Still holds the two format slots of ROUTE_RESPONSE; messageArrived fills them.
        RESPONSE_URI = brokerUri + ROUTE_RESPONSE;
        API_KEY = apiKey;
        CLIENT_ID = clientId;
        PASSWORD = password;
        mSessionId = clientId;
        ALIVE_INTERVAL = aliveInterval;
        HANDLER = new Handler();
        mTopicFilters = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        if (topicFilters != null) {
            for (String topicFilter : topicFilters)
                if (!Utils.isStrEmpty(topicFilter))
                    mTopicFilters.add(topicFilter);
        }
        mWaitingTopicOrders = new ConcurrentHashMap<String, Boolean>();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getBrokerUri() {
        return BROKER_URI;
    }

    @Override
    public String getServerUri() {
        return SERVER_URI;
    }

    @Override
    public String getClientId() {
        return CLIENT_ID;
    }

    @Override
    public String getPassword() {
        return PASSWORD;
    }

    /**
     * Reports the filters as they will stand once queued orders are applied: stored filters, plus
     * queued subscribes, minus queued unsubscribes. Example: stored {a, b} with queued {b=false,
     * c=true} gives {a, c}, in no fixed order.
     */
    @Override
    public String[] getTopic() {
        HashSet<String> topicFilterSet = new HashSet<String>();
        topicFilterSet.addAll(mTopicFilters);
        Iterator<Map.Entry<String, Boolean>> iterator = mWaitingTopicOrders.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> entry = iterator.next();
            if (entry.getValue()) {
                topicFilterSet.add(entry.getKey());
            } else {
                topicFilterSet.remove(entry.getKey());
            }
        }
        return topicFilterSet.toArray(new String[0]);
    }

    @Override
    public String getConnectionType() {
        return "partner";
    }

    @Override
    public int getAliveInterval() {
        return ALIVE_INTERVAL;
    }

    @Override
    public int getState() {
        return mState;
    }

    /**
     * Advances the state machine according to mState. From 0 it builds the device id, persistence
     * and options and registers the receiver; from 4 it returns to 2 and re-registers; from 5 it
     * returns to 1, clears the broker data and posts a reset after RESET_DELAY. Any other state
     * only logs, and a null context does nothing.
     */
    @Override
    public void start(Context context, MqttClientPersistence persistence) {
        if (context != null) {
            mContext = context;
            if (mState == 0) {
                mState = 1;
                // Connection Data
                mDeviceId = String.format(DEVICE_ID_FORMAT, context.getPackageName(), DeviceInfoUtils
                        .getFactoryFixedDeviceUniqueId(context) == null ? DeviceInfoUtils
                        .getAndroidId(context) : DeviceInfoUtils.getFactoryFixedDeviceUniqueId(context));
                // MQTT 相关
                if (persistence == null)
                    try {
                        // A failure to open file persistence falls back to memory persistence,
                        // which does not survive the process.
                        mPersistence = new MqttDefaultFilePersistence(context.getDir(MqttService.TAG, Context.MODE_PRIVATE)
                                .getAbsolutePath());
                    } catch (Exception e) {
                        FileUtils.writeMessageToFile(
                                mContext,
                                e);
                        e.printStackTrace();
                        mPersistence = new MemoryPersistence();
                    }
                else
                    mPersistence = persistence;
                mOpts = new MqttConnectOptions();
                mOpts.setCleanSession(CLEAN_SESSION);
                mOpts.setKeepAliveInterval(ALIVE_INTERVAL);
                mOpts.setUserName(API_KEY);
                try {
                    // A null PASSWORD throws here, and the catch sets an empty password instead.
                    mOpts.setPassword(PASSWORD.toCharArray());
                } catch (NullPointerException e) {
                    FileUtils.writeMessageToFile(
                            mContext,
                            e);
                    mOpts.setPassword("".toCharArray());
                }
                context.registerReceiver(mConnectivityReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
            } else if (mState == 4) {
                // Returning to 2 lets teardown still in progress end in reConnect's state-2
                // branch, which schedules a new attempt; a subscribe still in flight then
                // completes as a normal connect.
                mState = 2;
                context.registerReceiver(mConnectivityReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
            } else if (mState == 5) {// 重连
                mState = 1;
                // Clears the broker data before the delayed reset posted next.
                mBrokerUri = null;
                HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);
                context.registerReceiver(mConnectivityReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
            } else
                Logger.e(TAG, "start : already started.");
        } else {
            Logger.e(TAG, "start : context must not be null.");
        }

    }

    /**
     * Entry point for every attempt. Only state 1 proceeds, so overlapping triggers from the
     * receiver and the reset runnable start a single attempt. Removing RESET_RUNNABLE first drops
     * a scheduled retry that this call has made redundant.
     */
    private void preConnect() {
        HANDLER.removeCallbacks(RESET_RUNNABLE);
        if (mState == 1) {
            mState = 2;
            checkConnectionData();
        }
    }

    /**
     * Called from preConnect and from the session-request reply; it connects only when the network
     * is available.
     */
    private void checkConnectionData() {
        if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
            connect();
        }
    }

    /**
     * Posts the API key, device id, platform and client id as JSON. A success code stores the
     * session id and broker address and goes on to checkConnectionData; any other code, or a
     * network error, broadcasts the error and sends state 2 back to 1 for a delayed retry.
     */
    @Deprecated
    private void getSessionAndBrokerInfoFromServer() {
        SessionInfoRequest postObject = new SessionInfoRequest();
        postObject.apiKey = API_KEY;
        postObject.device = mDeviceId;
        postObject.type = "android";
        postObject.alias = CLIENT_ID;
        JsonRequest<SessionAndBrokerInfoResponse> sessionInfoRequest = new JsonRequest<SessionAndBrokerInfoResponse>(
                Method.POST, GET_SESSION_URI, new Gson().toJson(postObject),
                SessionAndBrokerInfoResponse.class, null, new Response.Listener<SessionAndBrokerInfoResponse>() {
            @Override
            public void onResponse(SessionAndBrokerInfoResponse response) {
                if (THIRD_PARTY_RESPONSE_CODE_SUCCEED.equals(response.code)) {
                    Logger.i(TAG, NAME + " : get session info success");
                    mSessionId = response.data.session.sid;
                    // The broker address from the reply is prefixed by BROKER_URI_FORMAT.
                    mBrokerUri = String.format(BROKER_URI_FORMAT, response.data.broker);
                    checkConnectionData();
                } else {
                    Logger.e(TAG,
                            NAME + " : get session info fail code=" + response.code);
                    broadcastError(response.code);
                    onConnectFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, NAME + " : get session info fail",
                        error);
                broadcastError("NETWORK_ERROR");
                onConnectFailed();
            }
        }, null);
        CommonRequestQueue.getQueue(mContext).add(sessionInfoRequest);
    }

    /**
     * Posts only the API key. A success code stores the broker address and calls connect();
     * otherwise it broadcasts the error and falls back like the session request.
     */
    @Deprecated
    private void getBrokerInfoFromServer() {
        BrokerInfoRequest postObject = new BrokerInfoRequest();
        postObject.apiKey = API_KEY;
        JsonRequest<BrokerInfoResponse> getBrokerRequest = new JsonRequest<BrokerInfoResponse>(
                Method.POST, GET_BROKER_URI, new Gson().toJson(postObject), BrokerInfoResponse.class, null,
                new Response.Listener<BrokerInfoResponse>() {
                    @Override
                    public void onResponse(BrokerInfoResponse response) {
                        if (THIRD_PARTY_RESPONSE_CODE_SUCCEED.equals(response.code)) {
                            Logger.i(TAG, NAME + " : get broker info success");
                            mBrokerUri = String.format(BROKER_URI_FORMAT, response.data.broker);
                            connect();
                        } else {
                            Logger.e(TAG, NAME + " : get broker info fail code="
                                                  + response.code);
                            broadcastError(response.code);
                            onConnectFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, NAME + " : get broker info fail",
                        error);
                broadcastError("NETWORK_ERROR");
                onConnectFailed();
            }
        }, null);
        CommonRequestQueue.getQueue(mContext).add(getBrokerRequest);
    }

    /**
     * Only state 2 proceeds. A connected client is disconnected first and a leftover client is
     * closed; both paths end in reConnect, so the real connect happens on a later attempt, once
     * mClient is null.
     */
    private void connect() {
        if (mState != 2)
            return;
        if (isConnected()) {
            disconnect();
        } else {
            try {
                if (mClient != null) {
                    close();
                } else {
                    // 创建 MQTT 客户端
                    mAlarmPingSender = new AlarmPingSender(mContext, this);
                    mClient = new MqttAsyncClient(BROKER_URI, CLIENT_ID, mPersistence, mAlarmPingSender);
                    // This object then receives connectionLost and messageArrived for the new
                    // client.
                    mClient.setCallback(this);
                    // 连接 MQTT 客户端
                    mClient.connect(mOpts, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Logger.i(TAG, NAME + " : mqtt connect success");
                            try {
                                HashSet<String> topicFilterSet = new HashSet<String>();
                                // Subscribes the default topic plus every stored filter under it;
                                // the zero-filled int array gives every topic QoS 0.
                                topicFilterSet.add(String.format(MQTT_DEFAULT_TOPIC_FORMAT, mSessionId));
                                for (String topicFilter : mTopicFilters)
                                    topicFilterSet.add(String.format(MQTT_TOPIC_FORMAT, mSessionId, topicFilter));
                                mClient.subscribe(topicFilterSet.toArray(new String[0]),
                                        new int[topicFilterSet.size()], null, new IMqttActionListener() {
                                    @Override
                                    public void onSuccess(
                                            IMqttToken asyncActionToken) {
                                        Logger.i(TAG,
                                                NAME + " : mqtt subscribe success");
                                        // stop() may have run while connecting, so the new
                                        // connection is torn down instead of being reported.
                                        if (mState == 4 || mState == 5) {
                                            stop();
                                        } else if (mState == 2) {
                                            // Only here does the state reach 3, which lets the
                                            // topic loop send queued orders.
                                            mState = 3;
                                            Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
                                            intent.addCategory(mContext.getPackageName());
                                            intent.putExtra("event", "connected");
                                            intent.putExtra("name", NAME);
                                            mContext.sendBroadcast(intent);
                                        }
                                    }

                                    @Override
                                    public void onFailure(
                                            IMqttToken asyncActionToken,
                                            Throwable exception) {
                                        Logger.e(TAG,
                                                NAME + " : mqtt subscribe fail",
                                                exception);
                                        FileUtils.writeMessageToFile(
                                                mContext,
                                                exception);
                                        // A failed subscribe goes through disconnect and close to
                                        // reConnect, which retries after RECONNECT_DELAY.
                                        disconnect();
                                    }
                                });
                            } catch (Exception e) {
                                Logger.e(TAG,
                                        NAME + " : mqtt subscribe fail", e);
                                FileUtils.writeMessageToFile(
                                        mContext,
                                        e);
                                disconnect();
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Logger.e(TAG, NAME + " : mqtt connect fail",
                                    exception);
                            FileUtils.writeMessageToFile(mContext, exception);
                            // Only a token carrying an MqttException with the banned reason code
                            // takes the removal path; any other failure is retried.
                            if (asyncActionToken.getException() != null
                                && asyncActionToken.getException().getReasonCode() == CONNACK_BANNED) {
                                broadcastError("CONNACK_BANNED");
                                new MqttConnectionsDB(mContext).removeConnection(NAME);
                                MqttManager.getWritableConnections(mContext).remove(NAME);
                                stop();
                            } else {
                                // Any other failure clears the broker data and goes through
                                // close(), which schedules the retry.
                                mBrokerUri = null;
                                close();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Logger.e(TAG, NAME + " : mqtt connect fail", e);
                FileUtils.writeMessageToFile(mContext, e);
                // An exception while creating or connecting the client is handled like a failed
                // connect.
                mBrokerUri = null;
                close();
            }
        }
    }

    /**
     * Runs only in state 2 or 4. It stops pings first, then asks the client to disconnect: success
     * continues to close(), while a failure or an exception goes straight to reConnect.
     */
    private void disconnect() {
        if (mState != 2 && mState != 4)
            return;
        try {
            if (mAlarmPingSender != null) {
                mAlarmPingSender.stop();
                mAlarmPingSender = null;
            }
            mClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Logger.i(TAG, NAME + " : mqtt disconnect success");
                    close();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Logger.e(TAG, NAME + " : mqtt disconnect fail",
                            exception);
                    FileUtils.writeMessageToFile(mContext, exception);
                    reConnect();
                }
            });
        } catch (Exception e) {
            Logger.e(TAG, NAME + " : mqtt disconnect fail", e);
            FileUtils.writeMessageToFile(mContext, e);
            reConnect();
        }
    }

    /**
     * Runs only in state 2 or 4, and a failed close is logged while teardown goes on. Clearing
     * mClient makes the next connect() build a new client, and reConnect either schedules that
     * attempt (state 2) or marks the stop finished (state 4).
     */
    private void close() {
        if (mState != 2 && mState != 4)
            return;
        try {
            mClient.close();
            Logger.i(TAG, NAME + " : mqtt close success");
        } catch (Exception e) {
            Logger.e(TAG, NAME + " : mqtt close fail", e);
            FileUtils.writeMessageToFile(mContext, e);
        }
        if (mAlarmPingSender != null) {
            mAlarmPingSender.stop();
            mAlarmPingSender = null;
        }
        mClient = null;
        reConnect();
    }

    @Override
    public void subscribe(String[] topicFilters) {
        reserveTopicOrder(topicFilters, true);
    }

    @Override
    public void unsubscribe(String[] topicFilters) {
        reserveTopicOrder(topicFilters, false);
    }

    /**
     * Shares its lock with putTopicFilter and the runnable's empty check. For each non-empty
     * filter, Utils.XOR of the request and its current membership in mTopicFilters decides: a true
     * result queues the order, and a false one drops any order already queued for that filter.
     */
    private synchronized void reserveTopicOrder(String[] topicFilters, boolean isSubscribe) {
        if (topicFilters == null)
            return;
        for (String topicFilter : topicFilters) {
            if (Utils.isStrEmpty(topicFilter))
                continue;
            if (Utils.XOR(isSubscribe, mTopicFilters.contains(topicFilter))) {
                mWaitingTopicOrders.put(topicFilter, isSubscribe);
            } else {
                mWaitingTopicOrders.remove(topicFilter);
            }
        }
        // The flag stays true until the runnable finds the queue empty, so a burst of calls posts
        // the loop once.
        if (!mPostedTopicRunnable) {
            mPostedTopicRunnable = true;
            HANDLER.post(TOPIC_MANAGE_RUNNABLE);
        }
    }

    @Override
    public void stop() {
        // Set unconditionally, so connect callbacks and the topic loop see the stop whatever the
        // previous state was.
        mState = 4;
        try {
            // Unregistering a receiver that is not registered throws; the exception is only
            // logged.
            mContext.unregisterReceiver(mConnectivityReceiver);
        } catch (Exception e) {
            FileUtils.writeMessageToFile(mContext, e);
        }
        disconnect();
    }

    /**
     * Used by the server-request failures; like reConnect but with the longer RESET_DELAY and no
     * state-4 branch.
     */
    private void onConnectFailed() {
        if (mState == 2) {
            mState = 1;
            HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);
        }
    }

    /**
     * From 2 it schedules a new attempt after RECONNECT_DELAY, and from 4 it marks teardown
     * finished as 5; any other state is left unchanged.
     */
    private void reConnect() {
        if (mState == 2) {
            mState = 1;
            HANDLER.postDelayed(RESET_RUNNABLE, RECONNECT_DELAY);
        } else if (mState == 4)
            mState = 5;
    }

    private boolean isConnected() {
        if (mClient != null && mClient.isConnected())
            return true;
        return false;
    }

    /**
     * Strips the session prefix so receivers see the caller's filter. For session s, topic
     * pp-push/s is reported as an empty topic and pp-push/s/news as news.
     */
    private void broadcastMessage(String topic, byte[] payload) {
        Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
        intent.addCategory(mContext.getPackageName());
        intent.putExtra("event", "message_arrived");
        intent.putExtra("name", NAME);
        final String defaultTopic = String.format(MQTT_DEFAULT_TOPIC_FORMAT, mSessionId);
        if (topic.equals(defaultTopic))
            intent.putExtra("topic", "");
        else
            intent.putExtra("topic", topic.replace(defaultTopic + "/", ""));
        intent.putExtra("payload", payload);
        mContext.sendBroadcast(intent);
    }

    /**
     * Passes the known codes through and maps anything else, including null, to OTHER_ERROR.
     */
    private void broadcastError(String errorCode) {
        Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
        intent.addCategory(mContext.getPackageName());
        intent.putExtra("event", "error");
        intent.putExtra("name", NAME);
        if ("NETWORK_ERROR".equals(errorCode) || "BAD_PARAMETERS".equals(errorCode)
            || "WRONG_API_KEY".equals(errorCode) || "ALL_BROKER_IS_BUSY".equals(errorCode)
            || "CONNACK_BANNED".equals(errorCode)) {
            intent.putExtra("error_code", errorCode);
        } else
            intent.putExtra("error_code", "OTHER_ERROR");
        mContext.sendBroadcast(intent);
    }

    /**
     * Always broadcasts the loss and logs it. Only from state 3 does it drop back to 2 and tear
     * down through disconnect and close, which schedule the reconnect; in other states nothing
     * more happens here.
     */
    @Override
    public void connectionLost(Throwable why) {
        Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
        intent.addCategory(mContext.getPackageName());
        intent.putExtra("event", "connection_lost");
        intent.putExtra("name", NAME);
        mContext.sendBroadcast(intent);
        Logger.e(TAG, NAME + " : connectionLost(" + why.getMessage() + ")");
        FileUtils.writeMessageToFile(mContext, why);
        if (mState == 3) {
            mState = 2;
            disconnect();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken messageToken) {
    }

    @Override
    public void messageArrived(final String topic, final MqttMessage message) throws Exception {
        // The payload is decoded with the platform default charset, both for this log line and for
        // parsing.
        Logger.d(TAG, NAME + " : Topic:\t"
                          + topic + " Message:\t" + new String(message.getPayload())
                          + " QoS:\t" + message.getQos());
        PartnerMqttMessage partnerMqttMessage;
        try {
            // A payload that does not parse as JSON, or that is empty or "null", still yields a
            // default message instance, so delivery goes on.
            partnerMqttMessage = new Gson().fromJson(new String(message.getPayload()),
                    PartnerMqttMessage.class);
            if (partnerMqttMessage == null)
                partnerMqttMessage = new PartnerMqttMessage();
        } catch (Exception e) {
            FileUtils.writeMessageToFile(mContext, e);
            partnerMqttMessage = new PartnerMqttMessage();
        }
        // A message that asks for it is delivered only after a POST to the response route for this
        // session and message key returns a success code; other codes and errors are only logged.
        if (partnerMqttMessage.always) {
            JsonRequest<StandardResponse> handshakeRequest = new JsonRequest<StandardResponse>(
                    Method.POST, String.format(RESPONSE_URI, mSessionId, partnerMqttMessage.msgKey),
                    null, StandardResponse.class, null, new Response.Listener<StandardResponse>() {
                @Override
                public void onResponse(StandardResponse response) {
                    if (THIRD_PARTY_RESPONSE_CODE_SUCCEED.equals(response.code)) {
                        broadcastMessage(topic, message.getPayload());
                    } else {
                        Logger.e(TAG,
                                NAME + " : handshake fail code=" + response.code);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e(TAG, NAME + " : handshake fail",
                            error);
                }
            }, null);
            CommonRequestQueue.getQueue(mContext).add(handshakeRequest);
        } else {
            // Without the flag the raw payload is broadcast at once.
            broadcastMessage(topic, message.getPayload());
        }
    }

    /**
     * Stores the raw filter for bookkeeping and the session-prefixed topic for the broker, in
     * parallel sets.
     */
    private void addSubscribedTopic(HashSet<String> subscribeTopicFilterSet,
                                    HashSet<String> formattedSubscribeTopicFilterSet, String topicFilter) {
        subscribeTopicFilterSet.add(topicFilter);
        formattedSubscribeTopicFilterSet.add(String.format(MQTT_TOPIC_FORMAT, mSessionId, topicFilter));
    }

    private void addUnsubscribedTopic(HashSet<String> unsubscribeTopicFilterSet,
                                      HashSet<String> formattedUnsubscribeTopicFilterSet, String topicFilter) {
        unsubscribeTopicFilterSet.add(topicFilter);
        formattedUnsubscribeTopicFilterSet.add(String.format(MQTT_TOPIC_FORMAT,
                mSessionId, topicFilter));
    }

    /**
     * Sends the whole batch in one subscribe at QoS 0. Success moves the raw filters into
     * mTopicFilters and failure requeues them; an MqttException thrown at the call is only logged.
     */
    private void subscribe(HashSet<String> formattedSubscribeTopicFilterSet,
                           final HashSet<String> subscribeTopicFilterSet) {
        if (formattedSubscribeTopicFilterSet.size() > 0) {
            try {
                mClient.subscribe(formattedSubscribeTopicFilterSet.toArray(new String[0]),
                        new int[formattedSubscribeTopicFilterSet.size()], null, new IMqttActionListener() {

                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        removeTopicFilter(subscribeTopicFilterSet, true);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        putTopicFilter(subscribeTopicFilterSet, true, exception);
                    }
                });
            } catch (MqttException e) {
                Logger.e(TAG, NAME + " : manage waiting topic orders fail", e);
                FileUtils.writeMessageToFile(mContext, e);
            }
        }
    }

    /**
     * Warning: non-synchronize
     */
    private void unsubscribe(HashSet<String> formattedUnsubscribeTopicFilterSet,
                             final HashSet<String> unsubscribeTopicFilterSet) {
        // Unsubscribe counterpart: success removes the raw filters from mTopicFilters, and failure
        // requeues them as unsubscribe orders.
        if (formattedUnsubscribeTopicFilterSet.size() > 0) {
            try {
                mClient.unsubscribe(formattedUnsubscribeTopicFilterSet.toArray(new String[0]), null,
                        new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                removeTopicFilter(unsubscribeTopicFilterSet, false);
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                putTopicFilter(unsubscribeTopicFilterSet, false, exception);
                            }
                        });
            } catch (MqttException e) {
                Logger.e(TAG, NAME + " : manage waiting topic orders fail", e);
                FileUtils.writeMessageToFile(mContext, e);
            }
        }

    }

    /**
     * Warning: non-synchronize
     */
    private void removeTopicFilter(HashSet<String> topicFilterSet, boolean isSubscribed) {
        // Applies a confirmed batch to mTopicFilters, then drops queued orders for these filters
        // that point the same way, since they are done. An opposite order queued meanwhile stays
        // for the next pass. Example: after subscribing {a}, a queued a=true is removed but
        // a=false stays.
        if (isSubscribed) {
            Logger.i(TAG, NAME + " : mqtt subscribe success");
            mTopicFilters.addAll(topicFilterSet);
        } else {
            Logger.i(TAG, NAME + " : mqtt unsubscribe success");
            mTopicFilters.removeAll(topicFilterSet);
        }
        for (String topicFilter : topicFilterSet) {
            if (mWaitingTopicOrders.containsKey(topicFilter)) {
                boolean canBeRemoved = isSubscribed ? mWaitingTopicOrders.get(topicFilter)
                        : !mWaitingTopicOrders.get(topicFilter);
                if (canBeRemoved) {
                    mWaitingTopicOrders.remove(topicFilter);
                }
            }
        }

    }

    /**
     * Requeues a failed batch in its original direction, but an order queued for a filter since
     * the batch was sent takes precedence.
     */
    private synchronized void putTopicFilter(HashSet<String> topicFilterSet, boolean isSubscribed, Throwable exception) {
        Logger.e(TAG, NAME + " : mqtt " + (isSubscribed ? "subscribe" : "unsubscribe") + " fail",
                exception);
        FileUtils.writeMessageToFile(mContext, exception);
        for (String topicFilter : topicFilterSet) {
            if (!mWaitingTopicOrders.containsKey(topicFilter)) {
                mWaitingTopicOrders.put(topicFilter, isSubscribed);
            }
        }
        // The loop may have stopped meanwhile; it is posted again as in reserveTopicOrder.
        if (!mPostedTopicRunnable) {
            mPostedTopicRunnable = true;
            HANDLER.post(TOPIC_MANAGE_RUNNABLE);
        }
    }

    /**
     * 连接状态变化时，若已联网则尝试连接 MQTT。
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Logger.i(TAG, "Connectivity Changed");
                // 判断是否联网
                if (DeviceInfoUtils.isNetworkAvailable(context)) {
                    // preConnect ignores the event unless the state is 1, so repeated broadcasts
                    // start at most one attempt.
                    preConnect();
                }
            }
        }
    };

    @Override
    public void publish(String message) throws MqttPersistenceException, MqttException {
        // Sent on the default topic, "pp-push/<session>"; without a client it is not connected.
        if (mClient == null)
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        // The text is encoded with the platform default charset and sent with the library's
        // default QoS and retain settings.
        mClient.publish(String.format(MQTT_DEFAULT_TOPIC_FORMAT, mSessionId), new MqttMessage(message.getBytes()));
    }

}
