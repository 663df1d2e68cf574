// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** The opener's plug-in and the action id it gets back when the opened form closes. */
public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
