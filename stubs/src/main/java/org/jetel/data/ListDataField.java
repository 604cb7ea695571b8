// Stand-in of the engine (the host): a field holding a list of values.
package org.jetel.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetel.metadata.DataFieldContainerType;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.util.bytes.CloverBuffer;

public class ListDataField extends DataField {

	private final DataFieldMetadata itemMetadata;
	private List<DataField> items;

	public ListDataField(DataFieldMetadata metadata) {
		super(metadata);
		itemMetadata = metadata.duplicate();
		itemMetadata.setContainerType(DataFieldContainerType.SINGLE);
	}

	public DataField addField() {
		if (items == null) {
			items = new ArrayList<DataField>();
		}
		DataField item = new DataField(itemMetadata);
		items.add(item);
		return item;
	}

	public void clear() {
		items = new ArrayList<DataField>();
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
		List<Object> values = new ArrayList<Object>();
		for (DataField item : items) {
			values.add(item.getValue());
		}
		return Collections.unmodifiableList(values);
	}

	@Override
	public Object getValueDuplicate() {
		if (items == null) {
			return null;
		}
		List<Object> values = new ArrayList<Object>();
		for (DataField item : items) {
			values.add(item.getValueDuplicate());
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
		List<DataField> newItems = new ArrayList<DataField>();
		for (Object value : (Iterable<?>) newValue) {
			DataField item = new DataField(itemMetadata);
			item.setValue(value);
			newItems.add(item);
		}
		items = newItems;
	}

	@Override
	public void fromString(CharSequence s) {
		throw new UnsupportedOperationException("A list field cannot be read from text");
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
			for (DataField item : items) {
				item.serialize(buffer);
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
		items = new ArrayList<DataField>();
		for (int i = 0; i < size; i++) {
			addField().deserialize(buffer);
		}
	}
}
