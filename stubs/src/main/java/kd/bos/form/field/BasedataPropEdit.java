// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.field;

/** The edit control of a basedata field. */
public class BasedataPropEdit extends FieldEdit {
    public BasedataPropEdit() {
    }
}
