package com.welvatec.cloveretl.component.complexdatareader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.component.TransformFactory;
import org.jetel.data.DataRecord;
import org.jetel.data.parser.TextParserConfiguration;
import org.jetel.exception.BadDataFormatException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.ParserExceptionHandlerFactory;
import org.jetel.exception.PolicyType;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.MultiFileReader;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.PropertyRefResolver;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.QuotingDecoder;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * CloverETL component that serves mainly for parsing data whose format is more complicated than typical delimited or
 * fixed-length record format: it allows to parse hierarchical structures and to synchronize output from several input
 * metadata.
 */
public class ComplexDataReader extends Node {

    /**
     * Separators of the metadata list format. An entry ends at a newline, and a name is split from
     * its initial token at the first colon, as in parseMetadataList.
     */
    public static final String STATE_SEPARATOR = "\n";
    public static final String STATE_TAG_SEPARATOR = ":";

    /** Name of default selector implementation class. */
    private static final String DEFAULT_SELECTOR_CLASS = "com.welvatec.cloveretl.component.complexdatareader.PrefixInputMetadataSelector";

    // Other constants:
    private static final String FILE_URL_ATTRIBUTE = "fileURL";
    private static final String CHARSET_ATTRIBUTE = "charset";
    private static final String DATA_POLICY_ATTRIBUTE = "dataPolicy";
    private static final String SKIP_ROWS_ATTRIBUTE = "skipRows";
    private static final String SKIP_SOURCE_ROWS_ATTRIBUTE = "skipSourceRows";
    private static final String NUM_SOURCE_RECORDS_ATTRIBUTE = "numSourceRecords";
    private static final String NUM_RECORDS_ATTRIBUTE = "numRecords";
    private static final String SELECTOR_CLASS_ATTRIBUTE = "selectorClass";
    private static final String SELECTOR_CODE_ATTRIBUTE = "selectorCode";
    private static final String SELECTOR_URL_ATTRIBUTE = "selectorURL";
    private static final String TRANSFORM_CLASS_ATTRIBUTE = "transformClass";
    private static final String TRANSFORM_CODE_ATTRIBUTE = "transformCode";
    private static final String TRANSFORM_URL_ATTRIBUTE = "transformURL";
    private static final String INPUT_PROCESSOR_CLASS_ATTRIBUTE = "inputProcessorClass";
    private static final String INPUT_PROCESSOR_CODE_ATTRIBUTE = "inputProcessorCode";
    private static final String INPUT_PROCESSOR_URL_ATTRIBUTE = "inputProcessorURL";
    private static final String SELECTOR_PROPERTIES_ATTRIBUTE = "selectorProperties";
    private static final String FIRST_RECORD_METADATA_ATTRIBUTE = "firstRecordMetadata";
    private static final String TRIM_ATTRIBUTE = "trim";
    private static final String SKIP_LEADING_BLANKS_ATTRIBUTE = "skipLeadingBlanks";
    private static final String SKIP_TRAILING_BLANKS_ATTRIBUTE = "skipTrailingBlanks";
    private static final String MAX_ERROR_COUNT_ATTRIBUTE = "maxErrorCount";
    private static final String QUOTED_STRINGS_ATTRIBUTE = "quotedStrings";
    private static final String QUOTE_CHARACTER_ATTRIBUTE = "quoteCharacter";
    private static final String TREAT_MULTIPLE_DELIMITERS_ATTRIBUTE = "treatMultipleDelimitersAsOne";
    private static final String INCREMENTAL_FILE_ATTRIBUTE = "incrementalFile";
    private static final String INCREMENTAL_KEY_ATTRIBUTE = "incrementalKey";
    private static final String VERBOSE_ATTRIBUTE = "verbose";

    static Log log = LogFactory.getLog(ComplexDataReader.class);

    private static final String DEFAULT_CHARSET = "UTF-8";
    public final static String COMPONENT_TYPE = "COMPLEX_DATA_READER";

    private static final String INPUT_METADATA_ATTRIBUTE = "inputMetadata";

    // Placeholder for input metadata names that are not found in the graph.
    private static final DataRecordMetadata EMPTY_METADATA = new DataRecordMetadata("EMPTY");

    private InitParameters parameters;

    private PolicyType policyType;

    private InputProcessor inputProcessor = null;

    /**
     * Parses the input into records.
     */
    private ComplexDataParser parser;

    // Arrays of input and output metadata.
    private DataRecordMetadata[] inputMetadataArray = null;
    private DataRecordMetadata[] outputMetadataArray = null;

    // Array of output ports.
    private OutputPort[] outputPorts = null;

    private MultiFileReader multiFileReader;
    private int errorCount;
    /**
     * Stays true unless the XML element has a quotedStrings attribute (see fromXML). While it is
     * true, the parser keeps its own quoting defaults, and the quotedStrings and quoteCharacter
     * parameters are not applied.
     */
    private boolean defaultQuoting = true;

    /**
     * Only stores the parameters and resolves the data policy. Ports, metadata, input processor,
     * parser and file reader are set up later in init().
     */
    public ComplexDataReader(InitParameters initParameters) {
        super(initParameters.id);

        // Function init() will be called later, but its expected that all required parameters are already initialized.
        parameters = initParameters;
        policyType = PolicyType.valueOfIgnoreCase(parameters.dataPolicy);
    }

    @Override
    public void init() throws ComponentNotReadyException {
        super.init();

        // Initialize list of output ports and of the respective metadata.
        outputPorts = getOutPorts().toArray(new OutputPort[0]);
        outputMetadataArray = getOutMetadataArray();
        // Output metadata is fetched first because an empty inputMetadata specification makes the
        // input metadata the output metadata array itself.
        inputMetadataArray = getInputMetadataArray(parameters.inputMetadata);

        InputMetadataSelector formProcSelector = null;
        InputRecordTransform formProcTransform = null;

        // A specified input processor takes precedence: selector and transformation are then
        // neither created nor used.
        TransformFactory<InputProcessor> processorFactory = createInputProcessorFactory();
        if (processorFactory.isTransformSpecified()) {
            inputProcessor = processorFactory.createTransform();
        }

        if (inputProcessor != null) {
            log.debug("input processor specified - selector and transformation specification will be ignored");
        } else {
            // Create the input metadata selector.
            TransformFactory<InputMetadataSelector> selectorFactory = createSelectorFactory();

            // Through fromXML, selectorClass falls back to DEFAULT_SELECTOR_CLASS when no class,
            // URL or code is given, so a selector is normally specified.
            formProcSelector = selectorFactory.createTransform();

            // Initialize the input record transformation.
            TransformFactory<InputRecordTransform> transformFactory = createInputRecordTransformFactory();
            formProcTransform = transformFactory.createTransform();

            // Neither factory produced an object. Otherwise: selector only gives
            // SelectorInputProcessor, transformation only gives TransformInputProcessor, and both
            // give CompoundInputProcessor, where the transformation answers first.
            if (formProcTransform == null && formProcSelector == null) {
                throw new ComponentNotReadyException(
                        "None of input processor, input transformation, and metadata selector specified");
            }

            // Create the input processor to be used by the parser.
            if (formProcSelector == null)
                inputProcessor = new TransformInputProcessor(formProcTransform);
            else if (formProcTransform == null)
                inputProcessor = new SelectorInputProcessor(formProcSelector);
            else
                inputProcessor = new CompoundInputProcessor(formProcSelector, formProcTransform);
        }
        // Initialize the input processor.
        inputProcessor.init(parameters.processorProperties, inputMetadataArray, outputMetadataArray);

        policyType = PolicyType.valueOfIgnoreCase(parameters.dataPolicy);

        // Initialize the parser.
        configureParser();

        // Must follow configureParser, because the MultiFileReader wraps the parser created there.
        initMultiFileReader();
    }

    /**
     * Built fresh on each call from the parameters. Used by both init() and checkConfig(), so they
     * apply the same precedence.
     */
    private TransformFactory<InputProcessor> createInputProcessorFactory() {
        TransformFactory<InputProcessor> transformFactory = TransformFactory
                .createTransformFactory(InputProcessor.class);

        transformFactory.setTransform(parameters.inputProcessorCode);
        transformFactory.setTransformClass(parameters.inputProcessorClass);
        transformFactory.setTransformUrl(parameters.inputProcessorUrl);
        transformFactory.setCharset(parameters.charset);
        transformFactory.setComponent(this);

        return transformFactory;
    }

    private TransformFactory<InputMetadataSelector> createSelectorFactory() {
        TransformFactory<InputMetadataSelector> selectorFactory = TransformFactory
                .createTransformFactory(InputMetadataSelector.class);

        selectorFactory.setTransform(parameters.selectorCode);
        selectorFactory.setTransformClass(parameters.selectorClass);
        selectorFactory.setTransformUrl(parameters.selectorUrl);
        selectorFactory.setCharset(parameters.charset);
        selectorFactory.setComponent(this);

        return selectorFactory;
    }

    private TransformFactory<InputRecordTransform> createInputRecordTransformFactory() {
        // Uses a descriptor rather than a class, so CTL2 code can be compiled or interpreted into
        // an InputRecordTransform. CTL1 code is rejected by the descriptor.
        TransformFactory<InputRecordTransform> transformFactory = TransformFactory
                .createTransformFactory(InputRecordTransformDescriptor.newInstance());

        transformFactory.setTransform(parameters.transformCode);
        transformFactory.setTransformClass(parameters.transformClass);
        transformFactory.setTransformUrl(parameters.transformUrl);
        transformFactory.setCharset(parameters.charset);
        transformFactory.setComponent(this);
        transformFactory.setInMetadata(getInputMetadataArray(parameters.inputMetadata));
        transformFactory.setOutMetadata(getOutMetadata());

        return transformFactory;
    }

    /**
     * Resolves the newline separated names against the graph and ignores any ':' token values.
     * Null or empty spec returns the output metadata array. Unknown names become EMPTY_METADATA
     * instead of failing, so positions still match the list: "a\nmissing:x" gives [metadata of a,
     * EMPTY_METADATA].
     */
    private DataRecordMetadata[] getInputMetadataArray(String inputMetadataSpec) {
        if (StringUtils.isEmpty(inputMetadataSpec)) {
            log.info("Unable to retrieve input metadata from config - using output metadata to parse input");
            return getOutMetadataArray();
        }
        // Index 0 of the result holds the names. The initial tokens at index 1 are not used here.
        String[] mdNames = parseMetadataList(inputMetadataSpec)[0].toArray(new String[0]);

        // Get graph object to retrieve metadata structures.
        TransformationGraph graph = getGraph();

        // Fetch actual metadata descriptions for the given names.
        DataRecordMetadata[] metadata = new DataRecordMetadata[mdNames.length];

        for (int idx = 0; idx < mdNames.length; ++idx) {
            metadata[idx] = graph.getDataRecordMetadata(mdNames[idx]);
            if (metadata[idx] == null) {
                log.debug("Unrecognized input metadata name: '" + mdNames[idx] + "'");
                metadata[idx] = EMPTY_METADATA;
            }
        }
        return metadata;
    }

    /**
     * Initialize the {@link ComplexDataParser} object.
     */
    private void configureParser() {
        // Create the parser object.
        TextParserConfiguration parserCfg = new TextParserConfiguration();

        // No single record metadata is set; the parser gets the whole input and output metadata
        // arrays in its constructor.
        parserCfg.setMetadata(null);
        parserCfg.setCharset(parameters.charset);
        parserCfg.setVerbose(parameters.verbose);
        parserCfg.setTreatMultipleDelimitersAsOne(parameters.treatMultipleDelimitersAsOne);
        // Quoting is overridden only when quotedStrings was given explicitly, even if its value is
        // false.
        if (!defaultQuoting) {
            parserCfg.setQuotedStringsOverride(true);
            parserCfg.setQuotedStrings(parameters.quotedStrings);
            parserCfg.setQuoteChar(parameters.quoteCharacter);
        }
        parserCfg.setSkipLeadingBlanks(parameters.skipLeadingBlanks);
        parserCfg.setSkipTrailingBlanks(parameters.skipTrailingBlanks);
        parserCfg.setTrim(parameters.trim);
        parserCfg.setPolicyType(policyType);

        // Needs inputProcessor already initialized and policyType resolved, which init() ensures
        // by the order of its calls.
        parser = new ComplexDataParser(parserCfg, inputMetadataArray, outputMetadataArray, inputProcessor);
        parser.setExceptionHandler(ParserExceptionHandlerFactory.getHandler(policyType));
    }

    private void initMultiFileReader() throws ComponentNotReadyException {

        TransformationGraph graph = getGraph();

        // Without a graph, no context URL is passed for resolving relative file URLs.
        multiFileReader = new MultiFileReader(parser, graph != null ? graph.getRuntimeContext().getContextURL() : null,
                parameters.fileURL);
        multiFileReader.setLogger(log);

        multiFileReader.setSkip(parameters.skipRows);
        multiFileReader.setSkipSourceRows(parameters.skipSourceRows);
        multiFileReader.setNumSourceRecords(parameters.numSourceRecords);
        multiFileReader.setNumRecords(parameters.numRecords);

        multiFileReader.setIncrementalFile(parameters.incrementalFile);
        multiFileReader.setIncrementalKey(parameters.incrementalKey);

        // Set input port in case the 'fileURL' specifies the port, too.
        multiFileReader.setInputPort(getInputPort(0));

        multiFileReader.setCharset(parameters.charset);

        // Initialize property reference resolver to resolve parameters from file URL.
        multiFileReader.setPropertyRefResolver(new PropertyRefResolver(graph.getGraphProperties()));

        multiFileReader.setDictionary(graph.getDictionary());

        multiFileReader.init(null);
    }

    /**
     * Return type for this component.
     */
    @Override
    public String getType() {
        return COMPONENT_TYPE;
    }

    @Override
    public Result execute() throws Exception {
        try {
            // Reads until the reader returns null or runIt turns false. Each record goes to the
            // port whose index the parser reports as the last output metadata used, so output
            // ports and output metadata must share the same order.
            while (runIt) {
                try {
                    DataRecord record = multiFileReader.getNext();
                    if (record != null) {
                        outputPorts[parser.getLastOutputMetadataIndex()].writeRecord(record);
                    } else {
                        break;
                    }
                } catch (BadDataFormatException bdfe) {
                    // STRICT ends the run on the first bad record. Other policies log it and count
                    // it against maxErrorCount.
                    if (policyType == PolicyType.STRICT)
                        throw bdfe;
                    log.info(ExceptionUtils.getMessage(bdfe));
                    // maxErrorCount -1 means no limit. Otherwise the run ends with ERROR once the
                    // count goes one past it: with maxErrorCount 2, the third bad record stops it.
                    if (++errorCount > parameters.maxErrorCount && parameters.maxErrorCount != -1) {
                        log.error("DataParser (" + getName() + "): Max error count exceeded.");
                        return Result.ERROR;
                    }
                }
                // Gives other threads a chance to run between records.
                SynchronizeUtils.cloverYield();

            } // while
        } catch (Exception exc) {
            throw exc;
        } finally {
            // EOF is sent on every exit, including the exception path and the max error count
            // return.
            broadcastEOF();
        }

        // An exit with runIt false counts as aborted. End of input leaves runIt true.
        return runIt ? Result.FINISHED_OK : Result.ABORTED;
    }

    @Override
    public void preExecute() throws ComponentNotReadyException {
        super.preExecute();
        multiFileReader.preExecute();
        inputProcessor.preExecute();
        // Reset on each run, so maxErrorCount applies to each execution separately.
        errorCount = 0;
    }

    @Override
    public void postExecute() throws ComponentNotReadyException {
        super.postExecute();
        multiFileReader.postExecute();
        inputProcessor.postExecute();
    }

    @Override
    public synchronized void free() {
        // Each resource is freed only if it was created. An IOException from the reader is logged,
        // so the input processor is still freed.
        super.free();
        if (multiFileReader != null) {
            try {
                multiFileReader.free();
            } catch (IOException ioe) {
                log.error("Failed to release resources in orderly manner", ioe);
            }
        }
        if (inputProcessor != null) {
            inputProcessor.free();
        }
    }

    /**
     * Component factory method; it creates the component (based on parsed XML attributes) and sets all its
     * initialization parameters.
     * 
     * @param graph
     *            graph the component belongs to
     * @param xmlElem
     *            XML element of the component
     * @return the created component
     * @throws Exception
     */
    public static Node fromXML(TransformationGraph graph, Element xmlElem) throws Exception {
        // Overriding the quoting depends on whether the attribute is present, not on its value:
        // quotedStrings="false" still replaces the parser's default quoting.
        ComplexDataReader multiformReader = new ComplexDataReader(getParamsFromXml(graph, xmlElem));

        ComponentXMLAttributes xmlAttrs = new ComponentXMLAttributes(xmlElem, graph);
        if (xmlAttrs.exists(QUOTED_STRINGS_ATTRIBUTE)) {
            multiformReader.defaultQuoting = false;
        }

        return multiformReader;
    }

    /**
     * Check configuration for correctness and completeness.
     * 
     * @param status
     * @return
     */
    @Override
    public ConfigurationStatus checkConfig(ConfigurationStatus status) {
        super.checkConfig(status);

        // Allows zero or one input port (used when fileURL reads from a port) and at least one
        // output port. With wrong ports, the remaining checks are skipped.
        if (!checkInputPorts(status, 0, 1)
                || !checkOutputPorts(status, 1, Integer.MAX_VALUE)) {
            return status;
        }

        TransformFactory<InputProcessor> processorFactory = createInputProcessorFactory();

        // Same precedence as init(): a specified input processor means selector and transformation
        // are not checked.
        if (processorFactory.isTransformSpecified()) {
            processorFactory.checkConfig(status);
        } else {
            // Check the selector specification.
            createSelectorFactory().checkConfig(status);

            // Check the transformation specification if present.
            createInputRecordTransformFactory().checkConfig(status);
        }
        return status;
    }

    /**
     * Use xml* parameters to create InitParameters object.
     * 
     * @param graph
     * @param xmlElem
     * @return
     * @throws Exception
     */
    protected static InitParameters getParamsFromXml(TransformationGraph graph, Element xmlElem) throws Exception {
        InitParameters p = new InitParameters();
        ComponentXMLAttributes xmlParams = new ComponentXMLAttributes(xmlElem, graph);

        p.id = xmlParams.getString("id");

        // Parameters related to input data source.
        p.fileURL = xmlParams.getStringEx(FILE_URL_ATTRIBUTE, "", RefResFlag.SPEC_CHARACTERS_OFF);
        p.dataPolicy = xmlParams.getString(DATA_POLICY_ATTRIBUTE, null);
        p.skipRows = xmlParams.getInteger(SKIP_ROWS_ATTRIBUTE, 0);
        p.numRecords = xmlParams.getInteger(NUM_RECORDS_ATTRIBUTE, 0);

        // Parameters related to the metadata selector.
        p.selectorClass = xmlParams.getString(SELECTOR_CLASS_ATTRIBUTE, null);
        p.selectorUrl = xmlParams.getStringEx(SELECTOR_URL_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF);
        p.selectorCode = xmlParams.getString(SELECTOR_CODE_ATTRIBUTE, null);

        // When no selector is specified, use 'prefix' selector as default.
        if (StringUtils.isEmpty(p.selectorClass) && StringUtils.isEmpty(p.selectorUrl)
                && StringUtils.isEmpty(p.selectorCode))
            p.selectorClass = DEFAULT_SELECTOR_CLASS;

        // Parameters related to record transformations.
        p.transformClass = xmlParams.getString(TRANSFORM_CLASS_ATTRIBUTE, null);
        p.transformUrl = xmlParams.getStringEx(TRANSFORM_URL_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF);
        p.transformCode = xmlParams.getStringEx(TRANSFORM_CODE_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF);

        // Parameters related to unified input processor.
        p.inputProcessorClass = xmlParams.getString(INPUT_PROCESSOR_CLASS_ATTRIBUTE, null);
        p.inputProcessorUrl = xmlParams.getStringEx(INPUT_PROCESSOR_URL_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF);
        p.inputProcessorCode = xmlParams.getString(INPUT_PROCESSOR_CODE_ATTRIBUTE, null);

        p.charset = xmlParams.getString(CHARSET_ATTRIBUTE, null);

        p.verbose = xmlParams.getBoolean(VERBOSE_ATTRIBUTE, false);
        // Defaults to strict, so a bad record fails the run unless another policy is set.
        p.dataPolicy = xmlParams.getString(DATA_POLICY_ATTRIBUTE, "strict");
        p.skipLeadingBlanks = xmlParams.getBoolean(SKIP_LEADING_BLANKS_ATTRIBUTE, false);
        p.skipTrailingBlanks = xmlParams.getBoolean(SKIP_TRAILING_BLANKS_ATTRIBUTE, false);
        p.trim = xmlParams.getBoolean(TRIM_ATTRIBUTE, false);
        p.skipRows = xmlParams.getInteger(SKIP_ROWS_ATTRIBUTE, 0);
        p.numRecords = xmlParams.getInteger(NUM_RECORDS_ATTRIBUTE, 0);

        p.skipSourceRows = xmlParams.getInteger(SKIP_SOURCE_ROWS_ATTRIBUTE, 0);
        p.numSourceRecords = xmlParams.getInteger(NUM_SOURCE_RECORDS_ATTRIBUTE, 0);
        // Default -1 means execute() never stops because of error count.
        p.maxErrorCount = xmlParams.getInteger(MAX_ERROR_COUNT_ATTRIBUTE, -1);
        p.quotedStrings = xmlParams.getBoolean(QUOTED_STRINGS_ATTRIBUTE, false);
        p.quoteCharacter = QuotingDecoder.quoteCharFromString(xmlParams.getString(QUOTE_CHARACTER_ATTRIBUTE, null));
        p.treatMultipleDelimitersAsOne = xmlParams.getBoolean(TREAT_MULTIPLE_DELIMITERS_ATTRIBUTE, false);

        p.incrementalFile = xmlParams.getString(INCREMENTAL_FILE_ATTRIBUTE, null);
        p.incrementalKey = xmlParams.getString(INCREMENTAL_KEY_ATTRIBUTE, null);
        p.firstRecordMetadata = xmlParams.getInteger(FIRST_RECORD_METADATA_ATTRIBUTE, Integer.MAX_VALUE);
        p.inputMetadata = xmlParams.getString(INPUT_METADATA_ATTRIBUTE, null);

        // Parsed with java.util.Properties syntax, one key=value per line. If the attribute is
        // absent, processorProperties stays null and is passed as null to the input processor's
        // init.
        String selProps = xmlParams.getStringEx(SELECTOR_PROPERTIES_ATTRIBUTE, null, RefResFlag.ALL_OFF);
        if (selProps != null) {
            p.processorProperties = new Properties();
            p.processorProperties.load(new StringReader(selProps));
        }
        return p;
    }

    /**
     * This method parses the metadata list as used within this component. The list contains metadata names, one per
     * line, and initial values for output port tokens. The initial values are separated from the names by colon
     * (":").
     * 
     * @param metadataList
     *            list of metadata names and their token values
     * @return two lists: metadata names and their initial token values
     */
    public static List<String>[] parseMetadataList(String metadataList) {
        // Splits on newlines, trimming whitespace only around each line break; limit -1 keeps
        // trailing empty entries, so "a\n" gives names ["a", ""]. Leading spaces of the first line
        // stay. Only the first colon splits: "b:x:y" gives name "b" and token "x:y". A line
        // without a colon gets token "". Both lists have the same length and order. A null list
        // throws NullPointerException.
        ArrayList<String> inputMetadataNames = new ArrayList<String>();
        ArrayList<String> inputMetadataInitTokens = new ArrayList<String>();

        // Produce list of output port tokens as well as list of their initial values.
        for (String mdName : metadataList.split("\\s*\n\\s*", -1)) {
            int tokenValPos = mdName.indexOf(STATE_TAG_SEPARATOR);
            if (tokenValPos == -1) {
                inputMetadataNames.add(mdName);
                inputMetadataInitTokens.add("");
            } else {
                inputMetadataNames.add(mdName.substring(0, tokenValPos));
                inputMetadataInitTokens.add(mdName.substring(tokenValPos + 1));
            }
        }
        // Java does not allow creating generic arrays, hence the raw List array.
        @SuppressWarnings("unchecked")
        List<String>[] retVal = new List[2];
        retVal[0] = inputMetadataNames;
        retVal[1] = inputMetadataInitTokens;
        return retVal;
    }

    /**
     * Value holder filled by getParamsFromXml and read by the component; no field is validated
     * here.
     */
    protected static class InitParameters implements Cloneable {
        /**
         * Index of the first record metadata. Default is Integer.MAX_VALUE.
         */
        public int firstRecordMetadata;
        public int maxErrorCount; // Maximal number of error rows
        public String incrementalFile;
        public String incrementalKey;

        // Parameters related to unified input processor. If the input processor is specified, the parameters related
        // to input record transformation and selection are ignored.
        public String inputProcessorUrl;
        public String inputProcessorClass;
        public String inputProcessorCode;

        // Parameters related to metadata selector. If none of them is set, a default implementation is used.
        public String selectorUrl;
        public String selectorCode;
        public String selectorClass;

        // Parameters related to record transformation.
        public String transformClass;
        public String transformUrl;
        public String transformCode;

        // Indicates whether the input lines shall be preprocessed to remove leading blanks.
        public Boolean skipLeadingBlanks;
        // Indicates whether the input lines shall be preprocessed to remove trailing blanks.
        public Boolean skipTrailingBlanks;
        // Indicates whether the input lines shall be preprocessed to remove leading & trailing blanks.
        public Boolean trim;

        public String id;
        public String fileURL;
        public String charset;
        public String dataPolicy;
        public int skipRows;
        public int numRecords;
        public int skipSourceRows;
        public int numSourceRecords;
        public boolean quotedStrings;
        public Character quoteCharacter;
        public boolean treatMultipleDelimitersAsOne;
        public boolean verbose;
        public Properties processorProperties;
        /*
         * Newline separated list of metadata names, each optionally followed by ':' and an initial token value.
         */
        public String inputMetadata;

    }
}
