// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

/** A form plug-in: the host attaches it to a view and calls its event methods. */
public class AbstractFormPlugin implements IFormPlugin, ItemClickListener {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Called when the form opens, for the plug-in to add its listeners to controls. */
    public void registerListener(EventObject e) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** Before the form's data is bound to its controls, when it opens. */
    public void beforeBindData(EventObject e) {
    }

    /** The form is about to close; the plug-in may cancel. */
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /** The answer to a confirm dialog this form showed. */
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    /** A custom event from a control's page. */
    public void customEvent(CustomEventArgs e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
