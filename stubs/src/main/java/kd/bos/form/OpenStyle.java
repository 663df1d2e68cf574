// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form;

/** How a form opens. */
public class OpenStyle {
    private ShowType showType;
    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
