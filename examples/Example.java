/*
 * Runs two clients of one app id through a short session and prints each result as it arrives.
 * Every request is wrapped in a Step, which passes itself to the request as the callback and
 * blocks on a future until the client answers. The steps therefore run strictly one after another,
 * and any failure ends main with an exception. The order matters: both users log in before alice
 * queries or messages bob, both join the room before the member count, and logout comes last.
 */
import app.rtm.ClientHelper;

import rtmapi.ChannelAttribute;
import rtmapi.ChannelAttributeOptions;
import rtmapi.ChannelMember;
import rtmapi.ErrorInfo;
import rtmapi.ResultCallback;
import rtmapi.RtmChannel;
import rtmapi.RtmClient;
import rtmapi.UserAttribute;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Two clients of the in-memory stand-in service: run with `java -cp target/classes examples/Example.java`
 * after `mvn -B test`. Each step waits for its result and prints it.
 */
public class Example {
    /**
     * One step: run sends its request with this as the callback, waits for the result and prints it.
     */
    static class Step<T> implements ResultCallback<T> {
        private final String name;
        /**
         * Completed once, by whichever callback fires first, so a Step is for one run only; a
         * second run would return the first result at once.
         */
        private final CompletableFuture<T> result = new CompletableFuture<>();

        Step(String name) {
            this.name = name;
        }

        T run(Consumer<ResultCallback<T>> request) throws Exception {
            // If the client answers before accept returns, as it does for immediate failures, the
            // future is already complete and get returns without waiting.
            request.accept(this);
            // On failure get throws an ExecutionException wrapping the Exception built in
            // onFailure, and that ends main.
            return result.get();
        }

        @Override
        public void onSuccess(T value) {
            System.out.println(name + ": ok");
            result.complete(value);
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
            System.out.println(name + ": failed " + errorInfo);
            result.completeExceptionally(new Exception(errorInfo.toString()));
        }
    }

    public static void main(String[] args) throws Exception {
        // Raises the rtm logger, which rtmutil.Logger writes to, to WARNING so the client's info
        // lines do not mix with the step output.
        java.util.logging.Logger.getLogger("rtm").setLevel(java.util.logging.Level.WARNING);
        // Both clients take their log and hosts file paths from this one helper over a fresh
        // temporary folder.
        ClientHelper helper = new ClientHelper(Files.createTempDirectory("rtm").toString());
        RtmClient alice = ClientHelper.createInstance(helper, "example-app", null);
        RtmClient bob = ClientHelper.createInstance(helper, "example-app", null);

        new Step<Void>("alice logs in").run(cb -> alice.login("token-alice", "alice", cb));
        new Step<Void>("bob logs in").run(cb -> bob.login("token-bob", "bob", cb));
        new Step<Void>("alice subscribes to bob")
            .run(cb -> alice.subscribePeersOnlineStatus(Collections.singleton("bob"), cb));
        Map<String, Boolean> status = new Step<Map<String, Boolean>>("alice queries bob's status")
            .run(cb -> alice.queryPeersOnlineStatus(Collections.singleton("bob"), cb));
        // Prints true here because bob logged in two steps earlier; a peer that never logged in
        // maps to false.
        System.out.println("  bob online: " + status.get("bob"));
        new Step<Void>("alice sends bob a text")
            .run(cb -> alice.sendMessageToPeer("bob", alice.createMessage("hello"), null, cb));
        new Step<Void>("alice sends bob raw bytes").run(cb -> alice.sendMessageToPeer("bob",
            alice.createBinaryMessage(new byte[] {1, 2, 3}, "three bytes"), null, cb));

        new Step<Void>("alice sets her attributes").run(cb -> alice.setLocalUserAttributes(
            Arrays.asList(new UserAttribute("mood", "happy"), new UserAttribute("city", "Oslo")), cb));
        // Prints mood and then city, in the order alice set them.
        for (UserAttribute attribute : new Step<List<UserAttribute>>("bob reads alice's attributes")
                .run(cb -> bob.getUserAttributes("alice", cb))) {
            System.out.println("  " + attribute.getKey() + " = " + attribute.getValue());
        }

        // Each client makes its own channel object for the same id; a second createChannel on one
        // client returns the same object until it is released.
        RtmChannel aliceRoom = alice.createChannel("room", null);
        RtmChannel bobRoom = bob.createChannel("room", null);
        new Step<Void>("alice joins room").run(aliceRoom::join);
        new Step<Void>("bob joins room").run(bobRoom::join);
        ChannelAttributeOptions tell = new ChannelAttributeOptions(true);
        new Step<Void>("bob sets room's attributes").run(cb -> bob.setChannelAttributes("room",
            Collections.singletonList(new ChannelAttribute("topic", "news")), tell, cb));
        for (ChannelAttribute attribute : new Step<List<ChannelAttribute>>("alice reads room's attributes")
                .run(cb -> alice.getChannelAttributes("room", cb))) {
            System.out.println("  " + attribute.getKey() + " = " + attribute.getValue());
        }
        ChannelMember room = new Step<List<ChannelMember>>("alice counts room's members")
            .run(cb -> alice.getChannelMemberCount(Collections.singletonList("room"), cb)).get(0);
        System.out.println("  " + room.getChannelId() + ": " + room.getMemberCount() + " members");

        // Logout also leaves and releases the room, so no separate leave is needed.
        new Step<Void>("alice logs out").run(alice::logout);
        new Step<Void>("bob logs out").run(bob::logout);
    }
}
