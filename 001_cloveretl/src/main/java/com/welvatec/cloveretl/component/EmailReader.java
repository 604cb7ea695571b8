/*
 * Reads mail messages and writes each one to output port 0 and its attachments to output port 1.
 * Messages come from input port 0 when it is connected; otherwise a server connection is built
 * from the host, protocol, security and port settings. fromXML builds the node from graph XML.
 * checkConfig and init both turn the mapping string into a content map and an attachment map
 * through parseMappingString. init must run before preExecute, execute and postExecute, because it
 * creates the MessageSource those methods forward to and the MailMessageReader that execute loops
 * over.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.data.parser.MailMessageReader;
import com.welvatec.cloveretl.tools.InputPortRecordSource;
import com.welvatec.cloveretl.tools.MessageSource;
import com.welvatec.cloveretl.tools.Pop3RecordSource;
import com.welvatec.cloveretl.util.MailcapSetup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationProblem;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.ConfigurationStatus.Priority;
import org.jetel.exception.ConfigurationStatus.Severity;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPortDirect;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.MappingUtils;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.file.FileUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * <h3>EmailReader Component</h3>
 *
 * <table border="1">
 * <th>Component:</th>
 * <tr><td><h4><i>Name:</i></h4></td>
 * <td>EmailReader</td></tr>
 * <tr><td><h4><i>Description:</i></h4></td>
 * <td>Reads email messages from an IMAP or POP3 server.
 * Sends them to its destinations - port0 mapped to a message (email header, body and extra user defined header fields)
 * and port1 to all its attachments if an email has any.</td></tr>
 * <tr><td><h4><i>Inputs:</i></h4></td>
 * <td>
 * [0] - Optional input port providing the messages instead of a server connection</td></tr>
 * <tr><td><h4><i>Outputs:</i></h4></td>
 * <td>
 * [0]-<i>email message</i><br>
 * [1]-<i>all email attachments</i>
 * </td></tr>
 * </table>
 */
public class EmailReader extends Node {
    /**
     * Static logger that init passes to the server-mode source; the input-port source gets
     * getLog() instead.
     */
    private static final Log logger = LogFactory.getLog(EmailReader.class);

    public static final String COMPONENT_TYPE = "EMAIL_READER";
    /**
     * Index of the first map in the list that parseMappingString returns; the second map sits at
     * DEFAULT_INDEX+1.
     */
    private static final int DEFAULT_INDEX = 0;
    /**
     * Serves both as an output port number and as an index into the parseMappingString list, so
     * the content map (index 0) matches port 0 and the attachment map (index 1) matches port 1.
     */
    private static final int CONTENT_PORT_INDEX = 0;
    private static final int ATTACHMENT_PORT_INDEX = 1;
    private static final String MAPPING_FORMAT_ERROR="Mapping String is Mis-formatted";
    public static final String XML_SERVERTYPE_ATTRIBUTE = "serverType";
    public static final String XML_HOST_ATTRIBUTE = "serverName";
    public static final String XML_PORT_ATTRIBUTE = "serverPort";
    public static final String XML_SECURITY_ATTRIBUTE = "serverSecurity";
    public static final String XML_USER_ATTRIBUTE = "userName";
    public static final String XML_PASSWORD_ATTRIBUTE = "password";
    public static final String XML_FETCH_ATTRIBUTE = "fetchMessages";
    public static final String XML_MAPPING_ATTRIBUTE = "mapping";
    public static final String XML_MAPPING_URL_ATTRIBUTE = "mappingURL";
    public static final String XML_EXTRA_FIELDS_ATTRIBUTE = "userDefined";
    public static final String XML_POP3_CACHE_ATTRIBUTE = "pop3Cache";
    public static final String XML_SOURCE_FOLDER_ATTRIBUTE = "sourceFolder";
    public static final String XML_MARK_MESSAGES_ATTRIBUTE = "actionAfterFetch";
    public static final String XML_MAX_MESSAGES_ATTRIBUTE = "maxMessages";
    public static final String POP3_PROTOCOL = "pop3";
    public static final String POP3S_PROTOCOL = "pop3s";
    public static final String INBOX_FOLDER_NAME = "INBOX";
    /**
     * Names of the fixed content fields in a fixed order; double-brace initialization makes this a
     * public, mutable anonymous ArrayList subclass.
     */
    public static final List<String> fixedContentMetadata = new ArrayList<String>(){
        {
            add("MessageID");
            add("From");
            add("To");
            add("Cc");
            add("Subject");
            add("Date");
            add("BodyAsText");
        }
    };
    /**
     * Names of the fixed attachment fields, built the same way as fixedContentMetadata.
     */
    public static final List<String> fixedAttachmentMetadata = new ArrayList<String>(){
        {
            add("MessageID");
            add("ContentType");
            add("Charset");
            add("Disposition");
            add("Filename");
            add("AttachmentRaw");
            add("AttachmentFile");
        }
    };

    public static final String HOST_ERROR = "Hostname must be specified to connect to server";
    public static final String MAPPING_ERROR = "Mapping format error. Check your configuration!";
    public static final String POP_CACHE_NA_ERROR = "Please specify the location of your pop cache file";
    public static final String POP_CACHE_WRITE_ERROR = "Cannot write to specified pop cache file";
    public static final String MAPPING_NOT_SET_ERROR = "Mapping is not set!";
    public static final String SOURCE_FOLDER_WARNING = "The 'Source Folder' attribute only applies to the IMAP protocol, the value will be ignored";
   // Attributes
	private DataRecordMetadata contentMetadata;
	private DataRecordMetadata attachmentMetadata;
    private DataRecord contentRecord;
	private DataRecord attachmentRecord;
    private OutputPortDirect contentPort;
    private OutputPortDirect attachmentPort;
    private MessageSource recordSource;
    private MailMessageReader parser;

    static {
        // Runs once, when the class is loaded, so the mailcap registration is in place before any
        // EmailReader instance reads a message.
        MailcapSetup.registerMailcap(EmailReader.class.getClassLoader());
    }

    private String host = "";
    private String username = "";
    private String password = "";
    /**
     * Compared case-sensitively by isPop3Protocol; it also becomes the mail.store.protocol value
     * and the prefix of every protocol-specific mail property.
     */
    private String protocol = "imap";
    /**
     * createMailProperties recognizes only "SSL", "STARTTLS" and "BOTH"; any other value,
     * including the default "NONE", adds no security properties.
     */
    private String security = "NONE";
    private String mappingString;
    private Map<String, String> contentMapping;
    private Map<String, String> attachmentMapping;
    /**
     * A value of 0 or below writes no port property in createMailProperties.
     */
    private int port;
    private String fetch = "NEW";
    /**
     * Required by checkConfig for pop3 and pop3s; init resolves it against the graph's context URL
     * to get the cache file.
     */
    private String popCache = "";
    /**
     * Stays null only when the setter is never called; fromXML always sets it, using INBOX when
     * the attribute is missing.
     */
    private String sourceFolder = null;
    /**
     * fromXML derives this flag and deleteMessages from one Action value, so a node built from XML
     * has at most one of the two set.
     */
    private boolean markAsRead = false;
    private boolean deleteMessages = false;
    /**
     * Passed to the server-mode source unchanged; fromXML leaves it at 0 when maxMessages is
     * absent.
     */
    private int messagesLimit = 0;

    /**
     * Allowed values of the actionAfterFetch attribute; fromXML matches the attribute to these
     * names with valueOf, which is exact and case-sensitive.
     */
    private enum Action {
        NO_ACTION, MARK_AS_READ, DELETE;
    }

    //interpret MappingString to MAPs
    public static List<Map<String, String>> parseMappingString(String mappingString)throws ComponentNotReadyException{

        // Builds a two-element list: element 0 is the content map and element 1 is the attachment
        // map, split at a single '|'. For example, "a|b" gives the parts "a" and "b"; "a" or
        // "a|b|c" give 1 or 3 parts and throw ComponentNotReadyException.
        List<Map<String, String>> maps = new ArrayList<Map<String, String>>();

        // A null or empty string yields two empty maps and no error. loadMappings never passes
        // null, because it throws before calling this method.
        if(mappingString==null || mappingString.length()==0){
            maps.add(DEFAULT_INDEX, new HashMap<String, String>());//empty Map
            maps.add(DEFAULT_INDEX+1, new HashMap<String, String>());//empty Map
            return maps;
        }

        // The -1 limit keeps trailing empty parts, so "a|" still gives 2 parts, "a" and "", and
        // passes the count check.
        String[] mappings = mappingString.split("\\|", -1);
        if(mappings.length !=2){
            throw new ComponentNotReadyException(MAPPING_FORMAT_ERROR);
        }

        maps.add(DEFAULT_INDEX, MappingUtils.parseMappingString(mappings[0]));
        maps.add(DEFAULT_INDEX+1, MappingUtils.parseMappingString(mappings[1]));

        return maps;
    }

	/**
	 * The mapping may be null, which fromXML passes when the attribute is absent. The node is
	 * still created, and the error surfaces later in loadMappings.
	 */
	public EmailReader(String id, String mapping){
        super(id);
        this.mappingString = mapping;
	}

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private boolean isPop3Protocol() {
        // Only the exact lower-case names "pop3" and "pop3s" count; "POP3" does not.
        return protocol.equals(POP3_PROTOCOL) || protocol.equals(POP3S_PROTOCOL);
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public void setFetch(String fetch) {
        this.fetch = fetch;
    }

    public DataRecordMetadata getContentMetadata() {
        return contentMetadata;
    }

    public DataRecordMetadata getAttachmentMetadata() {
        return attachmentMetadata;
    }

    public void setPopCache(String popCache) {
        this.popCache = popCache;
    }

    public void setSourceFolder(String sourceFolder) {
        this.sourceFolder = sourceFolder;
    }

    public void setMarkAsRead(boolean markAsRead) {
        this.markAsRead = markAsRead;
    }

    public void setDeleteMessages(boolean delete) {
        this.deleteMessages = delete;
    }

    public void setMessagesLimit(int limit) {
        messagesLimit = limit;
    }

    @Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
        // Problems are added to the returned status instead of being thrown, so one pass reports
        // every configuration error it finds.
        ConfigurationStatus retVal = super.checkConfig(status);

        // Allows 0 or 1 input ports and 1 or 2 output ports. If the port counts are wrong, the
        // remaining checks are skipped.
        if (!checkInputPorts(retVal, 0, 1, false) || !checkOutputPorts(retVal, 1, 2, false))
            return retVal;

        // A host is required only in server mode; when an input port supplies messages, an empty
        // host is accepted.
        if (getInPorts().size() == 0) { // port-less mode
            if (host == null || host.length() == 0) {
                retVal.add(new ConfigurationProblem(HOST_ERROR, Severity.ERROR, this,
                        Priority.NORMAL));
            }
        }

        try {
            // Besides validating the mapping, this call assigns contentMapping and
            // attachmentMapping as a side effect. A null mapping string also lands in the catch
            // below.
            loadMappings();
        } catch (ComponentNotReadyException e) {
            retVal.add(new ConfigurationProblem(MAPPING_ERROR, Severity.ERROR, this,
                    Priority.NORMAL));
        }

        if (isPop3Protocol()) {
            if (StringUtils.isEmpty(popCache)) {
                retVal.add(new ConfigurationProblem(POP_CACHE_NA_ERROR, Severity.ERROR, this,
                        Priority.NORMAL));
            }
            // fromXML defaults the folder to INBOX, so this warning appears only when a POP3 node
            // was given some other folder.
            if (!StringUtils.isEmpty(sourceFolder) && !sourceFolder.equals(INBOX_FOLDER_NAME)) {
                retVal.add(new ConfigurationProblem(SOURCE_FOLDER_WARNING, Severity.WARNING, this,
                        Priority.NORMAL, XML_SOURCE_FOLDER_ATTRIBUTE));
            }
        }

        return retVal;
	}

    @Override
	public void init() throws ComponentNotReadyException {
		super.init();

        // loading mappings
        loadMappings();

        // With one input port, messages are read from that port's records; checkConfig allows at
        // most one input port.
        if (getInPorts().size() == 1) {
            InputPort input = getInputPort(0);
            DataRecord rec = DataRecordFactory.newRecord(input.getMetadata());
            rec.init();
            recordSource = new InputPortRecordSource(input, getLog());
        } else {
            // Server mode: this branch builds a Pop3RecordSource from the mail properties,
            // whatever the protocol setting is, including the default "imap".
            Properties props = createMailProperties();
            File cacheFile;
            try {
                // The cache path is resolved relative to the graph's context URL, or with a null
                // context when the node has no graph. Any failure is rethrown as
                // ComponentNotReadyException.
                cacheFile = FileUtils.getJavaFile(
                    getGraph() != null ? getGraph().getRuntimeContext().getContextURL() : null, popCache);
            } catch (Exception e) {
                throw new ComponentNotReadyException("Invalid POP3 cache file URL.", e);
            }
            Pop3RecordSource pop3Source = new Pop3RecordSource(props, cacheFile, fetch, username, password, sourceFolder,
                    logger);
            // Limit and after-fetch flags are passed to the source here, so setter changes made
            // after init do not reach it.
            pop3Source.setMessagesLimit(messagesLimit);
            pop3Source.setMarkAsRead(markAsRead);
            pop3Source.setDeleteMessages(deleteMessages);
            recordSource = pop3Source;
        }

        // The source is initialized before the parser is attached to it.
        recordSource.init();

        // Uses the maps that loadMappings assigned above; loadMappings has already thrown if the
        // mapping string is null.
        parser = new MailMessageReader(contentMapping, attachmentMapping, getLog());
        parser.setSource(recordSource);
	}


    /**
     * Parses mappingString into contentMapping and attachmentMapping. It throws on a null string
     * or on a string that does not split into exactly two parts.
     */
    private void loadMappings() throws ComponentNotReadyException {
        //load mappings
        if(mappingString != null){
            List<Map<String ,String>> maps = parseMappingString(mappingString);
            contentMapping = maps.get(CONTENT_PORT_INDEX);
            attachmentMapping = maps.get(ATTACHMENT_PORT_INDEX);
        }
        else
            throw new ComponentNotReadyException(MAPPING_NOT_SET_ERROR);
    }


    @Override
    public void preExecute() throws ComponentNotReadyException {
        super.preExecute();
        // recordSource is null until init has run, so preExecute depends on init being called
        // first.
        recordSource.preExecute();
    }

    @Override
    public void postExecute() throws ComponentNotReadyException {
        super.postExecute();
        recordSource.postExecute();
    }

	/**
	 * Emits one content record per fetched message and zero or more attachment records for it. The
	 * two output records are created once and reused for every message.
	 */
	@Override
	public Result execute() throws Exception {
        /**Data for records**/
        contentPort = getOutputPortDirect(CONTENT_PORT_INDEX);
        attachmentPort = getOutputPortDirect(ATTACHMENT_PORT_INDEX);

        // Port 1 is optional, as checkOutputPorts allows one or two outputs, so each port is used
        // only if it is connected.
        if (contentPort != null) {
            contentRecord = DataRecordFactory.newRecord(contentPort.getMetadata());
            contentRecord.init();
        }
        if (attachmentPort != null) {
            attachmentRecord = DataRecordFactory.newRecord(attachmentPort.getMetadata());
            attachmentRecord.init();
        }

        // Stops when the parser has no further message, or when runIt is cleared by an abort; in
        // the second case the method returns ABORTED.
        while (runIt && parser.fetchMessage()) {

            if (contentPort != null) {
                parser.fillRecord(contentRecord);
                contentPort.writeRecord(contentRecord);
            }
            if (attachmentPort != null) {
                // The parser is given the attachment record as a template and returns an array of
                // records that are written as DataRecord; an empty array writes nothing.
                Object[] records = parser.extractRecords(attachmentRecord);
                for(Object rec : records) {
                    attachmentPort.writeRecord((DataRecord) rec);
                }
            }
            // Deletion happens only after the message and its attachments have been written to the
            // connected ports.
            if (deleteMessages) {
                parser.deleteMessage();
            }

            SynchronizeUtils.cloverYield();
        }

        // EOF is sent on every output port, whether the loop ended normally or by abort.
        broadcastEOF();
        return runIt ? Result.FINISHED_OK : Result.ABORTED;
    }

    public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
        ComponentXMLAttributes xmlAttributes = new ComponentXMLAttributes(nodeXML,graph);

		// The mapping is read with special-character resolution off, so '|' and the mapping syntax
		// reach parseMappingString unchanged; a missing attribute gives null.
		EmailReader loader = new EmailReader(xmlAttributes.getString(XML_ID_ATTRIBUTE),

		xmlAttributes.getStringEx(XML_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));

        // The protocol is set first because the default action below depends on isPop3Protocol.
        if (xmlAttributes.exists(XML_SERVERTYPE_ATTRIBUTE)) {
            loader.setProtocol(xmlAttributes.getString(XML_SERVERTYPE_ATTRIBUTE));
        }

        if (xmlAttributes.exists(XML_HOST_ATTRIBUTE)) {
		    loader.setHost(xmlAttributes.getString(XML_HOST_ATTRIBUTE));
        }

        if (xmlAttributes.exists(XML_PORT_ATTRIBUTE)) {
	        loader.setPort(xmlAttributes.getInteger(XML_PORT_ATTRIBUTE));
        }

        if (xmlAttributes.exists(XML_SECURITY_ATTRIBUTE)) {
		   loader.setSecurity(xmlAttributes.getString(XML_SECURITY_ATTRIBUTE));
        }

        if (xmlAttributes.exists(XML_USER_ATTRIBUTE)) {
		    loader.setUsername(xmlAttributes.getString(XML_USER_ATTRIBUTE));
        }

        if (xmlAttributes.exists(XML_PASSWORD_ATTRIBUTE)) {
            loader.setPassword(xmlAttributes.getString(XML_PASSWORD_ATTRIBUTE));
        }

        if (xmlAttributes.exists(XML_FETCH_ATTRIBUTE)) {
		    loader.setFetch(xmlAttributes.getString(XML_FETCH_ATTRIBUTE));
        }

        if (xmlAttributes.exists(XML_POP3_CACHE_ATTRIBUTE)) {
            loader.setPopCache(xmlAttributes.getString(XML_POP3_CACHE_ATTRIBUTE));
        }

        // A missing sourceFolder becomes INBOX, which keeps checkConfig's POP3 folder warning
        // quiet by default.
        loader.setSourceFolder(xmlAttributes.getString(XML_SOURCE_FOLDER_ATTRIBUTE, INBOX_FOLDER_NAME));

        Action action = null;
        if (xmlAttributes.exists(XML_MARK_MESSAGES_ATTRIBUTE)) {
            String actionStr = xmlAttributes.getString(XML_MARK_MESSAGES_ATTRIBUTE);
            if (!StringUtils.isEmpty(actionStr)) {
               // An unknown name makes valueOf throw IllegalArgumentException. An empty attribute
               // is treated like a missing one.
               action = Action.valueOf(actionStr);
            }
        }
        if (action == null) {
            // With no action given, pop3 and pop3s mark messages as read and other protocols take
            // no action. For example, serverType "pop3s" with no actionAfterFetch gives
            // markAsRead=true and deleteMessages=false.
            action = loader.isPop3Protocol() ? Action.MARK_AS_READ : Action.NO_ACTION;
        }

        loader.setMarkAsRead(action == Action.MARK_AS_READ);
        loader.setDeleteMessages(action == Action.DELETE);

        loader.setMessagesLimit(xmlAttributes.getInteger(XML_MAX_MESSAGES_ATTRIBUTE, 0));

		return loader;
	}

	/**
	 * Builds JavaMail session properties whose keys use the prefix "mail.<protocol>". For example,
	 * protocol "imaps", security "BOTH" and port 993 give mail.imaps.ssl.enable, the SSL socket
	 * factory and no-fallback keys, mail.imaps.starttls.enable, mail.imaps.auth and
	 * mail.imaps.port=993.
	 */
	private Properties createMailProperties() throws ComponentNotReadyException {
        Properties props = new Properties();
        props.put("mail.host", host);
        props.put("mail.store.protocol", protocol);
        String pkey = "mail." + protocol;
        // "BOTH" matches this block and the STARTTLS block below, so it turns on both sets of
        // keys.
        if (security.equals("SSL") || security.equals("BOTH")){
            props.put(pkey + ".ssl.enable", true);
            props.put(pkey + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put(pkey + ".socketFactory.fallback", "false");
        }

        if (security.equals("STARTTLS") || security.equals("BOTH")) {
            props.put(pkey + ".starttls.enable", "true");
            props.put(pkey + ".auth", "true");
        }

        if (port > 0)
            props.put(pkey + ".port", port);
        return props;
    }

}
