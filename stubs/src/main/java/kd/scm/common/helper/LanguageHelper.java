// Stand-in for the vendor module's multi-language text reader.
package kd.scm.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class LanguageHelper {
    /** The text of a multi-language value (a LocaleString or a language-to-text map). */
    @SuppressWarnings("unchecked")
    public static String getLocalValue(Object value) {
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Map) {
            return LocaleString.fromMap((Map<String, String>) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }
}
