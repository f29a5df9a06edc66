/*
 * Stand-in for the Encoding table of the SinoDetect charset detector that TestPrintNewJPSIMAGE
 * calls: javaname holds the Java charset names that SinoDetect's answers index.
 */
public class Encoding {
	// The last entry reads every byte; SinoDetect answers it when nothing else fits.
	public static final String[] javaname = { "GB18030", "GBK", "Big5", "UTF-8",
			"US-ASCII", "EUC-JP", "Shift_JIS", "ISO-2022-JP", "EUC-KR",
			"ISO-2022-KR", "x-EUC-TW", "ISO-2022-CN", "UTF-16BE", "UTF-16LE",
			"UTF-32BE", "UTF-32LE", "windows-1251", "windows-1252",
			"windows-1253", "windows-1255", "ISO-8859-5", "ISO-8859-7",
			"ISO-8859-8", "KOI8-R", "IBM855", "IBM866", "x-MacCyrillic",
			"TIS-620", "ISO-8859-1" };
}
