// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * An open form: its model, the controls the host put on it, the plug-ins attached; the messages (dialogs) it showed
 * and the files it offered for download are recorded, in order.
 */
public class FormView implements IFormView {
    private final IDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> shownMessages = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private boolean loading;
    private FormShowParameter formShowParameter = new FormShowParameter();
    private final String pageId = UUID.randomUUID().toString();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The host's part: a control of the form's layout. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey().toLowerCase(), control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return key == null ? null : (T) controls.get(key.toLowerCase());
    }

    /** The host's part when it opens the form: attaches a plug-in and lets it register its listeners. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        plugin.registerListener(new EventObject(this));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public void showLoading(LocaleString loadingText) {
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void showMessage(String message) {
        shownMessages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        shownMessages.add(detail == null || detail.isEmpty() ? message : message + "\n" + detail);
    }

    /** The messages shown, in order (a detail follows its message after a line break). */
    public List<String> getShownMessages() {
        return shownMessages;
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /** The host's part: the parameter this form was opened with (by another form's showForm). */
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /** Forms this form opened, in order (the host would open each; the caller opens them as views). */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The confirm's message goes to the shown messages; the user answers it with answerConfirm. */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        shownMessages.add(message);
        confirms.add(listener);
    }

    /** The host's part: the user answered the last confirm shown ("Yes", "No"). */
    public void answerConfirm(String resultValue) {
        ConfirmCallBackListener listener = confirms.remove(confirms.size() - 1);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), resultValue));
        }
    }

    @Override
    public void showErrorNotification(String message) {
        shownMessages.add(message);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Asks the plug-ins (beforeClosed); unless one cancels, closes and calls back the opener's plug-in. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
