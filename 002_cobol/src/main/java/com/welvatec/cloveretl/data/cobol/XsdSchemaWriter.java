/*
 * Prints an XML Schema for a CobolData tree. The root and each group become an element whose
 * complex type holds its members in a sequence, in order. Each leaf becomes an element typed
 * xs:string for STRING and xs:decimal otherwise. Elements other than the root take minOccurs from
 * count and maxOccurs from countMax, where a countMax of zero or less is written as unbounded.
 */
package com.welvatec.cloveretl.data.cobol;

import java.io.PrintStream;

public class XsdSchemaWriter {
	
	public static boolean writeSchema(CobolData data, PrintStream out) {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		out.println("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">");
		writeElement(data, true, out);
		out.println("</xs:schema>");	
		return true;
	}
	
	private static void writeElement(CobolData data, boolean root, PrintStream out) {
		out.printf("<xs:element name=\"%s\"", data.name);
		if (!root) {
			// For example, count 1 and countMax 5 give minOccurs="1" maxOccurs="5".
			out.printf(" minOccurs=\"%d\"", data.count);
			if (data.countMax > 0) {
				out.printf(" maxOccurs=\"%d\"", data.countMax);
			} else {
				out.print(" maxOccurs=\"unbounded\"");
			}
		}
		out.println(" >");
		out.println("<xs:complexType>");
		out.println("<xs:sequence>");
		for (CobolData member : data.members) {
			if (member.block) {
				writeElement(member, false, out);
			} else {
				writeLeafElement(member, out);
			}
		}
		out.println("</xs:sequence>");
		out.println("</xs:complexType>");
		out.println("</xs:element>");
	}

	private static void writeLeafElement(CobolData data, PrintStream out) {
		out.printf("<xs:element name=\"%s\" minOccurs=\"%d\"", data.name, data.count);
		if (data.countMax > 0) {
			out.printf(" maxOccurs=\"%d\"", data.countMax);
		} else {
			out.print(" maxOccurs=\"unbounded\"");
		}
		out.printf(" type=\"%s\" />\n", xsdType(data.type));
	}
	
	private static String xsdType(CobolDataType type) {
		switch (type) {
		case STRING:
			return "xs:string";
		default:
			return "xs:decimal";
		}
					
	}

}
