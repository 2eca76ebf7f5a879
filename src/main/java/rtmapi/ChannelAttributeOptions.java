/*
 * Flag passed with every channel attribute write; the example passes true, and the tests pass both
 * true and false.
 */
package rtmapi;

/**
 * Whether the channel's members are told of a change to its attributes.
 */
public class ChannelAttributeOptions {
    private final boolean option;

    public ChannelAttributeOptions(boolean option) {
        this.option = option;
    }

    public boolean getOption() {
        return option;
    }
}
