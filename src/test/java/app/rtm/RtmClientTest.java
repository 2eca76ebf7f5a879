/*
 * Drives the client through its public interface and checks each outcome against the codes, names
 * and values it should report. Results arrive through Result, which blocks on a latch until the
 * single callback fires; the ok and fails helpers let a test assert success or failure in one
 * line. errorNow checks immediate rejections by proving the failure was reported before the
 * request call returned. Most clients are never logged out, so their user ids stay taken in the
 * shared service, and a reused id would fail a later login.
 */
package app.rtm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rtmapi.ChannelAttribute;
import rtmapi.ChannelAttributeOptions;
import rtmapi.ChannelMember;
import rtmapi.ErrorInfo;
import rtmapi.ResultCallback;
import rtmapi.RtmChannel;
import rtmapi.RtmClient;
import rtmapi.SendMessageOptions;
import rtmapi.UserAttribute;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Each use of the client, through ClientHelper.createInstance and the stand-in service, which every
 * client in the JVM shares: each test uses user and channel ids of its own.
 */
public class RtmClientTest {
    /**
     * A fresh folder for each test, removed afterwards; every client in a test keeps its files
     * there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Waits for the one call a request makes to its callback.
     */
    static class Result<T> implements ResultCallback<T> {
        /**
         * Counted down by either callback, so one call of either kind releases the waiter.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written before countDown and read only after await, which orders the write before the
         * read across threads.
         */
        private T value;
        private ErrorInfo error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done.countDown();
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
            error = errorInfo;
            done.countDown();
        }

        T value() throws InterruptedException {
            // A request that never answers fails the test after five seconds instead of hanging.
            assertTrue("no result", done.await(5, TimeUnit.SECONDS));
            // The message carries the error's toString, so a failing test shows both the code and
            // the name.
            assertNull(String.valueOf(error), error);
            return value;
        }

        ErrorInfo error() throws InterruptedException {
            assertTrue("no result", done.await(5, TimeUnit.SECONDS));
            assertNotNull("succeeded", error);
            return error;
        }

        /**
         * The failure reported before the request returned.
         */
        ErrorInfo errorNow() {
            // No waiting here: a count still at 1 means the answer was deferred, which these tests
            // treat as wrong.
            assertEquals("not reported at once", 0, done.getCount());
            return error;
        }
    }

    private RtmClient client() {
        // A new client on each call, all sharing the test's folder and the app id "app".
        return ClientHelper.createInstance(new ClientHelper(folder.getRoot().getPath()), "app", null);
    }

    private RtmClient loggedIn(String userId) throws Exception {
        RtmClient client = client();
        // The token is "token-" plus the user id; the test fails here if the login is refused.
        ok(callback -> client.login("token-" + userId, userId, callback));
        return client;
    }

    private static void ok(Consumer<ResultCallback<Void>> request) throws Exception {
        Result<Void> result = new Result<>();
        request.accept(result);
        // Discards the value, since callers only need success.
        result.value();
    }

    private static ErrorInfo fails(Consumer<ResultCallback<Void>> request) throws Exception {
        Result<Void> result = new Result<>();
        request.accept(result);
        // Returned so a test can check the code or the name.
        return result.error();
    }

    /**
     * Each attribute as "key=value", in order.
     */
    private static List<String> pairs(List<UserAttribute> attributes) {
        // Attributes x=1 and y=2 give the list [x=1, y=2], so order matters when comparing.
        String[] pairs = new String[attributes.size()];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = attributes.get(i).getKey() + "=" + attributes.get(i).getValue();
        }
        return Arrays.asList(pairs);
    }

    private static int memberCount(RtmClient client, String channelId) throws Exception {
        Result<List<ChannelMember>> counts = new Result<>();
        client.getChannelMemberCount(Collections.singletonList(channelId), counts);
        // Asks for one channel and returns the first entry's count, which belongs to channelId.
        return counts.value().get(0).getMemberCount();
    }

    @Test
    public void createInstanceNeedsAnAppId() throws Exception {
        ClientHelper helper = new ClientHelper(folder.getRoot().getPath());
        // Both an empty and a null app id must throw before any client is made.
        for (String appId : new String[] {"", null}) {
            try {
                ClientHelper.createInstance(helper, appId, null);
                fail("client made for app id " + appId);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A normal app id still works with the same kind of helper.
        assertNotNull(client());
    }

    @Test
    public void logSettingsAndUserIdShapeTheLogFile() throws Exception {
        RtmClient client = client();
        File log = folder.newFile("own.log");
        // The temporary folder is a directory and is refused with 1; the new file is accepted with
        // 0.
        assertEquals(1, client.setLogFilePath(folder.getRoot().getPath()));
        assertEquals(0, client.setLogFilePath(log.getPath()));
        assertEquals(1, client.setUserId(""));
        assertEquals(0, client.setUserId("logger"));
        // Level 3 and filter -1 are refused; level 1 is accepted and governs the later lines.
        assertEquals(1, client.setLogLevel(3));
        assertEquals(1, client.setLogFilter(-1));
        assertEquals(0, client.setLogLevel(1));
        ok(callback -> client.login("token", "log-user", callback));
        // A renewal with an empty token and no callback, made only to write a line to the log.
        client.renewToken("", null);

        String lines = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The refused setLogFilter call came after the file and user id were set, so its line
        // carries the id and its result, 1.
        assertTrue(lines, lines.contains("[logger] setLogFilter 1"));
        assertTrue(lines, lines.contains("[logger] renewToken 1"));
        // The successful login would log "login 0"; at level 1 that line must be missing.
        assertFalse("level 2 line written at level 1: " + lines, lines.contains("login 0"));

        // Filter 4 is accepted, and the repeated renewal must then leave the file byte for byte
        // unchanged.
        assertEquals(0, client.setLogFilter(1 << 2));
        client.renewToken("", null);
        assertEquals(lines, new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test
    public void loginOncePerUserId() throws Exception {
        RtmClient first = loggedIn("login-user");
        // The same client repeating its own login fails with the name FAILURE.
        assertEquals("FAILURE", fails(callback -> first.login("token", "login-user", callback)).getErrorDescription());
        // A second client cannot take a user id that is already logged in, and an empty id also
        // fails with code 1.
        assertEquals(1, fails(callback -> client().login("token", "login-user", callback)).getErrorCode());
        assertEquals(1, fails(callback -> client().login("token", "", callback)).getErrorCode());
    }

    @Test
    public void logoutLeavesAndReleasesChannels() throws Exception {
        RtmClient client = loggedIn("logout-user");
        RtmClient other = loggedIn("logout-other");
        RtmChannel channel = client.createChannel("logout-room", null);
        ok(channel::join);

        ok(client::logout);
        // The other client sees 0 members, so logout left the channel.
        assertEquals(0, memberCount(other, "logout-room"));
        // A new object means logout also released the old one.
        assertNotSame(channel, client.createChannel("logout-room", null));
        // Already logged out, so a second logout fails; logging in again then works.
        fails(client::logout);
        ok(callback -> client.login("token", "logout-user", callback));
    }

    @Test
    public void renewTokenNeedsAToken() throws Exception {
        RtmClient client = loggedIn("renew-user");
        ok(callback -> client.renewToken("new-token", callback));
        // An empty token fails even for a logged-in client.
        fails(callback -> client.renewToken("", callback));
    }

    @Test
    public void subscribeAndUnsubscribe() throws Exception {
        RtmClient client = loggedIn("subscribe-user");
        Set<String> peers = Collections.singleton("subscribe-peer");
        ok(callback -> client.subscribePeersOnlineStatus(peers, callback));
        ok(callback -> client.unsubscribePeersOnlineStatus(peers, callback));
        // An empty set and a null set both fail.
        fails(callback -> client.subscribePeersOnlineStatus(Collections.emptySet(), callback));
        fails(callback -> client.unsubscribePeersOnlineStatus(null, callback));
    }

    @Test
    public void queryOnlineStatusTellsWhoIsLoggedIn() throws Exception {
        RtmClient client = loggedIn("online-user");
        // Stays logged in only through the service; the returned client is not needed.
        loggedIn("online-peer");
        Result<Map<String, Boolean>> status = new Result<>();
        // offline-peer never logs in, so the map holds false for it rather than leaving it out.
        client.queryPeersOnlineStatus(new HashSet<>(Arrays.asList("online-peer", "offline-peer")), status);
        assertEquals(Boolean.TRUE, status.value().get("online-peer"));
        assertEquals(Boolean.FALSE, status.value().get("offline-peer"));

        Result<Map<String, Boolean>> none = new Result<>();
        client.queryPeersOnlineStatus(Collections.emptySet(), none);
        // An empty peer set fails through the callback.
        none.error();
    }

    @Test
    public void queryPeersBySubscriptionOptionGivesTheSubscribedPeers() throws Exception {
        RtmClient client = loggedIn("option-user");
        ok(callback -> client.subscribePeersOnlineStatus(new HashSet<>(Arrays.asList("peer-a", "peer-b")), callback));
        // After this only peer-b is subscribed, so option 0 must return exactly that set.
        ok(callback -> client.unsubscribePeersOnlineStatus(Collections.singleton("peer-a"), callback));
        Result<Set<String>> peers = new Result<>();
        client.queryPeersBySubscriptionOption(0, peers);
        assertEquals(Collections.singleton("peer-b"), peers.value());
    }

    @Test
    public void messagesReachOnlyALoggedInPeer() throws Exception {
        RtmClient client = loggedIn("message-user");
        loggedIn("message-peer");
        ok(callback -> client.sendMessageToPeer("message-peer", client.createMessage("hi"), null, callback));
        // Both supplied options and an empty description are accepted.
        ok(callback -> client.sendMessageToPeer("message-peer",
            client.createBinaryMessage(new byte[] {1}, ""), new SendMessageOptions(), callback));
        ok(callback -> client.sendMessageToPeer("message-peer",
            client.createBinaryMessage(new byte[] {2}, "two"), null, callback));
        // nobody never logged in, so the send fails with code 1, named FAILURE.
        ErrorInfo offline = fails(callback -> client.sendMessageToPeer("nobody", client.createMessage("hi"), null, callback));
        assertEquals(1, offline.getErrorCode());
        assertEquals("FAILURE", offline.getErrorDescription());
    }

    @Test
    public void localUserAttributesSetAddDeleteClear() throws Exception {
        RtmClient client = loggedIn("attr-user");
        ok(callback -> client.setLocalUserAttributes(
            Arrays.asList(new UserAttribute("a", "1"), new UserAttribute("b", "2")), callback));
        // Now a=1, b=3 and c=4: b is updated where it stands and c is added.
        ok(callback -> client.addOrUpdateLocalUserAttributes(
            Arrays.asList(new UserAttribute("b", "3"), new UserAttribute("c", "4")), callback));
        ok(callback -> client.deleteLocalUserAttributesByKeys(Collections.singletonList("a"), callback));
        Result<List<UserAttribute>> left = new Result<>();
        client.getUserAttributes("attr-user", left);
        // Deleting a leaves b=3 and c=4, in that order.
        assertEquals(Arrays.asList("b=3", "c=4"), pairs(left.value()));

        ok(client::clearLocalUserAttributes);
        Result<List<UserAttribute>> cleared = new Result<>();
        client.getUserAttributes("attr-user", cleared);
        // Clearing leaves an empty list rather than a failure.
        assertTrue(cleared.value().isEmpty());
    }

    @Test
    public void userAttributesAreReadByOthersAllOrByKeys() throws Exception {
        RtmClient owner = loggedIn("read-owner");
        RtmClient reader = loggedIn("read-reader");
        ok(callback -> owner.setLocalUserAttributes(
            Arrays.asList(new UserAttribute("x", "1"), new UserAttribute("y", "2")), callback));
        Result<List<UserAttribute>> all = new Result<>();
        reader.getUserAttributes("read-owner", all);
        // Another logged-in user reads the owner's attributes in the order they were set.
        assertEquals(Arrays.asList("x=1", "y=2"), pairs(all.value()));
        Result<List<UserAttribute>> some = new Result<>();
        reader.getUserAttributesByKeys("read-owner", Arrays.asList("y", "z"), some);
        // The missing key z is left out instead of failing the request.
        assertEquals(Collections.singletonList("y=2"), pairs(some.value()));
    }

    @Test
    public void channelAttributesWritesAndReads() throws Exception {
        RtmClient client = loggedIn("channel-attr-user");
        ChannelAttributeOptions options = new ChannelAttributeOptions(false);
        // The client never joins attr-room, so attribute requests work without membership.
        ok(callback -> client.setChannelAttributes("attr-room",
            Arrays.asList(new ChannelAttribute("a", "1"), new ChannelAttribute("b", "2")), options, callback));
        ok(callback -> client.addOrUpdateChannelAttributes("attr-room",
            Collections.singletonList(new ChannelAttribute("c", "3")), options, callback));
        ok(callback -> client.deleteChannelAttributesByKeys("attr-room", Collections.singletonList("a"), options, callback));
        Result<List<ChannelAttribute>> some = new Result<>();
        client.getChannelAttributesByKeys("attr-room", Arrays.asList("a", "c"), some);
        // a was deleted, so of keys a and c only c=3 comes back.
        assertEquals(1, some.value().size());
        assertEquals("3", some.value().get(0).getValue());

        ok(callback -> client.clearChannelAttributes("attr-room", options, callback));
        Result<List<ChannelAttribute>> all = new Result<>();
        client.getChannelAttributes("attr-room", all);
        // After clearing, the full read is empty.
        assertTrue(all.value().isEmpty());
    }

    @Test
    public void memberCountFollowsJoinsAndLeaves() throws Exception {
        RtmClient first = loggedIn("count-first");
        RtmClient second = loggedIn("count-second");
        RtmChannel channel = first.createChannel("count-room", null);
        ok(channel::join);
        // The second client's channel object is used once and dropped, but that client stays
        // joined.
        ok(second.createChannel("count-room", null)::join);
        // Counted through the first client after both have joined.
        assertEquals(2, memberCount(first, "count-room"));
        ok(channel::leave);
        // After the first client leaves, the second sees 1.
        assertEquals(1, memberCount(second, "count-room"));
    }

    @Test
    public void channelIsReusedUntilReleased() throws Exception {
        RtmClient client = loggedIn("channel-user");
        RtmChannel channel = client.createChannel("reuse-room", null);
        // createChannel returns the existing object for the same id.
        assertSame(channel, client.createChannel("reuse-room", null));
        ok(channel::join);
        // A second join on a joined channel fails, as does the second leave below.
        fails(channel::join);
        ok(channel::leave);
        fails(channel::leave);

        channel.release();
        // After release, join finds no native channel and reports FAILURE.
        fails(channel::join);
        RtmChannel renewed = client.createChannel("reuse-room", null);
        assertNotSame(channel, renewed);
        ok(renewed::join);
        try {
            // An empty id must throw some RuntimeException.
            client.createChannel("", null);
            fail("channel made with an empty id");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void callManagerIsKeptWhileInitialized() throws Exception {
        RtmClient client = client();
        // The call manager exists before login, and repeated calls give the same object.
        assertNotNull(client.getRtmCallManager());
        assertSame(client.getRtmCallManager(), client.getRtmCallManager());
    }

    @Test
    public void invalidArgumentsFailAtOnce() throws Exception {
        RtmClient client = loggedIn("invalid-user");
        ChannelAttributeOptions options = new ChannelAttributeOptions(true);
        Result<Void> noAttributes = new Result<>();
        // Four invalid requests of different kinds: an empty attribute list, null keys, an empty
        // channel list and an empty channel id.
        client.setLocalUserAttributes(Collections.emptyList(), noAttributes);
        Result<List<UserAttribute>> noKeys = new Result<>();
        client.getUserAttributesByKeys("invalid-user", null, noKeys);
        Result<List<ChannelMember>> noChannels = new Result<>();
        client.getChannelMemberCount(Collections.emptyList(), noChannels);
        Result<Void> noChannelId = new Result<>();
        client.setChannelAttributes("", Collections.singletonList(new ChannelAttribute("k", "v")), options, noChannelId);
        for (Result<?> result : Arrays.asList(noAttributes, noKeys, noChannels, noChannelId)) {
            // Each must already be answered with code 2, named INVALID_ARGUMENT, by the time its
            // call returned.
            assertEquals(2, result.errorNow().getErrorCode());
            assertEquals("INVALID_ARGUMENT", result.errorNow().getErrorDescription());
        }
    }

    @Test
    public void requestsBeforeLoginFailAtOnce() throws Exception {
        RtmClient client = client();
        Result<Void> subscribe = new Result<>();
        client.subscribePeersOnlineStatus(Collections.singleton("peer"), subscribe);
        Result<Void> message = new Result<>();
        client.sendMessageToPeer("peer", client.createMessage("hi"), null, message);
        Result<List<ChannelAttribute>> attributes = new Result<>();
        client.getChannelAttributes("room", attributes);
        Result<Void> join = new Result<>();
        // createChannel itself works before login; only the join fails.
        client.createChannel("early-room", null).join(join);
        for (Result<?> result : Arrays.asList(subscribe, message, attributes, join)) {
            // The same name answers all four kinds of request.
            assertEquals("FAILURE", result.errorNow().getErrorDescription());
        }
    }
}
