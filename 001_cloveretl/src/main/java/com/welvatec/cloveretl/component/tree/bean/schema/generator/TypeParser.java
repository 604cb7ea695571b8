/*
 * Turns a Java class into a tree of schema nodes by reflection. parse creates a fresh
 * ParsingContext and hands the class to parseClass, which branches on collections, arrays, maps,
 * simple types and beans. parseBeanType reads bean properties through the Introspector and passes
 * each property's generic type to parseType. parseType resolves parameterized types, generic
 * arrays, type variables and wildcards, and recurses back into parseClass for plain classes. The
 * context carries the type-variable bindings and the registered TypedObjects through the whole
 * recursion, and parseClass reuses a registered one instead of parsing it again.
 */
package com.welvatec.cloveretl.component.tree.bean.schema.generator;

import com.welvatec.cloveretl.component.tree.bean.SimpleTypes;
import com.welvatec.cloveretl.component.tree.bean.schema.model.SchemaCollection;
import com.welvatec.cloveretl.component.tree.bean.schema.model.SchemaMap;
import com.welvatec.cloveretl.component.tree.bean.schema.model.SchemaObject;
import com.welvatec.cloveretl.component.tree.bean.schema.model.TypedObject;
import com.welvatec.cloveretl.component.tree.bean.schema.model.TypedObjectRef;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeParser {
	
	private final PropertyResolutionStrategy resolutionStrategy;
	
    /**
     * Per-parse state that parseType, parseClass and parseBeanType read and extend as they
     * recurse.
     */
    protected static class ParsingContext {
    	/**
    	 * Type variables of classes met so far, mapped to the actual types bound to them.
    	 */
    	private Map<TypeVariable<?>, Type> resolvedVariables = new HashMap<TypeVariable<?>, Type>();
    	/**
    	 * Shared target for references whose type cannot be narrowed below Object, such as a raw
    	 * collection's items.
    	 */
    	public final TypedObject OBJECT = new TypedObject(Object.class.getName());
    	private final Map<String, TypedObject> typedObjects = new HashMap<String, TypedObject>(); 

    	/**
    	 * OBJECT is registered at once so that java.lang.Object gets no node of its own.
    	 */
    	protected ParsingContext() {
    		addTypedObject(OBJECT);
    	}

    	public TypedObject getTypedObject(String name) {
    		return typedObjects.get(name);
    	}
    	
		public void addTypedObject(TypedObject typedObject) {
			if (!typedObjects.containsKey(typedObject.getName())) {
				typedObjects.put(typedObject.getType(), typedObject);
			}
		}

		public Map<TypeVariable<?>, Type> getResolvedVariables() {
			// A read-only view, so that every write goes through addResolvedVariables and keeps
			// its overwrite rule.
			return Collections.unmodifiableMap(resolvedVariables);
		}
		
		/**
		 * If T is already bound to String, a later T to U entry is ignored, but a later T to
		 * Integer replaces it.
		 */
		public void addResolvedVariables(Map<TypeVariable<?>, Type> variables) {
			for (Map.Entry<TypeVariable<?>, Type> entry : variables.entrySet()) {
				if (resolvedVariables.containsKey(entry.getKey())) {
					//an already stored variable is only overwritten by a type that is not itself a type variable
					if (!(entry.getValue() instanceof TypeVariable)) resolvedVariables.put(entry.getKey(), entry.getValue());
				} else {
					resolvedVariables.put(entry.getKey(), entry.getValue());
				}
			}
		}
    }

    public TypeParser(PropertyResolutionStrategy resolutionStrategy) {
		// Checked here because parseBeanType switches on the strategy for every property.
		if (resolutionStrategy == null) throw new NullPointerException("resolutionStrategy");
		this.resolutionStrategy = resolutionStrategy;
	}

	public SchemaObject parse(Class<?> type) {
		// Each call starts with an empty context, so nothing carries over between parses.
		return parseClass(type, new ParsingContext());
	}

    protected TypedObject parseBeanType(Class<?> type, ParsingContext context) {
		TypedObject thisRef = new TypedObject(type.getName());
		// The bean is registered before its properties are walked, and its class's variable
		// bindings are added so property types like T can resolve.
		context.addTypedObject(thisRef);
		context.addResolvedVariables(TypeResolver.resolveVariables(type));
		try {
			List<PropertyDescriptor> properties;
			// For interfaces the descriptors of each super-interface that TypeResolver returns are
			// merged in.
			if (type.isInterface()) {
				properties = new ArrayList<PropertyDescriptor>();
				properties.addAll(Arrays.asList(Introspector.getBeanInfo(type).getPropertyDescriptors()));
				Class<?>[] superInterfaces = TypeResolver.getSuperInterfaces(type);
				for (Class<?> superInterface : superInterfaces) {
					properties.addAll(Arrays.asList(Introspector.getBeanInfo(superInterface).getPropertyDescriptors()));
				}
			} else {
				// Stopping at Object keeps getClass out of the property list.
				properties = Arrays.asList(Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors());
			}
			for (PropertyDescriptor property : properties) {
				// GETTERS_AND_SETTERS keeps only properties with both accessors and takes their
				// type from the getter.
				switch (resolutionStrategy) {
				case GETTERS:
					if (property.getReadMethod() != null) {
						SchemaObject node = parseType(property.getReadMethod().getGenericReturnType(), context);
						node.setName(property.getName());
						node.setParent(thisRef);
						thisRef.addChild(node);
					}
					break;
				case SETTERS:
					if (property.getWriteMethod() != null) {
						// A bean setter's single parameter gives the property type.
						SchemaObject node = parseType(property.getWriteMethod().getGenericParameterTypes()[0], context);
						node.setName(property.getName());
						node.setParent(thisRef);
						thisRef.addChild(node);
					}
					break;
				case GETTERS_AND_SETTERS:
					if (property.getReadMethod() != null && property.getWriteMethod() != null) {
						SchemaObject node = parseType(property.getReadMethod().getGenericReturnType(), context);
						node.setName(property.getName());
						node.setParent(thisRef);
						thisRef.addChild(node);
					}
				}
			}
			return thisRef;
		} catch (Exception e) {
			// Introspection failures surface as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected SchemaObject parseType(Type type, ParsingContext context) {
		if (type instanceof Class<?>) {
			return parseClass((Class<?>)type, context);
		}
		
		if (type instanceof ParameterizedType) {
			ParameterizedType parametrizedType = (ParameterizedType) type;
			Class<?> rawType = TypeResolver.erase(type);
			//Collection<T>
			if (Collection.class.isAssignableFrom(rawType)) {
				// List<String> gives a collection with type java.util.List whose item is a
				// reference to java.lang.String.
				SchemaCollection collection = new SchemaCollection(null);
				collection.setType(rawType.getName());
				SchemaObject item = parseType(parametrizedType.getActualTypeArguments()[0], context);
				item.setParent(collection);
				collection.setItem(item);
				return collection;
			}
			//Map<K,V>
			if (Map.class.isAssignableFrom(rawType)) {
				SchemaMap map = new SchemaMap(null);
				map.setType(rawType.getName());
				SchemaObject key = parseType(parametrizedType.getActualTypeArguments()[0], context);
				SchemaObject value = parseType(parametrizedType.getActualTypeArguments()[1], context);
				key.setParent(map);
				map.setKey(key);
				value.setParent(map);
				map.setValue(value);
				return map;
			}
			//other parametrized types
			context.addResolvedVariables(TypeResolver.resolveVariables(type));
			return parseClass(rawType, context);
		} 
		//T[].
		if (type instanceof GenericArrayType) {
			GenericArrayType arrayType = (GenericArrayType) type;
			SchemaCollection collection = new SchemaCollection(null);
			collection.setArray(true);
			SchemaObject item = parseType(arrayType.getGenericComponentType(), context);
			item.setParent(collection);
			collection.setItem(item);
			return collection;
		}
		//variable
		if (type instanceof TypeVariable<?>) {
			Type resolvedType = context.getResolvedVariables().get(type);
			// The inequality check stops endless recursion when a variable is bound to itself.
			if ((resolvedType != null) && (!type.equals(resolvedType))) return parseType(resolvedType, context);
			Type[] bounds = ((TypeVariable<?>)type).getBounds();
			// T extends Number without a binding becomes Number.
			if (bounds.length > 0) return parseType(bounds[0], context);
			return new TypedObjectRef(null, context.OBJECT);
		}
		//?
		if (type instanceof WildcardType) {
			WildcardType wildcard = (WildcardType) type;
			Type[] lowerBounds = wildcard.getLowerBounds();
			Type[] upperBounds = wildcard.getUpperBounds();
			// ? super Integer yields Integer and ? extends Number yields Number; a lower bound is
			// preferred.
			if (lowerBounds.length > 0) return parseType(lowerBounds[0], context);
			if (upperBounds.length > 0) return parseType(upperBounds[0], context);
			return new TypedObjectRef(null, context.OBJECT);
		}
		// Any other Type implementation is rejected.
		throw new IllegalArgumentException("Unsupported type " + type);
	}

	protected SchemaObject parseClass(Class<?> type, ParsingContext context) {
		//Collection
		if (Collection.class.isAssignableFrom(type)) {
			// For class Names extends ArrayList<String>, the generic supertype is parsed and the
			// node's type is then overwritten with Names.
			Type resolved = TypeResolver.getGenericSuperclass(type, Collection.class);
			if (resolved == null) resolved = TypeResolver.getSuperclass(type, Collection.class);
			if (resolved != null) {
				SchemaObject object = parseType(resolved, context);
				object.setType(type.getName());
				return object;
			}
			// Without any supertype found, items fall back to Object.
			SchemaCollection collection = new SchemaCollection(null);
			collection.setType(type.getName());
			collection.setItem(new TypedObjectRef(collection, context.OBJECT));
			return collection;
		}
		//Array
		if (type.isArray()) {
			SchemaCollection collection = new SchemaCollection(null);
			collection.setArray(true);
			// Component classes go straight to parseClass, so int[] gives an array collection of
			// int.
			SchemaObject item = parseClass(type.getComponentType(), context);
			item.setParent(collection);
			collection.setItem(item);
			return collection;
		}
		//Map
		if (Map.class.isAssignableFrom(type)) {
			// Same supertype lookup as for collections, applied to Map.
			Type resolved = TypeResolver.getGenericSuperclass(type, Map.class);
			if (resolved == null) resolved = TypeResolver.getSuperclass(type, Map.class);
			if (resolved != null) {
				SchemaObject object = parseType(resolved, context);
				object.setType(type.getName());
				return object;
			}
			// With no supertype found, both key and value fall back to Object.
			SchemaMap map = new SchemaMap(null);
			map.setType(type.getName());
			map.setKey(new TypedObjectRef(map, context.OBJECT));
			map.setValue(new TypedObjectRef(map, context.OBJECT));
			return map;
		}
		// A type found in the context is reused; otherwise simple types are only registered and
		// all others are parsed as beans.
		TypedObject typedObject = context.getTypedObject(type.getName());
		if (typedObject == null) {
			if (SimpleTypes.isSimpleType(type)) {
				typedObject = new TypedObject(type.getName());
				context.addTypedObject(typedObject);
			} else {
				typedObject = parseBeanType(type, context);
			}
		}
		// The reference has no parent or name yet; callers such as parseBeanType and parseType set
		// them.
		return new TypedObjectRef(null, typedObject);
	}

}
