/*
 * Reads mail messages one at a time from a MessageSource and turns each into data records.
 * fetchMessage stores the next message in the shared message field, and every other method works
 * on that message, so fetchMessage must succeed before any of them is called. fillRecord copies
 * message-level properties (headers, addresses, subject, sent date, body text) into the fields
 * named by messageFieldMap. extractRecords walks the top level of a multipart body and builds one
 * duplicated record for each attachment or inline part, filled through attachmentFieldMap, after
 * copying the part's bytes into a temp file. deleteMessage sets the DELETED flag on the current
 * message and does nothing else.
 */
package com.welvatec.cloveretl.data.parser;

import com.welvatec.cloveretl.tools.MessageSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.exception.JetelException;
import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.metadata.DataFieldType;
import org.jetel.util.string.StringUtils;

public class MailMessageReader {
	    /**
	     * Receives the warning for the raw-header recipient fallback and the errors that
	     * extractRecords catches and does not rethrow.
	     */
	    private final Logger logger;
	    private MessageSource source;
	    private Message message;
	    /**
	     * Keys are the property names that getMessageProperty recognises; any other key is read as
	     * a raw header name.
	     */
	    private Map<String, String> messageFieldMap; // message field type -> record field name
	    /**
	     * Keys read are MessageID, ContentType, Charset, Disposition, Filename, AttachmentRaw and
	     * AttachmentFile; a key absent from the map leaves that record field as it was duplicated.
	     */
	    private Map<String, String> attachmentFieldMap;
	    /**
	     * Replaced at the start of each extractRecords call and appended to by processPart.
	     */
	    private ArrayList<DataRecord> records = new ArrayList<DataRecord>();
	    /**
	     * Each of these characters is replaced by '_' in the Message-ID before it becomes a temp
	     * file prefix.
	     */
	    private static final char[] INVALID_FILENAME_CHARS = new char[] { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
	    
	    public MailMessageReader(Map<String, String> messageFieldMap, Map<String, String> attachmentFieldMap, Logger logger) {
	        this.messageFieldMap = messageFieldMap;
	        this.attachmentFieldMap = attachmentFieldMap;
	        this.logger = logger;
	    }

	    public void setSource(Object source) {
	        // The cast throws ClassCastException if the object is not a MessageSource.
	        this.source = (MessageSource) source;
	    }
	    
	    public boolean fetchMessage() {
	    	// A null from the source ends the input: message becomes null and the method returns
	    	// false.
	    	message = source.nextMessage();
	    	return message != null;
	    }

	    /**
	     * Every mapped field is set; a property the message lacks gives null, so no value of a
	     * previous message stays in a reused record.
	     */
	    public DataRecord fillRecord(DataRecord record) throws JetelException, IOException, MessagingException {
	        for (Map.Entry<String, String> entry : messageFieldMap.entrySet()) {
	        	String messageFieldType = entry.getKey();
	        	String fieldName = entry.getValue();
	            Object value = getMessageProperty(messageFieldType);
	            record.getField(fieldName).setValue(value);
	        }
	        return record;
	    }

	    /**
	     * The key is matched exactly and case-sensitively; To and Cc fall back to the raw header
	     * when parsing fails, and an unmatched key returns the first value of the header with that
	     * name.
	     */
	    private Object getMessageProperty(String messageFieldType) throws MessagingException, IOException {
	    	if (messageFieldType.equals("MessageID")) {
	    		String[] header = message.getHeader("Message-ID");
				// Only the first value is used when the message has several Message-ID headers.
				return  header != null ?  header[0] : null;
	    	}
    		else
	        if (messageFieldType.equals("From")) {
	        	return InternetAddress.toString(message.getFrom());
	        }
	        else 
	        if (messageFieldType.equals("To")) {
	            try { 
	            	return InternetAddress.toString(message.getRecipients(Message.RecipientType.TO));
	            } catch (MessagingException ex) {
	            	// Two To headers "a" and "b" would be joined as "a; b" and returned as one
	            	// string.
	            	logger.warn("Failed to parse message recipients, using the raw '" + messageFieldType + "' header value", ex);
	                String[] header = message.getHeader(messageFieldType);
	                return header != null ? StringUtils.join(Arrays.asList(header), "; ") : null;
	            }
	        }
	        else
	        if (messageFieldType.equals("Cc")) {
	            try { 
	            	return InternetAddress.toString(message.getRecipients(Message.RecipientType.CC));
	            } catch (MessagingException ex) {
	            	logger.warn("Failed to parse message recipients, using the raw '" + messageFieldType + "' header value", ex);
	                String[] header = message.getHeader(messageFieldType);
	                return header != null ? StringUtils.join(Arrays.asList(header), "; ") : null;
	            }
	        }
	        else 
	        if (messageFieldType.equals("Subject")) {
	            return message.getSubject();
	        }
	        else 
	        if (messageFieldType.equals("Date"))  {
	            // Formatted by Date.toString, which uses the JVM default time zone.
	            Date date = message.getSentDate();
	            return date != null ? date.toString() : null;
	        }
	        else 
	        if (messageFieldType.equals("BodyAsText"))  {
	            return extractText(message);
	        }
	        else {
	        	String[] header = message.getHeader(messageFieldType);
				return header != null ? header[0] : null;
	        }
	    }
	   
	    public Object[] extractRecords(DataRecord record) {
	    	// A new list on each call, so arrays returned by earlier calls stay unchanged.
	    	records = new ArrayList<DataRecord>();
	    	// Errors are logged and not rethrown, so the caller receives the records collected
	    	// before the failure.
	    	try {
				processMultipart(record);
			} catch (MessagingException e) {
				logger.error(e);
			} catch (IOException e) {
				logger.error(e);
			}
	        return records.toArray();
	    }
	    
	    public void deleteMessage() throws MessagingException {
	    	// Only the flag is set here; the message is not removed by this class.
	    	message.setFlag(Flags.Flag.DELETED, true);
	    }
	    
	    private void processMultipart(DataRecord record) throws MessagingException, IOException {
	        // A body that is not Multipart yields no records.
	        Object content = message.getContent();

	        if (content instanceof Multipart) {
	            Multipart mulp = (Multipart)content;
	            for (int i=0,n=mulp.getCount(); i<n; i++) {
	                Part part = mulp.getBodyPart(i);
	                // Each part gets its own copy of the template record, so the fields of one
	                // attachment do not overwrite another; nested multiparts are not searched.
	                processPart(part, record.duplicate());
	            }
	        }
	    }

	    private void processPart(Part part, DataRecord record) throws MessagingException, IOException {
	    	String disposition = part.getDisposition();
			// The disposition is lowercased before comparing; parts with no disposition, such as a
			// plain body, produce no record.
			if (disposition != null && (disposition.toLowerCase().equals(Part.ATTACHMENT)  || disposition.toLowerCase().equals(Part.INLINE))) {
            	String[] header = message.getHeader("Message-ID");
            	// A malformed content type throws ParseException, a MessagingException, which ends
            	// processing of the remaining parts in extractRecords.
            	String charset = new ContentType(part.getContentType()).getParameter("charset");
            	// The temp file is written for every matching part, even when AttachmentFile is
            	// not mapped.
            	File tmpFile = createTempFile(header != null ? header[0] : "attachment", part.getFileName());
            	// copyStream closes the part's input stream after copying.
            	copyStream(tmpFile, part.getInputStream());
            	// Without a Message-ID header, the MessageID field keeps the value copied from the
            	// template.
            	if (header != null) 
            	    if (attachmentFieldMap.get("MessageID") != null) 
            	    	record.getField(attachmentFieldMap.get("MessageID")).setValue(header[0]);

            	if (attachmentFieldMap.get("ContentType") != null) 
            	    record.getField(attachmentFieldMap.get("ContentType")).setValue(part.getContentType());

            	if (attachmentFieldMap.get("Charset") != null) 
            	    record.getField(attachmentFieldMap.get("Charset")).setValue(charset);

            	if (attachmentFieldMap.get("Disposition") != null) 
            	    record.getField(attachmentFieldMap.get("Disposition")).setValue(disposition);

            	if (attachmentFieldMap.get("Filename") != null) 
            	    record.getField(attachmentFieldMap.get("Filename")).setValue(part.getFileName());

            	if (attachmentFieldMap.get("AttachmentRaw") != null) {
            		Object content =  part.getContent();
            		DataField attachmentRawField = record.getField(attachmentFieldMap.get("AttachmentRaw"));
            		// Only string, byte and cbyte fields are filled; a field of any other type is
            		// left unchanged. A string field takes text content as is. Other content is
            		// decoded from the raw bytes with the part's charset, or the platform default
            		// when the charset is absent, illegal or unsupported.
            		if (attachmentRawField.getMetadata().getDataType() == DataFieldType.STRING) {
	            		if (content instanceof String)
	            			attachmentRawField.setValue(content.toString());
	            		else
	            			attachmentRawField.setValue(decodePart(part, charset));
            		} else if (attachmentRawField.getMetadata().getDataType() == DataFieldType.BYTE ||
            					attachmentRawField.getMetadata().getDataType() == DataFieldType.CBYTE)
            			attachmentRawField.setValue(readPartBytes(part));
            	}
            	
            	if (attachmentFieldMap.get("AttachmentFile") != null) 
            	    record.getField(attachmentFieldMap.get("AttachmentFile")).setValue(tmpFile.getAbsolutePath());

            	// Only parts that pass the disposition test are added to the result.
            	this.records.add(record);
	    	}
		}

	    /**
	     * Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
	     * subclasses of IllegalArgumentException, so either one selects the platform default
	     * decoding.
	     */
	    private String decodePart(Part part, String charset) throws IOException, MessagingException {
			byte[] binaryContent = readPartBytes(part);
			Charset charsetObject = null;
			if (charset != null) {
				try { charsetObject = Charset.forName(charset);} catch (IllegalArgumentException ce) {}
			}
			String charBasedContent = null;
			if (charsetObject != null)
				charBasedContent = new String(binaryContent,charsetObject);
			else
				charBasedContent = new String(binaryContent);
			return charBasedContent;
		}

	    private byte[] readPartBytes(Part part) throws IOException, MessagingException {
	    	InputStream input = null;
	        try {
	            input = part.getInputStream();
	            // The whole part is held in memory as one byte array.
	            return IOUtils.toByteArray(input);
	        } finally {
	        	if (input != null) {
	        		// A failure to close is ignored, so it cannot replace the returned bytes or an
	        		// exception already thrown by the read.
	        		try  { input.close(); } catch (Exception ex) { }
	        	}
	        }
		}

		/**
		 * The nested finally still closes the input stream when closing the output stream throws.
		 */
		private void copyStream(File destFile, InputStream is) throws IOException {
			BufferedOutputStream bos = null;
			BufferedInputStream bis = null;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(destFile));
				bis = new BufferedInputStream(is);
				int i;
				while ((i = bis.read()) != -1) {
					bos.write(i);
				}
				bos.flush();
			} finally {
				try {
					if (bos != null) {
						bos.close();
					}
				} finally {
					is.close();
				}
			}
		}

		private String extractText(Part p) throws MessagingException, IOException {
	        if (p.isMimeType("text/*")) {
	           Object s = p.getContent();
	           // Text types without a content handler (text/calendar, text/csv) come as a stream.
	           return s instanceof String ? (String) s
	        		   : decodePart(p, new ContentType(p.getContentType()).getParameter("charset"));
	        }

	        // [html, plain] returns the plain text and [html] returns the html text; any part that
	        // is neither html nor plain returns its own result at once and ends the loop.
	        if (p.isMimeType("multipart/alternative")) {
	           // prefer plain text over html text
	           Multipart mp = (Multipart)p.getContent();
	           String text = null;
	           for (int i=0,n=mp.getCount(); i<n; i++) {
	               Part bp = mp.getBodyPart(i);
	               if (bp.isMimeType("text/html")) {
	                   if (text == null)
	                       text = extractText(bp);
	               } else if (bp.isMimeType("text/plain")) {
	            	   String plainText = extractText(bp);
	                   if (plainText != null)
	                       return plainText;
	               } else 
	            	   return extractText(bp);
	           }
	           // Null when the alternative has no html part and no plain part that returned text.
	           return text;
	        } else if (p.isMimeType("multipart/*")) {
	           Multipart mp = (Multipart)p.getContent();
	           for (int i=0,n=mp.getCount(); i<n; i++) {
	               // The loop stops at the first non-null result, and an empty string counts as a
	               // result.
	               String s = extractText(mp.getBodyPart(i));
	               if (s != null)
	                   return s;
	           }
	        }

	        return "";
	     }
	    
	    /**
	     * The prefix is the Message-ID with each character of INVALID_FILENAME_CHARS replaced by
	     * '_' ("attachment" for a message without Message-ID). For example, "<a1@host>" becomes
	     * "_a1@host_". The suffix is the attachment
	     * extension including its dot.
	     */
	    private File createTempFile(String messageID, String fileName) throws IOException {
				// getExtension keeps the dot, so the temp file ends with the attachment's
				// extension, e.g. ".pdf".
				String extension = getExtension(fileName);
				String prefix = messageID;
				for (char invalidChar : INVALID_FILENAME_CHARS) {
					prefix = prefix.replace(invalidChar, '_');
				}
				// Temp files are created through the authority proxy of the graph from
				// ContextProvider, so a graph context must be available when this runs.
				IAuthorityProxy authorityProxy = IAuthorityProxy.getAuthorityProxy(ContextProvider.getGraph());
				File tmpFile;
				try {
					tmpFile = authorityProxy.newTempFile(prefix,extension,-1);
				} catch (TempFileCreationException ex) {
					// Wrapped so that callers only need to handle IOException.
					throw new IOException(ex);
				}
			return tmpFile; 
		}

	    /**
	     * Takes the text from the last dot: "report.v2.pdf" gives ".pdf"; null, a name with no
	     * dot, or a name whose only dot is at index 0 such as ".profile" gives "".
	     */
	    private String getExtension(String filename) {
	        if(filename == null)
	            return "";

	        int dot = filename.lastIndexOf('.');
	        if(dot > 0)
	            return filename.substring(dot);
	        else
	            return "";
	    }
}
