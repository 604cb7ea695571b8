/*
 * Models a parsed copybook as a tree: block nodes hold ordered members, and leaf nodes get their
 * byte size, digit count, decimal places and type from a PIC definition through init. A node adds
 * itself to its parent's members when it is constructed and inherits the parent's DEPENDS ON link.
 * setRedefines and setCountDependsOn then resolve names among siblings and ancestors. getSize and
 * getStart compute lazily and cache their results, so members and sizes must be final before
 * either is first called.
 */
package com.welvatec.cloveretl.data.cobol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CobolData {
	/**
	 * Finds the fraction after V or '.': group 1 is a run of 9 or Z, and group 3 is an optional
	 * repeat count. In "9(5)V9(2)" it matches "V9(2)" with group 3 = 2.
	 */
	private static final Pattern decimalPattern = Pattern.compile("[V.]([9Z]+)(\\(([0-9]+)\\))?");
	/**
	 * Finds the next picture symbol, with its repeat count in group 3 and the whole rest of the
	 * string in group 4. find skips other characters such as S, which then count for nothing.
	 */
	private static final Pattern picturePattern = Pattern.compile("([9XVZ.-])(\\(([0-9]+)\\))?(.*)$");
	final CobolData parent;
	CobolDataType type;
	/**
	 * OCCURS count; sizing and layout use the larger of count and countMax.
	 */
	int count = 1;
	int countMax = 1;
	/**
	 * Item holding the occurrence count, inherited from the parent or set by setCountDependsOn.
	 */
	CobolData countDepends;
	boolean countVariable;
	/**
	 * Digits after the decimal point, or -1 when the picture has none.
	 */
	int decimalPlaces = -1;
	int lengthDigits = -1;
	boolean block;
	final int level;
	String name;
	int offset = 0;
	CobolData redefines;
	private int start = -1;
	/**
	 * Stays -1 until known; getSize then derives it from the members and caches it.
	 */
	private int size = -1;
	public List<Object> values;
	List<ConstantDefinition> constantDefinitions;
	ArrayList<CobolData> members = new ArrayList<CobolData>();
	HashMap<String,CobolData> membersByName =  new HashMap<String,CobolData>();
	final int depth;
	
	public List<ConstantDefinition> getConstantDefinitions() {
		return constantDefinitions;
	}
	
	public CobolData (CobolData parent, int level, boolean block) {
		this.parent=parent;
		this.block=block;
		if (parent!=null) {
			parent.members.add(this);
			parent.membersByName.put(name, this);
			depth = parent.depth + 1;
			countDepends=parent.countDepends;
		} else 
			depth=0;
		this.level=level;				
	}

	public int getOffset () {
		return offset;
	}

	/**
	 * Sums the members that do not redefine, each as size times max(count, countMax), because a
	 * redefinition overlays bytes already counted. For example, a 4-byte member OCCURS 3 plus a
	 * 2-byte member give 14.
	 */
	public int getSize () {
		if (size>=0) return size;
		int sum=0;
		for (CobolData member: members) 
			if (member.redefines==null)
				sum+=member.getSize() * Math.max(member.countMax, member.count);
		size=sum;
		return sum;
	}
	/**
	 * On the first call it lays out the whole tree from the root, so every node's start is set at
	 * once.
	 */
	public int getStart () {
		if (start>=0) return start;
		CobolData data=this;
		while (data.parent!=null) data=data.parent;
		initStart(data, 0);
		return start;
	}
	
	public boolean hasSibling(String name) {
		for (CobolData elem: parent.members) {
			if (elem.name.equals(name)) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Each picture symbol adds one position, or its repeat count, and V adds none. For "S9(5)V99",
	 * S is skipped, giving 5+1+1 = 7 digits. That is 7 bytes as display, (7+1)/2 = 4 as packed,
	 * and 4 as binary.
	 */
	public void init (PicDefinition def) {
		int count = 0;
		String picture = def.picture;
		Matcher m = picturePattern.matcher(picture);
		while (m.find()) {
			if (!"V".equals(m.group(1))) {
				if (m.group(3)!=null) {
					count+=Integer.parseInt(m.group(3));
				} else {
					count++;
				}
			}
			// Group 4 has consumed the rest of the string, so matching restarts on that remainder.
			picture = m.group(4);
			m = picturePattern.matcher(picture);
		}
		this.lengthDigits = count;
		// packed decimal: two digits per byte plus the sign nibble, rounded up
		if (def.dataType==CobolDataType.NUM_PACKED) {
			count += 1;
			// For example, 5 digits need 6 nibbles, which is 3 bytes; 6 digits need 7, rounded up
			// to 8, which is 4 bytes.
			count = (count + (count%2))/2;
		} else if (def.dataType==CobolDataType.NUM_BINARY) {
			// binary: 2 bytes for 1 to 4 digits, 4 for 5 to 9, 8 for 10 to 18
			count = count <= 4 ? 2 : count <= 9 ? 4 : 8;
		}
		if (count==0) throw new IllegalArgumentException("Failed to calculate size of " + picture);
		size=count;
		this.type = cobolDataDef2CobolType(def);
		// Uses the full picture, because the local copy has been consumed by the loop.
		this.decimalPlaces = calcDecPlaces(def.picture);
	}
	
	
	/**
	 * Lays out members in order. A redefining member takes the start of the member it redefines,
	 * which must already be set, and does not advance the offset. Any other member advances it by
	 * its size times its occurrences, as getSize counts it; the start is that of the first one.
	 */
	private void initStart (CobolData data, int offset) {
		data.start=offset;
		for (CobolData member: data.members) {
			member.start=offset;
			if (member.block) {
				if (member.redefines!=null) {
					initStart(member, member.redefines.start);
				} else {
					initStart(member, offset);
					offset+=member.getSize() * Math.max(member.countMax, member.count);
				}
			} else {
				if (member.redefines!=null) {
					member.start=member.redefines.start;
				} else {
					offset+=member.getSize() * Math.max(member.countMax, member.count);
				}
			}
		}
		
	}

	/**
	 * Searches the parent's members first, then each higher ancestor's, nearest first, and marks
	 * the match as countVariable. Throws ParseException on a root node, or when no level has the
	 * name.
	 */
	public void setCountDependsOn (Token token) throws ParseException {
		if (parent==null) {
			throw new ParseException("Field " + token.image + " at line " + token.beginLine
					+ ", level " + level + " does not have a parent.");
		}
		CobolData parent = this.parent;
		while (parent != null) {
			CobolData hAncestor = parent.membersByName.get(token.image);
			if (hAncestor!=null) {
				countDepends=hAncestor;
				hAncestor.countVariable=true;
				return;
			}
			for (CobolData vAncestor: parent.members) {
				if (vAncestor.name.equals(token.image)) {
					countDepends=vAncestor;
					vAncestor.countVariable=true;
					return;
				}
			}
			parent=parent.parent;
		}
		throw new ParseException("Can't find dependence " + token.image + " at line " + token.beginLine + " such element could not be found.");		
	}
	/**
	 * Only siblings are searched, so the redefined item must share this node's parent.
	 */
	public void setRedefines (Token token) throws ParseException {
		if (parent==null) {
			throw new ParseException("Field " + token.image + " at line " + token.beginLine
					+ ", level " + level + " does not have a parent.");
		}
		CobolData hSibling = parent.membersByName.get(token.image);
		if (hSibling!=null) {
			redefines=hSibling;
			return;
		}
		for (CobolData vSibling: parent.members) {
			if (vSibling.name.equals(token.image)) {
				redefines=vSibling;
				return;
			}
		}
		throw new ParseException(String.format("Can't redefine %s as %s at line %d because a previous element could not be found.",token.image, name, token.beginLine));
	}

	@Override
	public String toString() {
		return String.format("%s[%d](%d) value:\"%s\"", name, level, size, values.toString());
	}
	
	public void setSize (int size) {
		this.size=size;
	}
	/**
	 * The first match decides: its repeat count if present, otherwise the run length. So "9V99"
	 * gives 2 and "9(3)V9(4)" gives 4; no match gives -1.
	 */
	public static int calcDecPlaces (String picture) {
		Matcher m = decimalPattern.matcher(picture);
		while (m.find()) {
			if (m.group(1)!=null) {
				if (m.group(3)!=null) {
					return Integer.parseInt(m.group(3));
				} else {
					return m.group(1).length();
				}
			}
		}
		return -1;
	}
	/**
	 * Computes the same byte size as init, without changing any node.
	 */
	public static int calcPicSize(PicDefinition def) {
		int count = 0;
		String picture = def.picture;
		Matcher m = picturePattern.matcher(picture);
		while (m.find()) {
			if (!"V".equals(m.group(1))) {
				if (m.group(3)!=null) {
					count+=Integer.parseInt(m.group(3));
				} else {
					count++;
				}
			}
			picture = m.group(4);
			m = picturePattern.matcher(picture);
		}
		if (def.dataType==CobolDataType.NUM_PACKED) {
			count += 1;
			count = (count + (count%2))/2;
		} else if (def.dataType==CobolDataType.NUM_BINARY) {
			count = count <= 4 ? 2 : count <= 9 ? 4 : 8;
		}
		if (count==0) throw new IllegalArgumentException("Failed to calculate size of " + picture);
		return count;
	}
	public static class PicDefinition {
		public String picture;
		public CobolDataType dataType;
		public PicDefinition(String picture, CobolDataType dataType) {
			super();
			this.picture = picture;
			this.dataType = dataType;
		}
	}
	/**
	 * A STRING usage whose picture starts with 9, S or Z becomes NUM_DISPLAY. Any other usage
	 * whose picture starts with X becomes STRING, and a missing definition or picture means BLOCK.
	 * For example, ("S9(4)", STRING) gives NUM_DISPLAY.
	 */
	public static CobolDataType cobolDataDef2CobolType(PicDefinition def) {
		if (def==null || def.picture==null)
			return CobolDataType.BLOCK;
		if (def.dataType==CobolDataType.STRING)
			if (def.picture.startsWith("9") 
					|| def.picture.startsWith("S") 
					|| def.picture.startsWith("Z"))
				return CobolDataType.NUM_DISPLAY;
			else return def.dataType;
		else if (def.picture.startsWith("X"))
			return CobolDataType.STRING;
		else return def.dataType;
	}
	public CobolDataType getCobolType() {
		return type;
	}
	public int getCount() {
		return count;
	}
	public CobolData getCountDepends() {
		return countDepends;
	}
	public int getCountMax() {
		return countMax;
	}
	public int getDecimalPlaces() {
		return decimalPlaces;
	}
	public boolean isBlock() {
		return block;
	}
	public ArrayList<CobolData> getMembers() {
		return members;
	}
	public String getName() {
		return name;
	}
	public CobolData getRedefines() {
		return redefines;
	}

	public boolean isRedefines() {
		return redefines != null;
	}
	
	public List<Object> getValues() {
		return values;
	}
	public int getLengthDigits() {
		return lengthDigits;
	}
	
	public int getLevel() {
		return level;
	}
	public boolean isCountVariable() {
		return countVariable;
	}
	
	/**
	 * The list is created on first use, so getConstantDefinitions stays null until a constant is
	 * added.
	 */
	public void addConstantDefinition(String name, List<Object> values) {
		if (this.constantDefinitions==null) this.constantDefinitions = new LinkedList<CobolData.ConstantDefinition>();
		this.constantDefinitions.add(new ConstantDefinition(name, values));
	}
	
	public static class ConstantDefinition {
		public String name;
		public List<Object> values;
		public ConstantDefinition (String name, List<Object> values) {
			this.name = name;
			this.values = values;
		}
		public String getName() {
			return name;
		}
		public List<Object> getValues() {
			return values;
		}
		
	}
	
}
