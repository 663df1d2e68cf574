/*
 * Takes one processing-log record and records it; ScDataHandleLog publishes it to a queue.
 */
package kd.scm.common.helper.scdatahandle.log;

import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;

/**
 * 协同数据处理日志
 */
public interface IScDataHandleLog {

    void info(ScDataHandleLogInfo scDataHandleLogInfo);
}
