// Stand-in of the engine (the host): one field of a record, holding a typed value.
package org.jetel.data;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.jetel.data.primitive.Decimal;
import org.jetel.data.primitive.DecimalFactory;
import org.jetel.exception.BadDataFormatException;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.util.bytes.CloverBuffer;
import org.jetel.util.string.CloverString;

public class DataField implements Comparable<Object> {

	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	protected final DataFieldMetadata metadata;
	private Object value;

	public DataField(DataFieldMetadata metadata) {
		this.metadata = metadata;
	}

	public DataFieldMetadata getMetadata() {
		return metadata;
	}

	public DataFieldType getType() {
		return metadata.getDataType();
	}

	public Object getValue() {
		return value;
	}

	/** The value itself for immutable values, a copy for mutable ones. */
	public Object getValueDuplicate() {
		if (value instanceof CloverString) {
			return new CloverString((CloverString) value);
		} else if (value instanceof Date) {
			return new Date(((Date) value).getTime());
		} else if (value instanceof byte[]) {
			return ((byte[]) value).clone();
		}
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	/**
	 * Setting null here ignores whether the field's metadata allows null, and setNull(false)
	 * leaves the value as it is, unlike the engine's DataField, which throws
	 * BadDataFormatException when a non-nullable field is set to null.
	 */
	public void setNull(boolean isNull) {
		if (isNull) {
			value = null;
		}
	}

	public void setToDefaultValue() {
		value = metadata.isDefaultValueSet() ? parse(metadata.getDefaultValueStr()) : null;
	}

	public void reset() {
		setToDefaultValue();
	}

	public void setValue(DataField from) {
		setValue(from == null ? null : from.getValueDuplicate());
	}

	/** Sets a new value object, converted to the field's type. */
	public void setValue(Object newValue) {
		value = convert(newValue);
	}

	public void fromString(CharSequence s) {
		value = s == null || s.length() == 0 && getType() != DataFieldType.STRING ? null : parse(s.toString());
	}

	protected Object convert(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof DataField) {
			return convert(((DataField) v).getValueDuplicate());
		}
		try {
			switch (getType()) {
			case STRING:
				return new CloverString(v instanceof CharSequence ? (CharSequence) v : String.valueOf(v));
			case INTEGER:
				return v instanceof Number ? ((Number) v).intValue() : parse(v.toString());
			case LONG:
				return v instanceof Number ? ((Number) v).longValue() : parse(v.toString());
			case NUMBER:
				return v instanceof Number ? ((Number) v).doubleValue() : parse(v.toString());
			case DECIMAL:
				if (v instanceof Decimal) {
					return v;
				} else if (v instanceof BigDecimal) {
					return DecimalFactory.getDecimal((BigDecimal) v);
				} else if (v instanceof Double || v instanceof Float) {
					return DecimalFactory.getDecimal(((Number) v).doubleValue());
				} else if (v instanceof Number) {
					return DecimalFactory.getDecimal(((Number) v).longValue());
				}
				return parse(v.toString());
			case DATE:
				if (v instanceof Date) {
					return new Date(((Date) v).getTime());
				} else if (v instanceof Number) {
					return new Date(((Number) v).longValue());
				}
				return parse(v.toString());
			case BOOLEAN:
				return v instanceof Boolean ? v : parse(v.toString());
			default:
				return v instanceof byte[] ? ((byte[]) v).clone() : v.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (BadDataFormatException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new BadDataFormatException(metadata.getName() + " (" + getType().getName() + ") cannot be set to value " + v, e);
		}
	}

	protected Object parse(String s) {
		String format = metadata.getFormatStr();
		try {
			switch (getType()) {
			case STRING:
				return new CloverString(s);
			case INTEGER:
				return Integer.valueOf(s.trim());
			case LONG:
				return Long.valueOf(s.trim());
			case NUMBER:
				return format != null ? new DecimalFormat(format).parse(s.trim()).doubleValue() : Double.valueOf(s.trim());
			case DECIMAL:
				return DecimalFactory.getDecimal(s);
			case DATE:
				return new SimpleDateFormat(format != null ? format : DEFAULT_DATE_FORMAT).parse(s.trim());
			case BOOLEAN:
				String t = s.trim();
				if (t.equalsIgnoreCase("true") || t.equals("1") || t.equalsIgnoreCase("T") || t.equalsIgnoreCase("yes")) {
					return Boolean.TRUE;
				} else if (t.equalsIgnoreCase("false") || t.equals("0") || t.equalsIgnoreCase("F") || t.equalsIgnoreCase("no")) {
					return Boolean.FALSE;
				}
				throw new IllegalArgumentException(s);
			default:
				return s.getBytes(StandardCharsets.UTF_8);
			}
		} catch (ParseException | RuntimeException e) {
			throw new BadDataFormatException(metadata.getName() + " (" + getType().getName() + ") cannot be set to \"" + s + "\"", e);
		}
	}

	@Override
	public String toString() {
		if (value == null) {
			return "";
		} else if (value instanceof Date) {
			String format = metadata.getFormatStr();
			return new SimpleDateFormat(format != null ? format : DEFAULT_DATE_FORMAT).format((Date) value);
		} else if (value instanceof byte[]) {
			return new String((byte[]) value, StandardCharsets.UTF_8);
		}
		return value.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compareTo(Object o) {
		Object other = o instanceof DataField ? ((DataField) o).getValue() : o;
		if (value == null || other == null) {
			return value == null ? (other == null ? 0 : -1) : 1;
		}
		if (value instanceof byte[]) {
			return Arrays.equals((byte[]) value, (byte[]) other) ? 0 : toString().compareTo(new String((byte[]) other, StandardCharsets.UTF_8));
		}
		if (value instanceof CharSequence) {
			return value.toString().compareTo(other.toString());
		}
		return ((Comparable) value).compareTo(convert(other));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DataField && compareTo(obj) == 0;
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value instanceof byte[] ? Arrays.hashCode((byte[]) value) : value.hashCode();
	}

	public void serialize(CloverBuffer buffer) {
		serializeValue(buffer, value);
	}

	public void deserialize(CloverBuffer buffer) {
		value = deserializeValue(buffer);
	}

	protected void serializeValue(CloverBuffer buffer, Object v) {
		if (v == null) {
			buffer.put((byte) 0);
			return;
		}
		buffer.put((byte) 1);
		switch (getType()) {
		case INTEGER:
			buffer.putInt((Integer) v);
			break;
		case LONG:
			buffer.putLong((Long) v);
			break;
		case NUMBER:
			buffer.putDouble((Double) v);
			break;
		case DATE:
			buffer.putLong(((Date) v).getTime());
			break;
		case BOOLEAN:
			buffer.put((byte) ((Boolean) v ? 1 : 0));
			break;
		case BYTE:
		case CBYTE:
			putBytes(buffer, (byte[]) v);
			break;
		default:
			putBytes(buffer, v.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	protected Object deserializeValue(CloverBuffer buffer) {
		if (buffer.get() == 0) {
			return null;
		}
		switch (getType()) {
		case INTEGER:
			return buffer.getInt();
		case LONG:
			return buffer.getLong();
		case NUMBER:
			return buffer.getDouble();
		case DATE:
			return new Date(buffer.getLong());
		case BOOLEAN:
			return buffer.get() == 1;
		case BYTE:
		case CBYTE:
			return getBytes(buffer);
		case DECIMAL:
			return DecimalFactory.getDecimal(new String(getBytes(buffer), StandardCharsets.UTF_8));
		default:
			return new CloverString(new String(getBytes(buffer), StandardCharsets.UTF_8));
		}
	}

	protected static void putBytes(CloverBuffer buffer, byte[] bytes) {
		buffer.putInt(bytes.length);
		buffer.put(bytes);
	}

	protected static byte[] getBytes(CloverBuffer buffer) {
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		return bytes;
	}
}
