/*
 * Prepares copybook text for parsing. On the first read it loads the whole input and strips
 * leading sequence numbers from each line. It then drops comment lines, replaces a trailing period
 * with an @EOL@ marker, and serves the result char by char.
 */
package com.welvatec.cloveretl.data.cobol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StripLineNumbers extends InputStream {
	static final int bufferSize = 512;
	/**
	 * Group 1, the leading number plus whitespace, is what gets cut. It is cut only when another
	 * number or '*' follows, so '000100 01 REC.' becomes '01 REC.'.
	 */
	static final Pattern lineNumberPattern = Pattern
			.compile("^([0-9]+\\s+)(([0-9]+)|(\\*))");
	static final Pattern trailingPeriodPattern = Pattern.compile("(.*)\\.\\s*$");
	static final String commentMarker = "*";
	final BufferedReader reader;
	StringReader strippedReader;

	public StripLineNumbers(InputStream is) {
		reader = new BufferedReader(new InputStreamReader(is));
	}

	@Override
	public int read() throws IOException {
		if (strippedReader == null) {
			StringBuffer sb = new StringBuffer(bufferSize);
			String line = reader.readLine();
			while (line != null) {
				Matcher m = lineNumberPattern.matcher(line);
				if (m.find()) {
					line = line.substring(m.end(1));
				}
				if (!line.startsWith(commentMarker)) {
					String processedLine = line;
					m = trailingPeriodPattern.matcher(processedLine);
					if (m.find()) {
						// For example, '01 REC.' becomes '01 REC @EOL@'.
						processedLine = m.group(1) + " @EOL@";
					}
					sb.append(processedLine + '\n');
				}
				line = reader.readLine();
			}
			strippedReader = new StringReader(sb.toString());
		}
		return strippedReader.read();
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

}
