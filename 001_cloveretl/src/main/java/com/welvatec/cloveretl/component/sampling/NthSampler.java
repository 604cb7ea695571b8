/*
 * Keeps every period-th record, counting from an offset that resetSampler sets.
 */
package com.welvatec.cloveretl.component.sampling;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;

public class NthSampler extends AbstractSampler {
	
	private long period;
	private int count = 0;
	private long next = 0;
	
	public NthSampler(double rate) {
		super(rate);
	}
	
	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		// For example, rate 0.3 gives round(3.33) = 3, so every third record is kept. init must
		// run before resetSampler, which depends on the period.
		this.period = Math.round(1/percentage);
	}
	
	public NthSampler(double rate, long seed) {
		super(rate, seed);
	}

	@Override
	public boolean isValid(DataRecord record) throws TransformException {
		boolean chosen = false;
		
		if (count++ == next) {
			chosen = true;
			next += period;
		}
		
		return chosen;
	}
	
	@Override
	public void resetSampler() throws ComponentNotReadyException {
		super.resetSampler();
		this.count = 0;
    	int limit = (int)(this.period - 1);
    	// The offset is drawn below period - 1; with period 1 the limit is 0, the offset is 0 and
    	// every record is kept. With rate 0.25, the period is 4 and the offset is 0, 1 or 2.
    	this.next = (limit == 0)? 0 : random.nextInt(limit);
	}

}
