package kd.scm.scp.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 供应商协同动态表单插件基类
 */
public class BaseFormPlugin extends AbstractFormPlugin {

    /**
     * Opens the form with the given key in a new tab of the main page.
     *
     * @param formId form key, for example "scp_main"
     */
    protected void openNewTab(String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // The form opens in a new tab of the main page, and no custom parameters are passed.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }
}
