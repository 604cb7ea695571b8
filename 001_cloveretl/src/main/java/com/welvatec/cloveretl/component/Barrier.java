package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.barrier.ChunkCollector;
import com.welvatec.cloveretl.component.barrier.ChunkContext;
import com.welvatec.cloveretl.component.barrier.ChunkPartitioner;
import com.welvatec.cloveretl.component.barrier.ChunkPartitionerType;
import com.welvatec.cloveretl.component.barrier.ChunkProcessor;
import com.welvatec.cloveretl.component.barrier.ChunkProcessorType;
import com.welvatec.cloveretl.component.barrier.SuccessEvaluator;
import com.welvatec.cloveretl.component.barrier.SuccessEvaluatorType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.component.RecordFilter;
import org.jetel.component.RecordFilterFactory;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.CloverWorker;
import org.jetel.graph.runtime.tracker.BasicComponentTokenTracker;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * Operation barrier.
 */
public class Barrier extends Node
{
   
   private static final Log LOG = LogFactory.getLog(Barrier.class);

   private static final String TYPE = "BARRIER";

	public static final String XML_SUCCESS_CONDITION_ATTRIBUTE = "successCondition";

	public static final String XML_CHUNK_PARTITIONER_ATTRIBUTE = "chunkPartitioner";

	public static final String XML_CHUNK_PROCESSOR_ATTRIBUTE = "chunkProcessor";

	public static final String XML_SUCCESS_EVALUATOR_ATTRIBUTE = "successEvaluator";

	private static final int OUTPUT_PORT_SUCCESS = 0;

	private static final int OUTPUT_PORT_ERROR = 1;

	private static final String DEFAULT_SUCCESS_CONDITION = "$status == \"FINISHED_OK\"";

	/**
	 * Success condition to be compiled in the transformation to be used on all
	 * records.
	 */
	private String successCondition;

	/**
	 * ID of a chunk partitioner to be used.
	 */
	private String chunkPartitionerId;

	/**
	 * Chunk-partitioning strategy.
	 */
	private ChunkPartitioner partitioner;

	/**
	 * ID of a chunk processor to be used.
	 */
	private String chunkProcessorId;

	/**
	 * Chunk-accumulating strategy.
	 */
	ChunkProcessor processor;

	/**
	 * ID of a success evaluator to be used.
	 */
	private String successEvaluatorId;

	/**
	 * Success-evaluating strategy.
	 */
	SuccessEvaluator evaluator;

	/**
	 * Successful output port (or null).
	 */
	private OutputPort successPort;

    /**
     * Error output port (or null).
     */
	private OutputPort errorPort;

	private PortWorker[] workers;

	private ThreadPoolExecutor executor;

	/**
	 * Futures of the submitted port workers. waitForWorkers removes each entry once that worker
	 * has finished.
	 */
	private List<Future<?>> futures;

	public Barrier(String id, TransformationGraph graph)
	{
		super(id, graph);
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public void init() throws ComponentNotReadyException
	{
		super.init();

        // A cached pool creates threads on demand, so every input port gets its own worker thread
        // at once. A fixed pool smaller than the port count would leave some ports unread while
        // others block.
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        futures = new ArrayList<Future<?>>();

       createComponents();
	}

	/**
	 * Also called from checkConfig, so it must be safe to run more than once; each call replaces
	 * every strategy and worker. The evaluator is built first, then the processor, then the
	 * partitioner, because each is handed to the next.
	 */
	private void createComponents() throws ComponentNotReadyException
	{
		successPort = getOutputPort(OUTPUT_PORT_SUCCESS);
		hasSuccessPort = successPort != null;

		errorPort = getOutputPort(OUTPUT_PORT_ERROR);
		hasErrorPort = errorPort != null;

		// An empty or missing ID falls back to the type's default. The same rule applies to the
		// processor and partitioner below.
		if (!StringUtils.isEmpty(successEvaluatorId))
		{
			evaluator = SuccessEvaluatorType.fromString(successEvaluatorId).createInstance();
		}
		else
		{
			evaluator = SuccessEvaluatorType.getDefault().createInstance();
		}

		if (!StringUtils.isEmpty(chunkProcessorId))
		{
			processor = ChunkProcessorType.fromString(chunkProcessorId).createInstance(
							getInPorts().size(), 
							new ContextAdapter(this),
							evaluator,
							new TokenAdapter(this)
					);
		}
		else
		{
			processor = ChunkProcessorType.getDefault().createInstance(
					getInPorts().size(), 
					new ContextAdapter(this), 
					evaluator,
					new TokenAdapter(this)
					);
		}

		if (!StringUtils.isEmpty(chunkPartitionerId))
		{
			partitioner = ChunkPartitionerType.fromString(chunkPartitionerId).createInstance(getInPorts().size(), processor);
		}
		else
		{
			partitioner = ChunkPartitionerType.getDefault().createInstance(getInPorts().size(), processor);
		}

		// Writes the default back into the field, so getSuccessCondition returns the default after
		// this point.
		if (StringUtils.isEmpty(successCondition))
		{
			successCondition = DEFAULT_SUCCESS_CONDITION;
		}

		// One worker per input port, filled in the order getInPorts returns them.
		workers = new PortWorker[getInPorts().size()];
		int i = 0;
		for(InputPort inPort: getInPorts())
		{
			workers[i++] = new PortWorker(this, "PortWorker " + inPort.getInputPortNumber(), inPort, partitioner, successCondition);
		}
	}

	@Override
	public void preExecute() throws ComponentNotReadyException
	{
		super.preExecute();
		// Clears the chunk state before each run so nothing carries over from a previous
		// execution.
		partitioner.reset();
		processor.reset();
	}

	@Override
	public Result execute() throws Exception
	{
		for (PortWorker w: workers)
		{
			futures.add(executor.submit(w));
		}

		// Blocks until every port worker has finished or one of them has thrown.
		waitForWorkers();

		// runIt is false when the component was asked to stop, so the run is reported as aborted
		// rather than successful.
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	/**
	 * Polls each pending future with a 1000 ms timeout. Finished ones are collected in done and
	 * removed only after the pass, because removing them inside the for-each loop would break
	 * iteration. The first worker failure is rethrown with its cause, and the remaining futures
	 * are no longer waited on.
	 */
	private void waitForWorkers() throws InterruptedException
	{
        List<Future<?>> done = new ArrayList<Future<?>>();

        while (!futures.isEmpty())
        {
            for (Future<?> f : futures)
            {
                try
                {
                    f.get(1000, TimeUnit.MILLISECONDS);
                    done.add(f);
                }
                catch (TimeoutException e)
                {
                    // not finished yet, keep polling
                }
                catch (ExecutionException e)
                {
                    throw new JetelRuntimeException(e.getCause());
                }
            }
            futures.removeAll(done);
        }
	}
   
	@Override
	public void postExecute() throws ComponentNotReadyException 
	{
        super.postExecute();
        // futures is still null if init never ran.
        if(futures != null) {
            futures.clear();
        }
	}

	@Override
	public synchronized void free() 
	{
		super.free();
		
		// processor is null if createComponents never completed.
		if (processor != null)
		{
			processor.close();
		}
		// The pool made by init ends with the component; workers still blocked are interrupted.
		if (executor != null)
		{
			executor.shutdownNow();
		}
	}

	private boolean hasSuccessPort;

	/**
	 * Returns null when no success port is connected, so callers must handle null. Each call
	 * builds a new, reset record from the port metadata.
	 */
	private DataRecord createSuccessRecord()
	{
		if (hasSuccessPort)
		{
			DataRecord r = DataRecordFactory.newRecord(successPort.getMetadata());
			r.init();
			r.reset();
			return r;
		}

		return null;
	}

    private boolean hasErrorPort;
	/**
	 * Same as createSuccessRecord, for the error port.
	 */
	private DataRecord createErrorRecord()
	{
		if (hasErrorPort)
		{
			DataRecord r = DataRecordFactory.newRecord(errorPort.getMetadata());
			r.init();
			r.reset();
			return r;
		}

		return null;
	}

	private void writeSuccessRecord(DataRecord record) throws InterruptedException
	{
		// The record must have been built from this port's metadata, as createSuccessRecord does;
		// the comparison is by identity.
		assert(hasSuccessPort && record.getMetadata() == successPort.getMetadata());

		try
		{
			successPort.writeRecord(record);
		}
		//possible blocking write is interrupted either by the waiting thread when interrupted by the component
		catch (InterruptedException e) {
			throw e;
		}
        catch (Exception e)
        {
            // Other potential causes are fatal.
            throw new JetelRuntimeException("data record cannot be written to success port", e);
        }
	}

	private void writeErrorRecord(DataRecord record) throws InterruptedException
	{
		assert(hasErrorPort && record.getMetadata() == errorPort.getMetadata());

		try
		{
			errorPort.writeRecord(record);
		}
		//possible blocking write is interrupted either by the waiting thread when interrupted by the component
		catch (InterruptedException e) {
		    throw e;
		}
		catch (Exception e)
		{
			// Other potential causes are fatal.
			throw new JetelRuntimeException("data record cannot be written to error port", e);
		}
	}

	/**
	 * Gets the success condition.
	 *
	 * The method does not ensure read thread safety.
	 *
	 * @return the successCondition
	 */
	public String getSuccessCondition()
	{
		return successCondition;
	}

	/**
	 * Sets the success condition.
	 *
	 * The method does not ensure read thread safety.
	 *
	 * @param successCondition the successCondition to set
	 */
	public void setSuccessCondition(String successCondition)
	{
		this.successCondition = successCondition;
	}

	/**
	 * Gets the chunk partitioner ID.
	 *
	 * The method does not ensure read thread safety.
	 *
	 * @return the chunkPartitionerId
	 */
	public String getChunkPartitionerId()
	{
		return chunkPartitionerId;
	}

	/**
	 * Sets the chunk partitioner ID.
	 *
	 * The method does not ensure read thread safety.
	 *
	 * @param chunkPartitionerId the chunkPartitionerId to set
	 */
	public void setChunkPartitionerId(String chunkPartitionerId)
	{
		this.chunkPartitionerId = chunkPartitionerId;
	}

	/**
	 * Gets the chunk processor ID.
	 *
	 * The method does not ensure read thread safety.
	 *
	 * @return the chunkProcessorId
	 */
	public String getChunkProcessorId()
	{
		return chunkProcessorId;
	}

	/**
	 * Sets the chunk processor ID.
	 *
	 * The method does not ensure read thread safety.
	 *
	 * @param chunkProcessorId the chunkProcessorId to set
	 */
	public void setChunkProcessorId(String chunkProcessorId)
	{
		this.chunkProcessorId = chunkProcessorId;
	}

	/**
	 * Gets the success evaluator ID.
	 *
	 * The method does not ensure read thread safety.
	 *
	 * @return the successEvaluatorId
	 */
	public String getSuccessEvaluatorId()
	{
		return successEvaluatorId;
	}

	/**
	 * Sets the success evaluator ID.
	 *
	 * The method does not ensure read thread safety.
	 *
	 * @param successEvaluatorId the successEvaluatorId to set
	 */
	public void setSuccessEvaluatorId(String successEvaluatorId)
	{
		this.successEvaluatorId = successEvaluatorId;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status)
	{
		super.checkConfig(status);

		// Needs at least one input port and one or two output ports. On a port problem it returns
		// early so the components are not built.
		if (!checkInputPorts(status, 1, Integer.MAX_VALUE)
			|| !checkOutputPorts(status, 1, 2, false))
		{
			return status;
		}

        try
        {
           // Building the components here reports an unknown strategy ID or a success condition
           // that fails to compile on some port.
           createComponents();
        }
        catch (Exception ex)
        {
        	status.add("Barrier cannot be initialized.", ex,
					ConfigurationStatus.Severity.ERROR, this,
					ConfigurationStatus.Priority.NORMAL);
        }

        return status;
	}

	@Override
	protected ComponentTokenTracker createComponentTokenTracker()
	{
		return new BasicComponentTokenTracker(this);
	}

	/**
	 * Creates this component from XML definition.
	 *
	 * @param graph a transformation graph that will hold the new component.
	 * @param xmlElement an XML element holding the component definition
	 * @return a new instance of this component
	 * @throws XMLConfigurationException
	 * @throws AttributeNotFoundException
	 */
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException, AttributeNotFoundException
	{
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
	
		if (!xattribs.getString(Node.XML_TYPE_ATTRIBUTE).equalsIgnoreCase(TYPE))
		{
			throw new XMLConfigurationException("The " + StringUtils.quote(Node.XML_TYPE_ATTRIBUTE) + " attribute contains a value incompatible with this component!");
		}
		
		Barrier ret = new Barrier(
			xattribs.getString(XML_ID_ATTRIBUTE),
			graph);
		
		// Special-character resolution is off, so the expression text reaches the filter as
		// written.
		ret.setSuccessCondition(
				xattribs.getStringEx(XML_SUCCESS_CONDITION_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
		ret.setChunkPartitionerId(
			xattribs.getString(XML_CHUNK_PARTITIONER_ATTRIBUTE, null));
		ret.setChunkProcessorId(
			xattribs.getString(XML_CHUNK_PROCESSOR_ATTRIBUTE, null));
		ret.setSuccessEvaluatorId(
			xattribs.getString(XML_SUCCESS_EVALUATOR_ATTRIBUTE, null));
	
		return ret;
	}

	/**
	 * Reads one input port, evaluates the success condition on each record and passes the record
	 * and its result to the shared partitioner.
	 */
	private class PortWorker extends CloverWorker
	{
		private InputPort inputPort;
		private DataRecord record;
		private RecordFilter filter;
		private ChunkPartitioner partitioner;

		public PortWorker(Node node, String workerName, InputPort inputPort, ChunkPartitioner partitioner, String successCondition)
		{
			super(node, workerName);
			this.inputPort = inputPort;
			this.partitioner = partitioner;
			// This single record object is overwritten by every read, so the partitioner cannot
			// rely on it staying unchanged after addRecord returns.
			record = DataRecordFactory.newRecord(inputPort.getMetadata());
			record.init();
			try
			{
				filter = RecordFilterFactory.createFilter(
						successCondition, 
						inputPort.getMetadata(), 
						Barrier.this.getGraph(), 
						Barrier.this.getId(),
						LOG
						);
			}
			catch (Exception ex)
			{
				// Rethrown unchecked so a bad condition surfaces through createComponents, both in
				// init and in checkConfig.
				throw new JetelRuntimeException(
						"Success condition cannot be applied to input port " + inputPort.getInputPortNumber(), ex);
			}
		}

		@Override
		public void work()
		{
			try
			{
				// Stops at end of input, or after the current read when the component is stopped.
				while (inputPort.readRecord(record)!= null && runIt)
				{
					boolean success = filter.isValid(record);
					partitioner.addRecord(inputPort.getInputPortNumber(), record, success);
					SynchronizeUtils.cloverYield();
				}
				
				// The port is marked done only on real end of input, not when the loop ended
				// because runIt was cleared.
				if(inputPort.isEOF()) {
                    partitioner.markPortDone(inputPort.getInputPortNumber());
				}
			}
			catch (Exception ex)
			{
				throw new JetelRuntimeException(
						"PortReader " + inputPort.getInputPortNumber() + " failed.", ex);
			}
		}
	}

	/**
	 * Routes the chunk collector callbacks to the component's token tracker.
	 */
	private static class TokenAdapter implements ChunkCollector
	{
		private Barrier owner;

		public TokenAdapter(Barrier owner)
		{
			this.owner = owner;
		}

		@Override
		public void accumulate(DataRecord chunk, DataRecord nextRecord)
		{
			owner.getTokenTracker().linkTokens(chunk, nextRecord);
		}

		@Override
		public void mergeFields(DataRecord toRecord, DataRecord fromRecord)
		{
			owner.getTokenTracker().unifyTokens(toRecord, fromRecord);
		}

		@Override
		public void beginChunk(DataRecord chunk)
		{
			owner.getTokenTracker().initToken(chunk);
		}

		@Override
		public void discard(DataRecord chunk)
		{
			owner.getTokenTracker().freeToken(chunk);
		}
	}

	/**
	 * Gives the chunk strategies access to the output ports: publish writes to the success port,
	 * release to the error port. The create methods return null when that port is not connected.
	 */
	private static class ContextAdapter implements ChunkContext
	{
		private Barrier owner;

		public ContextAdapter(Barrier owner)
		{
			this.owner = owner;
		}

		@Override
		public DataRecord createSuccessRecord()
		{
			return owner.createSuccessRecord();
		}

		@Override
		public DataRecord createFailureRecord()
		{
			return owner.createErrorRecord();
		}

		@Override
		public void publish(DataRecord record) throws InterruptedException
		{
			owner.writeSuccessRecord(record);
		}

		@Override
		public void release(DataRecord record) throws InterruptedException
		{
			owner.writeErrorRecord(record);
		}		
	}
}
