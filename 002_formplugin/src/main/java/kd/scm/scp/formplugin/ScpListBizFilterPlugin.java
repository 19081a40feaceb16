/*
 * Narrows supplier-collaboration lists by business type, chosen by the opening form's "menuType"
 * custom parameter: "VMI" and "REVMI" each add an equality filter on a fixed business-type id, and
 * any other value, including none, leaves the filters untouched.
 */
package kd.scm.scp.formplugin;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @Description 供应商协同列表按业务类型过滤插件
 */
public class ScpListBizFilterPlugin extends AbstractListPlugin {

    /**
     * Fixed ids compared with businesstype.id; VMITYPEID is private, while REVMITYPEID is public.
     */
    private static final long VMITYPEID = 688852433954466816L;
    public static final long REVMITYPEID = 691915699186345984L;

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        String menuType = (String) this.getView().getFormShowParameter().getCustomParam("menuType");
        if ("VMI".equals(menuType)) {
            qFilterList.add(new QFilter("businesstype.id", "=", VMITYPEID));
        } else if ("REVMI".equals(menuType)) {
            qFilterList.add(new QFilter("businesstype.id", "=", REVMITYPEID));
        }
    }
}
