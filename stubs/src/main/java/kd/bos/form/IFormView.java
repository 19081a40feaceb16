// Stand-in for the host platform's view of a shown form, bill or list: its controls, model and what it shows.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getMainView();

    IFormView getParentView();

    void close();

    OperationResult invokeOperation(String operationKey);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String title, String message, MessageTypes type);

    void showErrMessage(String message, String title);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer durationMillis);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String operationName);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, IConfirmCallBack callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, IConfirmCallBack callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, IConfirmCallBack callBack,
            Map<Integer, String> buttonNames, String customValue);

    void showLoading(LocaleString text);

    void hideLoading();

    void openUrl(String url);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);
}
