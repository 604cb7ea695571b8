/*
 * Flattens a CobolData tree into fixed-length DataRecordMetadata. Groups are walked recursively,
 * and each elementary item yields countMax fields, named from the enclosing group path.
 * recordOffset counts the bytes emitted so far, and pendingShift carries the offset that makes a
 * REDEFINES overlay the bytes it redefines. Both are reset at the start of each convert, so
 * convert calls on one instance must not overlap. canConvert rejects DEPENDS ON and over-large
 * counts and leaves the reason in errorMsg.
 */
package com.welvatec.cloveretl.data.cobol;

import java.util.Properties;

import org.jetel.metadata.BinaryFormat;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.string.StringUtils;

public class CobolData2CloverMetadata {

	/**
	 * Default for maxFieldUnrollCount; canConvert rejects any item whose max(count, countMax)
	 * exceeds the limit.
	 */
	public static final int DEFAULT_MAX_MULTIPLE_OCCURS_FIELD_UNROLL_COUNT = 50;

	/**
	 * Integer.MAX_VALUE has 10 digits, so this is 9: every 9-digit number fits an int, and longer
	 * pictures map to long.
	 */
	public static final int MAX_INT_FIELD_DIGITS = Integer.toString(
			Integer.MAX_VALUE).length() - 1;

	CobolData cobolData;
	boolean useBlockNames;
	boolean abbreviateBlockNames;
	int maxFieldUnrollCount = DEFAULT_MAX_MULTIPLE_OCCURS_FIELD_UNROLL_COUNT;

	DataRecordMetadata m;
	/**
	 * Bytes emitted so far, with shifts included.
	 */
	int recordOffset;
	/**
	 * Distance back to the start of a redefined area, or on to its end after a shorter
	 * redefinition. It is applied once, to the next field emitted.
	 */
	int pendingShift;
	/**
	 * Set by canConvert when it rejects a tree. convert clears it only after the check passes, so
	 * after a null return it holds the reason.
	 */
	String errorMsg;
	
	public String getErrorMsg() {
		return errorMsg;
	}

	public CobolData2CloverMetadata(CobolData cobolData) {
		this.cobolData = cobolData;
	}

	/**
	 * The root is passed with no parent, so its name prefixes no field unless it repeats.
	 * normalize runs once all fields have been added.
	 */
	public DataRecordMetadata convert() {
		if (!canConvert())
			return null;
		this.recordOffset = 0;
		this.pendingShift = 0;
		this.errorMsg = null;
		this.m = new DataRecordMetadata("_",
				DataRecordMetadata.FIXEDLEN_RECORD);
		m.setLabel(cobolData.name);
		convertElement(cobolData, null, null, null);
		m.normalize();
		return m;
	}

	/**
	 * Returns null when no constants exist. One value gives a string line, and several give the
	 * list's toString, e.g. "string[] A = [1, 2]".
	 */
	public String convertConstants2CTL() {
		if (cobolData.getConstantDefinitions() == null) return null;
		StringBuilder sb = new StringBuilder();
		sb.append("// --- CobolCopyBook constants definition ---\n");
		sb.append("// based on defition: " ).append(cobolData.getName()).append("\n\n");
		for (CobolData.ConstantDefinition c : cobolData.getConstantDefinitions()) {
			if (c.values.size() == 1) {
				sb.append("string   ").append(c.getName()).append(" = ").append(c.getValues().get(0)).append("\n");
			} else {
				sb.append("string[] ").append(c.getName()).append(" = ").append(c.getValues().toString()).append("\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Only when countMax exceeds 1 do names get the 1-based occurrence suffix.
	 */
	void convertField(CobolData field, CobolData parent, String parentLabel,
			String parentName) {
		for (int k = 1; k<=field.getCountMax(); k++) 
			convertSingleField(field, parent, parentLabel, parentName, k, field.getCountMax() > 1);
	}
	/**
	 * The length is the node's byte size cast to short, and decimal fields also carry digit count
	 * and scale when known. Fields are appended in call order, which sets the record layout.
	 */
	void convertSingleField(CobolData field, CobolData parent, String parentLabel,
			String parentName, int repeat, boolean multiple) {
		DataFieldMetadata f = new DataFieldMetadata("_",
				cobolDataType2CloverType(field),
				(short) field.getSize());
		String name = buildFieldName(field, parent, parentName, (multiple?repeat:null));	
		String label = buildFieldLabel(field, parent, parentName, (multiple?repeat:null));
		f.setName(StringUtils.normalizeName(name));
		f.setLabel(label);
		f.setFormatStr(cobolDataType2CloverFormat(field));
		
		Properties fieldProperties=new Properties();
		if (f.getType() == DataFieldMetadata.DECIMAL_FIELD) {
			if (field.lengthDigits>0) fieldProperties.setProperty("length", Integer.toString(field.lengthDigits));
			if (field.decimalPlaces>=0) fieldProperties.setProperty("scale", Integer.toString(field.decimalPlaces));
			f.setFieldProperties(fieldProperties);
		}
		
		// The shift moves this field back over the redefined bytes, or on past them, and
		// recordOffset follows, so later fields continue from there.
		if (pendingShift != 0) {
			f.setShift((short) pendingShift);
			recordOffset += pendingShift;
			pendingShift = 0;
		}
		
		recordOffset += field.getSize();
		m.addField(f);
	}
	
	/**
	 * A repeated group is unrolled one occurrence at a time. For G OCCURS 2 with members A and B,
	 * the fields come out as A and B under prefix G_1, then A and B under G_2.
	 */
	void convertBlock(CobolData block, CobolData parent, String parentLabel,
			String parentName) {
		if (block.getCountMax() > 1) {
			for (int k = 1; k <= block.getCountMax(); k++) {
				for (CobolData member : block.members) {
					this.convertElement(member, block, buildBlockLabel(block, parent, parentLabel,k),  buildBlockName(block, parent, parentName, k));
				}
			}
		} else {
			for (CobolData member : block.members) {
				this.convertElement(member, block, buildBlockLabel(block, parent, parentLabel,null),  buildBlockName(block, parent, parentName, null));
			}
		}
	}

	void convertElement(CobolData field, CobolData parent, String parentLabel,
			String parentName) {
		// end is where the next field would actually start, counting any shift not yet applied.
		int end = recordOffset + pendingShift;
		if (field.isRedefines()) {
			// The redefined item ends where this one would start, so the shift goes back by its size:
			// if 20 bytes are emitted and the redefined item takes 10, the shift is -10. Its start
			// would not do, as in a repeated group it is that of the first occurrence.
			CobolData redefined = field.getRedefines();
			pendingShift = end - recordOffset - redefined.getSize() * Math.max(redefined.countMax, redefined.count);
		}
		if (field.block) {
			convertBlock(field, parent, parentLabel, parentName);
		} else {
			convertField(field, parent, parentLabel, parentName);
		}
		// The next field follows the redefined item, which may be longer than this one.
		if (field.isRedefines())
			pendingShift = end - recordOffset;
	}
	
	public boolean canConvert() {
		return canConvert(cobolData);
	}
	
	/**
	 * Walks the tree depth-first and stops at the first offending item.
	 */
	protected boolean canConvert(CobolData field) {
		if (field.countDepends!=null) {
			errorMsg="Can't convert to Clover Metadata - CobolCopybook contains \"DEPENDS ON\" occurence clause.";
			return false;
		}
		if (Math.max(field.count, field.countMax)>maxFieldUnrollCount) {
			errorMsg="Can't convert to Clover Metadata - CobolCopybook contains occurence clause exceeding maximum allowed unroll - " + maxFieldUnrollCount;
			return false;
		}
		if (field.block) {
			for (CobolData member: field.members) 
				if (!canConvert(member)) 
					return false;
		}
		return true;
	}
	
	/**
	 * Only STRING is textual. Other types give decimal when there are digits after the point, else
	 * long above 9 digits and integer otherwise. So "9(9)" gives integer, "9(10)" long, and
	 * "9(5)V99" decimal.
	 */
	static char cobolDataType2CloverType(CobolData data) {
		switch (data.type) {
		case STRING:
			return DataFieldMetadata.STRING_FIELD;
		default:
			if (data.decimalPlaces > 0) {
				return DataFieldMetadata.DECIMAL_FIELD;
			}
			if (data.lengthDigits > MAX_INT_FIELD_DIGITS) {
				return DataFieldMetadata.LONG_FIELD;
			} else {
				return DataFieldMetadata.INTEGER_FIELD;
			}
		}
	}

	/**
	 * Binary-stored types get a big-endian or packed format string. Display numbers, strings and
	 * blocks get an empty one.
	 */
	static String cobolDataType2CloverFormat(CobolData data) {
		switch (data.type) {
		case BLOCK:
			return "";
		case NUM_BINARY:
			return BinaryFormat.BIG_ENDIAN.getFormatString();
		case NUM_DISPLAY:
			return "";
		case NUM_DOUBLE:
			return BinaryFormat.DOUBLE_BIG_ENDIAN.getFormatString();
		case NUM_FLOAT:
			return BinaryFormat.FLOAT_BIG_ENDIAN.getFormatString();
		case NUM_PACKED:
			return BinaryFormat.PACKED_DECIMAL.getFormatString();
		default:
			return "";

		}
	}

	/**
	 * With useBlockNames the group path comes first, abbreviated when that option is set, and an
	 * unrolled occurrence adds _k. For example, path G_1, field QTY and repeat 2 give "G_1_QTY_2"
	 * before normalizeName.
	 */
	private String buildFieldName(CobolData field, CobolData parent, String parentName, Integer repeat) {
		StringBuilder sb = new StringBuilder();
		if (parentName!=null && useBlockNames) {
			sb.append(abbreviateBlockNames ? StringUtils.abbreviateString(
					parentName, 1, false, true).toString() : parentName);
			sb.append("_");
		}
		sb.append(field.getName());
		if (repeat!=null) 
			sb.append("_").append(repeat);
		return sb.toString();
	}

	/**
	 * Works like buildFieldName, but the path is never abbreviated.
	 */
	private String buildFieldLabel(CobolData field, CobolData parent, String parentLabel, Integer repeat) {
		StringBuilder sb = new StringBuilder();
		if (parentLabel!=null && useBlockNames) {
			sb.append(parentLabel);
			sb.append("_");
		}
		sb.append(field.getName());
		if (repeat!=null) 
			sb.append("_").append(repeat);
		return sb.toString();
	}


	/**
	 * Returns null for a non-repeated root, so top-level fields get no prefix. Otherwise it joins
	 * the parent path, the group name and _k with underscores, whatever useBlockNames says.
	 */
	private String buildBlockName(CobolData block, CobolData parent, String parentName, Integer repeat) { 
		if (parent==null && repeat==null) return null;
		StringBuilder sb = new StringBuilder();
		if (parentName!=null) sb.append(parentName).append("_");
		sb.append(block.name);
		if (repeat!=null) 
			sb.append("_").append(repeat);
		return sb.toString();
	}
	
	private String buildBlockLabel(CobolData block, CobolData parent, String parentLabel, Integer repeat) {
		if (parent==null && repeat==null) return null;
		StringBuilder sb = new StringBuilder();
		if (parentLabel!=null) sb.append(parentLabel).append("_");
		sb.append(block.name);
		if (repeat!=null) 
			sb.append("_").append(repeat);
		return sb.toString();
	}
	
	public void setCobolData(CobolData cobolData) {
		this.cobolData = cobolData;
	}

	public void setUseBlockNames(boolean useBlockNames) {
		this.useBlockNames = useBlockNames;
	}

	public void setAbbreviateBlockNames(boolean abbreviateBlockNames) {
		this.abbreviateBlockNames = abbreviateBlockNames;
	}

	public void setMaxFieldUnrollCount(int maxFieldUnrollCount) {
		this.maxFieldUnrollCount = maxFieldUnrollCount;
	}
	
}
