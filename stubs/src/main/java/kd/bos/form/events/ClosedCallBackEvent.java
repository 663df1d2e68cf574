// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.events;

import java.util.EventObject;

/** Given to the opener's plug-in when a form it opened closes: the action id and the data returned to it. */
public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
