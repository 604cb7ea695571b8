// Stand-in of the engine (the host): the settings of a text parser.
package org.jetel.data.parser;

import org.jetel.exception.IParserExceptionHandler;
import org.jetel.exception.ParserExceptionHandlerFactory;
import org.jetel.exception.PolicyType;
import org.jetel.metadata.DataRecordMetadata;

public class TextParserConfiguration {

	private DataRecordMetadata metadata;
	private String charset;
	private boolean verbose;
	private boolean treatMultipleDelimitersAsOne;
	private boolean quotedStringsOverride;
	private boolean quotedStrings;
	private Boolean skipLeadingBlanks;
	private Boolean skipTrailingBlanks;
	private Boolean trim;
	private PolicyType policyType;

	public TextParserConfiguration() {
	}

	/** A copy of the given settings. */
	public TextParserConfiguration(TextParserConfiguration cfg) {
		metadata = cfg.metadata;
		charset = cfg.charset;
		verbose = cfg.verbose;
		treatMultipleDelimitersAsOne = cfg.treatMultipleDelimitersAsOne;
		quotedStringsOverride = cfg.quotedStringsOverride;
		quotedStrings = cfg.quotedStrings;
		skipLeadingBlanks = cfg.skipLeadingBlanks;
		skipTrailingBlanks = cfg.skipTrailingBlanks;
		trim = cfg.trim;
		policyType = cfg.policyType;
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	/** The charset name; null for the default. */
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isTreatMultipleDelimitersAsOne() {
		return treatMultipleDelimitersAsOne;
	}

	public void setTreatMultipleDelimitersAsOne(boolean treatMultipleDelimitersAsOne) {
		this.treatMultipleDelimitersAsOne = treatMultipleDelimitersAsOne;
	}

	/** Whether setQuotedStrings replaces the parser's default (no quoting). */
	public void setQuotedStringsOverride(boolean quotedStringsOverride) {
		this.quotedStringsOverride = quotedStringsOverride;
	}

	public void setQuotedStrings(boolean quotedStrings) {
		this.quotedStrings = quotedStrings;
	}

	/** Whether fields may be quoted. */
	public boolean isQuotedStrings() {
		return quotedStringsOverride && quotedStrings;
	}

	/** The quote character; this stand-in parses no quoted fields (see isQuotedStrings). */
	public void setQuoteChar(Character quoteChar) {
	}

	public boolean isSkipLeadingBlanks() {
		return Boolean.TRUE.equals(skipLeadingBlanks) || Boolean.TRUE.equals(trim);
	}

	public void setSkipLeadingBlanks(Boolean skipLeadingBlanks) {
		this.skipLeadingBlanks = skipLeadingBlanks;
	}

	public boolean isSkipTrailingBlanks() {
		return Boolean.TRUE.equals(skipTrailingBlanks) || Boolean.TRUE.equals(trim);
	}

	public void setSkipTrailingBlanks(Boolean skipTrailingBlanks) {
		this.skipTrailingBlanks = skipTrailingBlanks;
	}

	public void setTrim(Boolean trim) {
		this.trim = trim;
	}

	public PolicyType getPolicyType() {
		return policyType;
	}

	public void setPolicyType(PolicyType policyType) {
		this.policyType = policyType;
	}

	/** The handler of the data policy; null when no policy is set. */
	public IParserExceptionHandler getExceptionHandler() {
		return policyType != null ? ParserExceptionHandlerFactory.getHandler(policyType) : null;
	}
}
