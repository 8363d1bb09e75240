// Stand-in for Realm Java's RealmObject (in-memory Realm stub): base class of models, plus the reflection helpers the stub uses.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of the model classes. Every non-static, non-transient field declared below this class
 * is persisted under its Java name.
 */
public abstract class RealmObject {

    /** The store this instance was put into by copyToRealm/createObject; null for unmanaged objects. */
    transient Object realm$store;

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    /** Persisted fields of a model class, subclass fields first. */
    static List<Field> fields(Class<?> cls) {
        return FIELDS.computeIfAbsent(cls, c -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Fields marked @Ignore are kept here, unlike Realm, which neither stores nor
                    // copies them.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    out.add(f);
                }
            }
            return Collections.unmodifiableList(out);
        });
    }

    /**
     * Looks a field up by the name a query passes. Besides the exact name, "name" also finds a field
     * "mName" and "mName" also finds "name".
     */
    static Field field(Class<?> cls, String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Non-empty field name required.");
        }
        // Realm matches only the exact field name (or its @RealmField name). This stub also tries
        // the "m" variants.
        List<String> candidates = new ArrayList<>();
        candidates.add(name);
        candidates.add("m" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
        if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
            candidates.add(Character.toLowerCase(name.charAt(1)) + name.substring(2));
        }
        for (String candidate : candidates) {
            for (Field f : fields(cls)) {
                if (f.getName().equals(candidate)) {
                    return f;
                }
            }
        }
        throw new IllegalArgumentException(
                "Invalid query: field '" + name + "' not found in class '" + cls.getSimpleName() + "'.");
    }

    /** The field annotated with @PrimaryKey, or null when the class has none. */
    static Field primaryKey(Class<?> cls) {
        for (Field f : fields(cls)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Object read(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + f.getName(), e);
        }
    }

    static void write(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot write field " + f.getName(), e);
        }
    }

    static <T> T newInstance(Class<T> cls) {
        try {
            java.lang.reflect.Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(
                    "Class '" + cls.getName() + "' needs a no-argument constructor to be used with Realm.", e);
        }
    }
}
