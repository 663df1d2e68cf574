// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.control;

/** A control showing HTML content. */
public class Html extends Control {
    private String conent;

    public Html(String key) {
        super(key);
    }

    public void setConent(String conent) {
        this.conent = conent;
    }

    public String getConent() {
        return conent;
    }
}
