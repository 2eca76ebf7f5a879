/*
 * Immutable channel attribute pair, written and read through the client's channel attribute
 * requests.
 */
package rtmapi;

/**
 * One key and its value.
 */
public class ChannelAttribute {
    private final String key;
    private final String value;

    public ChannelAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
