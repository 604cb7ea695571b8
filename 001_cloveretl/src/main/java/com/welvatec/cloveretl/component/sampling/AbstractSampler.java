/*
 * Shared base of record samplers, whose subclasses decide in isValid whether to keep a record
 * using the rate and the random generator held here. A fixed seed makes the random sequence
 * repeatable. The restarting flag lets a caller signal a new pass; resetSampler clears it, and
 * subclasses may clear it in isValid. prepare and init are empty hooks, which subclasses override
 * to derive state from the rate.
 */
package com.welvatec.cloveretl.component.sampling;

import java.util.Random;

import org.jetel.component.RecordFilter;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.graph.TransformationGraph;

/**
 * Helper class to manage setting, getting and resetting seed, adjusting
 * sampling rate, etc.
 * Also has ability to pass TransformationGraph into filtering class.
 * 
 */
public abstract class AbstractSampler implements RecordFilter {
	
	private TransformationGraph graph;
	/**
	 * The fraction of records to keep, from 0 to 1. Subclasses either compare it with nextDouble
	 * values or invert it into a period.
	 */
	protected double percentage;
	protected Random random;
    protected boolean restarting;
	
	public AbstractSampler(double rate) {
		this.percentage = rate;
		random = new Random();
	}
	
	public AbstractSampler(double rate, long seed) {
		this.percentage = rate;		
		this.random = new Random(seed);
	}
	
	@Override
	public abstract boolean isValid(DataRecord record) throws TransformException;
	
	public void resetSampler() throws ComponentNotReadyException {
		this.restarting = false;
	}
	
	public void prepare() throws ComponentNotReadyException {}
	
	public void init() throws ComponentNotReadyException {}
	
	public void setGraph(TransformationGraph graph) {
		this.graph = graph;
	}
	
	public void setSeed(long seed) {
		this.random.setSeed(seed);
	}
	
	public void setRate(double rate) {
		this.percentage = rate;
	}
	
	public double getRate() {
		return percentage;
	}
	
	public TransformationGraph getGraph() {
		return graph;
	}
	
	public boolean isRestarting() {
		return restarting;
	}
	
	public void setRestarting(boolean value) {
		this.restarting = value;
	}

}
