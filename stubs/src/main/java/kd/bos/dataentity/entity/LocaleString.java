// Stand-in for the host platform's multi-language text.
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null && !map.isEmpty()) {
            s.value = map.getOrDefault("zh_CN", map.values().iterator().next());
        }
        return s;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /** The text in a language; one text here. */
    public String get(String language) {
        return value;
    }
}
