// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean redelivered, MessageAcker messageAcker);
}
