/*
 * Validates e-mail addresses at increasing levels: syntax with two regular expressions, domain
 * with a DomainValidator lookup of MX records, and SMTP by connecting to the domain's mail
 * exchangers and checking the recipient with VRFY, RCPT TO and, at MAIL level, a test message.
 * isValid runs these checks in order and stores the outcome in an LRU cache keyed by trimmed
 * address. In the cache a null value means valid, an exception without a message means a plain
 * negative result, and any other exception is rethrown on a hit. The smtpClient field is shared
 * state: connect replaces it, checkRecipient uses it, and disconnect closes it, so the checks for
 * one domain must run between one connect and one disconnect.
 */
package com.welvatec.cloveretl.tools;

import com.welvatec.cloveretl.tools.DomainValidator.DomainRecord;

import java.util.Collections;
import java.util.regex.Pattern;

import org.xbill.DNS.MXRecord;

public class EmailValidationToolkit {
	public static final int DEFAULT_CACHE_SIZE = 2000;
	/**
	 * Requires exactly one '@', with 1 to 64 characters before it and 1 to 255 after it.
	 */
	private final static Pattern ADDRESS_LENGTH_PATTERN = Pattern.compile("^[^@]{1,64}@[^@]{1,255}$");
	private final static Pattern ADDRESS_FORMAT_PATTERN = Pattern.compile("[\\w\\!#\\$%&'\\*\\+\\-\\/\\=\\?\\^`\\{\\|\\}~]+(\\.[\\w\\!#\\$%&'\\*\\+\\-\\/\\=\\?\\^`\\{\\|\\}~]+)*@([a-zA-Z0-9]+(-[a-zA-Z0-9]+)*\\.)+[a-zA-Z]{2,}");
 	/**
 	 * The value isValid returns for a null or blank address.
 	 */
 	boolean nullAddressValid = true;
	int dnsTimeout = 3000;

	LRUMemoryCache<String,BadEmailAddressException> cache; 
    int cacheSize = DEFAULT_CACHE_SIZE;
    /**
     * The level whose results the cache currently holds; updateCache raises or resets it.
     */
    private EmailValidationLevel cacheLevel = EmailValidationLevel.SYNTAX;
    boolean levelCumulative = true; // cache items of all validation levels in one table?
    String senderAddress = "sender@mail.example";
    String heloDomain;
    String mailFrom;
    int[] retryDelays = null; // null means no connection retries
    int smtpTimeout = SimpleSMTPClient.DEFAULT_TIMEOUT;
    private DomainValidator domainValidator;
    SimpleSMTPClient smtpClient;
    /**
     * Reset to true on each connect and cleared when the server rejects VRFY, so later recipients
     * on that connection go straight to RCPT TO.
     */
    boolean vrfySupported = true;
    

    public int getSmtpTimeout() {
		return smtpTimeout;
	}

	public void setSmtpTimeout(int smtpTimeout) {
		this.smtpTimeout = smtpTimeout;
	}

	public int[] getRetryDelays() {
		return retryDelays;
	}

	public void setRetryDelays(int[] retryDelays) {
		this.retryDelays = retryDelays;
	}

	public EmailValidationToolkit() {
        this(DEFAULT_CACHE_SIZE, 3000);
        
    }
	
    public String getSenderAddress() {
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public String getHeloDomain() {
		return heloDomain;
	}

	public void setHeloDomain(String heloDomain) {
		this.heloDomain = heloDomain;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public EmailValidationToolkit(int cacheSize) {
        this(cacheSize, 3000);
        
    }
	
    /**
     * A cache size of zero or less disables the cache; the DNS timeout in milliseconds is passed
     * to the DomainValidator.
     */
    public EmailValidationToolkit(int cacheSize, int dnsTimeoutMillis) {
         setCacheSize(cacheSize);
         this.dnsTimeout = dnsTimeoutMillis;
         setDomainValidator(new DomainValidator(dnsTimeout));
    }

	public int getCacheSize() {
		return cacheSize;
	}

	public boolean isLevelCumulative() {
		return levelCumulative;
	}

	public void setLevelCumulative(boolean levelCumulative) {
		this.levelCumulative = levelCumulative;
	}

	/**
	 * A size of zero or less discards the cache and its contents; resizing an existing cache keeps
	 * its entries, and since removeEldestEntry removes at most one entry per put, a smaller limit
	 * is reached only gradually.
	 */
	public void setCacheSize(int size) {
    	cacheSize = size;
    	if (size <= 0) {
    		cache = null;
    	} else {
    		if (cache == null) 
    			cache = new LRUMemoryCache<String,BadEmailAddressException>(size);
    		else
    			cache.setMaxSize(size);
    	};

    }

    public void setDomainValidator(DomainValidator validator) {
    	if (validator == null)
    		throw new RuntimeException("DomainValidator cannot be null");
    	domainValidator = validator;
    }

    public DomainValidator getDomainValidator() {
    	return domainValidator;
    }

	public boolean isNullAddressValid() {
		return nullAddressValid;
	}

	public void setNullAddressValid(boolean nullAddressValid) {
		this.nullAddressValid = nullAddressValid;
	}

	public boolean isValid(String address, EmailValidationLevel level) throws BadEmailAddressException {
		if (address == null) {
			return isNullAddressValid();
		}
		
		address = address.trim();
		
		if (address.length()==0) {
			return isNullAddressValid();
		}
		
		if (cache!=null) {
			// A hit requires the cached level to equal the requested level: a cache at DOMAIN does
			// not answer an SMTP request.
			if (cacheLevel == level && cache.containsKey(address)) {
				BadEmailAddressException cause = cache.get(address);
				if (cause == null)
					return true;
				else if (cause.getMessage()==null)
					return false;
				else
					throw cause;
			}
		}
		boolean validationResult = true;
		try {
			// SYNTAX is the lowest level, so this check always runs; checkSyntax throws instead of
			// returning false, so failures reach the catch.
			if (level.isAtLeast(EmailValidationLevel.SYNTAX))
				if (!checkSyntax(address))
					return false;
			if (level.isAtLeast(EmailValidationLevel.DOMAIN)) {
				// findDomainRecord is called again inside checkDomainSmtp at SMTP level.
				if (!checkDomainRecord(address, findDomainRecord(address)))
					return false;
				if (level.isAtLeast(EmailValidationLevel.SMTP))
					validationResult = checkDomainSmtp(address, level);
			}
		} catch (BadEmailAddressException e) {
			// The exception is cached, so a repeated call at the same level rethrows that same
			// exception.
			updateCache(address, level, e);
			throw e;
		}
		if (validationResult)
			updateCache(address, level, null);
		else
			updateCache(address, level, new BadEmailAddressException(null)); // an exception without message marks a negative result
		return validationResult;
		
	}

	private DomainRecord findDomainRecord(String address) {
		String domain = extractDomain(address);
		return getDomainValidator().lookupDomain(domain);
	}
	
	public boolean isDomainBlocked(String domain) throws BadEmailAddressException {
		return false;
	}

	/**
	 * The finally block disconnects even when the recipient check throws.
	 */
	public boolean checkDomainSmtp(String address, EmailValidationLevel level) throws BadEmailAddressException  {
		DomainRecord mxDomain = findDomainRecord(address);
		if (mxDomain==null) {
			throw new BadEmailAddressException("Domain ["+address+"] doesn't exist or has no MX record", BadEmailAddressException.DOMAIN_ERROR);
		}
		connect(mxDomain);
		try {
		    return checkRecipient(address, level);
		} catch (BadEmailAddressException e) {
			throw e;
		} finally {
			disconnect(); 
		}				
	}
	
	/**
	 * Tries the MX hosts in the order the DomainRecord gives them, stopping at the first host that
	 * connects. Each host gets one attempt plus one retry for each entry in retryDelays, with that
	 * many milliseconds of sleep before the retry; e.g. {1000, 5000} gives up to three attempts,
	 * with waits of 1 s and then 5 s.
	 */
	public SimpleSMTPClient connect(DomainRecord mxDomain) throws BadEmailAddressException {
		if (smtpClient!=null)
			disconnect();
		smtpClient = new SimpleSMTPClient(); 
		smtpClient.setTimeout(getSmtpTimeout());
		smtpClient.setDebug(true);
		vrfySupported = true;
		try {
			smtpClient.setSender(getSenderAddress());
		} catch (Exception ex) {
			// A bad sender becomes an unchecked IllegalArgumentException, not a
			// BadEmailAddressException.
			throw new IllegalArgumentException("Bad FROM field specified", ex);
		}
		SimpleSMTPClient.SMTPException cause = null;
		mxLoop: for (MXRecord mx : mxDomain.getMXRecords()) {
			int attempt = -1;
			boolean connected;
			do {
				connected = false;
				try {
					smtpClient.connect(mx.getAdditionalName().toString());
					if (smtpClient.isConnected()) {
						break mxLoop;
					};
				} catch (SimpleSMTPClient.SMTPException ex) {
					cause = ex;
				}
				attempt++;
				if (retryDelays!=null && attempt<retryDelays.length) {
					connected = true;
					try {
						Thread.sleep( retryDelays[attempt] );
					} catch (InterruptedException e) {
						// keep the interrupt and stop retrying
						Thread.currentThread().interrupt();
						break mxLoop;
					}
				};
			} while (connected);
		}
		// cause holds the last SMTPException, or null if no attempt threw.
		if (!smtpClient.isConnected())
  		    throw new BadEmailAddressException("Can't connect to SMTP server.", BadEmailAddressException.SMTP_HANDSHAKE_ERROR, cause);
		return smtpClient;
	}
	
	public void disconnect() {
		if (smtpClient!=null) {
			smtpClient.disconnect();
	    }
	}
	
	/**
	 * Below SMTP level returns true without using the client; otherwise connect must already have
	 * succeeded.
	 */
	public boolean checkRecipient(String address, EmailValidationLevel levelCheck) throws BadEmailAddressException {
		if (!levelCheck.isAtLeast(EmailValidationLevel.SMTP))
			return true;
		if (vrfySupported) {
			try {
				// The thrown BadEmailAddressException is not caught below; SMTP errors other than
				// 500, 502 and 504 keep VRFY enabled and fall through to RCPT TO.
				boolean result = smtpClient.verify(address);
				if (!result) {
	  		        throw new BadEmailAddressException("Unknown address by VRFY ["+address+"]", BadEmailAddressException.SMTP_VERIFY_ERROR);
				}
				// at MAIL level the test message is still sent
				if (!levelCheck.isAtLeast(EmailValidationLevel.MAIL))
					return true;
			} catch (SimpleSMTPClient.SMTPException ex) {
				if (ex.getErrorCode()==500 
						|| ex.getErrorCode()==502
						|| ex.getErrorCode()==504
						) {
					// the server does not support VRFY, fall back to RCPT TO from now on
					vrfySupported = false;
				}
			} 
		}
		try {
			// At SMTP level an accepted VRFY has already returned; RCPT TO decides when VRFY is
			// unsupported or at MAIL level.
			smtpClient.addRecipient(address);
		} catch (SimpleSMTPClient.SMTPException ex) {
  		    throw new BadEmailAddressException("RCPT TO "+address, BadEmailAddressException.SMTP_RCPT_ERROR, ex);
		}
		if (levelCheck.isAtLeast(EmailValidationLevel.MAIL)) {
			try  {
      		smtpClient.sendMessage(getHeloDomain(), getMailFrom());
  		    } catch (SimpleSMTPClient.SMTPException ex) {
 			    throw new BadEmailAddressException("MAIL TO "+address, BadEmailAddressException.SMTP_MAIL_ERROR, ex);
  		    }
		    // RSET ends the transaction, and a new MAIL FROM keeps the session ready for the group's
		    // next recipient
		    try {
   			    smtpClient.reset();
   			    smtpClient.mailFrom();
		    } catch (SimpleSMTPClient.SMTPException ex) {
				// failures while starting the next transaction are ignored
		    }
	    }
		return true;
	}
	
	/**
	 * Throws DOMAIN_ERROR when no record is found, instead of returning false.
	 */
	public boolean isMailDomainValid(String address) throws BadEmailAddressException {
		String domain = extractDomain(address);
		DomainRecord mxDomain = getDomainValidator().lookupDomain(domain);
		return checkDomainRecord(address, mxDomain);
	}

	public boolean checkDomainRecord(String address, DomainRecord mxDomain) throws BadEmailAddressException {
		if (mxDomain!=null)
			return true;
		else
			throw new BadEmailAddressException("Domain ["+address+"] doesn't exist or has no MX record", BadEmailAddressException.DOMAIN_ERROR);
	}
	

	/**
	 * Unlike isValid, accepts a cache whose level is at or above the requested one; false means no
	 * cached answer, and any cached exception is thrown, including the message-less negative
	 * marker.
	 */
	public boolean checkCachedResult(String address, EmailValidationLevel level) throws BadEmailAddressException {
		if (cache!=null) {
			if (cacheLevel.isAtLeast(level) && cache.containsKey(address)) {
		    	BadEmailAddressException cause =  cache.get(address);
		    	if (cause==null)
		    		return true;
		    	else 
		    		throw cause;
		    }
		}
		return false;
	}
	
	
	public EmailValidationLevel getCacheLevel() {
		return cacheLevel;
	}

	public boolean checkSyntax(String address) throws BadEmailAddressException {
		if (!ADDRESS_LENGTH_PATTERN.matcher(address).matches() || !ADDRESS_FORMAT_PATTERN.matcher(address).matches())
	   	    throw new BadEmailAddressException("Invalid e-mail address format ["+address+"]", BadEmailAddressException.SYNTAX_ERROR);
		else
			return true;
	}

	/**
	 * In cumulative mode, a result at or above cacheLevel is stored and, when the level rises,
	 * removes every cached success; at a lower level only failures are stored. For example, with
	 * cacheLevel DOMAIN a SYNTAX failure is kept and a SYNTAX success is dropped. In
	 * non-cumulative mode, a failure above cacheLevel or a success below it clears the cache and
	 * moves cacheLevel to that level.
	 */
	void updateCache(String address, EmailValidationLevel level, BadEmailAddressException cause) {
		if (cache == null) 
			return;
		if (levelCumulative) {
			if (level.isAtLeast(cacheLevel)) {
				// successes of a lower level say nothing of a higher one
				if (level != cacheLevel)
					cache.values().removeAll(Collections.singleton(null));
				cacheLevel = level;
				cache.put(address, cause);	
			} else 
				if (cause!=null)
					cache.put(address, cause);
		}
		else {
			if (cause!=null) {
				if (!cacheLevel.isAtLeast(level)) {
					cache.clear();
					cacheLevel = level;
				}
			} else {
				if (!cacheLevel.isAtMost(level)) {
					cache.clear();
					cacheLevel = level;
				}
			}	
			cache.put(address, cause);
		}
	}

	/**
	 * Cuts everything up to and including the first '@' character.
	 * If '@' character is missing, the argument is returned as is.
	 */
	public static String extractDomain(String emailAddress) {
		if (emailAddress==null) 
			return null;
		// The split is at the first '@', so "a@b@c" gives "b@c".
		int atPos = emailAddress.indexOf("@");
		if (atPos<0)
			return emailAddress;
		else 
			return emailAddress.substring(atPos+1);
	}

	/**
	 * errorCode tells which check failed; OK is the default for the one-argument constructor.
	 */
	public static class BadEmailAddressException extends Exception {
		public static final int OK   = 0;
		public static final int SYNTAX_ERROR = 1;
		public static final int DOMAIN_ERROR = 2;
		public static final int SMTP_HANDSHAKE_ERROR = 0x3;
		public static final int SMTP_VERIFY_ERROR = 0x4;
		public static final int SMTP_RCPT_ERROR = 0x5;
		public static final int SMTP_MAIL_ERROR = 0x6;
		
		int errorCode;
		public BadEmailAddressException(String e) {
			this(e, OK);
		}
		public BadEmailAddressException(String e, int c) {
			super(e);
			errorCode = c;
		}
		/**
		 * The fixed message "Unknown error" means a cached instance is rethrown on a hit and is
		 * not read as a plain negative.
		 */
		public BadEmailAddressException(int c) {
			super("Unknown error");
			errorCode = c;
		}

		public BadEmailAddressException(String e, int c, Throwable ex) {
			super(e, ex);
			errorCode = c;
		}
		public int getErrorCode() {
			return errorCode;
		}		
	} 
	
}
