/*
 * Tells the transform factory how to build an InputRecordTransform from each kind of source. Java
 * classes are checked against the interface class, and compiled CTL2 uses CTLInputRecordTransform
 * as its base class. Interpreted CTL2 gets a CTLInputRecordTransformAdapter wrapping the executor.
 */
package com.welvatec.cloveretl.component.complexdatareader;

import org.apache.log4j.Logger;
import org.jetel.component.TransformDescriptor;
import org.jetel.ctl.CTLAbstractTransform;
import org.jetel.ctl.TransformLangExecutor;

/**
 * This class allows generic instantiation of transform factory for input record transformations.
 */
public class InputRecordTransformDescriptor implements TransformDescriptor<InputRecordTransform> {

    /**
     * Instances come only through this method, since the constructor is private.
     */
    public static InputRecordTransformDescriptor newInstance() {
        return new InputRecordTransformDescriptor();
    }

    private InputRecordTransformDescriptor() {
    }

    @Override
    public Class<InputRecordTransform> getTransformClass() {
        return InputRecordTransform.class;
    }

    @Override
    public InputRecordTransform createCTL1Transform(String code, Logger logger) {
        // CTL1 code always fails here with UnsupportedOperationException, so a CTL1 transform
        // cannot be used.
        throw new UnsupportedOperationException("Deprecated CTL1 is not supported in InputRecordTransform.");
    }

    @Override
    public Class<? extends CTLAbstractTransform> getCompiledCTL2TransformClass() {
        return CTLInputRecordTransform.class;
    }

    @Override
    public InputRecordTransform createInterpretedCTL2Transform(TransformLangExecutor executor, Logger logger) {
        return new CTLInputRecordTransformAdapter(executor, logger);
    }

}
