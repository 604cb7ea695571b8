// Stand-in of the engine (the host): resolves file URLs against the graph's context URL.
package org.jetel.util.file;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class FileUtils {

	/** The URL of fileURL, relative to contextURL when it is not absolute. */
	public static URL getFileURL(URL contextURL, String fileURL) throws MalformedURLException {
		if (fileURL.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
			return new URL(fileURL);
		}
		File file = new File(fileURL);
		if (file.isAbsolute() || contextURL == null) {
			return file.getAbsoluteFile().toURI().toURL();
		}
		return new URL(contextURL, fileURL.replace(File.separatorChar, '/'));
	}

	public static File getJavaFile(URL contextURL, String fileURL) {
		try {
			return new File(getFileURL(contextURL, fileURL).toURI());
		} catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
			throw new IllegalArgumentException("Not a local file: " + fileURL, e);
		}
	}
}
