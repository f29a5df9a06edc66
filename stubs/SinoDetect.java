/*
 * Stand-in for the SinoDetect charset detector that TestPrintNewJPSIMAGE calls. The detection is
 * handed on to juniversalchardet; the answer is an index into Encoding.javaname.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

import org.mozilla.universalchardet.UniversalDetector;

public class SinoDetect {

	public int detectEncoding(File f) {
		try {
			return index(UniversalDetector.detectCharset(f));
		} catch (IOException e) {
			return index(null);
		}
	}

	public int detectEncoding(URL url) {
		try (InputStream in = url.openStream()) {
			return index(UniversalDetector.detectCharset(in));
		} catch (IOException e) {
			return index(null);
		}
	}

	// No answer, or one that the list lacks, gives the last entry.
	private int index(String detected) {
		int last = Encoding.javaname.length - 1;
		if (detected == null || !Charset.isSupported(detected))
			return last;
		String name = Charset.forName(detected).name();
		for (int i = 0; i < last; i++)
			if (Charset.forName(Encoding.javaname[i]).name().equals(name))
				return i;
		return last;
	}
}
