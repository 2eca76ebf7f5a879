/*
 * Its value, 0, is what queryPeersBySubscriptionOption takes to list online status subscriptions.
 */
package rtmcodes;

/**
 * What a peer is subscribed for.
 */
public enum SubscriptionOption {
    ONLINE_STATUS(0);

    private final int value;

    SubscriptionOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
