package com.welvatec.cloveretl.util;

import java.io.InputStream;
import java.util.Arrays;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;

import org.jetel.exception.JetelRuntimeException;

/**
 * This class encapsulates configuration of Java Activation Framework (JAF)
 * 
 */
public class MailcapSetup {
	
	/**
	 * Uses specified class loader to load mailcap resource which provides mappings among MIME types and helper applications.
	 * Replaces the current {@link MailcapCommandMap} and activates it for using.
	 * 
	 * @param loader this class loader will be used for loading the mailcap
	 */
	public static void registerMailcap(ClassLoader loader) {
        try {
        	MailcapCommandMap commandMap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        	if( commandMap == null || !Arrays.asList(commandMap.getMimeTypes()).contains("multipart/*") ) {//$NON-NLS-1$
	        	// The resource is looked up through the given loader rather than JAF's own search.
	        	InputStream is = loader.getResourceAsStream("META-INF/mailcap");//$NON-NLS-1$
	            CommandMap.setDefaultCommandMap(new MailcapCommandMap(is));
	            // The stream is closed only after the constructor has parsed it.
	            is.close();
        	}
        } catch (Exception e) {
    		// Any failure, including a default map that is not a MailcapCommandMap, is rethrown
    		// unchecked.
    		throw new JetelRuntimeException(e);
    	}	
	}
	
}
