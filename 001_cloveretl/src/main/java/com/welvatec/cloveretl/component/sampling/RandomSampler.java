/*
 * Keeps each record independently with probability equal to the rate; at rate 0.1 that is about 10
 * of 100 records.
 */
package com.welvatec.cloveretl.component.sampling;

import org.jetel.data.DataRecord;
import org.jetel.exception.TransformException;

public class RandomSampler extends AbstractSampler {

	public RandomSampler(double rate) {
		super(rate);
	}
	
	public RandomSampler(double rate, long seed) {
		super(rate, seed);
	}
	
	@Override
	public boolean isValid(DataRecord record) throws TransformException {
		return random.nextDouble() < percentage;
	}

}
