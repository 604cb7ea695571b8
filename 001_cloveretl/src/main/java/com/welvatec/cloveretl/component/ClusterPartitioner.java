/*
 * Distributes records across a clustered run through a delegate chosen when pre-execution starts:
 * a master partitioner on the primary worker, a slave partitioner elsewhere. The master is given
 * the partition source, class and URL, the key fields, the ranges, the load-balancing queue size
 * and the extra XML attributes; the slave is given nothing. fromXML builds the node from its
 * element, and the lifecycle methods forward to the delegate in the order preExecute, execute,
 * postExecute, reset. execute and reset rely on preExecute having created the delegate.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.cluster.ClusterComponentDelegate;
import com.welvatec.cloveretl.component.cluster.ClusterMasterPartitioner;
import com.welvatec.cloveretl.component.cluster.ClusterSlavePartitioner;

import java.util.Properties;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.tracker.BasicComponentTokenTracker;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

public class ClusterPartitioner extends Node {

	public static final String COMPONENT_TYPE = "CLUSTER_PARTITIONER";
	
	public static final String XML_PARTITIONKEY_ATTRIBUTE = "partitionKey"; 
	private static final String XML_RANGES_ATTRIBUTE = "ranges"; 
	private static final String XML_PARTITION_CLASS_ATTRIBUTE = "partitionClass"; 
	private static final String XML_PARTITION_SOURCE_ATTRIBUTE = "partitionSource"; 
	private static final String XML_PARTITION_URL_ATTRIBUTE = "partitionURL"; 
	private static final String XML_CHARSET_ATTRIBUTE="charset";
	private static final String XML_USE_I18N_ATTRIBUTE = "useI18N";
	private static final String XML_LOCALE_ATTRIBUTE = "locale";
	private static final String XML_LB_QUEUE_SIZE_ATTRIBUTE = "lbQueueSize";

	public static final String XML_FILE_URL_ATTRIBUTE = "fileURL";


	private ClusterComponentDelegate worker;

	/**
	 * Taken from lbQueueSize, or 0 when fromXML finds no such attribute.
	 */
	private int lbQueueSize;
	/**
	 * Both arrays come from splitting a single attribute string with StringUtils.split. Each is
	 * null when its attribute is absent, and the null goes to the master delegate unchanged.
	 */
	private String[] partitionKey;
	private String[] ranges;
	private String partitionClass;
	private String partitionSource;
	private String partitionURL;
	private String charset;
	private boolean useI18N = false;
	private String locale;
	/**
	 * Holds XML attributes outside fromXML's excluded list. It stays null on a node built through
	 * the constructor unless the setter is called.
	 */
	private Properties additionalParameters;

	public ClusterPartitioner(String id, String partitionSource, String partitionClass, String partitionURL,
			String[] partitionKey, String [] ranges, int lbQueueSize) {
		super(id);
		this.partitionSource = partitionSource;
		this.partitionClass = partitionClass;
		this.partitionURL = partitionURL;
		this.partitionKey = partitionKey;
		this.ranges = ranges;
		this.lbQueueSize = lbQueueSize;
	}

	public void init() throws ComponentNotReadyException {
		if(isInitialized()) return;
		super.init();
	}

	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();
		worker = createWorker(false);
		worker.prepare();
		worker.start();
	}

	public Result execute() throws Exception {
		return worker.run();
	}

	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();
		if (worker!=null) {
			worker.finish();
		}
	}

	public synchronized void reset() throws ComponentNotReadyException {
		super.reset();
		worker.reset();
	}

	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		return new BasicComponentTokenTracker(this);
	}

	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
		ClusterPartitioner result;

		try {
		
			// A missing attribute yields null rather than an empty array, so the master must cope
			// with a null key.
			String[] partitionKey = xattribs.exists(XML_PARTITIONKEY_ATTRIBUTE) ? StringUtils.split(xattribs.getString(XML_PARTITIONKEY_ATTRIBUTE)) : null;
			String[] ranges = xattribs.exists(XML_RANGES_ATTRIBUTE) ? StringUtils.split(xattribs.getString(XML_RANGES_ATTRIBUTE)) : null;
	
			// The partition source is read with special-character handling turned off, so its text
			// reaches the delegate as written. The class and URL default to null, and the queue
			// size defaults to 0.
			result = new ClusterPartitioner(
						xattribs.getString(XML_ID_ATTRIBUTE),
						xattribs.getStringEx(XML_PARTITION_SOURCE_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF),
						xattribs.getString(XML_PARTITION_CLASS_ATTRIBUTE, null),
						xattribs.getString(XML_PARTITION_URL_ATTRIBUTE, null), 
						partitionKey,
						ranges,
						xattribs.getInteger(XML_LB_QUEUE_SIZE_ATTRIBUTE, 0));
			
			// The excluded list does not name useI18N, locale or lbQueueSize, so those attributes
			// appear in the properties as well as in their own fields.
			result.setAdditionalParameters(xattribs.attributes2Properties(new String[]{
					XML_ID_ATTRIBUTE, XML_PARTITION_SOURCE_ATTRIBUTE, XML_PARTITION_CLASS_ATTRIBUTE, 
					XML_PARTITION_URL_ATTRIBUTE, XML_PARTITIONKEY_ATTRIBUTE, XML_RANGES_ATTRIBUTE, XML_CHARSET_ATTRIBUTE
			}));
			
			if (xattribs.exists(XML_CHARSET_ATTRIBUTE)) {
				result.setCharset(xattribs.getString(XML_CHARSET_ATTRIBUTE));
			}
			if (xattribs.exists(XML_USE_I18N_ATTRIBUTE)) {
				result.setUseI18N(xattribs.getBoolean(XML_USE_I18N_ATTRIBUTE));
			}
			if (xattribs.exists(XML_LOCALE_ATTRIBUTE)) {
				result.setLocale(xattribs.getString(XML_LOCALE_ATTRIBUTE));
			}
			

		} catch (Exception ex) {
			// Wraps any failure with the component type and id prefix, falling back to " unknown
			// ID " when the id itself cannot be read.
			throw new XMLConfigurationException(COMPONENT_TYPE + ":" + xattribs.getString(XML_ID_ATTRIBUTE, " unknown ID ") + ":" + ex.getMessage(),ex);
		}

		return result;

	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		return status;
	}

	private ClusterComponentDelegate createWorker(boolean mockWorker) {
		ClusterComponentDelegate result;

		// The primary worker takes the master role and receives all the partition settings
		// captured in the constructor and fromXML.
		if (mockWorker || getGraph().getAuthorityProxy().isPrimaryWorker()) {
			result = new ClusterMasterPartitioner(partitionSource, partitionClass, partitionURL, partitionKey, ranges, lbQueueSize, additionalParameters);
		} else {
			result = new ClusterSlavePartitioner();
		}
		// Attaching gives the delegate access to this node's ports and graph.
		result.attach(this);

		return result;
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public boolean isUseI18N() {
		return useI18N;
	}

	public void setUseI18N(boolean useI18N) {
		this.useI18N = useI18N;
	}

	public void setAdditionalParameters(Properties additionalParameters) {
		this.additionalParameters = additionalParameters;
	}
}
