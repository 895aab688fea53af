package com.zoho.logs.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {

    private ReflectionUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * Loads the class without running its static initialisers, from the thread's context class
     * loader, or from this class's loader when the thread has none.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClassWithoutInit(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return (Class<T>) Class.forName(className, false, loader != null ? loader : ReflectionUtil.class.getClassLoader());
    }

    public static boolean isClassPresent(String className, ClassLoader classLoader) {
        try {
            Class.forName(className, false, classLoader);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * A method of any visibility declared by clazz or one of its superclasses, made accessible.
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    /**
     * A field of any visibility declared by clazz or one of its superclasses, made accessible.
     */
    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(clazz.getName() + "." + name);
    }

    /**
     * The value of the field name, looked up from clazz, of obj (null for a static field).
     */
    public static Object getPrivateFieldValue(Object obj, Class<?> clazz, String name) throws NoSuchFieldException, IllegalAccessException {
        return getField(clazz, name).get(obj);
    }

    public static Object getPrivateFieldValue(Object obj, String name) throws NoSuchFieldException, IllegalAccessException {
        return getPrivateFieldValue(obj, obj.getClass(), name);
    }

    public static void setNonStaticPrivateFinalField(Object obj, Field field, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(obj, value);
    }

    public static Object invokeStaticMethod(Class<?> clazz, String name, Class<?>[] parameterTypes, Object... args) throws Exception {
        return getMethod(clazz, name, parameterTypes).invoke(null, args);
    }
}
