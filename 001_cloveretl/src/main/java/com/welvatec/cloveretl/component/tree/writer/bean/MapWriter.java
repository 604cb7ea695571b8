/*
 * Builds an in-memory tree of LinkedHashMaps and ArrayLists from a sequence of tree-writer start,
 * leaf and end callbacks. Each start call pushes a WriteEntry onto a stack, and a leaf stores a
 * converted value on the top entry. Each end call pops an entry, checks that its name matches the
 * started one, and then either puts its value into the parent map under its name or appends it to
 * the parent collection. The value of the outermost entry becomes the result, which getResult
 * hands out once. An optional target passed to the constructor replaces the root container.
 */
package com.welvatec.cloveretl.component.tree.writer.bean;

import com.welvatec.cloveretl.convert.ConverterRegistry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetel.collection.Stack;
import org.jetel.component.tree.writer.CollectionWriter;
import org.jetel.component.tree.writer.TreeWriterBase;
import org.jetel.data.DataField;
import org.jetel.data.ListDataField;
import org.jetel.data.MapDataField;
import org.jetel.exception.JetelException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.metadata.DataFieldType;

/**
 * Tree writer, which creates Maps - a hierarchy of LinkedHashMaps and ArrayLists.
 */
public class MapWriter extends TreeWriterBase implements CollectionWriter {
    private ConverterRegistry converter = ConverterRegistry.getInstance();

    /**
     * Holds the open nodes with the innermost on top: one entry for each node or collection that
     * has been started and not yet ended.
     */
    private Stack<WriteEntry> entries = new Stack<WriteEntry>();;
    /**
     * Holds the root value once the outermost entry closes, and is cleared by getResult.
     */
    private Object result;

    /**
     * An optional pre-set root container, which may be null; it is used only for the first-level
     * entry.
     */
    private Object target;

    public MapWriter(Object target) {
        this.target = target;
    }

    public void writeStartTree() throws JetelException {
        // nothing
    }

    public void writeStartNode(char[] name) throws JetelException {
        // Starting a child fixes the parent as a map if a leaf has not already made it a
        // primitive.
        this.promoteToMap();

        WriteEntry entry = new WriteEntry();
        // The kind is undecided until content arrives: a leaf makes it PRIMITIVE, a child makes it
        // MAP through promoteToMap, and no content makes it an empty map on close.
        entry.type = EntryType.MAP_OR_PRIMITIVE;
        // The name is cloned so that a caller reusing its char array cannot change the name that
        // closeNode later compares.
        entry.name = name.clone();
        entries.push(entry);

        // A stack size of 1 means this is the root, and only the root may adopt the target.
        if (entries.size() == 1 && target != null) {
            if (target instanceof Map) {
                // special case, pre-set map
                entry.type = EntryType.MAP;
                entry.value = (Map<String, Object>) target;
            } else {
                throw new JetelException("Pre-set target container is not a Map; but " + target.getClass());
            }
        }
    }

    public void writeLeaf(Object value, boolean allowNull)
            throws JetelException {
        this.writeLeaf(value, null, allowNull);
    }

    public void writeLeaf(Object value, String typeName, boolean allowNull)
            throws JetelException {
        WriteEntry entry = entries.peek();

        Object converted = convertValue(value, typeName);
        entry.value = converted;
        // A value that is null after conversion, with allowNull false, marks the node SKIP, so the
        // parent never gets the key; with allowNull true the key maps to null.
        entry.type = converted == null && !allowNull ? EntryType.SKIP : EntryType.PRIMITIVE;
    }

    public void writeEndNode(char[] name, boolean allowNull)
            throws JetelException {
        closeNode(name, allowNull, false);
    }

    /**
     * Here asCollection is true when the call comes from writeEndCollection, so the kind that was
     * started must match the kind that is being ended.
     */
    private void closeNode(char[] name, boolean allowNull, boolean asCollection) throws JetelException {
        WriteEntry entry;
        try {
            entry = entries.pop();
        } catch (EmptyStackException e) {
            throw new JetelException("Illegal state: writing end of '" + String.valueOf(name) + "' but no such element was started.");
        }

        // For example, starting "a" and then ending "b" fails here, before any value reaches the
        // parent.
        if (!Arrays.equals(name, entry.name)) {
            throw new JetelException("Illegal state: writing end of '" + String.valueOf(name)
                    + "' but expected '" + String.valueOf(entry.name) + "'");
        }

        switch (entry.type) {
        case SKIP:
            // do not write this
            return;
        case MAP_OR_PRIMITIVE:
            // empty object, create empty map
            entry.value = newMap(0);
            break;
        case MAP:
            if (asCollection) {
                throw new JetelException("Illegal state: writing Map end, but Collection was started at this level.");
            }
            break;
        case COLLECTION:
            if (!asCollection) {
                throw new JetelException("Illegal state: writing Collection end, but Map was started at this level.");
            }
            break;
        }

        // An empty stack after the pop means the root itself has just closed.
        if (entries.isEmpty()) {
            result = entry.value;
        } else {
            WriteEntry parent = entries.peek();
            // A parent that holds a leaf value cannot take children, so such a parent reaches the
            // default branch.
            switch (parent.type) {
            case MAP:
                ((Map<String, Object>) parent.value).put(
                        String.valueOf(entry.name),
                        entry.value);
                break;
            case COLLECTION:
                ((Collection<Object>) parent.value).add(
                        entry.value);
                break;
            default:
                throw new JetelException("Illegal entry on the stack: " + parent);
            }
        }
    }

    public void writeEndTree() throws JetelException {
        // nothing
    }

    public void writeStartCollection(char[] name) throws JetelException {
        this.promoteToMap();

        WriteEntry entry = new WriteEntry();
        entry.name = name.clone();
        entry.type = EntryType.COLLECTION;
        // A fresh list is created for every collection; for the root it is replaced by the target
        // when a target is set.
        entry.value = newCollection(0);
        entries.push(entry);

        if (entries.size() == 1 && target != null) {
            if (target instanceof Collection) {
                // special case, pre-set collection
                entry.type = EntryType.COLLECTION;
                entry.value = (Collection<Object>) target;
            } else {
                throw new JetelException("Pre-set container is not a Collection; but " + target.getClass());
            }
        }
    }

    public void writeEndCollection(char[] name, boolean allowNull) throws JetelException {
        closeNode(name, allowNull, true);
    }

    /**
     * Changes the top entry from undecided to an empty map; a PRIMITIVE or SKIP entry is left as
     * it is.
     */
    private void promoteToMap() {
        if (!entries.isEmpty()) {
            WriteEntry entry = entries.peek();
            if (entry.type == EntryType.MAP_OR_PRIMITIVE) {
                entry.type = EntryType.MAP;
                entry.value = newMap(0);
            }
        }
    }

    public Object getResult() {
        // Clearing the stack discards any nodes that were never closed, and resetting the result
        // makes a second call return null.
        entries.clear();
        Object r = this.result;
        this.result = null;
        return r;
    }



    private Object convertValue(Object value, String typeName) {
        if (value == null) {
            return null;
        }

        if (value instanceof DataField) {
            DataField field = (DataField) value;
            // A SINGLE field is converted to typeName when that is given, otherwise to the class
            // for its data type; for example, an INTEGER field with no typeName is requested as
            // Integer.class.
            switch (field.getMetadata().getContainerType()) {
            case SINGLE:
                // single data field - just grab the value with proper type
                if (field.isNull()) {
                    return null;
                } else {
                    // convert to the class given by typeName, or else to the
                    // class matching the field's data type
                    return converter.convert(field.getValueDuplicate(),
                            typeName == null
                                ? classOf(field.getMetadata().getDataType())
                                : loadClass(typeName));
                }
            case LIST:
                // recursively convert its items
                ListDataField listField = (ListDataField) field;
                // Each list item is converted recursively with the same typeName.
                Collection collection = newCollection(listField.getSize());
                for (int i = 0; i < listField.getSize(); ++i) {
                    collection.add(convertValue(listField.getField(i), typeName));
                }
                return collection;
            case MAP:
                // recursively convert its items and add names
                MapDataField mapField = (MapDataField) field;
                Map map = newMap(mapField.getSize());
                // Keys come from the map field's value, and each item is then fetched by key and
                // converted recursively with the same typeName.
                for (Map.Entry entry : (Set<Map.Entry>) (Set) mapField.getValue().entrySet()) {
                    map.put(entry.getKey(), convertValue(mapField.getField((String) entry.getKey()), typeName));
                }
                return map;
            }
        } else if (typeName != null) {
            return converter.convert(value, loadClass(typeName));
        }

        // return as is
        return value;
    }

    /**
     * Maps each field data type to the Java class that the converter is asked to produce; any
     * other type raises a runtime exception.
     */
    private Class<?> classOf(DataFieldType type) {
        switch (type) {
            case STRING: return String.class;
            case BOOLEAN: return Boolean.class;
            case DATE: return Date.class;
            case DECIMAL: return BigDecimal.class;
            case INTEGER: return Integer.class;
            case LONG: return Long.class;
            case NUMBER: return Double.class;
            case BYTE: return byte[].class;
            default:
                throw new JetelRuntimeException("Unknown data field type: " + type);
        }
    }

    /**
     * Resolves the class through this writer's class loader and turns a missing class into an
     * unchecked exception.
     */
    private Class<?> loadClass(String className) {
        try {
            return Class.forName(className, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new JetelRuntimeException("Cannot find property dataType: " + className, e);
        }
    }


    /**
     * A positive size presizes the map, while zero falls back to the default capacity; subclasses
     * may override this to supply other map types.
     */
    protected Map<String,Object> newMap(int size) {
        if (size > 0) {
            return new LinkedHashMap<String, Object>(size);
        } else {
            return new LinkedHashMap<String, Object>();
        }
    }

    protected Collection<Object> newCollection(int size) {
        if (size > 0) {
            return new ArrayList<Object>(size);
        } else {
            return new ArrayList<Object>();
        }
    }


    /**
     * MAP_OR_PRIMITIVE is the undecided state of a started node, and SKIP marks a node that is
     * dropped on close.
     */
    enum EntryType {
        MAP, COLLECTION, PRIMITIVE, MAP_OR_PRIMITIVE, SKIP
    }

    /**
     * Represents one open node on the stack: its name for end-tag matching, its kind, and its
     * value, which is a map, a collection or a converted leaf.
     */
    static class WriteEntry {
        EntryType type;
        char[] name;
        Object value;

        @Override
        public String toString() {
            return "WriteEntryRequest[name=" + String.valueOf(name)
                + ", type=" + type
                + "]";
        }
    }
}
