// Stand-in for the vendor module's JSON reader.
package kd.scm.common.util;

import com.alibaba.fastjson.JSON;

public class JacksonJsonUtil {
    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
