// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
