// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * The in-JVM MQ: a published message goes at once to the consumer registered for its queue (as the host's MQ
 * configuration would register it); with none registered it waits in the queue until one is. Each message's
 * outcome (ack, deny, discard) is recorded.
 */
public final class Queues {
    /** One message and what its consumer answered (null until answered). */
    public static final class Message {
        public final String id;
        public final String queue;
        public final Object body;
        public volatile String outcome;

        Message(String id, String queue, Object body) {
            this.id = id;
            this.queue = queue;
            this.body = body;
        }
    }

    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();
    private static final List<Message> MESSAGES = new ArrayList<>();

    private Queues() {
    }

    public static void register(String queue, MessageConsumer consumer) {
        CONSUMERS.put(queue, consumer);
        for (Message m : messages(queue)) {
            if (m.outcome == null) {
                deliver(m, consumer);
            }
        }
    }

    public static void publish(String queue, Object body) {
        Message m = new Message(Long.toString(Store.newId()), queue, body);
        synchronized (MESSAGES) {
            MESSAGES.add(m);
        }
        MessageConsumer consumer = CONSUMERS.get(queue);
        if (consumer != null) {
            deliver(m, consumer);
        }
    }

    private static void deliver(Message m, MessageConsumer consumer) {
        consumer.onMessage(m.body, m.id, false, new MessageAcker() {
            public void ack(String messageId) {
                m.outcome = "ack";
            }

            public void deny(String messageId) {
                m.outcome = "deny";
            }

            public void discard(String messageId) {
                m.outcome = "discard";
            }
        });
    }

    /** The messages published to a queue, oldest first. */
    public static List<Message> messages(String queue) {
        List<Message> out = new ArrayList<>();
        synchronized (MESSAGES) {
            for (Message m : MESSAGES) {
                if (m.queue.equals(queue)) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    public static void clear() {
        synchronized (MESSAGES) {
            MESSAGES.clear();
        }
        CONSUMERS.clear();
    }
}
