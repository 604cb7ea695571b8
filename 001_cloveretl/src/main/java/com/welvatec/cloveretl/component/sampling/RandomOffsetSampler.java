package com.welvatec.cloveretl.component.sampling;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;

/**
 * Simple filter which accepts every n-th record from data pipe,
 * where n = "1 / sampling rate". Beginning point will be offset by 
 * random amount, where this amount is less than n.
 */
public class RandomOffsetSampler extends AbstractSampler {
	
	private long period;
	private int count = 0;
	private long target = 0;
	
	public RandomOffsetSampler(double rate) {
		super(rate);
	}
	
	public RandomOffsetSampler(double rate, long seed) {
		super(rate, seed);
	}

	@Override
	public boolean isValid(DataRecord record) throws TransformException {
		// The current record is tested against the old target first, so a restart only moves later
		// records.
		boolean chosen = count++ == target;

        if (isRestarting()) {
        	// nextInt(limit) gives an offset of 0 to period-2. For rate 0.25, period is 4 and the
        	// offset is 0..2. A period of 1 always keeps target 0.
        	int limit = (int)(this.period - 1);
        	this.target = (limit == 0)? 0 : random.nextInt(limit);
        	count = 0;
        	setRestarting(false);
        } else if (chosen) {
			target += period;
		}
		
		return chosen;
	}
	
	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		// Rounded period, e.g. rate 0.3 gives round(3.33) = 3.
		this.period = Math.round(1/percentage);
	}
	
	@Override
	public void resetSampler() throws ComponentNotReadyException {
		super.resetSampler();
		count = 0;
    	int limit = (int)(this.period - 1);
    	this.target = (limit == 0)? 0 : random.nextInt(limit);
	}
	
}
