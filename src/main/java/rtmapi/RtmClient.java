/*
 * Client interface. The int setters return 0 when accepted and 1 when refused. Every other request
 * answers through its callback, either later or, for bad arguments or a logged-out client, before
 * the call returns. Most requests need a logged-in client, but createChannel and getRtmCallManager
 * work without one.
 */
package rtmapi;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client: each request reports through its callback once its result arrives.
 */
public abstract class RtmClient {
    public abstract int setLogLevel(int level);

    public abstract int setLogFilter(int filter);

    /**
     * A directory path is refused with 1; a file path is accepted, and later log lines go to that
     * file.
     */
    public abstract int setLogFilePath(String logFilePath);

    /**
     * An empty id is refused; the accepted id appears in brackets before each logged call, as in
     * [logger] renewToken 1.
     */
    public abstract int setUserId(String userId);

    /**
     * Only one login per user id across all clients sharing the service; an empty id fails.
     */
    public abstract void login(String token, String userId, ResultCallback<Void> resultCallback);

    /**
     * Leaves and releases this client's channels; logging out a second time fails.
     */
    public abstract void logout(ResultCallback<Void> resultCallback);

    public abstract void renewToken(String token, ResultCallback<Void> callback);

    public abstract void subscribePeersOnlineStatus(Set<String> peerIds, ResultCallback<Void> resultCallback);

    public abstract void unsubscribePeersOnlineStatus(Set<String> peerIds, ResultCallback<Void> resultCallback);

    /**
     * Maps each peer asked for to whether it is logged in; an empty set fails.
     */
    public abstract void queryPeersOnlineStatus(Set<String> peerIds, ResultCallback<Map<String, Boolean>> callback);

    /**
     * Takes a SubscriptionOption value, 0 for online status, and returns the peers currently
     * subscribed with it.
     */
    public abstract void queryPeersBySubscriptionOption(Integer subscriptionOption, ResultCallback<Set<String>> callback);

    public abstract RtmMessage createMessage(String text);

    public abstract RtmMessage createBinaryMessage(byte[] data, String description);

    public abstract void sendMessageToPeer(String peerId, RtmMessage rtmMessage, SendMessageOptions options, ResultCallback<Void> resultCallback);

    public abstract void setLocalUserAttributes(List<UserAttribute> list, ResultCallback<Void> callback);

    public abstract void addOrUpdateLocalUserAttributes(List<UserAttribute> list, ResultCallback<Void> callback);

    public abstract void deleteLocalUserAttributesByKeys(List<String> attributeKeys, ResultCallback<Void> callback);

    public abstract void clearLocalUserAttributes(ResultCallback<Void> callback);

    public abstract void getUserAttributes(String userId, ResultCallback<List<UserAttribute>> callback);

    public abstract void getUserAttributesByKeys(String userId, List<String> attributeKeys, ResultCallback<List<UserAttribute>> callback);

    public abstract void setChannelAttributes(String channelId, List<ChannelAttribute> list, ChannelAttributeOptions options, ResultCallback<Void> callback);

    public abstract void addOrUpdateChannelAttributes(String channelId, List<ChannelAttribute> list, ChannelAttributeOptions options, ResultCallback<Void> callback);

    public abstract void deleteChannelAttributesByKeys(String channelId, List<String> attributeKeys, ChannelAttributeOptions options, ResultCallback<Void> callback);

    public abstract void clearChannelAttributes(String channelId, ChannelAttributeOptions options, ResultCallback<Void> callback);

    public abstract void getChannelAttributes(String channelId, ResultCallback<List<ChannelAttribute>> callback);

    public abstract void getChannelAttributesByKeys(String channelId, List<String> attributeKeys, ResultCallback<List<ChannelAttribute>> callback);

    public abstract void getChannelMemberCount(List<String> channelIds, ResultCallback<List<ChannelMember>> callback);

    /**
     * Returns the same object for an id until that object is released; an empty id throws.
     */
    public abstract RtmChannel createChannel(String channelId, RtmChannelListener listener);

    public abstract RtmCallManagerBase getRtmCallManager();
}
