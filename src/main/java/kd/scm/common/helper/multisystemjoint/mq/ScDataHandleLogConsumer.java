/*
 * Consumes data-handling log messages and keeps the failure table and the log table in step. When
 * the message names a failed record, that record is loaded, its state is updated and its retry
 * count goes up by one. Its descriptive fields are also copied back onto the log info. Otherwise a
 * message of type faillog creates a new failed record with the log's own id, and other types are
 * simply acked. After the message is settled, one row is inserted into pbd_scdatahandlelog in a
 * separate transaction. Bodies of any other type are ignored without an ack, deny or discard.
 */
package kd.scm.common.helper.multisystemjoint.mq;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleException;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;
import kd.scm.common.util.ExceptionUtil;

public class ScDataHandleLogConsumer implements MessageConsumer {

    private final Log logger = LogFactory.getLog(ScDataHandleLogConsumer.class);

    @Override
    public void onMessage(Object body, final String messageId, final boolean redelivered, final MessageAcker messageAcker) {
        if (body instanceof ScDataHandleLogInfo) {
            ScDataHandleLogInfo scDataHandleLogInfo = (ScDataHandleLogInfo) body;
            logger.info("FailLogData" + scDataHandleLogInfo.toString());
            try {
                String failDataHandle = scDataHandleLogInfo.getFailDataHandle();
                // Created before the branch but filled and written only after the message has been
                // settled, so it picks up any fields the branch copied onto the log info.
                DynamicObject logData = BusinessDataServiceHelper.newDynamicObject("pbd_scdatahandlelog");
                // A null or whitespace-only id counts as a first failure and takes the else
                // branch.
                if (failDataHandle != null && !failDataHandle.trim().isEmpty()) {
                   //存在执行失败的数据自动异常重试
                    DynamicObject[] scFailLogs = BusinessDataServiceHelper.load(
                            new Object[]{failDataHandle},
                            EntityMetadataCache.getDataEntityType("pbd_scdatahandlefail"));

                    for (DynamicObject failData : scFailLogs) {
                        // 更新原失败日志
                        failData.set("state", scDataHandleLogInfo.getState());
                        // Each retry adds one; for example, a record at retry 2 becomes 3 and
                        // takes the state reported by this attempt.
                        failData.set("retry", failData.getInt("retry") + 1);
                        // Copying the record's log type onto the log info decides the row below. A
                        // record of type faillog means config and params are left out of the log
                        // row, because they are written only for successlog.
                        scDataHandleLogInfo.setLogType(failData.getString("logtype"));
                        scDataHandleLogInfo.setFailDataHandle(failData.getString("id"));
                        scDataHandleLogInfo.setEntityDesc(failData.getString("entitydesc"));
                        scDataHandleLogInfo.setOperateDesc(failData.getString("operatedesc"));
                        scDataHandleLogInfo.setConfig(failData.getString("config"));
                        scDataHandleLogInfo.setConfigTag(failData.getString("config_tag"));
                        scDataHandleLogInfo.setParams(failData.getString("params"));
                        scDataHandleLogInfo.setParamsTag(failData.getString("params_tag"));
                    }
                    // The message is acked right after the save, before the log row is written, so
                    // a later insert failure cannot redeliver it.
                    SaveServiceHelper.save(scFailLogs);
                    messageAcker.ack(messageId);
                } else {
                    //首次执行失败，生成失败数据
                    if ("faillog".equals(scDataHandleLogInfo.getLogType())) {
                        //创建错误日志表数据
                        DynamicObject scdataresult = BusinessDataServiceHelper.newDynamicObject("pbd_scdatahandlefail");
                        // The new failed record reuses the log info's id, and setting
                        // failDataHandle to that id links the log row below to this record.
                        scdataresult.set("id", scDataHandleLogInfo.getId());
                        scdataresult.set("username", RequestContext.get().getUserName());
                        scdataresult.set("creator_id", RequestContext.get().getCurrUserId());
                        scdataresult.set("entitydesc", scDataHandleLogInfo.getEntityDesc());
                        scdataresult.set("operatedesc", scDataHandleLogInfo.getOperateDesc());
                        scdataresult.set("logtype", scDataHandleLogInfo.getLogType());
                        scdataresult.set("state", scDataHandleLogInfo.getState());
                        scdataresult.set("traceid", scDataHandleLogInfo.getTraceId());
                        scdataresult.set("params", scDataHandleLogInfo.getParams());
                        scdataresult.set("params_tag", scDataHandleLogInfo.getParamsTag());
                        scdataresult.set("config", scDataHandleLogInfo.getConfig());
                        scdataresult.set("config_tag", scDataHandleLogInfo.getConfigTag());
                        scdataresult.set("result", scDataHandleLogInfo.getResult());
                        scdataresult.set("result_tag", scDataHandleLogInfo.getResultTag());
                        scdataresult.set("retry", scDataHandleLogInfo.getRetry());
                        scdataresult.set("definescene", scDataHandleLogInfo.getDefinescene());
                        scdataresult.set("scdatahandle_id", scDataHandleLogInfo.getScDataHandle());
                        scDataHandleLogInfo.setFailDataHandle(scDataHandleLogInfo.getId());
                        OperateOption operateOption = OperateOption.create();
                        // Passes the flag as the string "true" in the operation option's
                        // variables.
                        operateOption.setVariableValue("ishasright", String.valueOf(true));
                        OperationResult saveOperate = SaveServiceHelper.saveOperate("pbd_scdatahandlefail", new DynamicObject[]{scdataresult}, operateOption);
                        if (saveOperate != null) {
                            // Counts as success only when the operation reports success and at
                            // least one primary key was saved.
                            if (saveOperate.isSuccess() && saveOperate.getSuccessPkIds().size() > 0) {
                                // 处理成功，调用ack()，消息确认成功消费，删除消息
                                messageAcker.ack(messageId);
                            } else {
                                StringBuilder message = new StringBuilder();
                                message.append(saveOperate.getMessage());
                                // Joins the operation message with every error or validation
                                // message into one log line.
                                saveOperate.getAllErrorOrValidateInfo().forEach((row) -> message.append(row.getMessage()));
                                logger.info("此时消息被重试，messageId：" + messageId + message);
                                messageAcker.deny(messageId);
                            }
                        } else {
                            logger.info("此时消息被重试，messageId：" + messageId + "保存操作无返回值");
                            // A null result from the save ends in a discard, not a deny.
                            messageAcker.discard(messageId);
                        }
                    } else {
                        // Types other than faillog need no failed record and are acked at once.
                        messageAcker.ack(messageId);
                    }
                }
                try {
                    // requiresNew runs the insert in a transaction of its own, apart from any
                    // transaction around the code.
                    try (TXHandle txHandle = TX.requiresNew()) {
                        logger.info("logData" + scDataHandleLogInfo.toString());
                        logData.set("username", scDataHandleLogInfo.getUserName());
                        logData.set("opname", scDataHandleLogInfo.getOperateDesc());
                        // Plain string concatenation, so a null description becomes text; for
                        // example, a null entity description and the operation "save" give
                        // "nullsave".
                        logData.set("opdesc", scDataHandleLogInfo.getEntityDesc() + scDataHandleLogInfo.getOperateDesc());
                        logData.set("opdate", scDataHandleLogInfo.getCreateTime());
                        logData.set("datahandlefailid", scDataHandleLogInfo.getFailDataHandle());
                        logData.set("scdatahandle", scDataHandleLogInfo.getScDataHandle());
                        if ("successlog".equals(scDataHandleLogInfo.getLogType())) {
                            logData.set("config", scDataHandleLogInfo.getConfig());
                            logData.set("config_tag", scDataHandleLogInfo.getConfigTag());
                            logData.set("params", scDataHandleLogInfo.getParams());
                            logData.set("params_tag", scDataHandleLogInfo.getParamsTag());
                        }
                        logData.set("logappid", scDataHandleLogInfo.getLogAppId());
                        logData.set("logdim", scDataHandleLogInfo.getLogDim());
                        logData.set("traceid", scDataHandleLogInfo.getTraceId());
                        logData.set("result", scDataHandleLogInfo.getResult());
                        logData.set("result_tag", scDataHandleLogInfo.getResultTag());
                        // 调用LogORM 写入日志
                        LogORM logORM = LogORM.create();
                        ArrayList<DynamicObject> logDataList = new ArrayList<>(1);
                        logDataList.add(logData);
                        logORM.insert(logDataList);
                    }
                } catch (Exception e) {
                    logger.warn(e.getMessage() + ExceptionUtil.getStackTrace(e));
                }
            } catch (ScDataHandleException e) {
                // 打印错误日志，重试
                logger.error(ExceptionUtil.getStackTrace(e));
                logger.info("此时消息被重试，messageId：" + messageId);
                // A ScDataHandleException raised during the loads or saves is treated as retryable
                // and the message is denied.
                messageAcker.deny(messageId);
            } catch (Throwable e) {
                // 打印错误日志，丢弃
                logger.error(ExceptionUtil.getStackTrace(e));
                logger.info("此时消息被丢弃，messageId：" + messageId);
                // Any other failure, Errors included, discards the message.
                messageAcker.discard(messageId);
            } finally {
                logger.info("记录协同数据处理日志队列执行数据结束");
            }
        }

    }
}
