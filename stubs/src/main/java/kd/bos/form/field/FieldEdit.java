// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The edit control of a field. */
public class FieldEdit extends Control {
    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }
}
