package com.welvatec.cloveretl.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelRuntimeException;

import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Store;

/**
 * Messages read from a mail server, POP3 or IMAP, as the properties' "mail.store.protocol" says.
 * <p>
 * fetch "NEW" gives only the messages not read yet: on POP3, whose server keeps no such flag, those
 * whose UID is not in the cache file; on IMAP, those not seen. "ALL" gives every message of the folder.
 * Reading a message marks it as read when asked: its UID goes to the cache file (saved in postExecute)
 * on POP3, the seen flag is set on IMAP. Messages flagged as deleted are removed when the folder is
 * closed in postExecute. POP3 reads INBOX whatever folder is named.
 */
public class Pop3RecordSource implements MessageSource {

	public static final String FETCH_NEW = "NEW";

	private final Properties properties;
	private final File cacheFile;
	private final String fetch;
	private final String user;
	private final String password;
	private final String folderName;
	private int messagesLimit;
	private boolean markAsRead;
	private boolean deleteMessages;

	private Store store;
	private Folder folder;
	private POP3Folder pop3Folder;
	private final Set<String> readUIDs = new LinkedHashSet<String>();
	private int index;
	private int count;

	public Pop3RecordSource(Properties properties, File cacheFile, String fetch, String user, String password,
			String folder, Log logger) {
		this.properties = properties;
		this.cacheFile = cacheFile;
		this.fetch = fetch;
		this.user = user;
		this.password = password;
		this.folderName = folder;
	}

	/**
	 * @param messagesLimit the most messages to read; 0 or less reads all
	 */
	public void setMessagesLimit(int messagesLimit) {
		this.messagesLimit = messagesLimit;
	}

	public void setMarkAsRead(boolean markAsRead) {
		this.markAsRead = markAsRead;
	}

	public void setDeleteMessages(boolean deleteMessages) {
		this.deleteMessages = deleteMessages;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		// IMAP reads with PEEK, so only marking sets the seen flag: some servers set it on any read,
		// even in a folder opened read-only
		properties.put("mail." + properties.get("mail.store.protocol") + ".peek", "true");
		try {
			store = Session.getInstance(properties).getStore();
		} catch (MessagingException e) {
			throw new ComponentNotReadyException("Unknown mail protocol " + properties.get("mail.store.protocol"), e);
		}
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
		index = 0;
		count = 0;
		readUIDs.clear();
		try {
			store.connect(user, password);
			folder = store.getFolder(store instanceof POP3Store || folderName == null ? "INBOX" : folderName);
			folder.open(markAsRead || deleteMessages ? Folder.READ_WRITE : Folder.READ_ONLY);
		} catch (MessagingException e) {
			throw new ComponentNotReadyException("Cannot read the messages of " + user + " at "
					+ properties.get("mail.host") + ": " + e.getMessage(), e);
		}
		pop3Folder = folder instanceof POP3Folder ? (POP3Folder) folder : null;
		if (pop3Folder != null && cacheFile.isFile()) {
			try {
				for (String uid : FileUtils.readLines(cacheFile, StandardCharsets.UTF_8)) {
					if (!uid.isEmpty()) {
						readUIDs.add(uid);
					}
				}
			} catch (IOException e) {
				throw new ComponentNotReadyException("Cannot read the POP3 cache file " + cacheFile, e);
			}
		}
	}

	@Override
	public Message nextMessage() {
		if (messagesLimit > 0 && count >= messagesLimit) {
			return null;
		}
		try {
			while (index < folder.getMessageCount()) {
				Message message = folder.getMessage(++index);
				String uid = pop3Folder != null ? pop3Folder.getUID(message) : null;
				if (FETCH_NEW.equals(fetch) && (uid != null ? readUIDs.contains(uid) : message.isSet(Flags.Flag.SEEN))) {
					continue;
				}
				if (markAsRead) {
					if (uid != null) {
						readUIDs.add(uid);
					} else {
						message.setFlag(Flags.Flag.SEEN, true);
					}
				}
				count++;
				return message;
			}
			return null;
		} catch (MessagingException e) {
			throw new JetelRuntimeException("Cannot read a message from " + folder.getFullName(), e);
		}
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
		try {
			if (pop3Folder != null && markAsRead) {
				FileUtils.writeLines(cacheFile, StandardCharsets.UTF_8.name(), readUIDs);
			}
			if (folder != null && folder.isOpen()) {
				folder.close(deleteMessages);
			}
			if (store.isConnected()) {
				store.close();
			}
		} catch (IOException e) {
			throw new ComponentNotReadyException("Cannot write the POP3 cache file " + cacheFile, e);
		} catch (MessagingException e) {
			throw new ComponentNotReadyException("Cannot close the folder " + folder.getFullName(), e);
		} finally {
			folder = null;
		}
	}
}
