// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;

public interface IFormPlugin {
    /** A form this plug-in opened with a CloseCallBack was closed. */
    void closedCallBack(ClosedCallBackEvent e);
}
