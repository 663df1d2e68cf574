// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form;

/** Names the answer of a confirm dialog for the plug-in's confirmCallBack. */
public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
