/*
 * Consumes retry messages for failed data handling and runs the push again. It reads the
 * failed-record id from the body and builds a log entry from the current request context. An
 * old-style message is replayed through the AbstractPushDataHandler named in its config, and a
 * multi-joint message through a new instance of the configured AbstractMultiPushHandler class. On
 * success the message is acked. The two framework exceptions deny it for another attempt, and any
 * other Throwable is recorded and discarded. Whatever the outcome, the finally block releases the
 * modify lock on the failed record and writes the log entry.
 */
package kd.scm.common.helper.multisystemjoint.mq;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.entity.MultiDataHandleConfig;
import kd.scm.common.helper.multisystemjoint.entity.MultiJointStoreDataHandleMessageInfo;
import kd.scm.common.helper.multisystemjoint.exception.MultiSystemJointException;
import kd.scm.common.helper.multisystemjoint.param.engine.AbstractMultiPushHandler;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleException;
import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;
import kd.scm.common.helper.scdatahandle.log.ScDataHandleLog;
import kd.scm.common.helper.scdatahandle.storedata.AbstractPushDataHandler;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * @Description :多系统对接消息队列处理 消费者
 */
public final class MultiSystemJointHandleConsumer implements MessageConsumer {

    /**
     * 失败重试队列（ScMultiChannelHandleService 按失败策略 retry 发布）
     */
    public static final String QUEUE = "kd.scm.pbd.multisystemjoint_retry";

    private final Log logger = LogFactory.getLog(MultiSystemJointHandleConsumer.class);

    /**
     * The redelivered flag is not read, so a first delivery and a redelivery are handled the same
     * way.
     */
    @Override
    public void onMessage(Object body, final String messageId, final boolean redelivered, final MessageAcker messageAcker) {
        // The body must be this message type or the old framework's retry message (ScDataHandleTaskHelper.QUEUE);
        // anything else throws ClassCastException here, before any ack, deny or discard.
        String scDataHandleFailId = body instanceof ScStoreDataHandleMessageInfo
                ? ((ScStoreDataHandleMessageInfo) body).getScDataHandleFailId()
                : ((MultiJointStoreDataHandleMessageInfo) body).getScDataHandleFailId();
        // 初始化日志实体
        ScDataHandleLogInfo scDataHandleLogInfo = assembleScDataLog();
        try{
            // Ties the log entry to the failed record being retried, so the written log points
            // back to it.
            scDataHandleLogInfo.setFailDataHandle(scDataHandleFailId);
            logger.info(body.toString());
            logger.info("messageId:" + messageId);
            if (body instanceof ScStoreDataHandleMessageInfo) {
                // 旧框架失败重试：消息配置中的发送类重发保存的参数
                ScStoreDataHandleMessageInfo scStoreDataHandleMessageInfo = (ScStoreDataHandleMessageInfo) body;
                // The handler class name comes from the saved config and is created through
                // TypesContainer. It receives a fresh result object together with the arguments
                // stored in the message.
                AbstractPushDataHandler pushDataHandler = TypesContainer.createInstance(scStoreDataHandleMessageInfo.getScDataHandleConfig().getScHandleDataInfo());
                pushDataHandler.exec(new ScDataHandleResult(), scStoreDataHandleMessageInfo.getScDataHandleArgs());
            } else {
                MultiJointStoreDataHandleMessageInfo jointStoreDataHandleMessageInfo = (MultiJointStoreDataHandleMessageInfo) body;
                // 初始化参数
                MultiDataHandleResult multiDataHandleResult = new MultiDataHandleResult();
                MultiDataHandleConfig scDataHandleConfig = jointStoreDataHandleMessageInfo.getMultiDataHandleConfig();
                Class<AbstractMultiPushHandler> multiPushHandlerClass = scDataHandleConfig.getMultiPushHandlerClass();
                // newInstance needs an accessible no-arg constructor. If instantiation fails, the
                // error falls to the Throwable branch and the message is discarded rather than
                // retried.
                AbstractMultiPushHandler multiPushHandler = multiPushHandlerClass.newInstance();
                multiPushHandler.executePush(multiDataHandleResult,jointStoreDataHandleMessageInfo.getMultiParamArgs());
            }
            // 设置状态为成功
            scDataHandleLogInfo.setState("success");
            scDataHandleLogInfo.setResult("success");
            scDataHandleLogInfo.setResultTag("mqmessageId:" + messageId + "success");
            // 处理成功，调用ack()，消息确认成功消费，删除消息
            messageAcker.ack(messageId);
        } catch (MultiSystemJointException | ScDataHandleException e) {
            scDataHandleLogInfo.setState("fail");
            scDataHandleLogInfo.setResult(e.getMessage());
            scDataHandleLogInfo.setResultTag("mqmessageId:" + messageId + ExceptionUtil.getStackTrace(e));
            // 打印重试日志
            logger.error(ExceptionUtil.getStackTrace(e));
            logger.info("此时消息被重试，messageId：" + messageId);
            messageAcker.deny(messageId);
            // The return still runs the finally block, so the lock release and the log write
            // happen on the retry and discard paths as well.
            return;
        } catch (Throwable e) {
            scDataHandleLogInfo.setState("fail");
            scDataHandleLogInfo.setResult(e.getMessage());
            scDataHandleLogInfo.setResultTag("mqmessageId:" + messageId+ExceptionUtil.getStackTrace(e));
            // 调用偶发异常记录接口，处理不了的异常，捕获处理，不往外抛
            SRMStoreExceptionTraceHelper.saveExceptionData(e);
            // 打印错误日志，丢弃此时消息
            logger.info("此时消息被丢弃，messageId：" + messageId);
            messageAcker.discard(messageId);
            return;
        } finally {
            // Runs on every path after the body was read, so the modify lock keyed by the
            // failed-record id is freed whether the message was acked, denied or discarded.
            MutexHelper.release("pbd_scdatahandlefail", "modify", scDataHandleFailId);
            // The log is written after the message has already been settled, so if writing it
            // throws, the exception leaves onMessage without changing the ack, deny or discard.
            ScDataHandleLog scDataHandleLog = new ScDataHandleLog();
            scDataHandleLog.info(scDataHandleLogInfo);
            logger.info("记录协同数据处理队列执行数据结束");
        }
    }

    /**
     * Fills identity, trace and user fields from the consuming thread's RequestContext. The log
     * type is always successlog, even when the retry fails; the outcome is carried by state and
     * result.
     */
    private ScDataHandleLogInfo assembleScDataLog() {
        ScDataHandleLogInfo scDataHandleLogInfo = new ScDataHandleLogInfo();
        RequestContext rc = RequestContext.get();
        scDataHandleLogInfo.setId(DBServiceHelper.genStringId());
        scDataHandleLogInfo.setTraceId(rc.getTraceId());
        scDataHandleLogInfo.setUserName(rc.getUserName());
        scDataHandleLogInfo.setModifier(rc.getCurrUserId());
        scDataHandleLogInfo.setModifyTime(TimeServiceHelper.now());
        scDataHandleLogInfo.setCreateTime(TimeServiceHelper.now());
        scDataHandleLogInfo.setCreator(rc.getCurrUserId());
        scDataHandleLogInfo.setLogAppId("pbd");
        scDataHandleLogInfo.setLogDim("scdataframe");
        scDataHandleLogInfo.setLogType("successlog");
        return scDataHandleLogInfo;
    }

}
