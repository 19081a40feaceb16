// Stand-in for the host platform's micro-service dispatch: calls the service object registered under the name (service.<name>=<class>) by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

import host.Host;

public class DispatchServiceHelper {
    /**
     * cloudId and appId play no part here: the service class is found only by serviceName in the
     * host settings and called in process, whereas the platform dispatches to the service of the
     * given cloud and app.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String cls = Host.setting("service." + serviceName);
        if (cls == null) {
            throw new IllegalStateException("no service registered under " + serviceName);
        }
        Object service = Host.instantiate(cls);
        Object[] params = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && fits(m.getParameterTypes(), params)) {
                try {
                    return m.invoke(service, params);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("service " + serviceName + " has no method " + methodName + " for these arguments");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        return t == long.class ? Long.class : t == int.class ? Integer.class : t == boolean.class ? Boolean.class : t == double.class ? Double.class : Object.class;
    }
}
