// Stand-in for the host platform's extension-point proxy: the plug-ins registered for the point (ext.<name> in the registration files), else the default.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import host.Host;

public class PluginProxy<T> {
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> plugins = new ArrayList<>();
        for (Object p : Host.plugins("ext." + extPointName)) {
            plugins.add(type.cast(p));
        }
        if (plugins.isEmpty()) {
            plugins.add(defaultPlugin);
        }
        return new PluginProxy<>(plugins);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls the replacing plug-in: the last registered one. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(plugins.get(plugins.size() - 1)));
        return results;
    }
}
