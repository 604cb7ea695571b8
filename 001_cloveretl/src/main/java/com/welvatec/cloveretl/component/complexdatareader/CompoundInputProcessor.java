/*
 * Combines a metadata selector and an input record transformation into one input processor. The
 * transform decides states, outputs and the final state, but whenever its initialState or
 * nextState returns Integer.MAX_VALUE, the selector picks the state instead. The kinds of input
 * needed and the input reader are taken from the selector alone. Lifecycle calls go to both parts,
 * selector first.
 */
package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.data.parser.ICharByteInputReader;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * This class allows to use distinct components for generation of parsed records and for transformation of them.
 */
public class CompoundInputProcessor implements InputProcessor {

    private InputMetadataSelector selector;
    private InputRecordTransform transform;

    public CompoundInputProcessor(InputMetadataSelector selector, InputRecordTransform transform) {
        this.selector = selector;
        this.transform = transform;
    }

    @Override
    public void init(Properties parameters, DataRecordMetadata inputMetadata[], DataRecordMetadata outputMetadata[])
            throws ComponentNotReadyException {
        // Both parts receive the same properties and input metadata; only the transform is given
        // the output metadata.
        selector.init(parameters, inputMetadata);
        transform.init(parameters, inputMetadata, outputMetadata);
    }

    @Override
    public boolean needCharInput() {
        // Input needs come from the selector alone; the transform is never asked.
        return selector.needCharInput();
    }

    @Override
    public boolean needByteInput() {
        return selector.needByteInput();
    }

    @Override
    public int initialState(DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
        int initialState = transform.initialState(inputRecords, outputRecords);
        // Integer.MAX_VALUE means the transform defers; for example, a transform returning it
        // makes select(-1) choose the first state, since no state has completed yet.
        if (initialState == Integer.MAX_VALUE) {
            // Delegate selection to the metadata selector.
            initialState = selector.select(-1);
        }
        return initialState;
    }

    @Override
    public int nextState(int completedState, DataRecord[] inputRecords, DataRecord[] outputRecords)
            throws TransformException {

        int nextState = transform.nextState(completedState, inputRecords, outputRecords);
        if (nextState == Integer.MAX_VALUE) {
            // This is the same deferral as at start, but here the selector gets the completed
            // state as its previous one.
            nextState = selector.select(completedState);
        }
        return nextState;
    }

    @Override
    public int nextOutput(int currentState, int currentOutput, DataRecord[] inputRecords,
            DataRecord[] outputRecords) throws TransformException {

        // Output choice belongs to the transform only; the selector is not consulted here or in
        // finalState.
        return transform.nextOutput(currentState, currentOutput, inputRecords, outputRecords);
    }

    @Override
    public int finalState(int completedState, DataRecord[] inputRecords, DataRecord[] outputRecords)
            throws TransformException {

        return transform.finalState(completedState, inputRecords, outputRecords);
    }

    @Override
    public void preExecute() throws ComponentNotReadyException {
        selector.preExecute();
        transform.preExecute();
    }

    @Override
    public void postExecute() throws ComponentNotReadyException {
        selector.postExecute();
        transform.postExecute();
    }

    @Override
    public void free() {
        selector.free();
        // as in TransformInputProcessor, free is mapped to the transform's finished()
        transform.finished();
    }

    @Override
    public void setInputReader(ICharByteInputReader inputReader) {
        // Only the selector reads the raw input, so the transform never receives the reader.
        selector.setInputReader(inputReader);
    }
}
