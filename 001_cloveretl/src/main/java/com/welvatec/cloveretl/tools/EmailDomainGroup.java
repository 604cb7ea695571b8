/*
 * Groups the addresses that share one domain, so that the domain lookup and the SMTP connection
 * are done once for all of them. Keys are addresses, each mapped to an AddressEntry holding its
 * listeners and a valid flag; addIfSameDomain and addListener register callers. validate checks
 * the domain record, which getDomainRecord loads lazily, and checkSmtp connects through the shared
 * EmailValidationToolkit, checks every address not yet valid, and then disconnects. Results reach
 * callers only through notifyEntry, which sets the entry's flag and calls each of that address's
 * listeners.
 */
package com.welvatec.cloveretl.tools;

import com.welvatec.cloveretl.tools.DomainValidator.DomainRecord;
import com.welvatec.cloveretl.tools.EmailValidationToolkit.BadEmailAddressException;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a group of e-mail addresses that use the same domain part.
 */
public class EmailDomainGroup extends HashMap<String, AddressEntry> {
		String domain;
		DomainRecord domainRecord;
		int[] greylistAttempts;
		/**
		 * Supplies the DomainValidator and the single SMTP client; connect replaces that client,
		 * so groups sharing one toolkit must be checked one at a time.
		 */
		EmailValidationToolkit etoolkit;
		
		public String getDomain() {
			return domain;
		}

		public void setDomain(String domain) {
			this.domain = domain;
		}
		
		public EmailDomainGroup(String domain, EmailValidationToolkit etoolkit) {
			super();
			this.domain = domain;
			this.etoolkit = etoolkit;
		}

		public ValidationListener addIfSameDomain(String address, ValidationListener listener) {
			if (address == null)
				return null;
			address = address.trim().toLowerCase();
			String addrDomain = EmailValidationToolkit.extractDomain(address);
			if (getDomain().equals(addrDomain))
				return addListener(address, listener);
			else
				return null;
		}
		
		/**
		 * Keys are used exactly as given, without normalising; a repeated address gets an extra
		 * listener on its existing entry rather than a new entry.
		 */
		public ValidationListener addListener(String address, ValidationListener listener) {
			AddressEntry addressEntry = get(address);
			if (addressEntry !=null) 
		        addressEntry.addListener(listener);
			else
				super.put(address, new AddressEntry(listener));
			return listener;
		}

		public DomainRecord getDomainRecord() {
			// Only a non-null lookup result is kept, so a domain with no record is looked up again
			// on every call.
			if (domainRecord == null)
				domainRecord = etoolkit.getDomainValidator().lookupDomain(getDomain());
			return domainRecord;
		}
		
	    /**
	     * At DOMAIN level every entry not yet valid is notified with the domain result, success or
	     * failure; above it only a failure is reported, and success is left to checkSmtp; at
	     * SYNTAX nothing is notified.
	     */
	    public boolean validate(EmailValidationLevel level) {
	    	BadEmailAddressException cause = null;
	    	boolean result = true;
	    	try {
	    		result = etoolkit.checkDomainRecord(getDomain(), getDomainRecord());
	    	} catch (BadEmailAddressException e) {
	    		result = false;
	    		cause = e;
	    	}
    		if (level.equals(EmailValidationLevel.DOMAIN)) {
    			for (Map.Entry<String, AddressEntry> entry : this.entrySet()) {
    				if (entry.getValue().isValid()) 
    					continue;
					notifyEntry(entry.getKey(), entry.getValue(), result, cause, true, level);	
				}
    		} else if (level.isAtLeast(EmailValidationLevel.DOMAIN)) {
    			if (!result)
	    			for (Map.Entry<String, AddressEntry> entry : this.entrySet()) {
	    				notifyEntry(entry.getKey(), entry.getValue(), false, cause, true, level);	
					}
    		}
	    	return result;
		}
	    
	    /**
	     * Returns true for an empty group.
	     */
	    public boolean isAllValid() {
	    	for (Map.Entry<String, AddressEntry> entry : this.entrySet()) {
				if (entry.getValue().isValid()) 
					continue;
				else 
					return false;
    		}
	    	return true;
	    }
	    
		public void checkLevel(EmailValidationLevel level) {
			checkSmtp(level, true);
		}
		
		/**
		 * Does nothing below SMTP level; when fail is false, only successes are sent to listeners.
		 */
		public void checkSmtp(EmailValidationLevel level, boolean fail) {
			if (!level.isAtLeast(EmailValidationLevel.SMTP)) {
				return;
			}
			try {
				etoolkit.connect(getDomainRecord());
			} catch (BadEmailAddressException e) {
				if (fail) {
	    			for (Map.Entry<String, AddressEntry> entry : this.entrySet()) {
						notifyEntry(entry.getKey(), entry.getValue(), false, e, true, level);	
					}
				}
				// no connection: no recipient can be checked
				return;
			}
		    // Covers SMTP and MAIL: each address not yet valid is checked on the open connection,
		    // and a rejection becomes SMTP_RCPT_ERROR.
		    if (level.isAtMost(EmailValidationLevel.MAIL)) {
		    	for (Map.Entry<String, AddressEntry> entry : this.entrySet()) {
   					if (entry.getValue().isValid()) 
						continue;
		    		String address = entry.getKey();
		    		try {
		    			if (etoolkit.checkRecipient(address, level)) {
    						notifyEntry(address, entry.getValue(), true, null, true, level);
		    			}
		    			else {
		    				if (fail) {
    		    				notifyEntry(address, entry.getValue(), false, new BadEmailAddressException(BadEmailAddressException.SMTP_RCPT_ERROR), true, level);
		    				}
		    			}
		    		} catch (BadEmailAddressException e) {
		    			if (fail) {
		    				notifyEntry(address, entry.getValue(), false, e, true, level);
		    			}
		    		}
		    	}
		    }
		    else
		    if (level.isAtLeast(EmailValidationLevel.SMTP)) {
		    	for (Map.Entry<String, AddressEntry> entry : this.entrySet()) {
   					if (entry.getValue().isValid()) 
						continue;
		    		String address = entry.getKey();
		    		try {
					    boolean response = etoolkit.checkRecipient(address, level);
					    if (fail) {
					    	if (!response)
				    			notifyEntry(address, entry.getValue(), false, new BadEmailAddressException(BadEmailAddressException.SMTP_RCPT_ERROR), true, level);
					    }
					} catch (BadEmailAddressException e) {
						if (fail) {
							notifyEntry(address, entry.getValue(), false, e, true, level);
						}
					}
		    	}
		    }
		    // Runs only when the connection succeeded; a failed connect returns earlier.
		    etoolkit.disconnect();
		}
		
	    /**
	     * A null response leaves the valid flag unchanged but still calls every listener.
	     */
	    void notifyEntry(String address, AddressEntry addressEntry, Boolean response, BadEmailAddressException cause, boolean failure, EmailValidationLevel level) {
	    	if (response!=null) {
	    		addressEntry.valid = response;
	    	}
	    	for (ValidationListener listener : addressEntry.listeners) {
	    		listener.onValidation(address, response, cause, failure, level);
	    	}
	    }
}
