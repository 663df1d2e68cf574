/*
 * Publishes retry messages to the scm retry queue. Each call opens its own publisher and closes it
 * in the finally block, even when publish throws. The message must be serializable;
 * ScDataHandleArgs drops its transient rows.
 */
package kd.scm.common.helper.scdatahandle;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;

/**
 * 协同数据处理失败重试任务：发布到重试队列异步执行（MultiSystemJointHandleConsumer 消费，按消息配置中的发送类重发）
 */
public final class ScDataHandleTaskHelper {

    public static final String QUEUE = "kd.scm.pbd.scdatahandle_retry";

    private ScDataHandleTaskHelper() {
    }

    public static void executeTask(ScStoreDataHandleMessageInfo scStoreDataHandleMessageInfo) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("scm", QUEUE);
        try {
            publisher.publish(scStoreDataHandleMessageInfo);
        } finally {
            publisher.close();
        }
    }
}
