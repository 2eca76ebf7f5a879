/*
 * Adapts the client API to a native service object, rtmService, which init creates in the
 * constructor and the shown code never clears. Each callback-based request converts its arguments
 * and calls rtmService while holding lock and then nativeLock. It turns the returned int into an
 * error enum and, on OK, stores the caller's callback in a slot or a cache under a key: the
 * request's id, the token, or the message id. A failure known at call time reaches onFailure at
 * once, outside both locks. Later result events reach the inner EventHandler, which takes the
 * matching callback out and reports it through report. The client also tracks its open channels
 * and builds a call manager on demand.
 */
package app.rtm;

import io.agora.common.AgoraServiceJNI;
import io.agora.rtm.jni.IChannelAttributeOptions;
import io.agora.rtm.jni.IMessage;
import io.agora.rtm.jni.IRtmAttribute;
import io.agora.rtm.jni.IRtmChannelAttribute;
import io.agora.rtm.jni.IRtmService;
import io.agora.rtm.jni.IRtmServiceEventHandler;
import io.agora.rtm.jni.ISendMessageOptions;
import io.agora.rtm.jni.a_2;

import rtmapi.ChannelAttribute;
import rtmapi.ChannelAttributeOptions;
import rtmapi.ChannelMember;
import rtmapi.ErrorInfo;
import rtmapi.ResultCallback;
import rtmapi.RtmCallManagerBase;
import rtmapi.RtmChannel;
import rtmapi.RtmChannelListener;
import rtmapi.RtmClient;
import rtmapi.RtmConfig;
import rtmapi.RtmMessage;
import rtmapi.SendMessageOptions;
import rtmapi.UserAttribute;

import rtmcodes.AttributeErrorCode;
import rtmcodes.LoginErrorCode;
import rtmcodes.LogoutErrorCode;
import rtmcodes.MemberCountErrorCode;
import rtmcodes.QueryOnlineErrorCode;
import rtmcodes.QueryPeersErrorCode;
import rtmcodes.RenewTokenErrorCode;
import rtmcodes.SendMessageErrorCode;
import rtmcodes.SubscribeErrorCode;
import rtmcodes.SubscriptionOption;

import rtmutil.Logger;
import rtmutil.LruCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lock order is lock first, with nativeLock nested inside it; the event handler takes only
 * nativeLock. Every ResultCallback call in this class happens after both locks are released, so a
 * callback runs without either lock held.
 */
class RtmClientImpl extends RtmClient {
    private static final String TAG = "RtmClientImpl";

    /**
     * Guarded by lock. Only createChannel adds entries, and it first removes any stale entry with
     * the same id, so at most one channel per id is kept; removeChannel and logout take entries
     * out.
     */
    private HashSet<RtmChannelImpl> channels = new HashSet<>();
    /**
     * A zero-length array used only as a monitor. It guards channels, callManager and each request
     * method's native call, and is never taken while nativeLock is held.
     */
    private final byte[] lock = new byte[0];
    /**
     * Held around each native request together with the storing of its callback, and by the event
     * handler while it takes a callback out. Because of this, storing and removing the same
     * callback never interleave.
     */
    private final byte[] nativeLock = new byte[0];
    /**
     * Holds the handler passed to rtmService.q, which keeps it reachable for as long as this
     * client is.
     */
    private EventHandler eventHandler;
    /**
     * Package-visible and assigned once in init; isNativeReady treats null as not ready.
     */
    IRtmService rtmService;
    private RtmCallManagerImpl callManager;
    /**
     * Value returned by AgoraServiceJNI.createRtmService; toRtmChannelAttributes passes it to each
     * IRtmChannelAttribute it builds.
     */
    private long serviceHandle;
    /**
     * Set to true only at the end of init, after rtmService.q has returned 0.
     */
    private boolean initialized = false;
    private RtmConfig config;
    /**
     * A single slot, not a cache: a later OK login replaces a callback still waiting from an
     * earlier one, and reportLogin empties the slot when the result arrives.
     */
    private ResultCallback<Void> loginCallback;
    /**
     * Single slot with the same rule as loginCallback, filled by logout and emptied by onLogout.
     */
    private ResultCallback<Void> logoutCallback;
    /**
     * Keyed by the token string itself, because onRenewToken reports a token rather than a request
     * id; two pending renewals of one token share a single key.
     */
    private final LruCache<String, ResultCallback<Void>> renewTokenCallbacks = new LruCache<>(50);
    /**
     * Keyed by message.b() of the sent native message and looked up by the messageId that
     * onSendMessageResult receives. Its constructor gets 10000, where the token cache gets 50 and
     * the other caches 100.
     */
    private final LruCache<Long, ResultCallback<Void>> messageCallbacks = new LruCache<>(10000);
    /**
     * This cache and those below are keyed by a_2.b(requestId), read after the native call
     * returns; each result event looks its callback up by the requestId it receives.
     */
    private final LruCache<Long, ResultCallback<Map<String, Boolean>>> queryOnlineCallbacks = new LruCache<>(100);
    /**
     * Shared by subscribePeersOnlineStatus and unsubscribePeersOnlineStatus, because both report
     * through onSubscriptionRequestResult.
     */
    private final LruCache<Long, ResultCallback<Void>> subscribeCallbacks = new LruCache<>(100);
    private final LruCache<Long, ResultCallback<Set<String>>> queryPeersCallbacks = new LruCache<>(100);
    private final LruCache<Long, ResultCallback<Void>> setUserAttrCallbacks = new LruCache<>(100);
    private final LruCache<Long, ResultCallback<Void>> addUserAttrCallbacks = new LruCache<>(100);
    private final LruCache<Long, ResultCallback<Void>> deleteUserAttrCallbacks = new LruCache<>(100);
    private final LruCache<Long, ResultCallback<Void>> clearUserAttrCallbacks = new LruCache<>(100);
    /**
     * Shared by getUserAttributes and getUserAttributesByKeys, which report through the same
     * event.
     */
    private final LruCache<Long, ResultCallback<List<UserAttribute>>> getUserAttrCallbacks = new LruCache<>(100);
    private final LruCache<Long, ResultCallback<Void>> setChannelAttrCallbacks = new LruCache<>(100);
    private final LruCache<Long, ResultCallback<Void>> addChannelAttrCallbacks = new LruCache<>(100);
    private final LruCache<Long, ResultCallback<Void>> deleteChannelAttrCallbacks = new LruCache<>(100);
    private final LruCache<Long, ResultCallback<Void>> clearChannelAttrCallbacks = new LruCache<>(100);
    /**
     * Shared by getChannelAttributes and getChannelAttributesByKeys for the same reason.
     */
    private final LruCache<Long, ResultCallback<List<ChannelAttribute>>> getChannelAttrCallbacks = new LruCache<>(100);
    private final LruCache<Long, ResultCallback<List<ChannelMember>>> getMemberCountCallbacks = new LruCache<>(100);

    /**
     * init throws IllegalArgumentException for a null helper, a null or empty appId, or a nonzero
     * return from rtmService.q, and in each of those cases no client object is produced.
     */
    RtmClientImpl(ClientHelper helper, String appId, RtmConfig config) {
        this.config = config;
        init(helper, appId);
    }

    /**
     * Builds one IRtmAttribute per entry, in list order, passing each key to c and each value to
     * d. list must be non-null; every caller checks for null and empty before calling.
     */
    private IRtmAttribute[] toRtmAttributes(List<UserAttribute> list) {
        IRtmAttribute[] rtmAttrs = new IRtmAttribute[list.size()];
        for (int i = 0; i < list.size(); i++) {
            UserAttribute attr = list.get(i);
            IRtmAttribute iRtmAttr = new IRtmAttribute();
            iRtmAttr.c(attr.getKey());
            iRtmAttr.d(attr.getValue());

            rtmAttrs[i] = iRtmAttr;
        }
        return rtmAttrs;
    }

    /**
     * Works like toRtmAttributes, but each IRtmChannelAttribute is constructed with serviceHandle,
     * so it depends on init having set that handle.
     */
    private IRtmChannelAttribute[] toRtmChannelAttributes(List<ChannelAttribute> list) {
        IRtmChannelAttribute[] rtmAttrs = new IRtmChannelAttribute[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ChannelAttribute attr = list.get(i);
            IRtmChannelAttribute iRtmChannelAttr = new IRtmChannelAttribute(serviceHandle);
            iRtmChannelAttr.c(attr.getKey());
            iRtmChannelAttr.d(attr.getValue());

            rtmAttrs[i] = iRtmChannelAttr;
        }
        return rtmAttrs;
    }

    /**
     * Copies only options.getOption() into the native options through c. options must be non-null,
     * because getOption is called on it directly.
     */
    private IChannelAttributeOptions toChannelAttributeOptions(ChannelAttributeOptions options) {
        IChannelAttributeOptions iChannelAttributeOptions = new IChannelAttributeOptions();
        iChannelAttributeOptions.c(options.getOption());
        return iChannelAttributeOptions;
    }

    private void init(ClientHelper helper, String appId) {
        // validate the app id string
        if (helper == null || appId == null || appId.isEmpty()) {
            Logger.error(TAG, "empty context or appId!");
            // The exception carries no message; the reason appears only in the log line above.
            throw new IllegalArgumentException();
        }

        // All six helper values are read before lock is taken. Only five of them, with appId, go
        // to createRtmService; deviceId, deviceInfo and systemInfo also go to the log.
        String path = helper.getPath();
        String logPath = helper.getLogPath();
        String hostFile = helper.getHostFile();
        String deviceId = helper.getDeviceId();
        String deviceInfo = helper.getDeviceInfo();
        String systemInfo = helper.getSystemInfo();
        Logger.info(TAG, "Initialize Agora RTM service" 
            + " deviceId '" + deviceId + "'"
            + " deviceInfo '" + deviceInfo + "'"
            + " systemInfo '" + systemInfo + "'"
            + " dir '" + path);

        // Native setup runs under the same lock that the request methods take first, so no request
        // can interleave with it.
        synchronized(lock) {
            // create the service handler
            serviceHandle = AgoraServiceJNI.createRtmService(appId, deviceId, deviceInfo, systemInfo, path, logPath, hostFile);
            rtmService = new IRtmService(serviceHandle, true);

            // create the event handler
            eventHandler = new EventHandler();

            // initialize the RTM service
            int err = rtmService.q(appId, eventHandler);
            // Any nonzero return aborts construction with the code in the message, and initialized
            // stays false.
            if (err != 0) {
                throw new IllegalArgumentException("cannot initialize Agora RTM Service, error: " + err);
            }
            initialized = true;

            // Only a masked form of appId is logged.
            Logger.debug(TAG, "init done. appId: " + Logger.mask(appId) + " this: " + this);
        }
    }

    /**
     * Returns false, after logging a warning, only while rtmService is null. When a callback-based
     * request finds it false, its errorCode stays null and is later reported as FAILURE.
     */
    private boolean isNativeReady() {
        if (rtmService == null) {
            Logger.warn(TAG, "rtm native is not ready");
            return false;
        }

        return true;
    }

    /**
     * Reports failures only. OK does nothing, because success arrives later through the event
     * handler, and a null callback is skipped. A null code, left when isNativeReady was false or
     * when ClientHelper.toEnum gave nothing, becomes FAILURE. Example: an empty list passes
     * INVALID_ARGUMENT, so onFailure gets that constant's value and name.
     */
    private void notifyAttributeResult(AttributeErrorCode attributeErrorCode, ResultCallback<?> resultCallback) {
        if (attributeErrorCode != AttributeErrorCode.OK && resultCallback != null) {
            if (attributeErrorCode == null) {
                attributeErrorCode = AttributeErrorCode.FAILURE;
            }
            ErrorInfo errorInfo = new ErrorInfo(attributeErrorCode.getValue(), attributeErrorCode.toString());
            resultCallback.onFailure(errorInfo);
        }
    }

    /**
     * Applies the same rule as notifyAttributeResult, but with MemberCountErrorCode constants.
     */
    private void notifyMemberCountResult(MemberCountErrorCode memberCountErrorCode, ResultCallback<?> resultCallback) {
        if (memberCountErrorCode != MemberCountErrorCode.OK &&  resultCallback != null) {
            if (memberCountErrorCode == null) {
                memberCountErrorCode = MemberCountErrorCode.FAILURE;
            }
            ErrorInfo errorInfo = new ErrorInfo(memberCountErrorCode.getValue(), memberCountErrorCode.toString());
            resultCallback.onFailure(errorInfo);
        }
    }

    /**
     * These setters, like setUserId, take neither lock, skip isNativeReady and return the native
     * int unchanged, unlike the callback-based requests.
     */
    @Override
    public int setLogLevel(int level) {
        return rtmService.B(level);
    }

    @Override
    public int setLogFilter(int filter) {
        return rtmService.C(filter);
    }

    @Override
    public int setLogFilePath(String logFilePath) {
        return rtmService.D(logFilePath);
    }

    /**
     * A null or empty peerIds is not rejected; it is sent as a zero-length array with count 0. On
     * OK, the callback waits in subscribeCallbacks until onSubscriptionRequestResult arrives.
     */
    @Override
    public void subscribePeersOnlineStatus(Set<String> peerIds, ResultCallback<Void> resultCallback) {
        Logger.info(TAG, "subscribePeersOnlineStatus");

        SubscribeErrorCode errorCode = null;
        synchronized (lock) {
            if (isNativeReady()) {
                synchronized (nativeLock) {
                    // toArray allocates a new array when the given one is too small, so for a set
                    // of 3 ids peers.length becomes 3, and that length is sent as the count.
                    String[] peers = new String[0];
                    if (peerIds != null && !peerIds.isEmpty()) {
                        peers = peerIds.toArray(peers);
                    }

                    // requestId is passed to F, and only after F returns is a_2.b(requestId) read
                    // to form the cache key.
                    a_2 requestId = new a_2();
                    int ret = rtmService.F(peers, peers.length, requestId);

                    Logger.info(TAG, "subscribePeersOnlineStatus, ret: " + ret);

                    errorCode = ClientHelper.toEnum(ret, SubscribeErrorCode.class);
                    // A callback is stored only when both the code is OK and the callback is
                    // non-null; with a null callback nothing is stored, and report ignores the
                    // later result.
                    if (errorCode == SubscribeErrorCode.OK && resultCallback != null) {
                        subscribeCallbacks.put(a_2.b(requestId), resultCallback);
                    }
                }
            }
        }

        // Runs after both locks are released, on the calling thread, so onFailure can happen
        // before this method returns.
        if (errorCode != SubscribeErrorCode.OK && resultCallback != null) {
            if (errorCode == null) {
                errorCode = SubscribeErrorCode.FAILURE;
            }
            ErrorInfo errorInfo = new ErrorInfo(errorCode.getValue(), errorCode.toString());
            resultCallback.onFailure(errorInfo);
        }
    }

    /**
     * Mirrors subscribePeersOnlineStatus but calls G, and stores into the same subscribeCallbacks
     * cache.
     */
    @Override
    public void unsubscribePeersOnlineStatus(Set<String> peerIds, ResultCallback<Void> resultCallback) {
        Logger.info(TAG, "unsubscribePeersOnlineStatus");

        SubscribeErrorCode errorCode = null;
        synchronized (lock) {
            if (isNativeReady()) {
                synchronized (nativeLock) {
                    String[] peers = new String[0];
                    if (peerIds != null && !peerIds.isEmpty()) {
                        peers = peerIds.toArray(peers);
                    }

                    a_2 requestId = new a_2();
                    int ret = rtmService.G(peers, peers.length, requestId);

                    Logger.info(TAG, "unsubscribePeersOnlineStatus, ret: " + ret);

                    errorCode = ClientHelper.toEnum(ret, SubscribeErrorCode.class);
                    if (errorCode == SubscribeErrorCode.OK && resultCallback != null) {
                        subscribeCallbacks.put(a_2.b(requestId), resultCallback);
                    }
                }
            }
        }

        if (errorCode != SubscribeErrorCode.OK && resultCallback != null) {
            if (errorCode == null) {
                errorCode = SubscribeErrorCode.FAILURE;
            }
            ErrorInfo errorInfo = new ErrorInfo(errorCode.getValue(), errorCode.toString());
            resultCallback.onFailure(errorInfo);
        }
    }
    
    /**
     * Drops the channel under lock, so a later createChannel with the same id builds a fresh
     * channel; null is ignored.
     */
    public void removeChannel(RtmChannelImpl channel) {
        if (channel != null) {
            Logger.info(TAG, "remove channel " + Logger.mask(channel.getChannelId()) + " from rtm client");
            synchronized (lock) {
                channels.remove(channel);
            }
        }
    }

    /**
     * A null or empty list fails at once with INVALID_ARGUMENT, without touching the native side.
     * Argument conversion runs outside lock; only the native call and the storing of the callback
     * run under both locks.
     */
    @Override
    public void addOrUpdateChannelAttributes(String channelId, List<ChannelAttribute> list, ChannelAttributeOptions options, ResultCallback<Void> callback) {
        Logger.info(TAG, "addOrUpdateChannelAttributes");

        if (list != null && !list.isEmpty()) {
            IRtmChannelAttribute[] iRtmChannelAttrs = toRtmChannelAttributes(list);
            IChannelAttributeOptions iChannelAttributeOptions = toChannelAttributeOptions(options);
            a_2 requestId = new a_2();
            AttributeErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.a(channelId, iRtmChannelAttrs, iChannelAttributeOptions, requestId);

                        Logger.info(TAG, "addOrUpdateChannelAttributes ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                        if (errorCode == AttributeErrorCode.OK && callback != null) {
                            addChannelAttrCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            // Called for every outcome, but it does nothing on OK, because
            // onAddOrUpdateChannelAttributesResult then delivers the result.
            notifyAttributeResult(errorCode, callback);
        } else {
            Logger.error(TAG, "attribute list is null or empty!");
            notifyAttributeResult(AttributeErrorCode.INVALID_ARGUMENT, callback);
        }
    }

    /**
     * Same flow as addOrUpdateChannelAttributes, without a channel or options, storing into
     * addUserAttrCallbacks.
     */
    @Override
    public void addOrUpdateLocalUserAttributes(List<UserAttribute> list, ResultCallback<Void> callback) {
        Logger.info(TAG, "addOrUpdateLocalUserAttributes");

        if (list != null && !list.isEmpty()) {
            IRtmAttribute[] iRtmAttributes = toRtmAttributes(list);
            a_2 requestId = new a_2();
            AttributeErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.b(iRtmAttributes, requestId);

                        Logger.info(TAG, "addOrUpdateLocalUserAttributes ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                        if (errorCode == AttributeErrorCode.OK && callback != null) {
                            addUserAttrCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            notifyAttributeResult(errorCode, callback);
        } else {
            Logger.error(TAG, "attribute list is null or empty!");
            notifyAttributeResult(AttributeErrorCode.INVALID_ARGUMENT, callback);
        }
    }

    /**
     * channelId is not checked here and goes to the native call as given; only options must be
     * non-null.
     */
    @Override
    public void clearChannelAttributes(String channelId, ChannelAttributeOptions options, ResultCallback<Void> callback) {
        Logger.info(TAG, "clearChannelAttributes");

            IChannelAttributeOptions iChannelAttributeOptions = toChannelAttributeOptions(options);
            a_2 requestId = new a_2();
            AttributeErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.c(channelId, iChannelAttributeOptions, requestId);

                        Logger.info(TAG, "clearChannelAttributes ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                        if (errorCode == AttributeErrorCode.OK && callback != null) {
                            clearChannelAttrCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            notifyAttributeResult(errorCode, callback);

    }

    /**
     * With no list to check there is no INVALID_ARGUMENT path: the callback fails at once only
     * when the code is not OK or the service is not ready.
     */
    @Override
    public void clearLocalUserAttributes(ResultCallback<Void> callback) {
        Logger.info(TAG, "clearLocalUserAttributes");

            a_2 requestId = new a_2();
            AttributeErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.d(requestId);

                        Logger.info(TAG, "clearLocalUserAttributes ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                        if (errorCode == AttributeErrorCode.OK && callback != null) {
                            clearUserAttrCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            notifyAttributeResult(errorCode, callback);
        }


    /**
     * Returns the existing channel while it is still valid. Otherwise it drops the stale entry,
     * builds a new RtmChannelImpl and keeps it only if initialize(this) succeeds. Example: an
     * entry for id c whose isValid() is false is removed, then a new c is initialized and added.
     */
    @Override
    public RtmChannel createChannel(String channelId, RtmChannelListener listener) {
        synchronized(lock) {
            RtmChannelImpl toRemove = null;

            for (RtmChannelImpl channel : channels) {
                if (channel.getChannelId().equals(channelId)) {
                    if (channel.isValid()) {
                        Logger.warn(TAG, "channel " + Logger.mask(channelId) + " created already");
                        return channel;
                    }

                    toRemove = channel;
                    // Stopping at the first match is enough, because the set holds at most one
                    // channel per id.
                    break;
                }
            }

            if (toRemove != null) {
                channels.remove(toRemove);
            }

            Logger.info(TAG, "createChannel " + Logger.mask(channelId));
            RtmChannelImpl newChannel = new RtmChannelImpl(channelId, listener);

            // Throws instead of returning null; by this point any stale entry has already been
            // removed from channels.
            if (!isNativeReady()) {
                throw new RuntimeException("RtmClient instance is released!");
            }

            boolean ret = newChannel.initialize(this);

            // The channel is added only after a successful initialize, so a failed attempt leaves
            // channels unchanged apart from the stale entry removed above.
            if (!ret) {
                throw new RuntimeException("not allowed to create the channel or size over limit!");
            }

            channels.add(newChannel);
            return newChannel;
        }
    }

    /**
     * Only logs; it releases nothing.
     */
    @Override
    protected void finalize() {
        Logger.info(TAG, "rtm client is destroyed");
    }

    /**
     * Builds the message without touching the native service; the native message is made later, in
     * sendMessageToPeer.
     */
    @Override
    public RtmMessage createMessage(String text) {
        return new RtmMessageImpl(text);
    }

    @Override
    public RtmMessage createBinaryMessage(byte[] data, String description) {
        return new RtmMessageImpl(data, description);
    }

    /**
     * Keys are sent as an array in list order. A null or empty list fails at once with
     * INVALID_ARGUMENT, on the calling thread.
     */
    @Override
    public void deleteChannelAttributesByKeys(String channelId, List<String> attributeKeys, ChannelAttributeOptions options, ResultCallback<Void> callback) {
        Logger.info(TAG, "deleteChannelAttributesByKeys");

        if (attributeKeys != null && !attributeKeys.isEmpty()) {
            IChannelAttributeOptions iChannelAttributeOptions = toChannelAttributeOptions(options);
            a_2 requestId = new a_2();
            AttributeErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.i(channelId, attributeKeys.toArray(new String[0]), iChannelAttributeOptions, requestId);

                        Logger.info(TAG, "deleteChannelAttributesByKeys ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                        if (errorCode == AttributeErrorCode.OK && callback != null) {
                            deleteChannelAttrCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            notifyAttributeResult(errorCode, callback);
        } else {
            Logger.error(TAG, "attribute keys is null or empty!");
            notifyAttributeResult(AttributeErrorCode.INVALID_ARGUMENT, callback);
        }
    }

    /**
     * Same key check and flow as deleteChannelAttributesByKeys, without channel or options,
     * storing into deleteUserAttrCallbacks.
     */
    @Override
    public void deleteLocalUserAttributesByKeys(List<String> attributeKeys, ResultCallback<Void> callback) {
        Logger.info(TAG, "deleteLocalUserAttributesByKeys");

        if (attributeKeys != null && !attributeKeys.isEmpty()) {
            a_2 requestId = new a_2();
            AttributeErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.j(attributeKeys.toArray(new String[0]), requestId);

                        Logger.info(TAG, "deleteLocalUserAttributesByKeys ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                        if (errorCode == AttributeErrorCode.OK && callback != null) {
                            deleteUserAttrCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            notifyAttributeResult(errorCode, callback);
        } else {
            Logger.error(TAG, "attribute keys is null or empty!");
            notifyAttributeResult(AttributeErrorCode.INVALID_ARGUMENT, callback);
        }
    }

    /**
     * Nothing is checked here. The attributes arrive later through onGetChannelAttributesResult,
     * converted by toChannelAttributes.
     */
    @Override
    public void getChannelAttributes(String channelId, ResultCallback<List<ChannelAttribute>> callback) {
        Logger.info(TAG, "getChannelAttributes");

        a_2 requestId = new a_2();
        AttributeErrorCode errorCode = null;
        synchronized (lock) {
            if (isNativeReady()) {
                synchronized (nativeLock) {
                    int ret = rtmService.k(channelId, requestId);

                    Logger.info(TAG, "getChannelAttributes ret: " + ret);

                    errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                    if (errorCode == AttributeErrorCode.OK && callback != null) {
                        getChannelAttrCallbacks.put(a_2.b(requestId), callback);
                    }
                }
            }
        }

        notifyAttributeResult(errorCode, callback);
    }

    /**
     * Differs from getChannelAttributes only in the key check and the native call; both store into
     * getChannelAttrCallbacks.
     */
    @Override
    public void getChannelAttributesByKeys(String channelId, List<String> attributeKeys, ResultCallback<List<ChannelAttribute>> callback) {
        Logger.info(TAG, "getChannelAttributesByKeys");

        if (attributeKeys != null && !attributeKeys.isEmpty()) {
            a_2 requestId = new a_2();
            AttributeErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.l(channelId, attributeKeys.toArray(new String[0]), requestId );

                        Logger.info(TAG, "getChannelAttributesByKeys ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                        if (errorCode == AttributeErrorCode.OK && callback != null) {
                            getChannelAttrCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            notifyAttributeResult(errorCode, callback);
        } else {
            Logger.error(TAG, "attribute keys is null or empty!");
            notifyAttributeResult(AttributeErrorCode.INVALID_ARGUMENT, callback);
        }
    }

    /**
     * Uses MemberCountErrorCode rather than AttributeErrorCode. The result arrives as one
     * ChannelMember per reported channel id in onGetChannelMemberCountResult.
     */
    @Override
    public void getChannelMemberCount(List<String> channelIds, ResultCallback<List<ChannelMember>> callback) {
        Logger.info(TAG, "getChannelMemberCount");

        if (channelIds != null && !channelIds.isEmpty()) {
            a_2 requestId = new a_2();
            MemberCountErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.m(channelIds.toArray(new String[0]), requestId);

                        Logger.info(TAG, "getChannelMemberCount ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, MemberCountErrorCode.class);
                        if (errorCode == MemberCountErrorCode.OK && callback != null) {
                            getMemberCountCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            notifyMemberCountResult(errorCode, callback);
        } else {
            Logger.error(TAG, "channel Ids is null or empty!");
            notifyMemberCountResult(MemberCountErrorCode.INVALID_ARGUMENT, callback);
        }
    }

    /**
     * Reuses the current manager while its initialized flag, read under callManager.lock nested in
     * this client's lock, is set. Otherwise it stores a new RtmCallManagerImpl and returns it only
     * if the service is ready and initialize(this) succeeds, else null. A manager that failed
     * stays in the field, and the next call checks its flag again.
     */
    @Override
    public RtmCallManagerBase getRtmCallManager() {
        Logger.info(TAG, "getRtmCallManager");
        synchronized(lock) {
            // reuse the existing call manager while it is still initialized
            if (callManager != null) {
                synchronized (callManager.lock) {
                    if (callManager.initialized) {
                        return callManager;
                    }
                }
            }
            callManager = new RtmCallManagerImpl();
            if (isNativeReady() && callManager.initialize(this)) {
                return callManager;
            } else {
                return null;
            }
        }
    }

    /**
     * userId is passed as given. Attributes arrive through onGetUserAttributesResult in the order
     * the native array holds them.
     */
    @Override
    public void getUserAttributes(String userId, ResultCallback<List<UserAttribute>> callback) {
        Logger.info(TAG, "getUserAttributes");

        a_2 requestId = new a_2();
        AttributeErrorCode errorCode = null;
        synchronized (lock) {
            if (isNativeReady()) {
                synchronized (nativeLock) {
                    int ret = rtmService.o(userId, requestId);

                    Logger.info(TAG, "getUserAttributes ret: " + ret);

                    errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                    if (errorCode == AttributeErrorCode.OK && callback != null) {
                        getUserAttrCallbacks.put(a_2.b(requestId), callback);
                    }
                }
            }
        }

        notifyAttributeResult(errorCode, callback);
    }

    /**
     * Shares getUserAttrCallbacks with getUserAttributes; a null or empty key list fails at once
     * with INVALID_ARGUMENT.
     */
    @Override
    public void getUserAttributesByKeys(String userId, List<String> attributeKeys, ResultCallback<List<UserAttribute>> callback) {
        Logger.info(TAG, "getUserAttributesByKeys");

        if (attributeKeys != null && !attributeKeys.isEmpty()) {
            a_2 requestId = new a_2();
            AttributeErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.p(userId, attributeKeys.toArray(new String[0]), requestId);

                        Logger.info(TAG, "getUserAttributesByKeys ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                        if (errorCode == AttributeErrorCode.OK && callback != null) {
                            getUserAttrCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            notifyAttributeResult(errorCode, callback);
        } else {
            Logger.error(TAG, "attribute keys is null or empty!");
            notifyAttributeResult(AttributeErrorCode.INVALID_ARGUMENT, callback);
        }
    }

    /**
     * Unlike the cache-backed requests, an OK login stores resultCallback even when it is null,
     * overwriting any earlier one; onLoginSuccess or onLoginFailure then empties the slot.
     */
    @Override
    public void login(String token, String userId, ResultCallback<Void> resultCallback) {
        // only the first and last four characters of the token are logged
        String maskedToken = (token != null && token.length() >= 8) ? token.substring(0, 4) +
            "****" + token.substring(token.length() - 4) : "invalid!";
        // Example: token abcdefghij is logged as abcd****ghij, and a null token or one under 8
        // characters is logged as invalid!; the user id goes through Logger.mask.
        Logger.info(TAG, "login token: " + maskedToken + " uid: " + Logger.mask(userId)
            + " cb: " + resultCallback);

        LoginErrorCode errorCode = null;
        synchronized (lock) {
            if (isNativeReady()) {
                synchronized (nativeLock) {
                    int ret = rtmService.r(token, userId);

                    Logger.info(TAG, "login ret: " + ret);

                    errorCode = ClientHelper.toEnum(ret, LoginErrorCode.class);
                    if (errorCode == LoginErrorCode.OK) {
                        loginCallback = resultCallback;
                    }
                }
            }
        }

        if (errorCode != LoginErrorCode.OK && resultCallback != null) {
            if (errorCode == null) {
                errorCode = LoginErrorCode.FAILURE;
            }
            ErrorInfo errorInfo = new ErrorInfo(errorCode.getValue(), errorCode.toString());
            resultCallback.onFailure(errorInfo);
        }
    }

    /**
     * Before the native call, each tracked channel is made to leave and is released, and channels
     * is emptied; this happens even when the native service is not ready.
     */
    @Override
    public void logout(ResultCallback<Void> resultCallback) {
        Logger.info(TAG, "logout");

        LogoutErrorCode errorCode = null;
        synchronized (lock) {
            Logger.info(TAG, "clean up channels while logging out");
            // Iterating a clone keeps the loop valid even if leave or release removes a channel
            // from channels while it runs.
            for(RtmChannelImpl channel: (HashSet<RtmChannelImpl>)channels.clone()) {
                if (channel != null) {
                    Logger.info(TAG, "force leave channel " + Logger.mask(channel.getChannelId()));
                    // A null callback is passed, so nothing here reports the outcome of each
                    // forced leave.
                    channel.leave(null);
                    channel.release();
                }
            }
            channels.clear();

            if (isNativeReady()) {
                synchronized (nativeLock) {
                    int ret = rtmService.s();

                    Logger.info(TAG, "logout ret: " + ret);

                    errorCode = ClientHelper.toEnum(ret, LogoutErrorCode.class);
                    // Same single-slot rule as login: an OK result stores resultCallback, even a
                    // null one, for onLogout.
                    if (errorCode == LogoutErrorCode.OK) {
                        logoutCallback = resultCallback;
                    }
                }
            }
        }

        if (errorCode != LogoutErrorCode.OK && resultCallback != null) {
            if (errorCode == null) {
                errorCode = LogoutErrorCode.FAILURE;
            }
            ErrorInfo errorInfo = new ErrorInfo(errorCode.getValue(), errorCode.toString());
            resultCallback.onFailure(errorInfo);
        }
    }

    /**
     * Only a value equal to ONLINE_STATUS.getValue() is sent. Any other value just logs an error,
     * and the callback then receives neither onSuccess nor onFailure.
     */
    @Override
    public void queryPeersBySubscriptionOption(Integer subscriptionOption, ResultCallback<Set<String>> callback) {
        Logger.info(TAG, "queryPeersBySubscriptionOption");

        if (subscriptionOption == SubscriptionOption.ONLINE_STATUS.getValue()) {
            QueryPeersErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        a_2 requestId = new a_2();
                        // The enum constant is passed to t, not the integer argument.
                        int ret = rtmService.t(SubscriptionOption.ONLINE_STATUS, requestId);

                        Logger.info(TAG, "queryPeersBySubscriptionOption, ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, QueryPeersErrorCode.class);
                        if (errorCode == QueryPeersErrorCode.OK && callback != null) {
                            queryPeersCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            if (errorCode != QueryPeersErrorCode.OK && callback != null) {
                if (errorCode == null) {
                    errorCode = QueryPeersErrorCode.FAILURE;
                }
                ErrorInfo errorInfo = new ErrorInfo(errorCode.getValue(), errorCode.toString());
                callback.onFailure(errorInfo);
            }
        } else {
            Logger.error(TAG, "invalid subscription option");
        }
    }

    /**
     * Handles peerIds like subscribePeersOnlineStatus; the result map is built later in
     * onQueryPeersOnlineStatusResult.
     */
    @Override
    public void queryPeersOnlineStatus(Set<String> peerIds, ResultCallback<Map<String, Boolean>> callback) {
        Logger.info(TAG, "queryPeersOnlineStatus");

        QueryOnlineErrorCode errorCode = null;
        synchronized(lock) {
            if (isNativeReady()) {
                synchronized (nativeLock) {
                    String[] peers = new String[0];
                    if (peerIds != null && !peerIds.isEmpty()) {
                        peers = peerIds.toArray(peers);
                    }

                    a_2 requestId = new a_2();
                    int ret = rtmService.u(peers, peers.length, requestId);

                    Logger.info(TAG, "queryPeersOnlineStatus, ret: " + ret);

                    errorCode = ClientHelper.toEnum(ret, QueryOnlineErrorCode.class);
                    if (errorCode == QueryOnlineErrorCode.OK && callback != null) {
                        queryOnlineCallbacks.put(a_2.b(requestId), callback);
                    }
                }
            }
        }

        if (errorCode != QueryOnlineErrorCode.OK && callback != null) {
            if (errorCode == null) {
                errorCode = QueryOnlineErrorCode.FAILURE;
            }
            ErrorInfo errorInfo = new ErrorInfo(errorCode.getValue(), errorCode.toString());
            callback.onFailure(errorInfo);
        }
    }

    /**
     * Masks the token for the log in the same way as login. The callback is keyed by the token
     * string, and onRenewToken looks it up by the token that the event carries.
     */
    @Override
    public void renewToken(String token, ResultCallback<Void> callback) {
        // only the first and last four characters of the token are logged
        String maskedToken = (token != null && token.length() >= 8) ? token.substring(0, 4) +
            "****" + token.substring(token.length() - 4) : "invalid!";
        Logger.info(TAG, "renewToken: " + maskedToken);
        RenewTokenErrorCode errorCode = null;

        synchronized(lock) {
            if (isNativeReady()) {
                synchronized (nativeLock) {
                    int ret = rtmService.v(token);

                    Logger.info(TAG, "renewToken ret: " + ret);

                    errorCode = ClientHelper.toEnum(ret, RenewTokenErrorCode.class);
                    if (errorCode == RenewTokenErrorCode.OK && callback != null) {
                        renewTokenCallbacks.put(token, callback);
                    }
                }
            }
        }

        if (errorCode != RenewTokenErrorCode.OK && callback != null) {
            if (errorCode == null) {
                errorCode = RenewTokenErrorCode.FAILURE;
            }
            ErrorInfo errorInfo = new ErrorInfo(errorCode.getValue(), errorCode.toString());
            callback.onFailure(errorInfo);
        }
    }


    /**
     * A null peerId or rtmMessage skips the native work, and the call fails with FAILURE through
     * the null errorCode. Type 1 builds the native message from the text. Type 2 builds it from
     * the raw bytes, through h when the text is non-empty and through g otherwise. Any other type
     * leaves message null, which also ends as FAILURE.
     */
    @Override
    public void sendMessageToPeer(String peerId, RtmMessage rtmMessage, SendMessageOptions options, ResultCallback<Void> resultCallback) {
        Logger.info(TAG, "sendMessageToPeer peerId: " + Logger.mask(peerId) + " options: " + options);

        SendMessageErrorCode errorCode = null;
        synchronized(lock) {
            if (isNativeReady() && peerId != null && rtmMessage != null) {
                IMessage message = null;
                int type = rtmMessage.getMessageType();

                if (type == 1) {
                    message = rtmService.f(rtmMessage.getText());
                } else if (type == 2) {
                    byte[] rawData = rtmMessage.getRawMessage();
                    String text = rtmMessage.getText();

                    // For type 2 the text must be non-null, because isEmpty is called on it
                    // directly.
                    if (text.isEmpty()) {
                        message = rtmService.g(rawData, rawData.length);
                    } else {
                        message = rtmService.h(rawData, rawData.length, text);
                    }
                }

                if (message != null) {
                    message.d(rtmMessage.getText());

                    synchronized (nativeLock) {
                        int ret = 0;
                        if (options == null) {
                            ret = rtmService.w(peerId, message);
                        } else {
                            ISendMessageOptions iSendMessageOptions = new ISendMessageOptions();
                            ret = rtmService.x(peerId, message, iSendMessageOptions);
                        }

                        Logger.debug(TAG, "sendMessageToPeer peerId: " + Logger.mask(peerId) + " ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, SendMessageErrorCode.class);
                        if (errorCode == SendMessageErrorCode.OK && resultCallback != null) {
                            // Keyed by message.b(), which is read inside nativeLock and before
                            // message.c() runs below; onSendMessageResult matches it by messageId.
                            messageCallbacks.put(message.b(), resultCallback);
                        }
                    }

                    message.c();
                }
            }
        }

        if (errorCode != SendMessageErrorCode.OK && resultCallback != null) {
            if (errorCode == null) {
                errorCode = SendMessageErrorCode.FAILURE;
            }
            ErrorInfo errorInfo = new ErrorInfo(errorCode.getValue(), errorCode.toString());
            resultCallback.onFailure(errorInfo);
        }
    }

    /**
     * Same flow as addOrUpdateChannelAttributes, but calls y and stores into
     * setChannelAttrCallbacks for onSetChannelAttributesResult.
     */
    @Override
    public void setChannelAttributes(String channelId, List<ChannelAttribute> list, ChannelAttributeOptions options, ResultCallback<Void> callback) {
        Logger.info(TAG, "setChannelAttributes");

        if (list != null && !list.isEmpty()) {
            IRtmChannelAttribute[] iRtmChannelAttrs = toRtmChannelAttributes(list);
            IChannelAttributeOptions iChannelAttributeOptions = toChannelAttributeOptions(options);
            a_2 requestId = new a_2();
            AttributeErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.y(channelId, iRtmChannelAttrs, iChannelAttributeOptions, requestId);

                        Logger.info(TAG, "setChannelAttributes ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                        if (errorCode == AttributeErrorCode.OK && callback != null) {
                            setChannelAttrCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            notifyAttributeResult(errorCode, callback);
        } else {
            Logger.error(TAG, "attribute list is null or empty!");
            notifyAttributeResult(AttributeErrorCode.INVALID_ARGUMENT, callback);
        }
    }

    /**
     * Same flow as addOrUpdateLocalUserAttributes, but calls z and stores into
     * setUserAttrCallbacks.
     */
    @Override
    public void setLocalUserAttributes(List<UserAttribute> list, ResultCallback<Void> callback) {
        Logger.info(TAG, "setLocalUserAttributes");

        if (list != null && !list.isEmpty()) {
            IRtmAttribute[] iRtmAttributes = toRtmAttributes(list);
            a_2 requestId = new a_2();
            AttributeErrorCode errorCode = null;
            synchronized (lock) {
                if (isNativeReady()) {
                    synchronized (nativeLock) {
                        int ret = rtmService.z(iRtmAttributes, requestId);

                        Logger.info(TAG, "setLocalUserAttributes ret: " + ret);

                        errorCode = ClientHelper.toEnum(ret, AttributeErrorCode.class);
                        if (errorCode == AttributeErrorCode.OK && callback != null) {
                            setUserAttrCallbacks.put(a_2.b(requestId), callback);
                        }
                    }
                }
            }

            notifyAttributeResult(errorCode, callback);
        } else {
            Logger.error(TAG, "attribute list is null or empty!");
            notifyAttributeResult(AttributeErrorCode.INVALID_ARGUMENT, callback);
        }
    }

    /**
     * A pass-through like the log setters: no lock and no readiness check.
     */
    @Override
    public int setUserId(String userId) {
        return rtmService.A(userId);
    }


    /**
     * Turns native attributes of a result back into the caller's type, keeping their order.
     */
    private List<UserAttribute> toUserAttributes(IRtmAttribute[] rtmAttrs) {
        // An empty native array yields an empty list, which the caller's onSuccess then receives.
        List<UserAttribute> list = new ArrayList<>();
        for (IRtmAttribute rtmAttr : rtmAttrs) {
            list.add(new UserAttribute(rtmAttr.getKey(), rtmAttr.getValue()));
        }
        return list;
    }

    /**
     * Mirrors toUserAttributes: it reads getKey and getValue from each native channel attribute,
     * in array order.
     */
    private List<ChannelAttribute> toChannelAttributes(IRtmChannelAttribute[] rtmAttrs) {
        List<ChannelAttribute> list = new ArrayList<>();
        for (IRtmChannelAttribute rtmAttr : rtmAttrs) {
            list.add(new ChannelAttribute(rtmAttr.getKey(), rtmAttr.getValue()));
        }
        return list;
    }

    /**
     * Takes the callback stored under key out of cache while holding nativeLock, so a result waits
     * until its own request has stored it; then reports it with no lock held.
     */
    private <K, T, E extends Enum<E>> void deliver(LruCache<K, ResultCallback<T>> cache, K key, int code, T result, Class<E> codes) {
        ResultCallback<T> callback;
        synchronized (nativeLock) {
            callback = cache.remove(key);
        }
        // report runs after nativeLock is released, so user callback code never runs while that
        // lock is held.
        report(callback, code, result, codes);
    }

    /**
     * Calls onSuccess(result) for code 0, else onFailure with the code and its name in codes,
     * FAILURE for a code that codes does not hold. A null callback is never called.
     */
    static <T, E extends Enum<E>> void report(ResultCallback<T> callback, int code, T result, Class<E> codes) {
        if (callback == null) {
            return;
        }
        // Example: code 0 calls onSuccess(result) even when result is null, as it is for every
        // Void callback.
        if (code == 0) {
            callback.onSuccess(result);
            return;
        }
        E errorCode = ClientHelper.toEnum(code, codes);
        // Unlike notifyAttributeResult, this keeps the raw code. A code of 42 that codes does not
        // hold gives ErrorInfo(42, "FAILURE").
        callback.onFailure(new ErrorInfo(code, errorCode == null ? "FAILURE" : errorCode.toString()));
    }

    /**
     * init creates one instance per client and hands it to the native initialization. Each result
     * event takes its callback out of its slot or cache and reports it.
     */
    private class EventHandler extends IRtmServiceEventHandler {
        @Override
        public void onLoginSuccess() {
            // Reported as LoginErrorCode.OK.getValue(), which report treats as success only if
            // that value is 0.
            reportLogin(LoginErrorCode.OK.getValue());
        }

        @Override
        public void onLoginFailure(int code) {
            reportLogin(code);
        }

        /**
         * Reads and clears the slot under nativeLock, so each stored callback is reported at most
         * once; a second event finds null and does nothing.
         */
        private void reportLogin(int code) {
            ResultCallback<Void> callback;
            synchronized (nativeLock) {
                callback = loginCallback;
                loginCallback = null;
            }
            report(callback, code, null, LoginErrorCode.class);
        }

        @Override
        public void onLogout(int code) {
            ResultCallback<Void> callback;
            synchronized (nativeLock) {
                callback = logoutCallback;
                logoutCallback = null;
            }
            report(callback, code, null, LogoutErrorCode.class);
        }

        @Override
        public void onRenewToken(String token, int code) {
            // The key is the token from the event, which must equal the string renewToken stored
            // the callback under.
            deliver(renewTokenCallbacks, token, code, null, RenewTokenErrorCode.class);
        }

        @Override
        public void onSendMessageResult(long messageId, int code) {
            // messageId is matched against the message.b() value stored by sendMessageToPeer.
            deliver(messageCallbacks, messageId, code, null, SendMessageErrorCode.class);
        }

        @Override
        public void onSubscriptionRequestResult(long requestId, int code) {
            // Serves both subscribe and unsubscribe requests, since both store their callback in
            // subscribeCallbacks.
            deliver(subscribeCallbacks, requestId, code, null, SubscribeErrorCode.class);
        }

        @Override
        public void onQueryPeersOnlineStatusResult(long requestId, String[] peerIds, boolean[] online, int code) {
            // peerIds and online are read as parallel arrays by index, so online needs at least as
            // many entries as peerIds. Example: {a, b} with {true, false} gives {a=true, b=false},
            // and a repeated id keeps its last value.
            Map<String, Boolean> status = new HashMap<>();
            for (int i = 0; i < peerIds.length; i++) {
                status.put(peerIds[i], online[i]);
            }
            deliver(queryOnlineCallbacks, requestId, code, status, QueryOnlineErrorCode.class);
        }

        @Override
        public void onQueryPeersBySubscriptionOptionResult(long requestId, String[] peerIds, int code) {
            // The peer array becomes a HashSet, so duplicates collapse and the order is not kept.
            deliver(queryPeersCallbacks, requestId, code, new HashSet<>(Arrays.asList(peerIds)), QueryPeersErrorCode.class);
        }

        @Override
        public void onSetLocalUserAttributesResult(long requestId, int code) {
            deliver(setUserAttrCallbacks, requestId, code, null, AttributeErrorCode.class);
        }

        @Override
        public void onAddOrUpdateLocalUserAttributesResult(long requestId, int code) {
            deliver(addUserAttrCallbacks, requestId, code, null, AttributeErrorCode.class);
        }

        @Override
        public void onDeleteLocalUserAttributesResult(long requestId, int code) {
            deliver(deleteUserAttrCallbacks, requestId, code, null, AttributeErrorCode.class);
        }

        @Override
        public void onClearLocalUserAttributesResult(long requestId, int code) {
            deliver(clearUserAttrCallbacks, requestId, code, null, AttributeErrorCode.class);
        }

        @Override
        public void onGetUserAttributesResult(long requestId, IRtmAttribute[] attributes, int code) {
            // Conversion happens before the callback lookup, so it runs even when no callback is
            // waiting.
            deliver(getUserAttrCallbacks, requestId, code, toUserAttributes(attributes), AttributeErrorCode.class);
        }

        @Override
        public void onSetChannelAttributesResult(long requestId, int code) {
            deliver(setChannelAttrCallbacks, requestId, code, null, AttributeErrorCode.class);
        }

        @Override
        public void onAddOrUpdateChannelAttributesResult(long requestId, int code) {
            deliver(addChannelAttrCallbacks, requestId, code, null, AttributeErrorCode.class);
        }

        @Override
        public void onDeleteChannelAttributesResult(long requestId, int code) {
            deliver(deleteChannelAttrCallbacks, requestId, code, null, AttributeErrorCode.class);
        }

        @Override
        public void onClearChannelAttributesResult(long requestId, int code) {
            deliver(clearChannelAttrCallbacks, requestId, code, null, AttributeErrorCode.class);
        }

        @Override
        public void onGetChannelAttributesResult(long requestId, IRtmChannelAttribute[] attributes, int code) {
            // Converted with toChannelAttributes; the same event serves both the full and the
            // by-keys channel query.
            deliver(getChannelAttrCallbacks, requestId, code, toChannelAttributes(attributes), AttributeErrorCode.class);
        }

        @Override
        public void onGetChannelMemberCountResult(long requestId, String[] channelIds, int[] counts, int code) {
            // channelIds and counts are read as parallel arrays. Example: {x, y} with {3, 0} gives
            // ChannelMember(x, 3) then ChannelMember(y, 0), in that order.
            List<ChannelMember> members = new ArrayList<>();
            for (int i = 0; i < channelIds.length; i++) {
                members.add(new ChannelMember(channelIds[i], counts[i]));
            }
            deliver(getMemberCountCallbacks, requestId, code, members, MemberCountErrorCode.class);
        }
    }
}
