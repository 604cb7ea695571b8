package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.data.parser.ICharByteInputReader;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * This interface encapsulates all functionality of ComplexDataReader related to processing of input records. Current
 * states are represented by indexes of metadata used to parse the respective input.
 * 
 * At the time of startup, the processor is initialized with input and output metadata. The methods 'needCharInput' and
 * 'needByteInput' tell which types of input the processor needs. The initialState method determines the initial
 * processor state, nextState the following ones, and nextOutput which output record is produced next.
 */
public interface InputProcessor {

    /**
     * Called once from ComplexDataReader.init(), before preExecute. Properties may be null when no
     * selector properties were configured.
     */
    public abstract void init(Properties properties, DataRecordMetadata[] inMetadata, DataRecordMetadata[] outMetadata)
            throws ComponentNotReadyException;

    public abstract void setInputReader(ICharByteInputReader charByteReader);

    public abstract boolean needCharInput();

    public abstract boolean needByteInput();

    /**
     * Returns the index of the input metadata to parse first. SelectorInputProcessor asks its
     * selector.
     */
    public abstract int initialState(DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException;

    /**
     * currentState is the index of the state just completed; the result is the state to parse next.
     */
    public abstract int nextState(int currentState, DataRecord[] inputRecords, DataRecord[] outputRecords)
            throws TransformException;

    /**
     * currentState is the current state and currentOutput the output returned by the previous call. The
     * implementations return ComplexDataParser.METADATA_NONE when no further output follows.
     */
    public abstract int nextOutput(int currentState, int currentOutput, DataRecord inputRecords[],
            DataRecord outputRecords[]) throws TransformException;

    public abstract int finalState(int currentState, DataRecord inputRecords[], DataRecord outputRecords[])
            throws TransformException;

    public abstract void preExecute() throws ComponentNotReadyException;

    public abstract void postExecute() throws ComponentNotReadyException;

    public abstract void free();

}
