package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.jetel.data.parser.ICharByteInputReader;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Interface used as a wrapper for all possible implementations of metadata selectors. At each step the selector chooses
 * index of metadata used for the particular input record.
 * 
 * The selector can be specified in ComplexDataReader by a class name, URL or code.
 */
public interface InputMetadataSelector {

    /**
     * Allows initialization of the component. Gets list of metadata to be parsed in this component.
     * 
     * @param parameters
     * @param inputMetadata
     * @throws ComponentNotReadyException
     */
    public abstract void init(Properties parameters, DataRecordMetadata[] inputMetadata)
            throws ComponentNotReadyException;

    /**
     * If true the parser needs access to character input function.
     * 
     * @return
     */
    public abstract boolean needCharInput();

    /**
     * If true the parser needs access to byte input function.
     * 
     * @return
     */
    public abstract boolean needByteInput();

    /**
     * Sets input reader that allows fetching next character and next byte from the input.
     * 
     * @param inputReader
     */
    public abstract void setInputReader(ICharByteInputReader inputReader);

    /**
     * Looks at the input data and decides about data record format to apply in order to parse the input.
     * 
     * @param previous
     *            number of previously selected state.
     * @return number of the selected state.
     */
    public abstract int select(int previous);

    /**
     * Allows to perform actions before processing.
     */
    public abstract void preExecute();

    /**
     * Allows to perform actions after processing.
     */
    public abstract void postExecute();

    /**
     * Allows to release acquired resources.
     */
    public abstract void free();
}
