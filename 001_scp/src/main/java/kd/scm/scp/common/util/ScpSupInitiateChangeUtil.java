package kd.scm.scp.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 供应商发起订单变更（交期变更）
 */
public final class ScpSupInitiateChangeUtil {

    private static final String ORDER = "scp_order";
    private static final String ORDER_CHANGE = "scp_ordchange";
    /** Layout of scp_ordchange for changes the supplier starts (origin "1"). */
    private static final String PROMISE_DATE_CHANGE = "scp_promisedatechange";
    /** The permission item the project checks on its supplier forms. */
    private static final String PERM_ITEM = "47150e89000000ac";

    private ScpSupInitiateChangeUtil() {
    }

    /**
     * Whether the current user may start an order change: the user must be linked to a supplier
     * and have permission on scp_ordchange in some org.
     *
     * @return the reason when not allowed, or "" when allowed
     */
    public static String permissionValid() {
        // A user with no linked supplier is refused before the permission lookup.
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        if (suppliers == null || suppliers.isEmpty()) {
            return ResManager.loadKDString("当前用户未关联供应商，不能发起变更。", "ScpSupInitiateChangeUtil_0", "scm-scp-common");
        }
        HasPermOrgResult permission = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                OrgViewTypeEnum.IS_ORGUNIT.getViewType(), false, null, ORDER_CHANGE, PERM_ITEM);
        // Allowed with all-org permission or at least one permitted org; a null org list counts as
        // none.
        if (!permission.hasAllOrgPerm()
                && (permission.getHasPermOrgs() == null || permission.getHasPermOrgs().isEmpty())) {
            return ResManager.loadKDString("您没有订单变更的权限，不能发起变更。", "ScpSupInitiateChangeUtil_1", "scm-scp-common");
        }
        return "";
    }

    /**
     * Starts a supplier change of one order, after its "initiatechange" operation passed: the
     * order's entries are pushed to a new scp_ordchange (origin "1", draft, unconfirmed; each
     * row's current promise date kept as promisedayold), which is saved and opened in the
     * promise-date change form for editing. A failure is shown on the view.
     *
     * @param order the order; its id and materialentry rows (ids) are read
     * @param view  the form or list that started it
     */
    public static void initiateChangeOp(DynamicObject order, IFormView view) {
        // A null order does nothing and shows no message.
        if (order == null) {
            return;
        }
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        // Each entry gets its own selected row, so every order line is pushed.
        for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(order.getPkValue());
            row.setEntryEntityKey("materialentry");
            row.setEntryPrimaryKeyValue(entry.getPkValue());
            selectedRows.add(row);
        }
        // An order without entries is pushed by its header alone.
        if (selectedRows.isEmpty()) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(order.getPkValue());
            selectedRows.add(row);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(ORDER);
        pushArgs.setTargetEntityNumber(ORDER_CHANGE);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            view.showErrorNotification(pushResult.getMessage());
            return;
        }
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(ORDER_CHANGE);
        // Reference data of the target bills is loaded so their base-data fields are filled before
        // they are changed and saved.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
            }
        };
        List<DynamicObject> changes = pushResult.loadTargetDataObjects(refDataProvider, targetType);
        // If the push yields no bills, nothing is saved or opened, and no message is shown.
        if (changes == null || changes.isEmpty()) {
            return;
        }
        for (DynamicObject change : changes) {
            // These values are set after the push, so they apply whatever the conversion filled
            // in.
            change.set("origin", "1");
            change.set("billstatus", "A");
            change.set("cfmstatus", "A");
            DynamicObjectCollection rows = change.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                // promisedayold is filled only when the push left it empty, so a value set by the
                // conversion is kept.
                if (row.get("promisedayold") == null) {
                    row.set("promisedayold", row.get("promiseday"));
                }
            }
        }
        DynamicObject[] changeBills = changes.toArray(new DynamicObject[0]);
        // All pushed bills are saved in one call. If the save fails, its message is shown and no
        // form opens.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", ORDER_CHANGE, changeBills,
                OperateOption.create());
        if (!saveResult.isSuccess()) {
            view.showErrorNotification(saveResult.getMessage());
            return;
        }
        // Only the first bill is opened. When the result lists no ids, the pk on the first object
        // is used, and it must parse as a long.
        Object changeId = saveResult.getSuccessPkIds().isEmpty() ? changeBills[0].getPkValue()
                : saveResult.getSuccessPkIds().get(0);
        BillShowParameter showParameter = BillFormUtil.assembleShowBillFormParam(PROMISE_DATE_CHANGE,
                ShowType.MainNewTabPage, OperationStatus.EDIT, Long.parseLong(changeId.toString()), null, null);
        view.showForm(showParameter);
    }
}
