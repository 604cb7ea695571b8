/*
 * Parses COBOL copybooks, from the account.cpy resource or from inline text, with CopyBookParser,
 * and checks the resulting CobolData tree, its conversion to Clover record metadata and the XSD
 * written for it. It also reads fixed-length data through CobolXmlReader, which emits SAX events;
 * an identity Transformer serialises these to text, or builds a DOM from them. Records lie back to
 * back in the data with no separators, so each expected XML string follows from the byte sizes of
 * the fields.
 */
package com.welvatec.cloveretl.data.cobol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class CopyBookTest {

	/**
	 * StripLineNumbers lets copybooks carry six-digit sequence numbers, as in the syntax error
	 * test, while the inline copybooks have none. Input() fills the parser, and exactly one
	 * 01-level record is expected before it is returned.
	 */
	private static CobolData parse(InputStream in) throws Exception {
		CopyBookParser parser = new CopyBookParser(new StripLineNumbers(in));
		parser.Input();
		assertEquals(1, parser.getCobolDataList().size());
		return parser.getCobolData();
	}

	private static CobolData account() throws Exception {
		try (InputStream in = CopyBookTest.class.getResourceAsStream("/cobol/account.cpy")) {
			return parse(in);
		}
	}

	@Test
	public void parsesCopybook() throws Exception {
		CobolData root = account();
		assertEquals("ACCOUNT", root.getName());
		List<String> names = new ArrayList<String>();
		for (CobolData member : root.getMembers()) {
			names.add(member.getName());
		}
		// the 88 level is a condition on KIND, no member
		assertEquals("[ACC-NO, OWNER, KIND, AMOUNT, MOVES, OPENED, OPENED-YM]", names.toString());
		// MOVES is the fifth member, a group occurring three times whose second member is packed.
		CobolData moves = root.getMembers().get(4);
		assertEquals(3, moves.getCountMax());
		assertEquals(CobolDataType.NUM_PACKED, moves.getMembers().get(1).getCobolType());
		assertEquals("OPENED", root.getMembers().get(6).getRedefines().getName());
		// 41 bytes = 6 + 8 + 1 + 5 + 3 x (2 + 3) + 6; OPENED-YM overlays OPENED and adds nothing.
		assertEquals(41, root.getSize());
	}

	@Test
	public void syntaxErrorNamesItsLine() throws Exception {
		String copybook = "000010 01  ACCOUNT.\n000020     05  ACC-NO  PIC 9(6).\n000030     05  OWNER   PIC X(8) 12.\n";
		try {
			parse(new StringInputStream(copybook));
			fail();
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Encountered \" <INTEGER> \"12 \"\" at line 3,"));
		}
	}

	/** Each field's name, offset and size. */
	private static String layout(DataRecordMetadata metadata) {
		// A field's shift is the gap before it, negative for a redefinition. For A 6, B REDEFINES
		// A 4, C 2: A is at 0 and the offset becomes 6, B's shift of -6 puts it at 0 and the
		// offset becomes 4, and C's shift of 2 puts it at 6.
		StringBuilder layout = new StringBuilder();
		int offset = 0;
		for (DataFieldMetadata field : metadata.getFields()) {
			offset += field.getShift();
			layout.append(field.getName()).append(' ').append(offset).append('/').append(field.getSize()).append(' ');
			offset += field.getSize();
		}
		return layout.toString();
	}

	@Test
	public void convertsToMetadata() throws Exception {
		DataRecordMetadata metadata = new CobolData2CloverMetadata(account()).convert();
		// Hyphens become underscores, groups are flattened into their fields, later occurrences of
		// MOVES get the suffixes 1 and 2, and OPENED_YEAR overlays OPENED at 35.
		assertEquals("ACC_NO 0/6 OWNER 6/8 KIND 14/1 AMOUNT 15/5 MOVE_DAY 20/2 MOVE_AMT 22/3 MOVE_DAY1 25/2 "
				+ "MOVE_AMT1 27/3 MOVE_DAY2 30/2 MOVE_AMT2 32/3 OPENED 35/6 OPENED_YEAR 35/4 OPENED_MONTH 39/2 ",
				layout(metadata));

		String dependingOn = "01 LIST.\n 05 N PIC 9(2).\n 05 ITEMS OCCURS 1 TO 5 TIMES DEPENDING ON N.\n"
				+ "  10 ITEM PIC X(3).\n";
		CobolData2CloverMetadata converter = new CobolData2CloverMetadata(parse(new StringInputStream(dependingOn)));
		// A count that depends on another field has no fixed layout: convert gives null and leaves
		// the reason in getErrorMsg.
		assertNull(converter.convert());
		assertTrue(converter.getErrorMsg().contains("DEPENDS ON"));
	}

	/** A field after a shorter redefinition follows the redefined field; a repeated group's redefinition overlays its own occurrence. */
	@Test
	public void redefinitionsOverlayTheRedefinedField() throws Exception {
		CobolData root = parse(new StringInputStream("01 R.\n 05 A PIC X(6).\n 05 B REDEFINES A PIC X(4).\n 05 C PIC X(2).\n"));
		// C stays after the whole of A (offset 6), not after the shorter B (offset 4); in the data
		// B shows the first four bytes of A.
		assertEquals("A 0/6 B 0/4 C 6/2 ", layout(new CobolData2CloverMetadata(root).convert()));
		assertEquals("<records><R><A>AAAABB</A><B>AAAA</B><C>CC</C></R></records>",
				toXml(root, new ByteArrayInputStream("AAAABBCC".getBytes("US-ASCII"))));

		root = parse(new StringInputStream("01 R.\n 05 G OCCURS 2 TIMES.\n  10 A PIC X(2).\n  10 B REDEFINES A PIC 9(2).\n  10 C PIC X.\n"));
		// Each occurrence of G takes 3 bytes, and B overlays A inside its own occurrence, so A1
		// and B1 both sit at 3.
		assertEquals("A 0/2 B 0/2 C 2/1 A1 3/2 B1 3/2 C1 5/1 ", layout(new CobolData2CloverMetadata(root).convert()));
		assertEquals("<records><R><G><A>12</A><B>12</B><C>X</C></G><G><A>34</A><B>34</B><C>Y</C></G></R></records>",
				toXml(root, new ByteArrayInputStream("12X34Y".getBytes("US-ASCII"))));
	}

	@Test
	public void writesXsd() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XsdSchemaWriter.writeSchema(account(), new PrintStream(out, true, "UTF-8"));
		String xsd = out.toString("UTF-8");
		assertTrue(xsd.contains("<xs:element name=\"ACCOUNT\" >"));
		assertTrue(xsd.contains("<xs:element name=\"OWNER\" minOccurs=\"1\" maxOccurs=\"1\" type=\"xs:string\" />"));
		// A fixed OCCURS count gives equal minOccurs and maxOccurs, and the packed MOVE-AMT below
		// becomes xs:decimal.
		assertTrue(xsd.contains("<xs:element name=\"MOVES\" minOccurs=\"3\" maxOccurs=\"3\" >"));
		assertTrue(xsd.contains("<xs:element name=\"MOVE-AMT\" minOccurs=\"1\" maxOccurs=\"1\" type=\"xs:decimal\" />"));
		assertTrue(xsd.contains("<xs:element name=\"OPENED-MONTH\""));
		// The level-88 condition name under KIND is not written to the schema.
		assertFalse(xsd.contains("KIND-SAVING"));
	}

	/** Text parts are ASCII, parts starting with "x" are hex (packed decimals). */
	private static void append(ByteArrayOutputStream out, String... parts) throws Exception {
		for (String part : parts) {
			if (part.startsWith("x")) {
				for (int i = 1; i < part.length(); i += 2) {
					out.write(Integer.parseInt(part.substring(i, i + 2), 16));
				}
			} else {
				out.write(part.getBytes("US-ASCII"));
			}
		}
	}

	/**
	 * The US-ASCII charset decodes text fields, and trimming drops padding, so "SMITH   " comes
	 * out as SMITH.
	 */
	private static CobolXmlReader reader(CobolData root) {
		CobolXmlReader reader = new CobolXmlReader(root);
		reader.prepare();
		reader.setCharset("US-ASCII");
		reader.setTrimStrings(true);
		return reader;
	}

	private static String toXml(CobolData root, ByteArrayOutputStream data) throws Exception {
		return toXml(root, new ByteArrayInputStream(data.toByteArray()));
	}

	private static String toXml(CobolData root, InputStream data) throws Exception {
		Transformer identity = TransformerFactory.newInstance().newTransformer();
		identity.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter xml = new StringWriter();
		// The identity transform drives the reader as a SAX XMLReader over the byte stream; with
		// the declaration omitted, the text starts at <records>.
		identity.transform(new SAXSource(reader(root), new InputSource(data)), new StreamResult(xml));
		return xml.toString();
	}

	@Test
	public void readsRecordsAsXml() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Each group of parts fills the 41-byte record. ACC-NO "000123" loses its leading zeros,
		// "x00050D" is read as -0.50, and OPENED "202403" is also read through its redefinition as
		// year 2024 and month 3.
		append(data, "000123", "SMITH   ", "S", "x123456789C", "01", "x01999C", "02", "x00050D", "03", "x10000C", "202403");
		append(data, "004711", "JONES   ", "C", "x000002500D", "15", "x00001C", "00", "x00000C", "00", "x00000C", "199912");
		String xml = toXml(account(), data);
		// Only the first record is compared whole; the second is checked by fragments.
		assertEquals("<records><ACCOUNT><ACC-NO>123</ACC-NO><OWNER>SMITH</OWNER><KIND>S</KIND><AMOUNT>1234567.89</AMOUNT>"
				+ "<MOVES><MOVE-DAY>1</MOVE-DAY><MOVE-AMT>19.99</MOVE-AMT></MOVES>"
				+ "<MOVES><MOVE-DAY>2</MOVE-DAY><MOVE-AMT>-0.50</MOVE-AMT></MOVES>"
				+ "<MOVES><MOVE-DAY>3</MOVE-DAY><MOVE-AMT>100.00</MOVE-AMT></MOVES>"
				+ "<OPENED>202403</OPENED><OPENED-YM><OPENED-YEAR>2024</OPENED-YEAR><OPENED-MONTH>3</OPENED-MONTH></OPENED-YM>"
				+ "</ACCOUNT>", xml.substring(0, xml.indexOf("</ACCOUNT>") + 10));
		String second = xml.substring(xml.indexOf("</ACCOUNT>") + 10);
		assertTrue(second, second.contains("<ACC-NO>4711</ACC-NO>") && second.contains("<AMOUNT>-25.00</AMOUNT>")
				&& second.contains("<MOVE-AMT>0.01</MOVE-AMT>") && second.contains("<OPENED-YEAR>1999</OPENED-YEAR>"));
	}

	@Test
	public void unusedSlotsOfAGroupWithDependingOnAreSkipped() throws Exception {
		CobolData root = parse(new StringInputStream("01 LIST.\n 05 N PIC 9.\n"
				+ " 05 ITEMS OCCURS 1 TO 3 TIMES DEPENDING ON N.\n  10 ITEM PIC X(2).\n 05 TAIL PIC X(2).\n"));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Each record takes the full 9 bytes, 1 + 3 x 2 + 2, whatever N is. With N = 2, the third
		// slot of two spaces is skipped and TAIL is ZZ; with N = 1, four bytes are skipped before
		// YY.
		append(data, "2AABB  ZZ", "1CC    YY");
		assertEquals("<records><LIST><N>2</N><ITEMS><ITEM>AA</ITEM></ITEMS><ITEMS><ITEM>BB</ITEM></ITEMS>"
				+ "<TAIL>ZZ</TAIL></LIST><LIST><N>1</N><ITEMS><ITEM>CC</ITEM></ITEMS><TAIL>YY</TAIL></LIST></records>",
				toXml(root, data));
	}

	@Test
	public void recordArrivingInPartsIsReadWhole() throws Exception {
		CobolData root = parse(new StringInputStream("01 R.\n 05 A PIC X(2).\n"));
		// The first read gets at most "ABC", so the second record, "CD", spans both streams and
		// must be completed by a further read.
		InputStream parts = new SequenceInputStream(new StringInputStream("ABC"), new StringInputStream("D"));
		assertEquals("<records><R><A>AB</A></R><R><A>CD</A></R></records>", toXml(root, parts));
	}

	@Test
	public void recordsMakeOneDocument() throws Exception {
		CobolXmlReader reader = reader(parse(new StringInputStream("01 R.\n 05 A PIC X(2).\n")));
		DOMResult dom = new DOMResult();
		TransformerFactory.newInstance().newTransformer().transform(
				new SAXSource(reader, new InputSource(new ByteArrayInputStream("ABCD".getBytes("US-ASCII")))), dom);
		Element records = ((Document) dom.getNode()).getDocumentElement();
		assertEquals("records", records.getNodeName());
		// All records go under one records element, so the output is a single well-formed
		// document.
		assertEquals(2, records.getElementsByTagName("R").getLength());
	}

	@Test
	public void elementsHaveNoNamespaceAndNoAttributes() throws Exception {
		CobolXmlReader reader = reader(parse(new StringInputStream("01 R.\n 05 A PIC X(2).\n")));
		final StringBuilder elements = new StringBuilder();
		// The reader is driven directly as an XMLReader here, so the handler sees the raw events,
		// with no transformer in between.
		reader.setContentHandler(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				elements.append('[').append(uri).append(']').append(qName).append(attributes.getLength());
			}
		});
		reader.parse(new InputSource(new ByteArrayInputStream("AB".getBytes("US-ASCII"))));
		// Each element has an empty namespace URI and zero attributes.
		assertEquals("[]records0[]R0[]A0", elements.toString());
	}

	@Test
	public void textFieldLongerThanAThousandCharactersIsReadWhole() throws Exception {
		CobolData root = parse(new StringInputStream("01 R.\n 05 A PIC X(1100).\n 05 B PIC X(2).\n"));
		char[] text = new char[1100];
		Arrays.fill(text, 'A');
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		append(data, new String(text), "ZZ");
		// A is 1100 bytes, so B starting right after it with ZZ shows that the long field is
		// neither cut nor misaligned.
		assertEquals("<records><R><A>" + new String(text) + "</A><B>ZZ</B></R></records>", toXml(root, data));
	}

	@Test
	public void packedFieldIsReadFromItsOwnBytesOnly() throws Exception {
		CobolData root = parse(new StringInputStream("01 R.\n 05 A PIC S9(9) COMP-3.\n 05 B PIC S9(5) COMP-3.\n"));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		append(data, "x123456789C", "x000000");
		// Nine digits plus a sign fill the first 5 bytes and B gets the next 3, so A must stop at
		// its own last byte for B to read 0.
		assertEquals("<records><R><A>123456789</A><B>0</B></R></records>", toXml(root, data));
	}

	@Test
	public void binaryFieldsAreBigEndianIntegersOfTwoFourOrEightBytes() throws Exception {
		CobolData root = parse(new StringInputStream("000010 01  COUNTER-REC.\n000020     05  CTR-NAME PIC X(4).\n"
				+ "000030     05  CTR-SMALL PIC 9(4) BINARY.\n000040     05  CTR-BIG PIC S9(8) BINARY.\n"
				+ "000050     05  CTR-END PIC X(2).\n"));
		// 12 = 4 + 2 for PIC 9(4) BINARY + 4 for PIC S9(8) BINARY + 2.
		assertEquals(12, root.getSize());
		DataRecordMetadata metadata = new CobolData2CloverMetadata(root).convert();
		assertEquals("CTR_NAME 0/4 CTR_SMALL 4/2 CTR_BIG 6/4 CTR_END 10/2 ", layout(metadata));
		assertEquals("BINARY:BIG_ENDIAN", metadata.getField("CTR_SMALL").getFormatStr());
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The bytes are read big-endian and signed: 01 2C is 1 x 256 + 44 = 300, FFFEEE90 is
		// -70000 in two's complement, 270F is 9999 and 00BC614E is 12345678.
		append(data, "ABCD", "x012C", "xFFFEEE90", "ZZ", "WXYZ", "x270F", "x00BC614E", "QQ");
		assertEquals("<records><COUNTER-REC><CTR-NAME>ABCD</CTR-NAME><CTR-SMALL>300</CTR-SMALL><CTR-BIG>-70000</CTR-BIG>"
				+ "<CTR-END>ZZ</CTR-END></COUNTER-REC><COUNTER-REC><CTR-NAME>WXYZ</CTR-NAME><CTR-SMALL>9999</CTR-SMALL>"
				+ "<CTR-BIG>12345678</CTR-BIG><CTR-END>QQ</CTR-END></COUNTER-REC></records>", toXml(root, data));
	}
}
