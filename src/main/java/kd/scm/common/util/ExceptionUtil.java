/*
 * Turns failures into text: a throwable into its printed stack trace with causes, and operation
 * infos into their messages joined together. Null input gives "".
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * 异常工具
 */
public class ExceptionUtil {

    /**
     * 异常的堆栈信息
     */
    public static String getStackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 操作的错误信息，逐条连接
     */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder sb = new StringBuilder();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                // Messages are joined with no separator, so "a." and "b." give "a.b.".
                sb.append(info.getMessage());
            }
        }
        return sb.toString();
    }
}
