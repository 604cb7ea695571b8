// Stand-in of the engine (the host): makes a component's transformation from a Java class or from transform-language code.
package org.jetel.component;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Scanner;

import org.jetel.ctl.TransformLangExecutor;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.ConfigurationStatus.Priority;
import org.jetel.exception.ConfigurationStatus.Severity;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.Node;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.file.FileUtils;

public class TransformFactory<T> {

	private final TransformDescriptor<T> descriptor;
	private final Class<T> transformClass;
	private String transform;
	private String transformClassName;
	private String transformUrl;
	private String charset;
	private Node component;
	private DataRecordMetadata[] inMetadata = new DataRecordMetadata[0];
	private DataRecordMetadata[] outMetadata = new DataRecordMetadata[0];

	private TransformFactory(TransformDescriptor<T> descriptor, Class<T> transformClass) {
		this.descriptor = descriptor;
		this.transformClass = transformClass;
	}

	public static <T> TransformFactory<T> createTransformFactory(TransformDescriptor<T> descriptor) {
		return new TransformFactory<T>(descriptor, descriptor.getTransformClass());
	}

	/** A factory for transformations given only as a Java class. */
	public static <T> TransformFactory<T> createTransformFactory(Class<T> transformClass) {
		return new TransformFactory<T>(null, transformClass);
	}

	public void setTransform(String transform) {
		this.transform = transform;
	}

	public void setTransformClass(String transformClass) {
		this.transformClassName = transformClass;
	}

	public void setTransformUrl(String transformUrl) {
		this.transformUrl = transformUrl;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setComponent(Node component) {
		this.component = component;
	}

	public void setInMetadata(DataRecordMetadata... inMetadata) {
		this.inMetadata = inMetadata;
	}

	public void setInMetadata(List<DataRecordMetadata> inMetadata) {
		this.inMetadata = inMetadata.toArray(new DataRecordMetadata[0]);
	}

	public void setOutMetadata(DataRecordMetadata... outMetadata) {
		this.outMetadata = outMetadata;
	}

	public void setOutMetadata(List<DataRecordMetadata> outMetadata) {
		this.outMetadata = outMetadata.toArray(new DataRecordMetadata[0]);
	}

	public boolean isTransformSpecified() {
		return !isEmpty(transform) || !isEmpty(transformClassName) || !isEmpty(transformUrl);
	}

	/** Reports an unloadable or wrong transformation; one that is not given is not checked. */
	public void checkConfig(ConfigurationStatus status) {
		if (!isTransformSpecified()) {
			return;
		}
		try {
			createTransform();
		} catch (RuntimeException e) {
			status.add(e.getMessage(), Severity.ERROR, component, Priority.NORMAL);
		}
	}

	/**
	 * The transformation: an instance of the named class, else one that runs the code (given or read
	 * from the URL); null when none is given.
	 */
	public T createTransform() {
		T result;
		if (!isEmpty(transformClassName)) {
			result = instantiate(transformClassName);
		} else if (!isEmpty(transform) || !isEmpty(transformUrl)) {
			result = fromCode(!isEmpty(transform) ? transform : readCode());
		} else {
			return null;
		}
		if (result instanceof Transform) {
			((Transform) result).setNode(component);
		}
		return result;
	}

	private T instantiate(String className) {
		Object instance;
		try {
			instance = Class.forName(className.trim()).newInstance();
		} catch (ClassNotFoundException e) {
			throw new JetelRuntimeException("Cannot find class: " + className, e);
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new JetelRuntimeException("Cannot instantiate class: " + className, e);
		}
		if (!transformClass.isInstance(instance)) {
			throw new JetelRuntimeException("Class " + className + " is not an instance of " + transformClass.getName());
		}
		return transformClass.cast(instance);
	}

	private String readCode() {
		try (InputStream in = FileUtils.getFileURL(component != null && component.getGraph() != null ? component.getGraph().getContextURL() : null, transformUrl).openStream();
				Scanner scanner = new Scanner(in, isEmpty(charset) ? "UTF-8" : Charset.forName(charset).name())) {
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		} catch (java.io.IOException e) {
			throw new JetelRuntimeException("Cannot read transformation from " + transformUrl, e);
		}
	}

	private T fromCode(String code) {
		if (descriptor == null) {
			throw new JetelRuntimeException("Transformation code is not supported here: give a Java class");
		}
		String header = code.trim();
		if (header.startsWith("//#CTL1") || header.startsWith("//#TL")) {
			return descriptor.createCTL1Transform(code, component != null ? component.getLog() : null);
		}
		// Any code without the older-level header is parsed and interpreted here as the newer
		// transform language. The engine also recognises code marked for compiled mode, and Java
		// source, and compiles both; this stub never compiles anything.
		TransformLangExecutor executor;
		try {
			executor = TransformLangExecutor.parseProgram(code);
			executor.checkFields(inMetadata, outMetadata);
		} catch (ComponentNotReadyException e) {
			throw new JetelRuntimeException(e.getMessage(), e);
		}
		return descriptor.createInterpretedCTL2Transform(executor, component != null ? component.getLog() : null);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
