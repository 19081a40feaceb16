// Stand-in for the host platform's page cache: texts kept per view.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
