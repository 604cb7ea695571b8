/*
 * Stores a value read from a Java object graph into a data field, taking a path chosen by the
 * field's container type. Single fields take one value, list fields take each element of an array
 * or collection, and map fields take each entry under a string key. Every element ends in
 * storeField, which converts it through the shared ConverterRegistry to the internal value class
 * of the field's type and turns any conversion failure into BadDataFormatException.
 */
package com.welvatec.cloveretl.component.tree.reader.bean;

import com.welvatec.cloveretl.convert.ConverterRegistry;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConversionException;
import org.jetel.component.tree.reader.ValueHandler;
import org.jetel.data.DataField;
import org.jetel.data.ListDataField;
import org.jetel.data.MapDataField;
import org.jetel.exception.BadDataFormatException;

public class BeanValueHandler implements ValueHandler {

	private ConverterRegistry converter = ConverterRegistry.getInstance();

	@Override
	public void storeValueToField(Object value, DataField field) {
		switch (field.getMetadata().getContainerType()) {
		case SINGLE:
			storeField(value, field);
			break;
		case LIST:
			ListDataField listField = (ListDataField) field;
			// Arrays are read through reflection, so primitive arrays such as int[] work as well
			// as object arrays; an int[3] adds three fields.
			if (value.getClass().isArray()) {
				int length = Array.getLength(value);
				// An empty source sets an explicit empty list.
				if (length == 0) {
					listField.setValue(Collections.EMPTY_LIST);
				} else {
					for (int i = 0; i < length; ++i) {
						storeField(Array.get(value, i), listField.addField());
					}
				}
			} else if (value instanceof Collection) {
				Collection<?> coll = (Collection<?>) value;
				if (coll.isEmpty()) {
					listField.setValue(Collections.EMPTY_LIST);
				} else {
					for (Object item : coll) {
						storeField(item, listField.addField());
					}
				}
			} else {
				// A scalar value becomes a one-element list.
				storeField(value, listField.addField());
			}
			break;
		case MAP:
			MapDataField mapField = (MapDataField) field;
			if (value instanceof Map) {
				@SuppressWarnings("rawtypes")
				Map map = (Map) value;
				if (map.isEmpty()) {
					mapField.setValue(Collections.emptyMap());
				} else {
					for (Map.Entry<?,?> entry : (Set<Map.Entry<?,?>>) (map.entrySet())) {
						String key = null;
						try {
							// Map fields need string keys, so each source key goes through the
							// same converter, and one key it cannot convert aborts the whole map.
							key = (String) converter.convert(entry.getKey(), String.class);
						} catch (ConversionException e) {
							throw new BadDataFormatException("Could not convert map key " + entry.getKey()
									+ " to string.", e);
						}
						storeField(entry.getValue(), mapField.putField(key));
					}
				}
			} else {
				throw new BadDataFormatException("Could not set value " + value + " to map data field "
						+ field.getMetadata().getName());
			}
			break;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void storeField(Object value, DataField field) {
		try {
			value = converter.convert(value, field.getMetadata().getDataType().getInternalValueClass());
		} catch (ConversionException e) {
			throw new BadDataFormatException("Could not set value '" + value + "' to field "
					+ field.getMetadata().getName(), e);
		}
		field.setValue(value);
	}

	@Override
	public void storeValueToField(Object value, DataField field, boolean namespaceAware) {
		storeValueToField(value, field);
	}

}
