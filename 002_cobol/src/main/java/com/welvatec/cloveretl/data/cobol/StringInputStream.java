/*
 * Exposes a String as an InputStream: each read returns the next char from a StringReader
 * unchanged, and -1 at the end.
 */
package com.welvatec.cloveretl.data.cobol;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public class StringInputStream extends InputStream {

    private final StringReader reader;

    public StringInputStream (String text) {
        this.reader = new StringReader(text);
    }
    
    @Override
    public int read() throws IOException {
        return this.reader.read();
    }
	
}
