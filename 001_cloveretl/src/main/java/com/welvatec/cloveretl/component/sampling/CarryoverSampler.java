/*
 * Keeps each record with probability equal to the rate. A record that arrives while the restarting
 * flag is set is also kept if none has been chosen since the previous restart, and the flag is
 * then cleared.
 */
package com.welvatec.cloveretl.component.sampling;

import org.jetel.data.DataRecord;
import org.jetel.exception.TransformException;

public class CarryoverSampler extends AbstractSampler {
	
	private boolean chosenBefore;
	
	public CarryoverSampler(double rate) {
		super(rate);
	}
	
	public CarryoverSampler(double rate, long seed) {
		super(rate, seed);
	}

	@Override
	public boolean isValid(DataRecord record) throws TransformException {
		boolean chosen = false;
		double dice = random.nextDouble();
		
		if (dice < percentage || (isRestarting() && !chosenBefore)) {
			chosen = true;
			chosenBefore = true;
		}
		
		if (restarting) {
			setRestarting(false);
			chosenBefore = false;
		}
		
		return chosen;
	}

}
