// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** The file-service urls of the uploaded files. */
    public Object[] getUrls() {
        return urls;
    }
}
