// Stand-in for the host platform's control of a form: a plain object keyed by name; its listeners are kept by the view.
package kd.bos.form.control;

import host.Forms;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        listen(listener);
    }

    protected void listen(Object listener) {
        Forms.listen(view, key, listener);
    }
}
