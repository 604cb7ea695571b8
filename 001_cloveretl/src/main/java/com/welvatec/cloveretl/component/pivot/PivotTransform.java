/*
 * Denormalize contract for pivoting. Per input record, the implementation picks the output field
 * index and the value to place there. The OnError variants receive the failure and may supply a
 * replacement index or value, or throw.
 */
package com.welvatec.cloveretl.component.pivot;

import org.jetel.component.denormalize.RecordDenormalize;
import org.jetel.data.DataRecord;
import org.jetel.exception.TransformException;

public interface PivotTransform extends RecordDenormalize {

	int getOutputFieldIndex(DataRecord inRecord, int recNo) throws TransformException;

	Object getOutputFieldValue(DataRecord inRecord, int recNo) throws TransformException;

	int getOutputFieldIndexOnError(Exception exception, DataRecord dataRecord, int recNo) throws TransformException;

	Object getOutputFieldValueOnError(Exception exception, DataRecord dataRecord, int recNo) throws TransformException;

}
