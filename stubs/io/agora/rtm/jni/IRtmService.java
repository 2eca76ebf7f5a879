// Stand-in for the native RTM service binding, which cannot be had here (see README.md).
package io.agora.rtm.jni;

import io.agora.common.AgoraServiceJNI;

import rtmcodes.SubscriptionOption;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stand-in for the native RTM service binding, which cannot be had here, and for the service
 * behind it: one in-memory service shared by every client in this JVM, each instance being one
 * client's connection. A request returns 0 when accepted, 1 when refused and 2 for an invalid
 * argument; the result of an accepted one goes, in order, to one daemon thread that calls the
 * client's handler.
 */
public class IRtmService {
    /**
     * Guards the service state below and the fields of every connection and channel.
     */
    private static final Object STATE = new Object();
    private static final Map<String, IRtmService> online = new HashMap<>();
    private static final Map<String, Map<String, String>> userAttributes = new HashMap<>();
    private static final Map<String, Map<String, String>> channelAttributes = new HashMap<>();
    static final Map<String, Set<String>> channelMembers = new HashMap<>();
    private static final AtomicLong nextId = new AtomicLong();
    private static final ExecutorService events = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "rtm-events");
        thread.setDaemon(true);
        return thread;
    });

    private IRtmServiceEventHandler handler;
    /**
     * The logged-in user, null when logged out.
     */
    String userId;
    private final Set<String> subscriptions = new HashSet<>();
    int openChannels;
    private String logUserId = "";
    private int logLevel = 2;
    private int logFilter = Integer.MAX_VALUE;
    private String logPath;

    public IRtmService(long handle, boolean own) {
        logPath = AgoraServiceJNI.logPathOf(handle);
    }

    /**
     * Serves one request under the service lock and logs it. A non-zero code refuses it; else it
     * gets an id (written into requestId when given), and work changes the state and returns the
     * event that reports the result, or null when there is none.
     */
    int serve(String request, int code, a_2 requestId, Function<Long, Runnable> work) {
        synchronized (STATE) {
            // Refusals are only 1 or 2 here, where the Agora SDK returns a code particular to each
            // request and cause.
            if (code == 0) {
                long id = nextId.incrementAndGet();
                if (requestId != null) {
                    requestId.value = id;
                }
                Runnable event = work.apply(id);
                if (event != null) {
                    events.execute(event);
                }
            }
            int level = code == 0 ? 2 : 1;
            if (level <= logLevel && (logFilter & (1 << level)) != 0) {
                append(logPath, System.currentTimeMillis() + " [" + logUserId + "] " + request + " " + code + "\n");
            }
            return code;
        }
    }

    /**
     * Appends text to the file at path; false when it cannot be opened for appending.
     */
    private static boolean append(String path, String text) {
        if (path == null) {
            return false;
        }
        try (Writer out = new FileWriter(path, true)) {
            out.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * 1 when not logged in, else 2 when id is empty, else 0.
     */
    private int check(String id) {
        return userId == null ? 1 : empty(id) ? 2 : 0;
    }

    private int loggedIn() {
        return userId == null ? 1 : 0;
    }

    private static Map<String, String> attributesOf(Map<String, Map<String, String>> owners, String owner) {
        return owners.computeIfAbsent(owner, key -> new LinkedHashMap<>());
    }

    private static void putAll(Map<String, String> attributes, IRtmAttribute[] values) {
        for (IRtmAttribute value : values) {
            attributes.put(value.getKey(), value.getValue());
        }
    }

    /**
     * The entries of attributes, all or those of keys, each built by make.
     */
    private static <A extends IRtmAttribute> List<A> select(Map<String, String> attributes, String[] keys, Supplier<A> make) {
        List<A> selected = new ArrayList<>();
        for (String key : keys == null ? attributes.keySet().toArray(new String[0]) : keys) {
            if (attributes.containsKey(key)) {
                A attribute = make.get();
                attribute.c(key);
                attribute.d(attributes.get(key));
                selected.add(attribute);
            }
        }
        return selected;
    }

    public int q(String appId, IRtmServiceEventHandler eventHandler) {
        return serve("initialize", handler != null ? 1 : 0, null, request -> {
            handler = eventHandler;
            return null;
        });
    }

    public int r(String token, String user) {
        return serve("login", handler == null || userId != null || empty(user) ? 1 : 0, null, request -> {
            if (online.containsKey(user)) {
                return () -> handler.onLoginFailure(1);
            }
            online.put(user, this);
            userId = user;
            return handler::onLoginSuccess;
        });
    }

    public int s() {
        return serve("logout", loggedIn(), null, request -> {
            // The user stays a member of any channel it joined, so member counts still include it;
            // the Agora SDK leaves those channels on logout.
            online.remove(userId);
            userAttributes.remove(userId);
            subscriptions.clear();
            userId = null;
            return () -> handler.onLogout(0);
        });
    }

    public int v(String token) {
        return serve("renewToken", userId == null || empty(token) ? 1 : 0, null,
            request -> () -> handler.onRenewToken(token, 0));
    }

    public int A(String user) {
        return serve("setUserId", empty(user) ? 1 : 0, null, request -> {
            logUserId = user;
            return null;
        });
    }

    public int B(int level) {
        return serve("setLogLevel", level < 0 || level > 2 ? 1 : 0, null, request -> {
            logLevel = level;
            return null;
        });
    }

    public int C(int filter) {
        return serve("setLogFilter", filter < 0 ? 1 : 0, null, request -> {
            logFilter = filter;
            return null;
        });
    }

    public int D(String path) {
        return serve("setLogFilePath", append(path, "") ? 0 : 1, null, request -> {
            logPath = path;
            return null;
        });
    }

    public int F(String[] peers, int count, a_2 requestId) {
        return serve("subscribe", userId == null || count == 0 ? 1 : 0, requestId, request -> {
            subscriptions.addAll(Arrays.asList(peers));
            // No online-status events follow, unlike the Agora SDK, which reports the peers'
            // status changes after subscribing.
            return () -> handler.onSubscriptionRequestResult(request, 0);
        });
    }

    public int G(String[] peers, int count, a_2 requestId) {
        return serve("unsubscribe", userId == null || count == 0 ? 1 : 0, requestId, request -> {
            subscriptions.removeAll(Arrays.asList(peers));
            return () -> handler.onSubscriptionRequestResult(request, 0);
        });
    }

    public int u(String[] peers, int count, a_2 requestId) {
        return serve("queryPeersOnlineStatus", userId == null || count == 0 ? 1 : 0, requestId, request -> {
            boolean[] status = new boolean[count];
            for (int i = 0; i < count; i++) {
                status[i] = online.containsKey(peers[i]);
            }
            return () -> handler.onQueryPeersOnlineStatusResult(request, peers, status, 0);
        });
    }

    public int t(SubscriptionOption option, a_2 requestId) {
        return serve("queryPeersBySubscriptionOption", loggedIn(), requestId, request -> {
            String[] peers = subscriptions.toArray(new String[0]);
            return () -> handler.onQueryPeersBySubscriptionOptionResult(request, peers, 0);
        });
    }

    public IMessage f(String text) {
        return new IMessage(nextId.incrementAndGet(), text);
    }

    public IMessage g(byte[] data, int length) {
        return h(data, length, "");
    }

    public IMessage h(byte[] data, int length, String description) {
        // The bytes are dropped and only the description is kept, where the Agora SDK carries the
        // bytes to the peer.
        return new IMessage(nextId.incrementAndGet(), description);
    }

    /**
     * The result is OK when the peer is logged in at that moment.
     */
    public int w(String peerId, IMessage message) {
        return serve("sendMessageToPeer", userId == null || message.released ? 1 : 0, null, request -> {
            // Nothing is delivered to the peer, unlike the Agora SDK, which raises a receive event
            // there; only the sender hears the result.
            int result = online.containsKey(peerId) ? 0 : 1;
            return () -> handler.onSendMessageResult(message.b(), result);
        });
    }

    public int x(String peerId, IMessage message, ISendMessageOptions options) {
        // The options are ignored here, while the Agora SDK applies them to the send.
        return w(peerId, message);
    }

    public int z(IRtmAttribute[] attributes, a_2 requestId) {
        return serve("setLocalUserAttributes", loggedIn(), requestId, request -> {
            Map<String, String> own = attributesOf(userAttributes, userId);
            own.clear();
            putAll(own, attributes);
            return () -> handler.onSetLocalUserAttributesResult(request, 0);
        });
    }

    public int b(IRtmAttribute[] attributes, a_2 requestId) {
        return serve("addOrUpdateLocalUserAttributes", loggedIn(), requestId, request -> {
            putAll(attributesOf(userAttributes, userId), attributes);
            return () -> handler.onAddOrUpdateLocalUserAttributesResult(request, 0);
        });
    }

    public int j(String[] keys, a_2 requestId) {
        return serve("deleteLocalUserAttributesByKeys", loggedIn(), requestId, request -> {
            attributesOf(userAttributes, userId).keySet().removeAll(Arrays.asList(keys));
            return () -> handler.onDeleteLocalUserAttributesResult(request, 0);
        });
    }

    public int d(a_2 requestId) {
        return serve("clearLocalUserAttributes", loggedIn(), requestId, request -> {
            userAttributes.remove(userId);
            return () -> handler.onClearLocalUserAttributesResult(request, 0);
        });
    }

    public int o(String user, a_2 requestId) {
        return p(user, null, requestId);
    }

    /**
     * Anyone logged in may read anyone's attributes; null keys read them all.
     */
    public int p(String user, String[] keys, a_2 requestId) {
        return serve("getUserAttributes", check(user), requestId, request -> {
            IRtmAttribute[] found = select(userAttributes.getOrDefault(user, Collections.emptyMap()), keys, IRtmAttribute::new)
                .toArray(new IRtmAttribute[0]);
            return () -> handler.onGetUserAttributesResult(request, found, 0);
        });
    }

    public int y(String channelId, IRtmChannelAttribute[] attributes, IChannelAttributeOptions options, a_2 requestId) {
        return serve("setChannelAttributes", check(channelId), requestId, request -> {
            Map<String, String> own = attributesOf(channelAttributes, channelId);
            own.clear();
            putAll(own, attributes);
            return () -> handler.onSetChannelAttributesResult(request, 0);
        });
    }

    public int a(String channelId, IRtmChannelAttribute[] attributes, IChannelAttributeOptions options, a_2 requestId) {
        return serve("addOrUpdateChannelAttributes", check(channelId), requestId, request -> {
            putAll(attributesOf(channelAttributes, channelId), attributes);
            return () -> handler.onAddOrUpdateChannelAttributesResult(request, 0);
        });
    }

    public int i(String channelId, String[] keys, IChannelAttributeOptions options, a_2 requestId) {
        return serve("deleteChannelAttributesByKeys", check(channelId), requestId, request -> {
            attributesOf(channelAttributes, channelId).keySet().removeAll(Arrays.asList(keys));
            return () -> handler.onDeleteChannelAttributesResult(request, 0);
        });
    }

    public int c(String channelId, IChannelAttributeOptions options, a_2 requestId) {
        return serve("clearChannelAttributes", check(channelId), requestId, request -> {
            channelAttributes.remove(channelId);
            return () -> handler.onClearChannelAttributesResult(request, 0);
        });
    }

    public int k(String channelId, a_2 requestId) {
        return l(channelId, null, requestId);
    }

    public int l(String channelId, String[] keys, a_2 requestId) {
        return serve("getChannelAttributes", check(channelId), requestId, request -> {
            IRtmChannelAttribute[] found = select(channelAttributes.getOrDefault(channelId, Collections.emptyMap()), keys,
                () -> new IRtmChannelAttribute(0)).toArray(new IRtmChannelAttribute[0]);
            return () -> handler.onGetChannelAttributesResult(request, found, 0);
        });
    }

    /**
     * A channel's member count is the number of users that have joined it.
     */
    public int m(String[] channelIds, a_2 requestId) {
        return serve("getChannelMemberCount", loggedIn(), requestId, request -> {
            int[] counts = new int[channelIds.length];
            for (int i = 0; i < channelIds.length; i++) {
                counts[i] = channelMembers.getOrDefault(channelIds[i], Collections.emptySet()).size();
            }
            return () -> handler.onGetChannelMemberCountResult(request, channelIds, counts, 0);
        });
    }

    /**
     * Null for a null or empty id, or when this client has 20 channels open.
     */
    public IChannel createChannel(String channelId, IChannelEventHandler channelHandler) {
        int code = serve("createChannel", empty(channelId) || openChannels >= 20 ? 1 : 0, null, request -> {
            openChannels++;
            return null;
        });
        return code == 0 ? new IChannel(this, channelId, channelHandler) : null;
    }
}
