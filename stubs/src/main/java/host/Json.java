// Part of the host platform stand-in: reads script data into data entities and writes what the host shows as JSON text.
package host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class Json {
    private Json() {
    }

    /**
     * A data entity from script JSON: arrays of objects are entries, objects are base-data references
     * (typed by their "$entity" key, else by the field name), texts like 2026-01-31 are dates,
     * whole numbers are Long under "id"/"...id" keys, Integer under "seq", BigDecimal elsewhere.
     */
    public static DynamicObject toObject(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (key.equals("$entity")) {
                continue;
            }
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) v) {
                    DynamicObject r = toObject((JSONObject) row, rows.getDynamicObjectType());
                    if (r.get("seq") == null) {
                        r.set("seq", rows.size() + 1);
                    }
                    rows.add(r);
                }
            } else if (v instanceof JSONArray && ((JSONArray) v).isEmpty()) {
                obj.getDynamicObjectCollection(key);
            } else if (v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                String entity = ref.getString("$entity");
                obj.set(key, toObject(ref, entity != null ? Host.type(entity) : new DynamicObjectType(key)));
            } else {
                obj.set(key, scalar(key, v));
            }
        }
        obj.getDataEntityState().setChanged(false);
        obj.getDirtyKeys().clear();
        return obj;
    }

    public static Object scalar(String key, Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
            String k = key.toLowerCase();
            if (k.equals("seq")) {
                return ((Number) v).intValue();
            }
            if (k.endsWith("id") || k.endsWith("_id")) {
                return ((Number) v).longValue();
            }
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && Values.isDateText((String) v)) {
            return Values.toDate(v);
        }
        return v;
    }

    /** A service argument from script JSON: objects become maps, arrays lists (sets under "$set"), whole numbers Long. */
    public static Object argument(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("$set")) {
                return new java.util.LinkedHashSet<>((List<?>) argument(o.get("$set")));
            }
            Map<String, Object> map = new LinkedHashMap<>();
            o.forEach((k, x) -> map.put(k, argument(x)));
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(x -> list.add(argument(x)));
            return list;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    /** Plain maps, lists and values for printing. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) v).getValues().forEach((k, x) -> map.put(k, plain(x)));
            return map;
        }
        if (v instanceof OperationResult) {
            OperationResult r = (OperationResult) v;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("success", r.isSuccess());
            map.put("successPkIds", plain(r.getSuccessPkIds()));
            if (r.getMessage() != null) {
                map.put("message", r.getMessage());
            }
            List<String> infos = new ArrayList<>();
            for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
                infos.add(i.getLevel() + ": " + i.getMessage());
            }
            if (!infos.isEmpty()) {
                map.put("messages", infos);
            }
            return map;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), plain(x)));
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object x : (Collection<?>) v) {
                list.add(plain(x));
            }
            return list;
        }
        if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(plain(java.lang.reflect.Array.get(v, i)));
            }
            return list;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Enum) {
            return v;
        }
        if (v instanceof Class) {
            return ((Class<?>) v).getName();
        }
        try {
            return JSON.parse(JSON.toJSONString(v, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.IgnoreNonFieldGetter,
                    SerializerFeature.WriteDateUseDateFormat));
        } catch (RuntimeException e) {
            return String.valueOf(v);
        }
    }

    public static String text(Object v) {
        Object p = plain(v);
        return p instanceof String ? (String) p : JSON.toJSONString(p, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }
}
