// Stand-in of the engine (the host): parses one record of its metadata from a shared character reader.
package org.jetel.data.parser;

import java.io.IOException;

import javax.naming.OperationNotSupportedException;

import org.jetel.data.DataRecord;
import org.jetel.exception.BadDataFormatException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelException;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Delimited fields end at their delimiter (the last one at the record delimiter), fixed-length
 * fields after their size; the record ends right after its record delimiter or at the end of the
 * input. Blanks are skipped as the configuration says. Quoted fields and multiple delimiters taken
 * as one are not supported.
 */
public class CharByteDataParser {

	private static final int FIELD = 0;
	private static final int RECORD = 1;
	private static final int END = 2;

	private final TextParserConfiguration cfg;
	private final DataRecordMetadata metadata;
	private ICharByteInputReader reader;
	private int recordNumber;
	/** How the last read value ended: FIELD, RECORD (delimiter read) or END (of input). */
	private int stop;
	/** The characters of the current record read so far. */
	private final StringBuilder text = new StringBuilder();

	public CharByteDataParser(TextParserConfiguration cfg) {
		this.cfg = cfg;
		this.metadata = cfg.getMetadata();
	}

	public void setInputReader(ICharByteInputReader reader) {
		this.reader = reader;
	}

	public void setVerboseInputReader(CharByteInputReader.DoubleMarkCharByteInputReader reader) {
		this.reader = reader;
	}

	public void init() throws ComponentNotReadyException {
		if (cfg.isQuotedStrings() || cfg.isTreatMultipleDelimitersAsOne()) {
			throw new ComponentNotReadyException("Quoted strings and multiple delimiters as one are not supported");
		}
	}

	/** The source belongs to the reader's owner; this parser never closes it. */
	public void setReleaseDataSource(boolean releaseDataSource) {
	}

	/**
	 * Fills the record from the next record of the input; null at the end of the input. On bad data
	 * the rest of the record is read and BadDataFormatException thrown.
	 */
	public DataRecord getNext(DataRecord record) throws JetelException {
		try {
			if (reader.isEndOfInput()) {
				return null;
			}
			recordNumber++;
			stop = FIELD;
			text.setLength(0);
			String recordDelimiter = metadata.getRecordDelimiter() != null ? metadata.getRecordDelimiter() : "";
			try {
				for (int i = 0; i < metadata.getNumFields(); i++) {
					DataFieldMetadata field = metadata.getField(i);
					if (stop != FIELD) {
						throw new BadDataFormatException("too few fields");
					}
					boolean last = i == metadata.getNumFields() - 1;
					String value = read(field.isFixed() ? field.getSize() : -1,
							field.isFixed() || last ? null : field.getDelimiter(), recordDelimiter);
					if (field.isFixed() && value.length() < field.getSize()) {
						throw new BadDataFormatException("field " + field.getName() + " is too short");
					}
					record.getField(i).fromString(blanksSkipped(value));
				}
				if (stop == FIELD && !recordDelimiter.isEmpty() && !read(-1, null, recordDelimiter).isEmpty()) {
					throw new BadDataFormatException("data after the last field");
				}
			} catch (BadDataFormatException e) {
				while (stop == FIELD && !recordDelimiter.isEmpty()) {
					read(-1, null, recordDelimiter);
				}
				throw new BadDataFormatException("Bad data in record #" + recordNumber + " of " + metadata.getName() + " \""
						+ text.substring(0, text.length() - (stop == RECORD ? recordDelimiter.length() : 0)) + "\": " + e.getMessage(), e);
			}
			return record;
		} catch (IOException | OperationNotSupportedException e) {
			throw new JetelException("Cannot read the input: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads up to size characters (size < 0: no limit), the delimiter or the record delimiter,
	 * whichever comes first; the delimiters are read but not returned. Sets stop.
	 */
	private String read(int size, String delimiter, String recordDelimiter) throws IOException, OperationNotSupportedException {
		StringBuilder value = new StringBuilder();
		stop = FIELD;
		while (size < 0 || value.length() < size) {
			int c = reader.readChar();
			if (c == ICharByteInputReader.END_OF_INPUT) {
				stop = END;
				break;
			}
			value.append((char) c);
			text.append((char) c);
			if (delimiter != null && endsWith(value, delimiter)) {
				value.setLength(value.length() - delimiter.length());
				break;
			}
			if (!recordDelimiter.isEmpty() && endsWith(value, recordDelimiter)) {
				value.setLength(value.length() - recordDelimiter.length());
				stop = RECORD;
				break;
			}
		}
		return value.toString();
	}

	private static boolean endsWith(StringBuilder value, String end) {
		int from = value.length() - end.length();
		return from >= 0 && value.indexOf(end, from) == from;
	}

	private String blanksSkipped(String value) {
		int from = 0;
		int to = value.length();
		while (cfg.isSkipLeadingBlanks() && from < to && Character.isWhitespace(value.charAt(from))) {
			from++;
		}
		while (cfg.isSkipTrailingBlanks() && to > from && Character.isWhitespace(value.charAt(to - 1))) {
			to--;
		}
		return value.substring(from, to);
	}

	public void reset() {
		recordNumber = 0;
	}

	public void preExecute() {
	}

	public void postExecute() {
	}

	public void free() {
	}
}
