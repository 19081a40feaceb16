// Part of the host platform stand-in: the view of a shown form or bill — its model, controls, plug-ins and page cache; fires the plug-in events and records what it shows.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private final String pageId = "page" + Host.newId();
    private final String entityId;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final BillModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private Object returnData;
    private boolean closed;
    private boolean binding;

    /** A view over the entity's stored bill (the parameter's pk) or a new data entity. */
    public FormView(String entityId, FormShowParameter parameter, FormView parent) {
        this.entityId = entityId;
        this.parameter = parameter;
        this.parent = parent;
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = Store.id(pk) == null ? null : Store.load(entityId, pk);
        if (Store.id(pk) != null && data == null) {
            throw new IllegalArgumentException("bill " + pk + " of " + entityId + " does not exist");
        }
        this.model = new BillModel(entityId, data != null ? data : Forms.newBill(entityId));
        model.setEvents(this::modelEvent);
    }

    /** The registration key of the view's plug-ins. */
    protected String pluginKey() {
        return "form." + parameter.getFormId();
    }

    /** Creates the plug-ins and fires the opening events; false when a plug-in refused to open. */
    boolean open() {
        for (Object p : Forms.create(pluginKey())) {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).setView(this);
                plugins.add((AbstractFormPlugin) p);
            }
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Host.show("not opened", parameter.getFormId() + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return false;
        }
        load();
        model.setDataChanged(false);
        bind();
        return true;
    }

    /** A stored bill: loadData, afterLoadData; new data: afterCreateNewData. */
    protected void load() {
        if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
            fire(p -> p.loadData(new LoadDataEventArgs(this)));
            fire(p -> {
                if (p instanceof AbstractBillPlugIn) {
                    ((AbstractBillPlugIn) p).afterLoadData(new EventObject(this));
                }
            });
        } else {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    protected void bind() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        updateView();
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    private void modelEvent(EventObject e) {
        if (e instanceof PropertyChangedArgs) {
            fire(p -> p.propertyChanged((PropertyChangedArgs) e));
        } else if (e instanceof AfterAddRowEventArgs) {
            fire(p -> p.afterAddRow((AfterAddRowEventArgs) e));
        } else if (e instanceof BeforeDeleteRowEventArgs) {
            fire(p -> p.beforeDeleteRow((BeforeDeleteRowEventArgs) e));
        } else if (e instanceof AfterDeleteRowEventArgs) {
            fire(p -> p.afterDeleteRow((AfterDeleteRowEventArgs) e));
        } else if (e.getSource() instanceof String && getControl((String) e.getSource()) instanceof EntryGrid) {
            ((EntryGrid) getControl((String) e.getSource())).clearEntryState();
        }
    }

    void listen(String key, Object listener) {
        List<Object> list = listeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    <T> List<T> listeners(String key, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object l : listeners.getOrDefault(key, new ArrayList<>())) {
            if (type.isInstance(l)) {
                list.add(type.cast(l));
            }
        }
        return list;
    }

    // ---- what the launcher does on the view

    /** A click on a control: a button (someone listens for its clicks) fires beforeClick/click, else a toolbar item beforeItemClick/itemClick; then its operation, if any. */
    public Object click(String key, String operationKey) {
        List<ClickListener> clickListeners = listeners(key, ClickListener.class);
        if (!clickListeners.isEmpty()) {
            Object source = getControl(key) != null ? getControl(key) : key;
            BeforeClickEvent before = new BeforeClickEvent(source);
            clickListeners.forEach(l -> l.beforeClick(before));
            if (before.isCancel()) {
                return null;
            }
            clickListeners.forEach(l -> l.click(new EventObject(source)));
        } else {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, key);
            fire(p -> p.beforeItemClick(before));
            if (before.isCancel()) {
                return null;
            }
            fire(p -> p.itemClick(new ItemClickEvent(this, key)));
        }
        return operationKey == null ? null : operate(operationKey, OperateOption.create());
    }

    /** A form operation: beforeDoOperation, the operation (unless cancelled), afterDoOperation with its result. */
    public OperationResult operate(String operationKey, OperateOption option) {
        FormOperate operate = new FormOperate(operationKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Host.show("operation cancelled", operationKey + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return null;
        }
        OperationResult result = run(operationKey, option);
        if (result != null && !"refresh".equals(operationKey)) {
            Host.show("operation " + operationKey, result);
        }
        String pushTarget = Host.setting("push." + entityId + "." + operationKey);
        if (pushTarget != null && result != null && result.isSuccess()) {
            push(pushTarget, result.getSuccessPkIds());
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operationKey, result)));
        return result;
    }

    /**
     * A push operation (push.<entity>.<key>=<target> in the host's settings): the bills it succeeded on (on a list, the
     * selected rows of those) convert by the host's rules; the targets are saved and shown, one bill opened or a list of them.
     */
    private void push(String target, List<Object> pks) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entityId);
        args.setTargetEntityNumber(target);
        for (ListSelectedRow row : selected() != null ? selected() : ticked()) {
            if (pks.stream().anyMatch(pk -> Store.id(pk).equals(Store.id(row.getPrimaryKeyValue())))) {
                args.getSelectedRows().add(row);
            }
        }
        ConvertOperationResult converted = ConvertServiceHelper.push(args);
        if (!converted.isSuccess()) {
            Host.show("push " + target, converted.getMessage());
            return;
        }
        OperationResult saved = SaveServiceHelper.saveOperate(target, converted.getTargets().toArray(new DynamicObject[0]), OperateOption.create());
        if (!saved.isSuccess() || saved.getSuccessPkIds().isEmpty()) {
            showOperationResult(saved);
        } else if (saved.getSuccessPkIds().size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(target);
            bill.setPkId(saved.getSuccessPkIds().get(0));
            showForm(bill);
        } else {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(target);
            list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", saved.getSuccessPkIds()));
            showForm(list);
        }
    }

    /** A bill form's rows to push: the rows ticked in its entry grids, else the whole bill. */
    private List<ListSelectedRow> ticked() {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (String entry : model.getDataEntity().getDynamicObjectType().getEntryTypes().keySet()) {
            for (int i : controls.get(entry) instanceof EntryGrid ? ((EntryGrid) controls.get(entry)).getSelectRows() : new int[0]) {
                ListSelectedRow row = new ListSelectedRow(model.getPKValue());
                row.setEntryEntityKey(entry);
                row.setEntryPrimaryKeyValue(model.getEntryRowEntity(entry, i).getPkValue());
                rows.add(row);
            }
        }
        return rows.isEmpty() ? Collections.singletonList(new ListSelectedRow(model.getPKValue())) : rows;
    }

    /** A tab page chosen on a tab control: the control's current tab, then its tab-select listeners. */
    public void selectTab(String key, String page) {
        Tab tab = getControl(key);
        tab.activeTab(page);
        listeners(key, TabSelectListener.class).forEach(l -> l.tabSelected(new TabSelectEvent(tab)));
    }

    /**
     * An F7 pick on a base-data field (of the row, for an entry field): its beforeF7Select listeners change the picker's
     * list parameter, the picker lists the field's entity through their filters and closes; a value given is then set.
     */
    public void pick(String field, int row, Object value) {
        Object current = row < 0 ? model.getValue(field) : model.getValue(field, row);
        ListShowParameter picker = new ListShowParameter();
        // an empty head field: the entity its references on the stored bills name
        current = current != null || row >= 0 ? current : Forms.sample(model.getDataEntity(), field);
        IDataEntityProperty property = model.getProperty(field);
        String declared = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
        picker.setBillFormId(declared != null ? declared : current instanceof DynamicObject ? ((DynamicObject) current).getDynamicObjectType().getName() : field);
        Control edit = getControl(field);
        QFilter filter = edit instanceof BasedataEdit ? ((BasedataEdit) edit).getQFilter() : null;
        if (filter != null) { // the control's filter; a path through the field itself reads the listed base data
            picker.getListFilterParameter().getQFilters().add(filter.getProperty() == null || !filter.getProperty().startsWith(field + ".") ? filter
                    : new QFilter(filter.getProperty().substring(field.length() + 1), filter.getCP(), filter.getValue()));
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit != null ? edit : this, property, picker);
        listeners(field, BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(e));
        FormView shown = Forms.show(picker, this);
        if (shown != null) {
            shown.close();
        }
        if (value != null && row < 0) {
            model.setValue(field, value);
        } else if (value != null) {
            model.setValue(field, value, row);
        }
    }

    /** The list rows an operation acts on; none on a form. */
    protected ListSelectedRowCollection selected() {
        return null;
    }

    /**
     * The operation's own effect on the view's bill: refresh reloads and binds again, close closes, others run
     * the operation pipeline on the model's bill (then the stored bill is reloaded); an operation of a form
     * over unstored data with no operation plug-ins is the plug-ins' alone.
     */
    protected OperationResult run(String operationKey, OperateOption option) {
        if ("close".equals(operationKey)) {
            close();
            return null;
        }
        if ("newentry".equals(operationKey)) {
            model.createNewEntryRow(option.getVariableValue("entry")); // an entry toolbar's add-row
            return new OperationResult();
        }
        if ("deleteentry".equals(operationKey)) { // an entry toolbar's delete-row: the grid's ticked rows
            model.deleteEntryRows(option.getVariableValue("entry"), ((EntryGrid) getControl(option.getVariableValue("entry"))).getSelectRows());
            return new OperationResult();
        }
        boolean refresh = "refresh".equals(operationKey);
        boolean formOnly = !Store.exists(entityId, model.getPKValue()) && "donothing".equals(Operations.operateType(entityId, operationKey))
                && Host.registered("op." + entityId + "." + operationKey).isEmpty() && Host.registered("validator." + entityId + "." + operationKey).isEmpty();
        OperationResult result = refresh || formOnly ? new OperationResult()
                : Operations.execute(operationKey, entityId, new Object[] {model.getDataEntity()}, option);
        if (result.isSuccess() && (refresh || !"donothing".equals(Operations.operateType(entityId, operationKey)))
                && Store.exists(entityId, model.getPKValue())) {
            model.load(model.getPKValue());
            if (refresh) {
                bind();
            }
        }
        return result;
    }

    /** A hyperlink on a field: the hyperlink listeners of the grid that holds it (or of the named grid; of the field itself on the head) hear it. */
    public void hyperlink(String field, int row, String grid) {
        String key = grid != null ? grid : gridOf(field) != null ? gridOf(field) : field;
        HyperLinkClickEvent e = new HyperLinkClickEvent(getControl(key) != null ? getControl(key) : this, field, row);
        if (!key.equals(field)) {
            model.setEntryCurrentRowIndex(key, row); // the clicked row is the grid's current row
        }
        listeners(key, HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(e));
    }

    private String gridOf(String field) {
        for (Map.Entry<String, DynamicObjectType> e : model.getDataEntity().getDynamicObjectType().getEntryTypes().entrySet()) {
            if (e.getValue().getProperty(field) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    // ---- IFormView

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public BillModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * The control of a key: its class from the registration file (control.<entity>.<key>), else from the model's
     * field, else the class the key has on every form (control.<key>), else a grid for an entry key, else none.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            String cls = Host.setting("control." + entityId + "." + key);
            cls = cls != null ? cls : controlClass(key);
            cls = cls != null ? cls : Host.setting("control." + key);
            // an entry of a bill that has no rows anywhere yet: its grid
            cls = cls != null || !key.matches(".*(entry|entity)\\d*") ? cls : "EntryGrid";
            // a key someone listens to, that nothing else tells: a plain control
            cls = cls != null || !listeners.containsKey(key) ? cls : "Control";
            if (cls == null) {
                return null;
            }
            c = (Control) Forms.newControl(cls);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    protected String controlClass(String key) {
        DynamicObject data = model.getDataEntity();
        DynamicObjectType type = data.getDynamicObjectType();
        if (type.getEntryTypes().containsKey(key)) {
            return "EntryGrid";
        }
        DynamicProperty p = type.getProperty(key);
        for (DynamicObjectType entry : type.getEntryTypes().values()) {
            p = p != null ? p : entry.getProperty(key);
        }
        if (p == null) {
            return null;
        }
        if (p instanceof BasedataProp) {
            return "BasedataEdit";
        }
        return model.getValue(key) instanceof java.util.Date ? "DateTimeEdit" : "FieldEdit";
    }

    @Override
    public IFormView getMainView() {
        // This always returns the view itself. The platform instead returns the main page that
        // hosts the form, so forms opened through this view land where the platform would not put
        // them.
        return this;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /** Closed by its own code: no question on changed data. */
    @Override
    public void close() {
        close(false);
    }

    /**
     * beforeClosed (may cancel); a form whose data changed since it opened stays open until the user confirms closing
     * without saving (unless a plug-in turned the check off); then pageRelease and the opener's
     * closedCallBack with the returned data.
     */
    public void close(boolean byUser) {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            Host.show("close cancelled", parameter.getFormId());
            return;
        }
        if (byUser && before.isCheckDataChange() && model.getDataChanged()) {
            Forms.confirm(this, "The data changed. Close without saving?", MessageBoxOptions.YesNo, new ConfirmCallBackListener("close", new IConfirmCallBack() {
                @Override
                public void confirmCallBack(MessageBoxClosedEvent e) {
                    if (e.getResult() == MessageBoxResult.Yes) {
                        closeNow();
                    }
                }
            }), null);
            return;
        }
        closeNow();
    }

    private void closeNow() {
        fire(p -> p.pageRelease(new EventObject(this)));
        closed = true;
        Forms.closed(this);
        Host.show("closed", parameter.getFormId() + (returnData == null ? "" : " returning " + Json.text(returnData)));
        if (parameter.getCloseCallBack() != null && parent != null && !parent.closed) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
            Object target = parameter.getCloseCallBack().getPlugin();
            parent.fire(p -> {
                if (target == null || target == p) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return operate(operationKey, OperateOption.create());
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void setReturnData(Object data) {
        returnData = data;
    }

    /**
     * This does nothing here. The platform view sends the given view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
        // actions are shown as they happen
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        // This only records the call. No control's enabled state changes, unlike the platform
        // view, which locks or unlocks the named controls.
        Host.show("enable", enabled + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enabled, int rowIndex, String... keys) {
        Host.show("enable", enabled + " row " + rowIndex + " " + Arrays.toString(keys));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // This only records the call. No control is hidden or shown, unlike the platform view.
        Host.show("visible", visible + " " + Arrays.toString(keys));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Forms.show(parameter, this);
    }

    @Override
    public void showMessage(String message) {
        Host.show("message", message);
    }

    @Override
    public void showMessage(String title, String message, MessageTypes type) {
        Host.show("message", title + (message == null ? "" : " / " + message));
    }

    @Override
    public void showErrMessage(String message, String title) {
        Host.show("error message", title + " / " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Host.show("tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer durationMillis) {
        // The duration is ignored here. The platform keeps the tip up for that many milliseconds.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.show("error notification", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.show("success notification", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Host.show("operation result", result);
    }

    @Override
    public void showOperationResult(OperationResult result, String operationName) {
        Host.show("operation result " + operationName, result);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, IConfirmCallBack callBack) {
        showConfirm(message, null, options, ConfirmTypes.Default, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, IConfirmCallBack callBack) {
        showConfirm(message, null, options, types, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, IConfirmCallBack callBack,
            Map<Integer, String> buttonNames, String customValue) {
        // The confirm type and the button names are dropped here. The platform renames the buttons
        // by the given names.
        Forms.confirm(this, message + (detail == null ? "" : " / " + detail), options, callBack, customValue);
    }

    /**
     * No loading mask is shown here, unlike the platform view.
     */
    @Override
    public void showLoading(LocaleString text) {
        // nothing to wait for here
    }

    @Override
    public void hideLoading() {
        // nothing to wait for here
    }

    @Override
    public void openUrl(String url) {
        Host.show("url", url);
    }

    /** Re-binds the grids: their bind-data listeners hear it. */
    @Override
    public void updateView() {
        for (String key : new ArrayList<>(listeners.keySet())) {
            updateView(key);
        }
    }

    @Override
    public void updateView(String key) {
        List<EntryGridBindDataListener> list = listeners(key, EntryGridBindDataListener.class);
        if (binding || list.isEmpty()) {
            return;
        }
        binding = true;
        try {
            EntryGridBindDataEvent e = new EntryGridBindDataEvent(getControl(key) != null ? getControl(key) : this);
            list.forEach(l -> l.entryGridBindData(e));
        } finally {
            binding = false;
        }
    }

    @Override
    public void updateView(String key, int rowIndex) {
        // The row index is ignored, so the whole grid's listeners bind again. The platform
        // refreshes just that row.
        updateView(key);
    }
}
