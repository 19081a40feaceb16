// Stand-in for the vendor module's common helpers: decimals and unit conversion.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class CommonUtil {
    /** A decimal from any value; null or text that is not a number gives zero. */
    public static BigDecimal getBigDecimalPro(Object value) {
        BigDecimal d = host.Values.toDecimal(value);
        return d == null ? BigDecimal.ZERO : d;
    }

    /** Converts a quantity between units of a material, rounded to the target unit's precision; null when no conversion is known. */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (material == null || srcUnit == null || desUnit == null || qty == null) {
            return null;
        }
        return convert((Long) host.Store.id(material.getPkValue()), host.Store.id(srcUnit.getPkValue()), qty, desUnit);
    }

    public static BigDecimal getDesQtyConv(Long materialId, Long srcUnitId, BigDecimal qty, DynamicObject desUnit) {
        if (materialId == null || srcUnitId == null || desUnit == null || qty == null) {
            return null;
        }
        return convert(materialId, srcUnitId, qty, desUnit);
    }

    private static BigDecimal convert(Long materialId, Long srcUnitId, BigDecimal qty, DynamicObject desUnit) {
        Long desUnitId = host.Store.id(desUnit.getPkValue());
        BigDecimal result;
        if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
            result = qty;
        } else {
            DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
            if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
                return null;
            }
            result = qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
        }
        if (desUnit.get("precision") != null) {
            result = result.setScale(desUnit.getInt("precision"), RoundingMode.HALF_UP);
        }
        return result;
    }

    /** A new unique text. */
    public static String getUniqueKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static int[] list2Array(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The values joined with ","; empty text for none. */
    public static String objs2str(Object[] values) {
        StringBuilder b = new StringBuilder();
        for (Object v : values == null ? new Object[0] : values) {
            b.append(b.length() == 0 ? "" : ",").append(v);
        }
        return b.toString();
    }

    /** The trimmed, non-blank parts of the text between separators. */
    public static Object[] str2objs(String text, String separator) {
        List<Object> parts = new ArrayList<>();
        for (String part : text == null ? new String[0] : text.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts.toArray();
    }
}
