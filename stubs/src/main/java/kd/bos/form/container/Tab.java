// Stand-in for the host platform's tab control: the current tab page.
package kd.bos.form.container;

import host.Host;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listen(listener);
    }

    public void activeTab(String tabPageKey) {
        currentTab = tabPageKey;
        Host.show("tab", getKey() + " = " + tabPageKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
