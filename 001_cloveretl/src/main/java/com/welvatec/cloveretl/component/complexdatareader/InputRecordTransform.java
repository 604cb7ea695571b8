package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.jetel.component.Transform;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Transformation interface used as a wrapper for all implementations of input transformation. The transformation allows
 * to apply complex logic to parse the input data. The selection of next input to be parsed is based on information
 * returned by the transformation.
 * 
 * The transformation can be specified in ComplexDataReader by a class name, URL or CTL code.
 */
public interface InputRecordTransform extends Transform {

    /**
     * Names of the CTL functions backing the four steps below. When initialState or nextState
     * returns Integer.MAX_VALUE, CompoundInputProcessor falls back to the metadata selector.
     */
    public final static String INITIAL_STATE_FUNCTION_NAME = "initialState";

    public final static String TRANSITION_FUNCTION_NAME = "nextState";

    public final static String OUTPUT_FUNCTION_NAME = "nextOutput";

    public final static String FINAL_STATE_FUNCTION_NAME = "finalState";
    public final static String LAST_RECORD_INDEX_PARAM_NAME = "lastRecordIdx";
    public final static String SEQ_PARAM_NAME = "seq";

    /**
     * Initializes transformation.
     * 
     * @param properties
     *            transformation properties
     * @param inputMetadata
     *            array of metadata to be used in input parsing
     * @param outputMetadata
     *            array of output record structures
     * @return
     * @throws ComponentNotReadyException
     */
    public abstract boolean init(Properties properties, DataRecordMetadata[] inputMetadata,
            DataRecordMetadata[] outputMetadata) throws ComponentNotReadyException;

    /**
     * Method called at begin of processing to determine the initial state.
     * 
     * @param inputRecords
     *            array of records parsed from the input data
     * @param outputRecords
     *            array of records that will be used to fill output of the component
     * @return
     * @throws TransformException
     */
    public abstract int initialState(DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException;

    /**
     * Method used to select new state.
     * 
     * @param currentState
     *            previous state
     * @param inputRecords
     *            parsed input records
     * @param outputRecords
     *            records used to fill output of the component
     * @return
     */
    public abstract int nextState(int currentState, DataRecord[] inputRecords, DataRecord[] outputRecords)
            throws TransformException;

    /**
     * The method is called after transition to new state to sequentially fill output ports.
     * 
     * @param currentState
     *            currently selected state
     * @param currentOutput
     *            last returned output port
     * @param inputRecords
     *            parsed records
     * @param outputRecords
     *            output records
     * @return next output port
     * @throws TransformException
     */
    public abstract int nextOutput(int currentState, int currentOutput, DataRecord[] inputRecords,
            DataRecord[] outputRecords) throws TransformException;

    /**
     * The method is called at the end of processing.
     * 
     * @param currentState
     *            last currentState
     * @param inputRecords
     *            input records
     * @param outputRecords
     *            output records
     * @return final state
     * @throws TransformException
     */
    public abstract int finalState(int currentState, DataRecord[] inputRecords, DataRecord[] outputRecords)
            throws TransformException;

}
