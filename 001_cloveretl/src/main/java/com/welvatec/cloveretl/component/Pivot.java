/*
 * Collapses groups of consecutive input records into one output record each, handing the per-group
 * work to a PivotTransform. fromXML builds the component from XML attributes and passes the name
 * field, value field and key on as transformation parameters. checkConfig and init both install
 * DataRecordPivotTransform when no transform instance, inline code, class or URL is given.
 * processInput reads records alternately into two buffers and appends each one to the transform.
 * Whenever the inherited endRun test closes a group, it copies the group's captured key values
 * into the output, calls transform, writes the result and cleans the transform.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.pivot.DataRecordPivotTransform;
import com.welvatec.cloveretl.component.pivot.PivotTransformDescriptor;
import com.welvatec.cloveretl.component.pivot.PivotTransform;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.component.Denormalizer;
import org.jetel.component.TransformFactory;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationProblem;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.TransformException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.graph.runtime.tracker.DenormalizerComponentTokenTracker;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.w3c.dom.Element;

public class Pivot extends Denormalizer {

	/**
	 * Attribute names copied from the XML into the transformation parameters; when the default
	 * DataRecordPivotTransform is in use, checkConfig reports an error if both are absent.
	 */
	public static final String XML_FIELD_NAME_ATTRIBUTE = "nameField";
	public static final String XML_FIELD_VALUE_ATTRIBUTE = "valueField";

	public final static String COMPONENT_TYPE = "PIVOT";
	static Log log = LogFactory.getLog(Pivot.class);

	protected int counter = 0;
	/**
	 * Key values taken from the first record of the current group, in key order. They are only
	 * filled when fillKey is true, and are set back to null after each flush so the next group
	 * captures its own values.
	 */
	protected Object keyValue[];
	/**
	 * Field positions of each key field in the input and output metadata, indexed like key; an
	 * output position of -1 means the output has no field of that name, and processInput leaves it
	 * untouched.
	 */
	protected int inKeyIndex[];
	protected int outKeyIndex[];
	/**
	 * True when at least one key field exists in the output and its output field passes isSubtype
	 * against the input field; it switches on key capture and copying in processInput.
	 */
	protected boolean fillKey;

	public Pivot(final String id, final String xform, final String xformClass,
			final String xformURL, final String[] key, final Order order) {
		super(id, xform, xformClass, xformURL, key, order);
	}

	public Pivot(final String id, final PivotTransform denormalizer, final String[] key,
			final Order order) {
		super(id, denormalizer, key, order);
	}

	@Override
	public void init() throws ComponentNotReadyException {
		// With nothing configured, the default pivot transform is installed before super.init, so
		// the inherited setup initializes it like a user-supplied one.
		if (denorm == null && xform == null && xformClass == null && xformURL == null) {
			denorm = new DataRecordPivotTransform();
		}
		super.init();
		// A configured transformation that is only a plain denormalizer is rejected here, because
		// processInput relies on the pivot contract.
		if (!(denorm instanceof PivotTransform)) {
			throw new ComponentNotReadyException(this, "Provided transformation class doesn't implement PivotTransform.");
		}
		// With no key the index arrays stay unset and fillKey keeps its default false, so no key
		// values are ever copied.
		if (key != null) {
			inKeyIndex = new int[key.length];
			outKeyIndex = new int[key.length];
			fillKey = false;
			for (int i = 0; i < key.length; i++) {
				DataFieldMetadata inField = inMetadata.getField(key[i]);
				inKeyIndex[i] = inMetadata.getFieldPosition(key[i]);
				outKeyIndex[i] = outMetadata.getFieldPosition(key[i]);
				if (outKeyIndex[i] != -1) {
					DataFieldMetadata outField = outMetadata.getField(key[i]);
					// One compatible key field is enough to turn copying on. Once it is on,
					// processInput copies every key field whose output position is not -1, not
					// only the compatible ones.
					if (outField.isSubtype(inField)) {
						fillKey = true;
					}
				}
			}
		}
	}

	/**
	 * Creates transforms through the PivotTransformDescriptor so they are typed as PivotTransform.
	 * The single input and output metadata are wrapped in one-element arrays.
	 */
	protected TransformFactory<PivotTransform> createRecordDenormalizeFactory() {
		TransformFactory<PivotTransform> factory = TransformFactory
				.createTransformFactory(PivotTransformDescriptor.getInstance());
		factory.setTransform(xform);
		factory.setTransformClass(xformClass);
		factory.setTransformUrl(xformURL);
		factory.setCharset(charset);
		factory.setComponent(this);
		factory.setInMetadata(new DataRecordMetadata[]{inMetadata});
		factory.setOutMetadata(new DataRecordMetadata[]{outMetadata});
		return factory;
	}

	protected void processInput() throws IOException, InterruptedException,
			TransformException {
		DataRecord outRecord = DataRecordFactory.newRecord(outMetadata);
		outRecord.init();

		// Two buffers are alternated by inCounter so the next read never overwrites prevRecord,
		// the record just appended, before endRun compares the two.
		DataRecord[] inRecords = new DataRecord[2];
		inRecords[0] = DataRecordFactory.newRecord(inMetadata);
		inRecords[1] = DataRecordFactory.newRecord(inMetadata);
		inRecords[0].init();
		inRecords[1].init();

		int inCounter = 0;
		int recordCounter = 0;
		DataRecord currRecord;
		DataRecord prevRecord = null;
		while (runIt) {
			currRecord = inRecords[inCounter];
			// At end of input readRecord returns null; endRun still sees that null, so the last
			// group is flushed before the break below.
			currRecord = inPort.readRecord(currRecord);
			if (endRun(prevRecord, currRecord, recordCounter)) {
				// The output is reset first, then key values from the group's first record are
				// copied in, and only after that does transform fill the remaining fields.
				outRecord.reset();
				if (fillKey) {
					for (int i = 0; i < outKeyIndex.length; i++) {
						if (outKeyIndex[i] != -1) {
							outRecord.getField(outKeyIndex[i]).setValue(
									keyValue[i]);
						}
					}
					// Clearing here forces the next appended record to capture the key values of
					// the new group.
					keyValue = null;
				}
				int result;
				try {
					// An exception goes to transformOnError, whose return value replaces the
					// result. A negative result is passed to handleException instead of being
					// written.
					result = denorm.transform(outRecord);
				} catch (Exception ex) {
					result = denorm.transformOnError(ex, outRecord);
				}
				if (result >= 0) {
					outPort.writeRecord(outRecord);
				} else {
					handleException("transform", result, recordCounter);
				}
				// Called after every flush, whether the record was written or handled as an error,
				// so the next group starts from an empty transform.
				denorm.clean();
			}

			if (currRecord == null) {
				break;
			}
			recordCounter++;
			prevRecord = currRecord;
			// Switches to the other buffer for the next read: 0, 1, 0, 1 and so on.
			inCounter ^= 1;
			if (fillKey) {
				// Only the first record appended after a flush (or at the start) sets keyValue.
				if (keyValue == null) {
					keyValue = new Object[inKeyIndex.length];
					for (int i = 0; i < key.length; i++) {
						keyValue[i] = prevRecord.getField(inKeyIndex[i])
.getValue();
					}
				}
			}
			int result;
			try {
				// Every non-null input record is appended to the current group. Append errors go
				// through appendOnError, and if the result is still negative, through
				// handleException with the running record count.
				result = denorm.append(prevRecord);
			} catch (Exception ex) {
				result = denorm.appendOnError(ex, prevRecord);
			}
			if (result < 0) {
				handleException("append", result, recordCounter);
			}
			SynchronizeUtils.cloverYield();
		}
	}

	public static Node fromXML(TransformationGraph graph, Element nodeXML)
			throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(nodeXML,
				graph);
		// order defaults to "auto" and is matched ignoring case. Any other value aborts, naming
		// the component id (or " unknown ID ") in the message.
		Order order = Order.AUTO;
		String orderStr = xattribs.getString("order", "auto");
		if (orderStr.compareToIgnoreCase("asc") == 0) {
			order = Order.ASC;
		} else if (orderStr.compareToIgnoreCase("desc") == 0) {
			order = Order.DESC;
		} else if (orderStr.compareToIgnoreCase("ignore") == 0) {
			order = Order.IGNORE;
		} else if (orderStr.compareToIgnoreCase("auto") == 0) {
			order = Order.AUTO;
		} else {
			throw new XMLConfigurationException(
					COMPONENT_TYPE
							+ ":"
							+ xattribs.getString("id",
									" unknown ID ") + ":"
							+ "unknown input order: '" + orderStr + "'");
		}

		// Inline code and URL are read with special-character resolution off; the key attribute
		// string is split by parseKeyList.
		Pivot pivot = new Pivot(xattribs.getString("id"),
				xattribs.getStringEx("denormalize", null,
						RefResFlag.SPEC_CHARACTERS_OFF), xattribs.getString(
						"denormalizeClass", null), xattribs.getStringEx(
						"denormalizeURL", null,
						RefResFlag.SPEC_CHARACTERS_OFF), parseKeyList(xattribs
						.getString("key", null)), order);
		pivot.setCharset(xattribs.getString("charset", null));
		// All attributes except id, denormalize and denormalizeClass become transformation
		// parameters. nameField, valueField and key are then set explicitly when present.
		Properties newTransformationParameters = xattribs.attributes2Properties(new String[]{"id", "denormalize",
				"denormalizeClass"});
		if (xattribs.exists(XML_FIELD_NAME_ATTRIBUTE)) {
			newTransformationParameters.setProperty(XML_FIELD_NAME_ATTRIBUTE,
					xattribs.getString(XML_FIELD_NAME_ATTRIBUTE));
		}
		if (xattribs.exists(XML_FIELD_VALUE_ATTRIBUTE)) {
			newTransformationParameters.setProperty(XML_FIELD_VALUE_ATTRIBUTE,
					xattribs.getString(XML_FIELD_VALUE_ATTRIBUTE));
		}
		if(xattribs.exists("key")){
			newTransformationParameters.setProperty("key", 
					xattribs.getString("key"));
		}
		pivot.setTransformationParameters(newTransformationParameters);
		if (xattribs.exists("errorActions")) {
			pivot.setErrorActions(xattribs
					.getString("errorActions"));
		}
		if (xattribs.exists("errorLog")) {
			pivot.setErrorLog(xattribs.getString("errorLog"));
		}
		if (xattribs.exists("groupSize")) {
			pivot.setGroupSize(xattribs.getInteger("groupSize"));
		}
		// equalNULL defaults to true when the attribute is missing.
		pivot.setEqualNULL(xattribs.getBoolean("equalNULL", true));
		return pivot;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		// Uses the same default-transform fallback as init, so super.checkConfig validates the
		// pivot transform when nothing else is configured.
		if (denorm == null & xform == null) {
			if (xformClass == null && xformURL == null) {
				denorm = new DataRecordPivotTransform();
			}
		}
		super.checkConfig(status);
		// The problem is reported only when both nameField and valueField are missing and the
		// default transform is active with no code, class or URL; one of the two is enough to
		// pass.
		if (!transformationParameters.containsKey(XML_FIELD_NAME_ATTRIBUTE) &
				!transformationParameters.containsKey(XML_FIELD_VALUE_ATTRIBUTE) &
				denorm instanceof DataRecordPivotTransform & xform == null & xformClass == null & xformURL == null) {
			status.add(new ConfigurationProblem("Missing sumarization definition. Set "
					+ "proper attributes: " + XML_FIELD_NAME_ATTRIBUTE + " and "
					+ XML_FIELD_VALUE_ATTRIBUTE + " or " + "denormalize" + 
					" or " + "denormalizeClass" + " or " + 
					"denormalizeURL" , ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL));
		}
		return status;
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		// Uses the denormalizer token tracker, matching the superclass's many-in, one-out record
		// flow.
		return new DenormalizerComponentTokenTracker(this);
	}
	
}
