// Part of the host platform stand-in: the open forms, bills and lists (views and models), showing and closing them, confirms, and the launcher's form steps.
package host;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public final class Forms {
    /** The open views, oldest first; the last one is the current view. */
    private static final List<FormView> OPEN = new ArrayList<>();
    /** Confirms waiting for an answer: view, callback, custom value. */
    private static final List<Object[]> CONFIRMS = new ArrayList<>();

    private Forms() {
    }

    static synchronized void clear() {
        OPEN.clear();
        CONFIRMS.clear();
    }

    /** Shows a form, bill or list: records it, then opens its view (null when a plug-in refused to open it). */
    public static FormView show(FormShowParameter p, FormView parent) {
        p.setCustomParams(copy(p.getCustomParams()));
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("formId", p.getFormId());
        if (p instanceof ListShowParameter) {
            shown.put("list", ((ListShowParameter) p).getBillFormId());
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            shown.put("pk", ((BillShowParameter) p).getPkId());
        }
        Object status = p instanceof BillShowParameter && ((BillShowParameter) p).getBillStatus() != null ? ((BillShowParameter) p).getBillStatus() : p.getStatus();
        if (status != null) {
            shown.put("status", status);
        }
        shown.put("showType", p.getOpenStyle().getShowType());
        if (!p.getCustomParams().isEmpty()) {
            shown.put("params", p.getCustomParams());
        }
        if (p.getCloseCallBack() != null) {
            shown.put("callback", p.getCloseCallBack().getActionId());
        }
        Host.show("form", shown);
        FormView view = p instanceof ListShowParameter ? new ListView((ListShowParameter) p, parent) : new FormView(p.getFormId(), p, parent);
        synchronized (Forms.class) {
            OPEN.add(view);
        }
        boolean opened = false;
        try {
            opened = view.open();
        } finally {
            if (!opened) {
                closed(view);
            }
        }
        return opened ? view : null;
    }

    static synchronized void closed(FormView view) {
        OPEN.remove(view);
        CONFIRMS.removeIf(c -> c[0] == view);
    }

    /** The current view, or the one a step names: an index into the open views or a form/entity key (the latest such). */
    public static synchronized FormView view(Object which) {
        if (which instanceof Number) {
            return OPEN.get(((Number) which).intValue());
        }
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            FormView v = OPEN.get(i);
            if (which == null || which.equals(v.getFormShowParameter().getFormId()) || which.equals(v.getEntityId())) {
                return v;
            }
        }
        throw new IllegalStateException(which == null ? "no open form" : "no open form " + which);
    }

    /** Creates the classes registered under a key; classes that are not public are made accessible. */
    public static List<Object> create(String key) {
        List<Object> list = new ArrayList<>();
        for (String cls : Host.registered(key)) {
            try {
                Constructor<?> c = Class.forName(cls).getDeclaredConstructor();
                c.setAccessible(true);
                list.add(c.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + cls, e);
            }
        }
        return list;
    }

    public static Object newControl(String simpleName) {
        for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.form.chart.", "kd.bos.list."}) {
            try {
                return Class.forName(pkg + simpleName).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + simpleName, e);
            }
        }
        throw new IllegalArgumentException("unknown control class " + simpleName);
    }

    public static void listen(IFormView view, String key, Object listener) {
        ((FormView) view).listen(key, listener);
    }

    public static <T> List<T> listeners(IFormView view, String key, Class<T> type) {
        return ((FormView) view).listeners(key, type);
    }

    /** Custom params as the platform passes them: a JSON-like copy (sets and arrays become lists). */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), copy(v)));
            return (T) map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(copy(v)));
            return (T) list;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object v : (Object[]) value) {
                list.add(copy(v));
            }
            return (T) list;
        }
        return value;
    }

    /**
     * The value a field takes: an id (or ids, or an object with an id) set on a base-data field becomes the referenced
     * object, loaded from the store under the entity that the field declares or its other values name (or the field's
     * key); a value set on a field declared text, int, long, decimal, bool or date takes that type.
     */
    public static Object reference(DynamicObject holder, String key, Object value) {
        DynamicProperty field = holder.getDynamicObjectType().getProperty(key);
        String entity = field instanceof BasedataProp ? ((BasedataProp) field).getBaseEntityId()
                : field instanceof MulBasedataProp ? ((MulBasedataProp) field).getBaseEntityId() : null;
        value = value instanceof Map && entity != null ? ((Map<?, ?>) value).get("id") : value;
        if (field != null && field.getPropertyType() != null) {
            return Values.as(field.getPropertyType(), value);
        }
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        if (value instanceof Object[]) {
            DynamicObjectCollection rows = new DynamicObjectCollection(holder.getDynamicObjectType().entryType(key), holder);
            for (Object id : (Object[]) value) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("fbasedataid", load(entity != null ? Host.type(entity) : new DynamicObjectType(key), id));
                rows.add(row);
            }
            return rows;
        }
        Object current = holder.get(key);
        if (!(current instanceof DynamicObject) && !(field instanceof BasedataProp)) {
            return value;
        }
        DynamicObject sample = current instanceof DynamicObject ? (DynamicObject) current : sample(holder, key);
        // a declared reference may have a text id
        Object id = Store.id(value) != null || entity == null || value.toString().trim().isEmpty() ? Store.id(value) : value;
        return id == null ? null : load(entity != null ? Host.type(entity)
                : sample != null ? sample.getDynamicObjectType() : new DynamicObjectType(key), id);
    }

    /** Whether a form declares the field's type or the entity it refers to. */
    public static boolean declared(DynamicProperty field) {
        return field != null && (field.getPropertyType() != null || field instanceof BasedataProp && ((BasedataProp) field).getBaseEntityId() != null);
    }

    private static DynamicObject load(DynamicObjectType type, Object id) {
        DynamicObject ref = Store.load(type.getName(), id);
        if (ref == null) {
            ref = new DynamicObject(type);
            ref.set("id", Store.id(id) != null ? Store.id(id) : id);
            // a conversion rule is the host's metadata: it has the name of the rule in the settings
            ConvertRuleElement rule = "botp_convertrule".equals(type.getName()) ? Convert.rule(id.toString()) : null;
            if (rule != null) {
                ref.set("name", rule.getName().toString());
            }
        }
        return ref;
    }

    /** Another value of the field: in the rows beside the holder, or in the stored bills of its entity. */
    static DynamicObject sample(DynamicObject holder, String key) {
        List<DynamicObject> others = new ArrayList<>();
        if (holder.getParent() instanceof DynamicObject) {
            for (Object v : ((DynamicObject) holder.getParent()).getValues().values()) {
                if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).contains(holder)) {
                    others.addAll((DynamicObjectCollection) v);
                }
            }
        }
        others.addAll(Store.all(holder.getDynamicObjectType().getName()));
        for (DynamicObject o : others) {
            if (o.get(key) instanceof DynamicObject) {
                return (DynamicObject) o.get(key);
            }
        }
        return null;
    }

    /** A value as the launcher prints it: references by id. */
    public static String text(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(r -> ids.add(Values.plain(r.get("fbasedataid") != null ? r.get("fbasedataid") : r)));
            return Json.text(ids);
        }
        return Json.text(Values.plain(v));
    }

    static synchronized void confirm(FormView view, String message, MessageBoxOptions options, IConfirmCallBack callBack, String customValue) {
        String id = callBack instanceof ConfirmCallBackListener ? ((ConfirmCallBackListener) callBack).getCallBackId() : null;
        Host.show("confirm", message + " [" + options + (id == null ? "" : ", callback " + id) + "]");
        CONFIRMS.add(new Object[] {view, callBack, customValue, id});
    }

    /** Answers the pending confirm (the latest, or the one with this callback id): confirmCallBack on its plug-in, or on every plug-in of its view; a confirm shown without a callback just closes. */
    public static void answer(MessageBoxResult result, String callBackId) {
        Object[] c = null;
        synchronized (Forms.class) {
            for (int i = CONFIRMS.size() - 1; i >= 0 && c == null; i--) {
                if (callBackId == null || callBackId.equals(CONFIRMS.get(i)[3])) {
                    c = CONFIRMS.remove(i);
                }
            }
        }
        if (c == null) {
            throw new IllegalStateException("no confirm waiting" + (callBackId == null ? "" : " for " + callBackId));
        }
        FormView view = (FormView) c[0];
        if (c[1] == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, (String) c[3], result, (String) c[2]);
        Object target = c[1] instanceof ConfirmCallBackListener ? ((ConfirmCallBackListener) c[1]).getPlugin() : c[1];
        if (target instanceof IConfirmCallBack && !(target instanceof AbstractFormPlugin)) {
            ((IConfirmCallBack) target).confirmCallBack(e);
            return;
        }
        view.fire(p -> {
            if (target == null || target == p) {
                p.confirmCallBack(e);
            }
        });
    }

    /** A child form closes with returned data: the open child shown with that action closes; else its opener hears closedCallBack directly. */
    public static void closeWith(FormView current, String actionId, Object data) {
        List<FormView> open;
        synchronized (Forms.class) {
            open = new ArrayList<>(OPEN);
        }
        for (int i = open.size() - 1; i >= 0; i--) {
            FormView v = open.get(i);
            if (v.getFormShowParameter().getCloseCallBack() != null && actionId.equals(v.getFormShowParameter().getCloseCallBack().getActionId())) {
                v.setReturnData(data);
                v.close();
                return;
            }
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(current, actionId, data);
        current.fire(p -> p.closedCallBack(e));
    }

    // ---- the launcher's form steps

    /** A new bill: no field set yet, its id 0 until it is saved. */
    public static DynamicObject newBill(String entity) {
        DynamicObject bill = new DynamicObject(Host.type(entity));
        bill.getValues().put("id", 0L);
        return bill;
    }

    static boolean isStep(JSONObject step) {
        for (String k : new String[] {"open", "set", "select", "click", "operation", "hyperlink", "answer", "upload", "close", "tab", "f7"}) {
            if (step.containsKey(k)) {
                return true;
            }
        }
        return false;
    }

    /** Runs one form step on the current view (or the one named by "view"). */
    static Object step(JSONObject step) {
        if (step.containsKey("open")) {
            return open(step);
        }
        FormView view = view(step.get("view"));
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        if (step.containsKey("set")) {
            Object value = step.get("value") instanceof JSONObject || step.get("value") instanceof JSONArray
                    ? Json.argument(step.get("value")) : Json.scalar(step.getString("set"), step.get("value"));
            if (value instanceof List) {
                value = ((List<?>) value).toArray();
            }
            if (row < 0) {
                view.getModel().setValue(step.getString("set"), value);
            } else {
                view.getModel().setValue(step.getString("set"), value, row);
            }
        } else if (step.containsKey("select")) {
            select(view, step);
        } else if (step.containsKey("click")) {
            return view.click(step.getString("click"), step.getString("operation"));
        } else if (step.containsKey("operation")) {
            return view.operate(step.getString("operation"), options(step.getJSONObject("options")));
        } else if (step.containsKey("hyperlink")) {
            view.hyperlink(step.getString("hyperlink"), row, step.getString("grid"));
        } else if (step.containsKey("tab")) {
            view.selectTab(step.getString("tab"), step.getString("page"));
        } else if (step.containsKey("f7")) {
            view.pick(step.getString("f7"), row, step.containsKey("value") ? Json.scalar(step.getString("f7"), step.get("value")) : null);
        } else if (step.containsKey("upload")) {
            upload(view, step.getString("upload"), step.getJSONArray("files"));
        } else if (step.containsKey("answer")) {
            String answer = step.getString("answer");
            if ("closed".equals(answer)) {
                closeWith(view, step.getString("action"), Json.argument(step.get("data")));
            } else {
                answer(MessageBoxResult.valueOf(answer), step.getString("callback"));
            }
        } else {
            view.close(true);
        }
        return null;
    }

    private static Object open(JSONObject step) {
        String key = step.getString("open");
        FormShowParameter p;
        if (step.getBooleanValue("list")) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(key);
            p = lp;
        } else {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(key);
            bp.setPkId(step.get("pk") == null ? null : Long.valueOf(step.get("pk").toString()));
            p = bp;
        }
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> p.setCustomParam(k, Json.argument(v)));
        }
        FormView view = show(p, null);
        if (view != null) {
            Host.show("opened", key + (step.get("pk") == null ? "" : " " + step.get("pk")) + (view instanceof ListView ? " (list)" : ""));
        }
        return null;
    }

    private static void select(FormView view, JSONObject step) {
        String key = step.getString("select");
        JSONArray rows = step.getJSONArray("rows");
        if (view instanceof ListView && "list".equals(key)) {
            ListView list = (ListView) view;
            List<Object> ids = new ArrayList<>();
            JSONArray given = step.containsKey("entries") ? step.getJSONArray("entries") : step.getJSONArray("ids");
            if (rows != null) {
                for (Object r : rows) {
                    int i = ((Number) r).intValue();
                    if (i >= list.rows().size()) {
                        throw new IllegalArgumentException("the list shows " + list.rows().size() + " rows, no row " + i);
                    }
                    ids.add(list.rows().get(i).get("id"));
                }
            } else {
                given.forEach(id -> ids.add(Long.valueOf(id.toString())));
            }
            list.select(ids, step.containsKey("entries"));
            Host.show("selected", list.getSelectedRows().toString());
            return;
        }
        EntryGrid grid = view.getControl(key);
        int[] indexes = new int[rows.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = rows.getIntValue(i);
        }
        grid.selectRows(indexes, indexes.length == 0 ? -1 : indexes[indexes.length - 1]);
        Host.show("selected", key + " " + rows);
        if (indexes.length > 0) {
            grid.entryRowClick(indexes[indexes.length - 1]);
        }
    }

    /** Files uploaded on an attachment panel (each a map: name, url, uid...): the panel keeps them and its upload listeners hear afterUpload. */
    @SuppressWarnings("unchecked")
    private static void upload(FormView view, String key, JSONArray files) {
        AttachmentPanel panel = view.getControl(key);
        List<Object> uploaded = (List<Object>) Json.argument(files);
        uploaded.forEach(f -> panel.add((Map<String, Object>) f));
        Host.show("uploaded", key + " " + uploaded.size());
        UploadEvent e = new UploadEvent(panel, uploaded.toArray());
        listeners(view, key, UploadListener.class).forEach(l -> l.afterUpload(e));
    }

    private static OperateOption options(JSONObject options) {
        OperateOption option = OperateOption.create();
        if (options != null) {
            options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return option;
    }
}
