/*
 * Reads and writes a named field by reflection, including private and inherited ones. It searches
 * the instance's runtime class first and then each superclass in turn. Both methods make the field
 * accessible before use and throw NoSuchFieldException naming the runtime class once the chain is
 * used up.
 */
package com.garnonia.hyperion.core.hfhotfix.util;

import java.lang.reflect.Field;

/**
 * 反射读写对象成员变量
 */
public class ReflectUtil {

    /**
     * 沿类继承链查找成员变量并读取其值
     *
     * @param instance
     * @param name
     * @return
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    public static Object getField(Object instance, String name)
            throws IllegalAccessException, NoSuchFieldException {
        // A null instance fails here with NullPointerException. The first class that declares the
        // name wins, so a subclass field hides a same-named field higher up.
        Class clazz = instance.getClass();
        while (clazz != null){
            try {
                Field field = clazz.getDeclaredField(name);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field.get(instance);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }

    /**
     * 沿类继承链查找成员变量并设置其值
     *
     * @param instance
     * @param name
     * @param value
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    public static void setField(Object instance, String name, Object value)
            throws IllegalAccessException, NoSuchFieldException {
        Class clazz = instance.getClass();
        while (clazz != null){
            try {
                Field field = clazz.getDeclaredField(name);
                // Accessibility is always set, unlike getField, which sets it only when needed.
                field.setAccessible(true);
                field.set(instance, value);
                return;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }
}
