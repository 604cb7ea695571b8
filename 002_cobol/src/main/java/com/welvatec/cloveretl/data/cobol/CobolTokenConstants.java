/*
 * Token kind numbers shared by the COBOL lexer and parser; each number is the index of its
 * printable form in tokenImage, so tokenImage[kind] gives the text shown for a token in messages.
 * DEFAULT names the single lexical state, and it shares the value 0 with EOF without conflict
 * because the two are used in different places.
 */
package com.welvatec.cloveretl.data.cobol;

/**
 * This interface provides string descriptors of common token kinds, and also
 * a mapping between the two.
 */
public interface CobolTokenConstants {
	int EOF = 0;
	int PIC = 1;
	int VALUE = 2;
	int VALUES = 3;
	int OCCURS = 4;
	int DEPENDING_ON = 5;
	int TIMES = 6;
	int INDEXED = 7;
	int REDEFINES = 8;
	int BY = 9;
	int TO = 10;
	int TYPE = 11;
	int LPAREN = 12;
	int RPAREN = 13;
	int EOL = 14;
	int COMMA = 15;
	int THRU = 16;
	int DIGIT = 17;
	int INTEGER = 18;
	int STRING = 19;
	int DOT = 20;
	int USAGE = 21;
	int IS = 22;
	int COMP = 23;
	int COMP_1 = 24;
	int COMP_2 = 25;
	int COMP_3 = 26;
	int COMP_4 = 27;
	int COMPUTATIONAL = 28;
	int COMPUTATIONAL_1 = 29;
	int COMPUTATIONAL_2 = 30;
	int COMPUTATIONAL_3 = 31;
	int COMPUTATIONAL_4 = 32;
	int BINARY = 33;
	int PACKED_DECIMAL = 34;
	int DISPLAY = 35;
	/**
	 * This is the highest kind. tokenImage has four more entries after it, for space, tab, CR and
	 * LF, and no constant names them.
	 */
	int IDENTIFIER = 36;
	/** Lexical state. */
	int DEFAULT = 0;

	/** Literal token values. */
	String[] tokenImage = { "<EOF>", "\"PIC\"", "\"VALUE\"", "\"VALUES\"", "\"OCCURS\"", "\"DEPENDING ON\"", "\"TIMES\"", "\"INDEXED\"", "\"REDEFINES\"", "\"BY\"",
			"\"TO\"", "<TYPE>", "\"(\"", "\")\"", "\"@EOL@\"", "\",\"", "\"THRU\"", "<DIGIT>", "<INTEGER>", "<STRING>", "\".\"", "\"USAGE\"", "\"IS\"", "\"COMP\"", "\"COMP-1\"", "\"COMP-2\"",
			"\"COMP-3\"", "\"COMP-4\"", "\"COMPUTATIONAL\"", "\"COMPUTATIONAL-1\"", "\"COMPUTATIONAL-2\"", "\"COMPUTATIONAL-3\"", "\"COMPUTATIONAL-4\"", "\"BINARY\"", "\"PACKED-DECIMAL\"",
			"\"DISPLAY\"", "<IDENTIFIER>", "\" \"", "\"\\t\"", "\"\\r\"", "\"\\n\"" };

}
