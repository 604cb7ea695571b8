// Stand-in of the engine (the host): a field holding a map from strings to values.
package org.jetel.data;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetel.metadata.DataFieldContainerType;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.util.bytes.CloverBuffer;

public class MapDataField extends DataField {

	private final DataFieldMetadata itemMetadata;
	private Map<String, DataField> items;

	public MapDataField(DataFieldMetadata metadata) {
		super(metadata);
		itemMetadata = metadata.duplicate();
		itemMetadata.setContainerType(DataFieldContainerType.SINGLE);
	}

	public DataField putField(String key) {
		if (items == null) {
			items = new LinkedHashMap<String, DataField>();
		}
		DataField item = new DataField(itemMetadata);
		items.put(key, item);
		return item;
	}

	@Override
	public boolean isNull() {
		return items == null;
	}

	@Override
	public void setNull(boolean isNull) {
		if (isNull) {
			items = null;
		}
	}

	@Override
	public void setToDefaultValue() {
		items = null;
	}

	@Override
	public Object getValue() {
		if (items == null) {
			return null;
		}
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, DataField> entry : items.entrySet()) {
			values.put(entry.getKey(), entry.getValue().getValue());
		}
		return Collections.unmodifiableMap(values);
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> getValue(Class<T> clazz) {
		return (Map<String, T>) getValue();
	}

	@Override
	public Object getValueDuplicate() {
		if (items == null) {
			return null;
		}
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, DataField> entry : items.entrySet()) {
			values.put(entry.getKey(), entry.getValue().getValueDuplicate());
		}
		return values;
	}

	@Override
	public void setValue(Object newValue) {
		if (newValue instanceof DataField) {
			newValue = ((DataField) newValue).getValueDuplicate();
		}
		if (newValue == null) {
			items = null;
			return;
		}
		Map<String, DataField> newItems = new LinkedHashMap<String, DataField>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) newValue).entrySet()) {
			DataField item = new DataField(itemMetadata);
			item.setValue(entry.getValue());
			newItems.put(String.valueOf(entry.getKey()), item);
		}
		items = newItems;
	}

	@Override
	public void fromString(CharSequence s) {
		throw new UnsupportedOperationException("A map field cannot be read from text");
	}

	@Override
	public String toString() {
		return items == null ? "" : items.toString();
	}

	@Override
	public int compareTo(Object o) {
		return toString().compareTo(String.valueOf(o));
	}

	@Override
	public void serialize(CloverBuffer buffer) {
		buffer.putInt(items == null ? -1 : items.size());
		if (items != null) {
			for (Map.Entry<String, DataField> entry : items.entrySet()) {
				putBytes(buffer, entry.getKey().getBytes(StandardCharsets.UTF_8));
				entry.getValue().serialize(buffer);
			}
		}
	}

	@Override
	public void deserialize(CloverBuffer buffer) {
		int size = buffer.getInt();
		if (size < 0) {
			items = null;
			return;
		}
		items = new LinkedHashMap<String, DataField>();
		for (int i = 0; i < size; i++) {
			putField(new String(getBytes(buffer), StandardCharsets.UTF_8)).deserialize(buffer);
		}
	}
}
