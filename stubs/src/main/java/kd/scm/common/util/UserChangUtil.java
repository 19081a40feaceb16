// Stand-in for the vendor module's user change on a business person: the user's name, phone and email onto the form.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserChangUtil {
    public static void userChange(IDataModel model, DynamicObject user) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(user.getPkValue(), "bos_user");
        DynamicObject u = stored == null ? user : stored;
        model.setValue("name", u.get("name"));
        model.setValue("phone", u.get("phone"));
        model.setValue("email", u.get("email"));
    }
}
