// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.mq;

import kd.bos.stub.Queues;

/** Publishes to one queue of the in-JVM MQ (kd.bos.stub.Queues). */
public class MessagePublisher implements AutoCloseable {
    private final String queue;

    MessagePublisher(String queue) {
        this.queue = queue;
    }

    public void publish(Object message) {
        Queues.publish(queue, message);
    }

    @Override
    public void close() {
    }
}
