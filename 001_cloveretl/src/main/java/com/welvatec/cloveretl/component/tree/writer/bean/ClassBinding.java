/*
 * Keeps a mutable map from one Class to another, filled either by bind or by loadBindings, and
 * queried with isBound and lookup. loadBindings reads a properties source in which each key and
 * each value is a fully qualified class name, and resolves both through the supplied class loader
 * before binding them.
 */
package com.welvatec.cloveretl.component.tree.writer.bean;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetel.exception.JetelException;

/**
 * Map from one class to another, loadable from properties.
 */
public class ClassBinding {
    private Map<Class<?>, Class<?>> bindings = new HashMap<Class<?>, Class<?>>();

    public void bind(Class<?> from, Class<?> to) {
        // Binding a class that is already bound replaces its previous target.
        bindings.put(from, to);
    }

    public boolean isBound(Class<?> clazz) {
        return bindings.containsKey(clazz);
    }

    /**
     * Returns null for a class that has no binding, so callers that must tell unbound from bound
     * should use isBound.
     */
    public Class<?> lookup(Class<?> clazz) {
        return bindings.get(clazz);
    }

    public void loadBindings(Reader in, ClassLoader cl) throws JetelException {
        Properties props = new Properties();
        try {
            props.load(in);
            for (Map.Entry entry : props.entrySet()) {
                try {
                    // Both classes are loaded with static initialization; a name that cannot be
                    // found aborts the load, and entries bound before it remain in the map.
                    bind(Class.forName(String.valueOf(entry.getKey()), true, cl),
                            Class.forName(String.valueOf(entry.getValue()), true, cl));
                } catch (ClassNotFoundException e) {
                    throw new JetelException("Error while loading binding.", e);
                }
            }
        } catch (IOException e) {
            throw new JetelException("Error while loading binding.", e);
        }
    }
}
