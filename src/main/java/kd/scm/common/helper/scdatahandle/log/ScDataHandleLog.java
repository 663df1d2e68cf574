/*
 * Publishes each log record to the scm log queue. Each call opens its own publisher and closes it
 * in the finally block, even when publish fails. The record must be serializable.
 */
package kd.scm.common.helper.scdatahandle.log;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;

/**
 * 协同数据处理日志：发布到日志队列，由日志消费者写入处理日志（失败日志另生成失败数据）
 */
public class ScDataHandleLog implements IScDataHandleLog {

    public static final String REGION = "scm";

    public static final String QUEUE = "kd.scm.pbd.scdatahandle_log";

    @Override
    public void info(ScDataHandleLogInfo scDataHandleLogInfo) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE);
        try {
            publisher.publish(scDataHandleLogInfo);
        } finally {
            publisher.close();
        }
    }
}
