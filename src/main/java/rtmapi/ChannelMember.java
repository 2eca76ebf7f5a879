/*
 * Immutable entry in getChannelMemberCount's result, one for each channel id asked for.
 */
package rtmapi;

/**
 * How many users have joined one channel.
 */
public class ChannelMember {
    private final String channelId;
    private final int memberCount;

    public ChannelMember(String channelId, int memberCount) {
        this.channelId = channelId;
        this.memberCount = memberCount;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
