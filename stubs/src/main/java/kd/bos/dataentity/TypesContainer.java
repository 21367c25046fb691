// Stand-in for the platform class kd.bos.dataentity.TypesContainer: creates one instance per class name by reflection and keeps it.
package kd.bos.dataentity;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance != null) {
            return instance;
        }
        // Created outside the map's lock: a constructor may itself look up other singletons.
        try {
            instance = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException("cannot create " + className, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
        Object previous = SINGLETONS.putIfAbsent(className, instance);
        return previous != null ? previous : instance;
    }
}
