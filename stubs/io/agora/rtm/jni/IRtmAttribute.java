package io.agora.rtm.jni;

/**
 * Stand-in for the native binding's user attribute: c sets the key, d the value.
 */
public class IRtmAttribute {
    private String key;
    private String value;

    public void c(String key) {
        this.key = key;
    }

    public void d(String value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
