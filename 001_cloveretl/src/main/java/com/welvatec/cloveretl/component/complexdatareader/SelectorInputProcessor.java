package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.data.parser.ICharByteInputReader;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * This class is used to process the input if no transformation is specified. In such case, each parsed data record is
 * sent to the output port of the same index.
 */
public class SelectorInputProcessor implements InputProcessor {

    private InputMetadataSelector selector;

    public SelectorInputProcessor(InputMetadataSelector selector) {
        this.selector = selector;
    }

    @Override
    public void init(Properties parameters, DataRecordMetadata inputMetadata[], DataRecordMetadata outputMetadata[])
            throws ComponentNotReadyException {
        selector.init(parameters, inputMetadata);
    }

    @Override
    public boolean needCharInput() {
        return selector.needCharInput();
    }

    @Override
    public boolean needByteInput() {
        return selector.needByteInput();
    }

    @Override
    public int initialState(DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {

        // The selector picks the first state, with -1 as previous because no state exists yet.
        return selector.select(-1);
    }

    @Override
    public int nextState(int currentStateIdx, DataRecord[] inputRecords, DataRecord[] outputRecords) {

        // State selection is left entirely to the selector.
        return selector.select(currentStateIdx);
    }

    /**
     * At most one output per state. When previous is positive, METADATA_NONE ends output for this
     * state. Otherwise the parsed record is copied to the output of the same index, which is returned.
     */
    @Override
    public int nextOutput(int currentStateIdx, int previous, DataRecord[] inputRecords,
            DataRecord[] outputRecords) throws TransformException {

        // Only one output from the processor.
        if (previous > 0) {
            return ComplexDataParser.METADATA_NONE;
        } else {
            outputRecords[currentStateIdx].copyFrom(inputRecords[currentStateIdx]);
            return currentStateIdx;
        }
    }

    @Override
    public int finalState(int currentStateIdx, DataRecord[] inputRecords, DataRecord[] outputRecords)
            throws TransformException {

        // The value nextOutput also uses to end output; this processor has no final state.
        return ComplexDataParser.METADATA_NONE;
    }

    @Override
    public void preExecute() throws ComponentNotReadyException {
        selector.preExecute();
    }

    @Override
    public void postExecute() throws ComponentNotReadyException {
        selector.postExecute();
    }

    @Override
    public void free() {
        selector.free();
    }

    @Override
    public void setInputReader(ICharByteInputReader inputReader) {
        selector.setInputReader(inputReader);
    }
}
