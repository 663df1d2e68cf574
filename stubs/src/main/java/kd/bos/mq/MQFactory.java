// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.mq;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue);
    }
}
