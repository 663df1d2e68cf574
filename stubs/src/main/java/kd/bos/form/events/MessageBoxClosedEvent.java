// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.events;

import java.util.EventObject;

/** The user's answer to a confirm dialog ("Yes", "No"). */
public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final String resultValue;

    public MessageBoxClosedEvent(Object source, String callBackId, String resultValue) {
        super(source);
        this.callBackId = callBackId;
        this.resultValue = resultValue;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getResultValue() {
        return resultValue;
    }
}
