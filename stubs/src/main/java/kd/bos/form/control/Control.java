// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/** A control of a form, known by its key; it keeps what is set on it. */
public class Control {
    private String key;
    private IFormView view;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
