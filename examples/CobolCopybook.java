/*
 * Parses the copybook named by the first argument into a CobolData tree and uses that tree three
 * ways. It converts the tree to record metadata and prints a table of fields, writes an XSD for it
 * to standard output, and, when a second argument names a data file, prints that file as indented
 * XML. For the XML it feeds the data through CobolXmlReader as a SAX source into an identity
 * Transformer. The copybook stream passes through StripLineNumbers before the parser sees it, and
 * getCobolData is read only after Input() has parsed the whole copybook.
 */
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.xml.sax.InputSource;

import com.welvatec.cloveretl.data.cobol.CobolData;
import com.welvatec.cloveretl.data.cobol.CobolData2CloverMetadata;
import com.welvatec.cloveretl.data.cobol.CobolXmlReader;
import com.welvatec.cloveretl.data.cobol.CopyBookParser;
import com.welvatec.cloveretl.data.cobol.StripLineNumbers;
import com.welvatec.cloveretl.data.cobol.XsdSchemaWriter;

/**
 * Shows the COBOL copybook library: parses a copybook, prints the record metadata and the XSD made
 * from it, and, given a data file of fixed-length binary records (text in ISO-8859-1), its XML.
 * From the project root:
 * java -cp 'target/classes:target/lib/*' examples/CobolCopybook.java examples/data/customer.cpy examples/data/customer.dat
 */
public class CobolCopybook {

	public static void main(String[] args) throws Exception {
		// Without a copybook path the program prints a usage line and exits with status 2.
		if (args.length < 1) {
			System.err.println("usage: CobolCopybook copybook [data]");
			System.exit(2);
		}
		CobolData root;
		// Try-with-resources closes the copybook file as soon as parsing ends; only the parsed
		// tree is used after this block.
		try (InputStream in = new FileInputStream(args[0])) {
			CopyBookParser parser = new CopyBookParser(new StripLineNumbers(in));
			parser.Input();
			root = parser.getCobolData();
		}

		System.out.println("== Metadata of " + root.getName() + " (" + root.getSize() + " bytes)");
		CobolData2CloverMetadata converter = new CobolData2CloverMetadata(root);
		DataRecordMetadata metadata = converter.convert();
		// convert returns null when the tree cannot be mapped to metadata. In that case the
		// converter's message is printed instead of the table, and the XSD and XML steps still
		// run.
		if (metadata == null) {
			System.out.println(converter.getErrorMsg());
		} else {
			System.out.printf("%-20s %-8s %6s %5s  %s%n", "field", "type", "offset", "size", "format");
			// Each field's shift is added before the field is printed and its size after, so the
			// printed offset is where the field starts. For example, a field of shift 0 and size 5
			// prints offset 0; a next field of shift 2 and size 3 prints offset 7.
			int offset = 0;
			for (DataFieldMetadata field : metadata.getFields()) {
				offset += field.getShift();
				System.out.printf("%-20s %-8s %6d %5d  %s%n", field.getName(), field.getTypeAsString(), offset,
						field.getSize(), field.getFormatStr());
				offset += field.getSize();
			}
		}

		System.out.println();
		System.out.println("== XSD");
		XsdSchemaWriter.writeSchema(root, System.out);

		if (args.length > 1) {
			System.out.println();
			System.out.println("== XML of " + args[1]);
			CobolXmlReader reader = new CobolXmlReader(root);
			// The reader is prepared from the tree and is then told to decode text bytes as
			// ISO-8859-1 and to trim strings.
			reader.prepare();
			reader.setCharset("ISO-8859-1");
			reader.setTrimStrings(true);
			// A Transformer made with no stylesheet copies its input unchanged, so what it prints
			// is exactly the SAX events the reader emits, without the XML declaration and with
			// indentation.
			Transformer identity = TransformerFactory.newInstance().newTransformer();
			identity.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			identity.setOutputProperty(OutputKeys.INDENT, "yes");
			try (InputStream data = new FileInputStream(args[1])) {
				// The SAXSource pairs the reader, as XMLReader, with the binary data stream, so
				// transform drives the reader's parse over the data file.
				identity.transform(new SAXSource(reader, new InputSource(data)), new StreamResult(System.out));
			}
			System.out.println();
		}
	}
}
