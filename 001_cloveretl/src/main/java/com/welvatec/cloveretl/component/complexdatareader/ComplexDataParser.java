/*
 * Turns one input stream into a sequence of output records with a state machine that an
 * InputProcessor steers. The processor names which input metadata to parse next and is then asked
 * again and again to fill output records until it returns METADATA_NONE. init builds one shared
 * char/byte reader, one CharByteDataParser per input metadata that all read from that reader, and
 * one reusable record per input and output metadata. setDataSource attaches the stream and resets
 * state to STATE_INITIAL. getNext then moves through the initial, select, output, final and done
 * states, each time returning an element of the shared output array, which the next call
 * overwrites.
 */
package com.welvatec.cloveretl.component.complexdatareader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.Defaults;
import org.jetel.data.parser.AbstractTextParser;
import org.jetel.data.parser.CharByteDataParser;
import org.jetel.data.parser.CharByteInputReader;
import org.jetel.data.parser.ICharByteInputReader;
import org.jetel.data.parser.TextParserConfiguration;
import org.jetel.exception.BadDataFormatException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.IParserExceptionHandler;
import org.jetel.exception.JetelException;
import org.jetel.exception.PolicyType;
import org.jetel.metadata.DataRecordMetadata;

/**
 * A Clover delimited data parser customized to parse input data and provide it
 * to an arbitrary number of Clover data records, one at a time. Delegates the
 * input data processing to an {@link InputProcessor input processor} object
 * obtained in constructor.
 *
 */
public class ComplexDataParser extends AbstractTextParser {

	// internal states
	private static final int STATE_INITIAL = 1;   // initial state; invoke initial input processing
	private static final int STATE_SELECT = 2;    // input data processing; transition to STATE_OUTPUT or STATE_FINAL
	private static final int STATE_OUTPUT = 3;    // produce output records
	private static final int STATE_FINAL = 4;     // flush remaining output records
	private static final int STATE_DONE = 5;      // terminate

	// special state/metadata selector values returned by processor/selector
	public static final int METADATA_ALL = Integer.MAX_VALUE;
	/**
	 * -2 and -1 can never be array indexes, and METADATA_ALL (Integer.MAX_VALUE) lies above any
	 * real metadata count, so all three act as signals in getNext's switch rather than as
	 * positions.
	 */
	public static final int METADATA_NONE = -2;
	public static final int METADATA_INVALID = -1;
	
	static Log LOG = LogFactory.getLog(ComplexDataReader.class);

	/**
	 * setDataSource sets this to STATE_INITIAL; getNext expects setDataSource to have run first.
	 */
	private int state;
	
    // Counter of all input records read
    private int inputRecordCount;

    // Counter of all output records read
    private int outputRecordCount;

	private ReadableByteChannel channel;
	
	private ICharByteInputReader inputReader;

    // input data decoder charset
    private Charset charset;

	private PolicyType policyType;

    private DataRecordMetadata[] inputMetadata;
    private DataRecordMetadata[] outputMetadata;
    
    private CharByteDataParser[] parsers;
	
	private IParserExceptionHandler exceptionHandler;
	
	private InputProcessor processor;

	private DataRecord[] inputRecords;
	private DataRecord[] outputRecords;
	private int lastOutputIndex;			// index of last generated output
	private int selectedMetadataIndex;		// last selected input metadata index
	/**
	 * Passed to nextOutput as seq and reset to 0 in STATE_SELECT, so the processor can emit
	 * several outputs for one parsed input as seq 0, 1, 2, and so on.
	 */
	private int outputSequence;

	public ComplexDataParser(TextParserConfiguration parserConfig, DataRecordMetadata[] inputMetadata, DataRecordMetadata[] outputMetadata, InputProcessor processor) {
		super(parserConfig);
		this.inputMetadata = inputMetadata;
		this.outputMetadata = outputMetadata;
		this.processor = processor;
		lastOutputIndex = METADATA_NONE;
		selectedMetadataIndex = METADATA_ALL;
		outputSequence = 0;
		// Without a configured charset, the default decoder charset from Defaults is used.
		String chs = parserConfig.getCharset();
		if (chs == null) {
			chs = Defaults.DataParser.DEFAULT_CHARSET_DECODER;
		}
		charset = Charset.forName(chs);		
		policyType = parserConfig.getPolicyType();
		// The parser does not close its source by default; postExecute and free close the channel
		// only when releaseDataSource is true.
		releaseDataSource = false;
		exceptionHandler = parserConfig.getExceptionHandler();
	}

	@Override
	public void init() throws ComponentNotReadyException {
		CharByteInputReader reader = null;
		CharByteInputReader.DoubleMarkCharByteInputReader verboseReader = null;
		// provide char/byte based input readers to processor on demand
		reader = CharByteInputReader.createInputReader(inputMetadata, charset, processor.needByteInput(), processor.needCharInput());
		// equip with debug input reader decorator if necessary
		if (cfg.isVerbose()) {
			// In verbose mode the reader is wrapped in a DoubleMarkCharByteInputReader, and that
			// same wrapper goes to every parser and to the processor.
			inputReader = verboseReader = new CharByteInputReader.DoubleMarkCharByteInputReader(reader);
		} else {
			inputReader = reader;
		}
		// instantiate parsers
		parsers = new CharByteDataParser[inputMetadata.length];
		for (int i = 0; i < parsers.length; i++) {
			// Each parser gets a copy of this parser's configuration with its own metadata; this
			// local cfg hides the field, which is why this.cfg is used below.
			TextParserConfiguration cfg = new TextParserConfiguration(this.cfg);
			cfg.setMetadata(inputMetadata[i]);
			parsers[i] = new CharByteDataParser(cfg);
			if (this.cfg.isVerbose()) {
				parsers[i].setVerboseInputReader(verboseReader);
			} else {
				parsers[i].setInputReader(inputReader);
			}
			parsers[i].init();
			// All parsers share one reader, so none of them may release the underlying source.
			parsers[i].setReleaseDataSource(false);
		}
		// instantiate input/output records
		inputRecords = new DataRecord[inputMetadata.length];
		for (int i = 0; i < inputRecords.length; i++) {
			// The records are created once and refilled on every cycle rather than reallocated.
			inputRecords[i] = DataRecordFactory.newRecord(inputMetadata[i]);
			inputRecords[i].init();
		}
		outputRecords = new DataRecord[outputMetadata.length];
		for (int i = 0; i < outputRecords.length; i++) {
			outputRecords[i] = DataRecordFactory.newRecord(outputMetadata[i]);
			outputRecords[i].init();
		}
		processor.setInputReader(inputReader);
	}

	public DataRecord getNext() throws JetelException {
		while (true) {
			switch (state) {
				case STATE_INITIAL:
					// The processor's first answer decides which metadata STATE_SELECT parses
					// first.
					selectedMetadataIndex = processor.initialState(inputRecords, outputRecords);
					state = STATE_SELECT;
					break;
				case STATE_SELECT:
					outputSequence = 0;
					switch (selectedMetadataIndex) {
						case METADATA_NONE:
							// finalState receives METADATA_NONE as lastRecordIdx; its answer is
							// the index that STATE_FINAL uses for flushing, and METADATA_NONE
							// there means nothing is flushed.
							selectedMetadataIndex = processor.finalState(selectedMetadataIndex, inputRecords, outputRecords);
							state = STATE_FINAL;
							break;
						case METADATA_INVALID:
							throw new BadDataFormatException("Automaton failure induced by selector/transform");
						case METADATA_ALL:
							selectedMetadataIndex = processor.finalState(selectedMetadataIndex, inputRecords, outputRecords);
							state = STATE_FINAL;
							// With METADATA_ALL and input still left, no metadata could be chosen:
							// STRICT policy aborts, and any other policy logs and flushes. At end
							// of input it simply goes on to finish.
							if (!inputReader.isEndOfInput()) {
								if (policyType == PolicyType.STRICT) {
	                                throw new BadDataFormatException("Unable to determine input metadata type for input record #" + inputRecordCount);
	                            } else {
	                            	LOG.info("Unable to determine input metadata type for input record #" + inputRecordCount + " - will flush and quit");
	                            }
							}
							break;
						default:
							if (selectedMetadataIndex >= 0 && selectedMetadataIndex < inputMetadata.length) {
								DataRecord input;
								try {
									// Parses the next record with the selected metadata into that
									// metadata's reusable input record.
									input = parsers[selectedMetadataIndex].getNext(inputRecords[selectedMetadataIndex]);
								} catch (BadDataFormatException e) {
									// The bad record is consumed; the one after it gets a state of its own.
									selectedMetadataIndex = processor.nextState(selectedMetadataIndex, inputRecords, outputRecords);
									// nextState has already produced a new selection and the state
									// is still STATE_SELECT, so the next getNext call continues
									// parsing after the bad record.
									throw e;
								}
								// A null from the parser means end of input, so the processor gets
								// its chance to flush through finalState.
								if (input == null) {
									selectedMetadataIndex = processor.finalState(selectedMetadataIndex, inputRecords, outputRecords);
									state = STATE_FINAL;
								} else {
									// do not count the last attempted yet unsuccessful input record fetch
									inputRecordCount++;
									state = STATE_OUTPUT;
								}
							} else {
								throw new JetelException("Invalid metadata index " + selectedMetadataIndex + "retrieved from selector/processor");
							}
							break;
					}
					break;
				case STATE_OUTPUT:
					// reset outputs
					for (DataRecord outputRecord : outputRecords) {
						// Outputs are cleared before each nextOutput so that field values from the
						// previous output do not carry over.
						outputRecord.reset();
					}
					// For example, if nextOutput returns 0 for seq 0 and seq 1 and then
					// METADATA_NONE for seq 2, getNext returns outputRecords[0] twice and then
					// asks nextState and parses again.
					lastOutputIndex = processor.nextOutput(selectedMetadataIndex, outputSequence, inputRecords, outputRecords);
					outputSequence++;
					if (lastOutputIndex == METADATA_NONE) {
						selectedMetadataIndex = processor.nextState(selectedMetadataIndex, inputRecords, outputRecords);
						state = STATE_SELECT;
					} else {
						outputRecordCount++;
						return outputRecords[lastOutputIndex];
					}
					break;
				case STATE_FINAL:
					// The index chosen by finalState decides this branch: METADATA_NONE ends at
					// once, and any other value keeps calling nextOutput until it returns
					// METADATA_NONE.
					if (selectedMetadataIndex == METADATA_NONE) {
						state = STATE_DONE;
					} else {
						// reset outputs
						for (DataRecord outputRecord : outputRecords) {
							outputRecord.reset();
						}
						lastOutputIndex = processor.nextOutput(selectedMetadataIndex, outputSequence, inputRecords, outputRecords);
						outputSequence++;
						if (lastOutputIndex == METADATA_NONE) {
							state = STATE_DONE;
						} else {
							outputRecordCount++;
							return outputRecords[lastOutputIndex];
						}
					}
					break;					
				case STATE_DONE:
					// The state stays STATE_DONE, so later calls keep returning null until
					// setDataSource resets the state.
					return null;
					
			}
		}
	}

	@Override
	public DataRecord getNext(DataRecord record) throws JetelException {
		// override parameter ignored
		return getNext();
	}

	/*
	 * Returns index of the output data record which was filled by the processor on last record processing cycle.
	 * Returns <code>METADATA_NONE</code>if no output record was filled. 
	 */
	public int getLastOutputMetadataIndex() {
		return lastOutputIndex;
	}
	
	public int skip(int nRec) throws JetelException {
		int i;
		// Counts produced output records, not input records, and stops early at the end; for
		// example, nRec 5 with only 3 outputs left returns 3.
		for (i = 0; i < nRec && getNext() != null; i++);
		return i;
	}

	@Override
	public void setDataSource(Object inputDataSource) throws IOException, ComponentNotReadyException {
		super.setDataSource(inputDataSource);
		inputRecordCount = 0;
        outputRecordCount = 0;
		state = STATE_INITIAL;
		lastOutputIndex = METADATA_NONE;
		selectedMetadataIndex = METADATA_ALL;
		// FileInputStream is checked before the general InputStream case so that its own channel
		// is used instead of a wrapper.
		if (inputDataSource instanceof ReadableByteChannel) {
			channel = (ReadableByteChannel)inputDataSource;
		} else if (inputDataSource instanceof FileInputStream) {
			channel = ((FileInputStream)inputDataSource).getChannel();
		} else if (inputDataSource instanceof InputStream) {
			channel = Channels.newChannel((InputStream)inputDataSource);
		} else {
			channel = null;
		}
		// Any other kind of source leaves the reader with a null channel.
		inputReader.setInputSource(channel);
	}

	public TextParserConfiguration getConfiguration() {
		return cfg;
	}

	@Override
	public void setExceptionHandler(IParserExceptionHandler handler) {
		exceptionHandler = handler;
	}

	public IParserExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	public PolicyType getPolicyType() {
		return policyType;
	}

	@Override
	public void reset() throws ComponentNotReadyException {
		// Only the channel and the parsers are reset; the state, counters and indexes are reset
		// only by setDataSource.
		inputReader.setInputSource(channel);
		for (int i = 0; i < parsers.length; i++) {
			parsers[i].reset();
		}
	}

	public Object getPosition() {
		return null;
	}

	public void movePosition(Object position) throws IOException {
	}

	@Override
	public void close() throws IOException {
		free();
	}

	public void preExecute() throws ComponentNotReadyException {
		for (int i = 0; i < parsers.length; i++) {
			parsers[i].preExecute();
		}
	}

	public void postExecute() throws ComponentNotReadyException {
		if (releaseDataSource) {
			releaseDataSource();
		}
		// Detaches the reader whether or not the channel was closed above.
		inputReader.setInputSource(null);
		for (int i = 0; i < parsers.length; i++) {
			parsers[i].postExecute();
		}
	}

	public void free() throws IOException {
		if (releaseDataSource) {
			closeChannel();
		}
		for (int i = 0; i < parsers.length; i++) {
			parsers[i].free();
		}
	}
	
	private void closeChannel() throws IOException {
		if (channel != null && channel.isOpen()) {
            channel.close();
        }
	}

	protected void releaseDataSource() {
		try {
			closeChannel();
		} catch (IOException e) {
            // A close failure is logged and swallowed so that postExecute can go on to the
            // parsers.
            LOG.warn("Failed to close data source", e);
		}
	}

}
