// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** A form open over one data entity (its model), with its controls. */
public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showLoading(LocaleString loadingText);

    void hideLoading();

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    /** Lets the user download a file from the file service. */
    void download(String url);

    FormShowParameter getFormShowParameter();

    String getPageId();

    IPageCache getPageCache();

    /** Opens another form. */
    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showErrorNotification(String message);

    /** Data handed to the opener when this form closes. */
    void returnDataToParent(Object data);

    /** Closes the form (its plug-ins may cancel in beforeClosed). */
    void close();
}
