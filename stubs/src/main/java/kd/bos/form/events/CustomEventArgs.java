// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A custom event sent to the form by a control's page (e.g. a socket iframe). */
public class CustomEventArgs extends EventObject {
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
