// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> infos = new ArrayList<>();
        for (IOperateInfo info : errors) {
            if (info instanceof OperateErrorInfo) {
                infos.add((OperateErrorInfo) info);
            }
        }
        return infos;
    }

    /** The pks of the bills whose errors were recorded. */
    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        kd.bos.entity.validate.ValidateResultCollection result = new kd.bos.entity.validate.ValidateResultCollection();
        for (OperateErrorInfo info : getAllErrorInfo()) {
            if (info.getPkValue() != null && !result.getErrorPkIds().contains(info.getPkValue())) {
                result.getErrorPkIds().add(info.getPkValue());
            }
        }
        return result;
    }
}
