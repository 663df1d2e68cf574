// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.control;

/** A control showing another page by its address. */
public class IFrame extends Control {
    private String src;

    public IFrame(String key) {
        super(key);
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }
}
