// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form;

/** Size of a form opened as a dialog. */
public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
