// The start: plays the host platform's part for a JSON script (data, user, steps) and prints what the host shows.
package host;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;

public final class Launcher {
    private final PrintStream out;
    private final Set<String> shownEntities = new LinkedHashSet<>();

    public Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: host.Launcher <script.json>");
            System.exit(2);
        }
        String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        new Launcher(out).run(script);
    }

    /** Runs a whole script on a fresh host. */
    public void run(String scriptText) {
        JSONObject script = JSON.parseObject(scriptText, Feature.OrderedField);
        Host.reset();
        user(script.getJSONObject("user"));
        JSONObject params = script.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> Session.params.put(k, v));
        }
        load(script.getJSONObject("data"));
        links(script.getJSONArray("links"));
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("== step " + (i + 1) + ": " + step.toJSONString());
            try {
                Object result = step(step);
                if (result != null) {
                    out.println("result: " + Json.text(result));
                }
            } catch (RuntimeException e) {
                out.println("error: " + e);
                if (Boolean.getBoolean("host.trace")) {
                    e.printStackTrace(out);
                }
            }
            for (String line : Host.takeShown()) {
                out.println(line);
            }
        }
        JSONArray show = script.getJSONArray("show");
        if (show != null) {
            shownEntities.clear();
            show.forEach(s -> shownEntities.add(s.toString()));
        }
        for (String entity : shownEntities) {
            out.println("== stored " + entity);
            for (DynamicObject bill : Store.all(entity)) {
                out.println(Json.text(bill));
            }
        }
    }

    private static void user(JSONObject user) {
        if (user == null) {
            return;
        }
        Session.userId = user.getLongValue("id") == 0 ? Session.userId : user.getLongValue("id");
        Session.userName = user.getString("name") == null ? Session.userName : user.getString("name");
        Session.orgId = user.getLongValue("org") == 0 ? Session.orgId : user.getLongValue("org");
        JSONArray orgs = user.getJSONArray("orgs");
        if (orgs != null) {
            orgs.forEach(o -> Session.orgs.add(Long.valueOf(o.toString())));
        } else {
            Session.orgs.add(Session.orgId);
        }
    }

    /** Stores the script's bills as they are, outside any operation. */
    public void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            shownEntities.add(e.getKey());
            for (Object o : (JSONArray) e.getValue()) {
                Store.save(e.getKey(), Json.toObject((JSONObject) o, Host.type(e.getKey())));
            }
        }
    }

    /** Records the script's bill links, as conversions leave them: [{source, sourceId, sourceEntryId?, target, targetId, targetEntryId?}]. */
    public static void links(JSONArray links) {
        for (int i = 0; links != null && i < links.size(); i++) {
            JSONObject l = links.getJSONObject(i);
            Convert.link(new Convert.Link(Host.canonical(l.getString("source")), l.getLong("sourceId"), l.getLong("sourceEntryId"),
                    l.getString("target"), l.getLong("targetId"), l.getLong("targetEntryId")));
        }
    }

    /** Runs one step and returns what it gives back. */
    public Object step(JSONObject step) {
        if (step.containsKey("operate")) {
            return operate(step.getString("operate"), step.getString("entity"), ids(step), options(step));
        }
        if (step.containsKey("push")) {
            return push(step);
        }
        if (Forms.isStep(step)) {
            return Forms.step(step);
        }
        if (step.containsKey("handle")) {
            return ScDataHandleServiceHelper.executeHandle(step.getString("handle"), bills(step.getString("entity"), ids(step)));
        }
        if (step.containsKey("task")) {
            for (Object task : Forms.create("task." + step.getString("task"))) {
                ((AbstractTask) task).execute(RequestContext.get(), new HashMap<>());
            }
            return null;
        }
        if (step.containsKey("service")) {
            JSONArray args = step.getJSONArray("args");
            Object[] values = new Object[args == null ? 0 : args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = Json.argument(args.get(i));
            }
            return DispatchServiceHelper.invokeBizService("", "", step.getString("service"), step.getString("method"), values);
        }
        throw new IllegalArgumentException("unknown step: " + step.toJSONString());
    }

    /** A conversion of source bills (all rows, or the rows named under "entries") to the target entity; with "save" the targets are saved. */
    private Object push(JSONObject step) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(step.getString("source"));
        args.setTargetEntityNumber(step.getString("push"));
        args.setRuleId(step.getString("rule"));
        JSONObject entries = step.getJSONObject("entries");
        for (Object id : ids(step)) {
            JSONArray rows = entries == null ? null : entries.getJSONArray(id.toString());
            for (int i = 0; i < (rows == null ? 1 : rows.size()); i++) {
                ListSelectedRow row = new ListSelectedRow(id);
                row.setEntryPrimaryKeyValue(rows == null ? null : Long.valueOf(rows.get(i).toString()));
                args.getSelectedRows().add(row);
            }
        }
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        shownEntities.add(step.getString("push"));
        for (SourceBillReport report : result.getBillReports()) {
            out.println("conversion report: " + report.getBillNo() + ": " + report.getFailMessage());
        }
        for (DynamicObject target : result.getTargets()) {
            out.println("target " + step.getString("push") + ": " + Json.text(target));
        }
        if (step.getBooleanValue("save") && !result.getTargets().isEmpty()) {
            return SaveServiceHelper.saveOperate(step.getString("push"), result.getTargets().toArray(new DynamicObject[0]), OperateOption.create());
        }
        Map<String, Object> shown = new java.util.LinkedHashMap<>();
        shown.put("success", result.isSuccess());
        shown.put("message", result.getMessage());
        return shown;
    }

    /** The stored bills of an entity, as an operation loads them. */
    private static DynamicObject[] bills(String entity, Object[] ids) {
        return BusinessDataServiceHelper.load(ids, Host.type(entity));
    }

    private static Object[] ids(JSONObject step) {
        JSONArray ids = step.getJSONArray("ids");
        List<Object> list = new ArrayList<>();
        if (ids != null) {
            ids.forEach(id -> list.add(Long.valueOf(id.toString())));
        }
        return list.toArray();
    }

    private static OperateOption options(JSONObject step) {
        OperateOption option = OperateOption.create();
        JSONObject options = step.getJSONObject("options");
        if (options != null) {
            options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return option;
    }

    public static OperationResult operate(String key, String entity, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(key, entity, ids, option);
    }
}
