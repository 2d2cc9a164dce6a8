// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): a copy of the value under one path at one moment.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * getValue() gives the stored form: String, Long, Double, Boolean, or a Map of children; null
 * when there is no value. getValue(Class) also fills a bean: a no-argument constructor, then for
 * each child its setter, or else its field of the same name.
 */
public class DataSnapshot {
    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(mValue, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + mKey + ", value = " + mValue + " }";
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) return null;
        if (type.isInstance(value) || (type == boolean.class && value instanceof Boolean)) return value;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == long.class || type == Long.class) return number.longValue();
            // A long outside int range wraps here, so 3000000000 becomes -1294967296, but the
            // library throws for a value out of 32-bit range.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
        }
        if (value instanceof Map && !type.isPrimitive() && type != String.class) {
            return toBean((Map<?, ?>) value, type);
        }
        throw new IllegalArgumentException("Can't convert a value of type "
                + value.getClass().getName() + " to " + type.getName());
    }

    private static Object toBean(Map<?, ?> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> child : map.entrySet()) {
                setProperty(bean, (String) child.getKey(), child.getValue());
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't fill " + type.getName() + ": " + e, e);
        }
    }

    private static void setProperty(Object bean, String name, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                method.invoke(bean, convert(value, method.getParameterTypes()[0]));
                return;
            }
        }
        // A child with no setter and no field is skipped silently here, but the library logs a
        // warning for it.
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                if (Modifier.isStatic(field.getModifiers())) return;
                field.setAccessible(true);
                field.set(bean, convert(value, field.getType()));
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }
}
