/*
 * Loads a text file or URL into a text area, decoding it with a detected charset, and prints that
 * text through an AWT print job while laying out the pages by hand. The constructor reads a config
 * of attribute names into the page and job attributes and fills the text area. It then either
 * prints at once and exits, or leaves the window's Print button to start the job. Printing walks
 * the text line by line, tracking the vertical position in curHeight and the page, line and file
 * counters in fields shared with recursive calls. Lines may embed commands that include another
 * text file or URL, draw an image, force a page break, or draw one line in a derived font. After
 * each nested call, the Graphics of the current page is handed back through the pg field.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.PrintGraphics;
import java.awt.PrintJob;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A Frame holding a status label, a scrollable text area and Print/Close buttons; the text area's
 * contents are what every job prints.
 */
public class TestPrintNewJPSIMAGE extends Frame {
	private final String ConfigFilename = "TestPrintNewJPSIMAGE.cfg";

	/**
	 * Fallback config directory, appended to the user's home directory when the config is not
	 * readable in the working directory.
	 */
	private final String resourceDIR = File.separator + "redstone"
			+ File.separator + "resource";

	private JTextArea textArea;

	private JFrame frame;

	private JLabel statusInfo;

	private JButton printButton, closeButton;

	private Properties p = new Properties();

	/**
	 * Page attributes filled from the config, passed to getPrintJob and dumped to the console
	 * before printing.
	 */
	private PageAttributes pa = new PageAttributes();

	/**
	 * Job attributes from the config plus the constructor's dialog, destination and file-name
	 * options.
	 */
	private JobAttributes ja = new JobAttributes();

	private String filename;

	/**
	 * Margins are subtracted from the job's page dimension. verbose above 0 prints position traces
	 * per line. dialogL 1 suppresses the print dialog and destL 1 sends output to a file. showF 0
	 * prints at startup and exits, while 1 shows the window.
	 */
	private int pleft, pright, ptop, pbottom, verbose, dialogL, destL, showF;

	private String outfilenameL;

	/**
	 * Base font for the whole job, from the command line.
	 */
	private Font Ahelv;

	/**
	 * Metrics of the font currently set on the page Graphics; swapped during a loadFont line,
	 * restored afterwards, and read by the font trace.
	 */
	private FontMetrics fm;

	/**
	 * Base-font metrics measured once per job in PrintCommandL; loadFont lines use their own
	 * metrics and leave these unchanged.
	 */
	private int fontHeight, fontDescent, fontAscent;

	/**
	 * Height of the printable area, page height minus top and bottom margins; every page-break
	 * test compares against it.
	 */
	private int pageHeight;

	/**
	 * Overwritten from the arguments at the start of each printLongString call, so nested includes
	 * continue the same numbering; the final values are reported after the job.
	 */
	private int pageNum = 0;

	private int linesForThisPage = 0;

	private int linesForThisJob = 0;

	/**
	 * Reset at the start of each job and reported at its end. TextNum counts every printLongString
	 * call, so it is one more than the number of included files.
	 */
	private int URLTextNum = 0;

	private int URLImageNum = 0;

	private int ImageNum = 0;

	private int TextNum = 0;

	/**
	 * Graphics of the page being printed; printLongString writes it back on return so the caller
	 * continues on the page the nested call ended on.
	 */
	private Graphics pg;

	/**
	 * Console-trace switches, turned on only by config entries and never turned off.
	 */
	private boolean V_URL = false;

	private boolean V_FONT = false;

	private boolean V_ENC = false;

	/**
	 * Every name a config line may hold; each maps to one page or job attribute or to a trace
	 * switch.
	 */
	private enum _PrintQualityType {
		DRAFT, NORMAL, HIGH, PORTRAIT, LANDSCAPE, COLOR, MONOCHROME, A2, A3, A4, A5, B2, B3, B4, B5, LETTER, ONE_SIDED, TWO_SIDED_LONG_EDGE, TWO_SIDED_SHORT_EDGE, V_URL, V_FONT, V_ENC
	}

	/**
	 * Applies one config entry; entries in the same category overwrite each other, so a config
	 * listing A4 and then LETTER ends with LETTER media.
	 */
	public void _setPrintQuality(_PrintQualityType s) {

		switch (s) {
		case DRAFT:
			pa.setPrintQuality(PageAttributes.PrintQualityType.DRAFT);
			break;

		case NORMAL:
			pa.setPrintQuality(PageAttributes.PrintQualityType.NORMAL);
			break;

		case HIGH:
			pa.setPrintQuality(PageAttributes.PrintQualityType.HIGH);
			break;

		case PORTRAIT:
			pa.setOrientationRequested(PageAttributes.OrientationRequestedType.PORTRAIT);
			break;

		case LANDSCAPE:
			pa.setOrientationRequested(PageAttributes.OrientationRequestedType.LANDSCAPE);
			break;

		case COLOR:
			pa.setColor(PageAttributes.ColorType.COLOR);
			break;

		case MONOCHROME:
			pa.setColor(PageAttributes.ColorType.MONOCHROME);
			break;

		case A2:
			pa.setMedia(PageAttributes.MediaType.A2);
			break;

		case A3:
			pa.setMedia(PageAttributes.MediaType.A3);
			break;

		case A4:
			pa.setMedia(PageAttributes.MediaType.A4);
			break;

		case A5:
			pa.setMedia(PageAttributes.MediaType.A5);
			break;

		case B2:
			pa.setMedia(PageAttributes.MediaType.B2);
			break;

		case B3:
			pa.setMedia(PageAttributes.MediaType.B3);
			break;

		case B4:
			pa.setMedia(PageAttributes.MediaType.B4);
			break;

		case B5:
			pa.setMedia(PageAttributes.MediaType.B5);
			break;

		case LETTER:
			pa.setMedia(PageAttributes.MediaType.LETTER);
			break;

		case ONE_SIDED:
			ja.setSides(JobAttributes.SidesType.ONE_SIDED);
			break;

		case TWO_SIDED_LONG_EDGE:
			ja.setSides(JobAttributes.SidesType.TWO_SIDED_LONG_EDGE);
			break;

		case TWO_SIDED_SHORT_EDGE:
			ja.setSides(JobAttributes.SidesType.TWO_SIDED_SHORT_EDGE);
			break;

		case V_URL:
			V_URL = true;
			break;

		case V_FONT:
			V_FONT = true;
			break;

		case V_ENC:
			V_ENC = true;
			break;

		}

	}

	/**
	 * Tries the working directory first, then the resource directory under the user's home; if
	 * neither opens, only a message is printed and the attributes keep their defaults.
	 */
	private void _readCONFIG(String filename) {

		// Read information
		try {
			File F = new File(System.getProperty("user.dir") + File.separator
					+ filename);
			if (!(F.exists()) || !(F.canRead())) {
				F = new File(System.getProperty("user.home") + resourceDIR
						+ File.separator + filename);
			}
			System.out.println("Reading config = " + F.getPath());
			FileReader fr = new FileReader(F.getPath());
			BufferedReader br = new BufferedReader(fr);
			String sline;

			while ((sline = br.readLine()) != null) {
				if (!(sline.length() == 0)) {
					// Each non-empty line must be an exact, case-sensitive constant name.
					// Surrounding spaces are dropped, and any other line is reported and skipped.
					try {
						_PrintQualityType s = _PrintQualityType.valueOf(sline.trim());
						_setPrintQuality(s);
					} catch (IllegalArgumentException e) {
						System.out.println("Unknown config entry ignored: " + sline);
					}
				}

			}
			br.close();

		} catch (FileNotFoundException e) {
			System.out
					.println("File not exists. Not using TestPrintNewJPSIMAGE.cfg.");
		} catch (IOException e) {
			System.out
					.println("File not exists. Not using TestPrintNewJPSIMAGE.cfg.");
		} catch (NullPointerException e) {
			System.out
					.println("File not exists. Not using TestPrintNewJPSIMAGE.cfg.");
		}

	}

	public TestPrintNewJPSIMAGE(String filename, int pleft, int pright,
			int ptop, int pbottom, Font f, int v, int dialogL, int destL,
			int showF, String outfilenameL) {

		super("Print to file");
		frame = new JFrame();

		// BorderLayout regions: status label north, buttons south, scrollable text center.
		add(statusInfo = new JLabel(), BorderLayout.NORTH);
		JPanel p = new JPanel();
		p.add(printButton = new JButton("Print"));
		printButton.addActionListener(new PrintCommand());

		p.add(closeButton = new JButton("Close"));
		closeButton.addActionListener(new CloseCommand());

		add(p, BorderLayout.SOUTH);
		textArea = new JTextArea(10, 20);

		add(new JScrollPane(textArea), BorderLayout.CENTER);
		pack();

		this.filename = filename;

		this.pleft = pleft;
		this.pright = pright;
		this.ptop = ptop;
		this.pbottom = pbottom;
		Ahelv = f;
		this.verbose = v;
		this.dialogL = dialogL;
		this.destL = destL;
		this.showF = showF;
		this.outfilenameL = outfilenameL;

		System.out.println(" ");
		// The config is read before the content is loaded so its V_URL and V_ENC switches already
		// trace the checkURL and charset calls below.
		_readCONFIG(ConfigFilename);

		// dialogL and destL act only when equal to 1; other values keep the attribute defaults.
		if (this.dialogL == 1)
			ja.setDialog(JobAttributes.DialogType.NONE);

		if (this.destL == 1)
			ja.setDestination(JobAttributes.DestinationType.FILE);

		if (this.outfilenameL != null)
			ja.setFileName(this.outfilenameL);

		// The text area must be filled before any print, since PrintCommandL prints its text
		// rather than rereading the source. A string without a URL protocol, such as a plain path,
		// is read as a local file.
		if (!checkURL(this.filename)) {
			PrintL(this.filename, _getCharset(this.filename, 0));
		} else {
			PrintURL(this.filename, _getCharset(this.filename, 1));
		}

		System.out.println(" ");

		// With showF 0 the job runs here and the JVM ends inside the constructor, so main never
		// reaches its own showF checks.
		if (showF == 0) {
			PrintCommandL(this.filename, this.outfilenameL, this.pleft,
					this.pright, this.ptop, this.pbottom, this.Ahelv,
					this.verbose);
			System.exit(0);
		}

	}

	/**
	 * Each press starts a new job from the current text area contents, so edits made in the window
	 * are what gets printed.
	 */
	class PrintCommand implements ActionListener {
		public void actionPerformed(ActionEvent e) {

			PrintCommandL(filename, outfilenameL, pleft, pright, ptop, pbottom,
					Ahelv, verbose);

		}
	}

	private void PrintLFPS(String s, TextArea ta) {

		System.exit(0);
	}

	/**
	 * True when java.net.URL accepts the string, meaning it starts with a protocol the JVM knows,
	 * such as http: or file:; a bare path like docs/a.txt yields false.
	 */
	private boolean checkURL(String s) {

		boolean isURL = true;
		try {

			new URL(s);
		} catch (MalformedURLException e1) {
			isURL = false;
		}

		if (V_URL)
			System.out.println("checkURL (" + s + ") = " + isURL);
		return isURL;
	}

	/**
	 * The encoding index comes from SinoDetect and is looked up in Encoding.javaname; type 0 reads
	 * a local file, any other type a URL. In the URL branch, a malformed URL or an index outside
	 * the table keeps the default OTHER.
	 */
	private String _getCharset(String filename, int type) {

		String s = "OTHER";
		SinoDetect sinodetect = new SinoDetect();

		if (type == 0) {
			File f = new File(filename);
			int type_encoding = sinodetect.detectEncoding(f);
			s = Encoding.javaname[type_encoding];
		} else {

			try {
				URL url = new URL(filename);
				int type_encoding = sinodetect.detectEncoding(url);
				s = Encoding.javaname[type_encoding];

			} catch (ArrayIndexOutOfBoundsException e) {

			} catch (MalformedURLException e) {

			}

		}

		if (V_ENC)
			System.out.println(s + " for " + filename);

		return s;

	}

	/**
	 * Rejoins lines with the platform separator, so \r\n and \n input come out alike. A failure
	 * leaves an error line in the area instead, and a later print outputs that line.
	 */
	private void PrintURL(String s, String charset) {
		StringBuffer sb = new StringBuffer();
		String newLine = System.getProperty("line.separator");
		try {
			URL url = new URL(s);
			BufferedReader br = new BufferedReader(new InputStreamReader(url
					.openStream(), charset));

			String line;
			while ((line = br.readLine()) != null) {

				sb.append(line + newLine);
			}

			br.close();

		} catch (MalformedURLException m) {
			sb.append("File Not Found: " + s + newLine);

		} catch (IOException ioe) {
			sb.append("File Not Found: " + "IOException: " + s + newLine);

		}
		textArea.setText(new String(sb));
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Local-file counterpart of PrintURL; a null filename leaves the text area untouched.
	 */
	private void PrintL(String filename, String charset) {

		StringBuffer sb = new StringBuffer();
		String newLine = System.getProperty("line.separator");
		if (filename != null) {
			try {
				FileInputStream fis = new FileInputStream(filename);
				BufferedReader br = new BufferedReader(new InputStreamReader(
						fis, charset));

				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + newLine);
				}
				br.close();

			} catch (FileNotFoundException f) {
				sb.append("File Not Found: " + filename + newLine);

			} catch (IOException ioe) {
				sb.append("IOException: " + filename + newLine);

			}
			textArea.setText(new String(sb));
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Same reading as PrintL, but returns the text for a loadTextfile include; errors come back as
	 * a one-line message that then prints in place of the file.
	 */
	private String getDataL(String filename, String charset) {

		StringBuffer sb = new StringBuffer();
		String newLine = System.getProperty("line.separator");
		if (filename != null) {
			try {
				FileInputStream fis = new FileInputStream(filename);
				BufferedReader br = new BufferedReader(new InputStreamReader(
						fis, charset));

				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + newLine);
				}

				br.close();

			} catch (FileNotFoundException f) {
				sb.append("File Not Found: " + filename + newLine);

			} catch (IOException ioe) {
				sb.append("IOException: " + filename + newLine);

			}
		}
		return new String(sb);

	}

	/**
	 * URL counterpart of getDataL, used for loadTextfile includes given as URLs.
	 */
	private String getDataURL(String filename, String charset) {

		StringBuffer sb = new StringBuffer();
		String newLine = System.getProperty("line.separator");
		try {
			URL url = new URL(filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(url
					.openStream(), charset));

			String line;
			while ((line = br.readLine()) != null) {

				sb.append(line + newLine);
			}

			br.close();

		} catch (MalformedURLException m) {
			sb.append("File Not Found: " + filename + newLine);

		} catch (IOException ioe) {
			sb.append("IOException: " + filename + newLine);

		}
		return new String(sb);

	}

	/**
	 * getPrintJob returns null when no job starts, for example when the dialog is cancelled; then
	 * nothing prints, but the summary is still written.
	 */
	private void PrintCommandL(String filename, String outfilenameL,
			int pleft, int pright, int ptop, int pbottom, Font f, int verbose) {

		System.out.println("[PRINT TO FILE][Start...][from " + filename
				+ "][to " + outfilenameL + "]");
		// Restarted per job so repeated Print presses report only their own job.
		TextNum = URLTextNum = ImageNum = URLImageNum = 0;
		PrintJob job = getToolkit().getPrintJob(this, "Print to file", ja,
				pa);

		System.out.println(" ");
		System.out.println("getCopies " + ja.getCopies());
		System.out.println("getDefaultSelection " + ja.getDefaultSelection());
		System.out.println("getDestination " + ja.getDestination());
		System.out.println("getDialog " + ja.getDialog());
		System.out.println("getFileName " + ja.getFileName());
		System.out.println("getFromPage " + ja.getFromPage());
		System.out.println("getMaxPage " + ja.getMaxPage());
		System.out.println("getMinPage " + ja.getMinPage());
		System.out.println("getMultipleDocumentHandling "
				+ ja.getMultipleDocumentHandling());
		System.out.println("getPageRanges " + ja.getPageRanges());
		System.out.println("getPrinter " + ja.getPrinter());
		System.out.println("getSides " + ja.getSides());
		System.out.println("getToPage " + ja.getToPage());
		System.out.println("getColor " + pa.getColor());
		System.out.println("getMedia " + pa.getMedia());
		System.out.println("getOrientationRequested "
				+ pa.getOrientationRequested());
		System.out.println("getOrigin " + pa.getOrigin());
		System.out.println("getPrinterResolution "
				+ pa.getPrinterResolution().hashCode());
		System.out.println("getPrintQuality " + pa.getPrintQuality());

		System.out.println(" ");

		if (job != null) {

			// Translated and clipped to the area inside the margins. Example: a 612 by 792 page
			// with all margins 36 gives a 540 by 720 area at (36, 36) and pageHeight 720.
			pg = job.getGraphics().create(pleft, ptop,
					job.getPageDimension().width - (pright + pleft),
					job.getPageDimension().height - (pbottom + ptop));

			String s = textArea.getText();

			pageHeight = job.getPageDimension().height - (ptop + pbottom);
			pg.setFont(f);
			// Measured on the printer Graphics, since printLongString lays out lines with these
			// values.
			fm = pg.getFontMetrics(f);
			fontHeight = fm.getHeight();
			fontDescent = fm.getDescent();
			fontAscent = fm.getAscent();

			System.out.println("pageWidth " + job.getPageDimension().width);
			System.out.println("pageHeight " + job.getPageDimension().height);
			System.out.println("pageWidth - (pright+pleft) "
					+ (job.getPageDimension().width - (pright + pleft)));
			System.out.println("pageHeight - (ptop+pbottom) "
					+ (job.getPageDimension().height - (ptop + pbottom)));

			System.out.println("getFontName " + pg.getFont().getFontName());
			System.out.println("getFontSize " + pg.getFont().getSize());
			System.out.println("fontHeight " + fontHeight);
			System.out.println("fontDescent " + fontDescent);

			System.out.println(" ");
			// Page 1, no lines yet, and R 0 so the vertical position starts at the top.
			printLongString(pg, job, s, pleft, pright, ptop, pbottom, f,
					verbose, 1, 0, 0, 0);
			// pg now holds the page printLongString ended on; disposing it and ending the job
			// finishes the last page.
			pg.dispose();
			job.end();

		}

		// Left by printLongString; if no job started they keep the previous job's values.
		System.out.println("printung page number " + pageNum);
		System.out.println(" ");
		System.out.println("total text files loaded: " + TextNum);
		System.out.println("total text files from url : " + URLTextNum);
		System.out.println("total image files loaded: " + ImageNum);
		System.out.println("total image files from url : " + URLImageNum);
		System.out.println("total lines printed: " + linesForThisJob);
		System.out.println("pages printed: " + pageNum);
		System.out.println(" ");

		System.out.println("[PRINT TO FILE][End]");

	}

	/**
	 * Prints only when the config set V_FONT; it reads fm, which PrintCommandL fills before
	 * printing starts.
	 */
	private void V_FONT(String method, Graphics pg) {

		if (V_FONT) {
			System.out.println("[" + method + "] getFontName "
					+ pg.getFont().getFontName());
			System.out.println("[" + method + "] getFontStyle "
					+ pg.getFont().getStyle());
			System.out.println("[" + method + "] getFontSize "
					+ pg.getFont().getSize());
			System.out.println("[" + method + "] getFontHeight "
					+ fm.getHeight());
			System.out.println("[" + method + "] getFontDescent "
					+ fm.getDescent());
			System.out.println("[" + method + "] page number " + pageNum);

		}

	}

	/**
	 * All twelve arguments are positional; a missing one throws ArrayIndexOutOfBoundsException and
	 * a non-numeric one NumberFormatException before any window exists.
	 */
	public static void main(String args[]) {

		// Twelve arguments are required, in this order.
		String filename2 = args[0];
		int pleft2 = Integer.parseInt(args[1]);
		int pright2 = Integer.parseInt(args[2]);
		int ptop2 = Integer.parseInt(args[3]);
		int pbottom2 = Integer.parseInt(args[4]);
		// args[5] is a font name and args[6] its point size, so Serif and 12 give a plain 12-point
		// font.
		Font f2 = new Font(args[5], Font.PLAIN, Integer.parseInt(args[6]));
		int verbose2 = Integer.parseInt(args[7]);
		int dialogL2 = Integer.parseInt(args[8]);
		int destL2 = Integer.parseInt(args[9]);
		int showF2 = Integer.parseInt(args[10]);
		String outfilenameL2 = args[11];

		TestPrintNewJPSIMAGE jpsImage = new TestPrintNewJPSIMAGE(filename2,
				pleft2, pright2, ptop2, pbottom2, f2, verbose2, dialogL2,
				destL2, showF2, outfilenameL2);

		// showF 1 keeps the JVM alive with the window open, and the Print and Close buttons drive
		// it from there.
		if (showF2 == 1) {
			jpsImage.setSize(600, 500);
			jpsImage.show();
		}
				

		if (showF2 == 0) {
			System.exit(0);
		}

	}

	/**
	 * Ends the JVM and with it the window.
	 */
	class CloseCommand implements ActionListener {

		public void actionPerformed(ActionEvent e) {

			System.exit(0);

		}

	}

	/**
	 * Left x and top reset for every page; nothing reassigns it, so content starts at the corner
	 * of the margin area.
	 */
	private int margin = 0;

	/**
	 * Distance from the top of the printable area to the bottom of the last line or image; 0 means
	 * the page is still empty, which the layout treats specially.
	 */
	private int curHeight = 0;

	/**
	 * Argument of the current command line: a file or URL for includes and images, or the text to
	 * draw for loadFont.
	 */
	private String imgfile;

	private Font Fhelv;

	/**
	 * Metrics, style and size of the font from the latest loadFont line.
	 */
	private int _Fontheight, _FontDescent, _FontLeading, G_curHeight, FSize,
			FStyle, index;

	private String FInside, imgfileS;

	/*
	 * Prints the text line by line; lines holding {loadTextfile=...},
	 * {loadImage=...}, {loadNewPage} or {loadFont=style,size}text are
	 * handled as commands. R == 0 starts at the top of the page.
	 */
	private void printLongString(Graphics pg, PrintJob job, String s,
			int pleft, int pright, int ptop, int pbottom, Font f, int verbose,
			int pageNum, int linesForThisPage, int linesForThisJob, int R) {

		// Nested includes pass R 1, so they continue on the current page right after the include
		// line.
		if (R == 0)
			curHeight = 0;

		this.pageNum = pageNum;
		this.linesForThisPage = linesForThisPage;
		this.linesForThisJob = linesForThisJob;
		TextNum++;
		String line;

		// Only a print-job Graphics is accepted; anything else aborts the call before any drawing.
		if (!(pg instanceof PrintGraphics)) {
			throw new IllegalArgumentException("Graphics context not "
					+ "PrintGraphics");
		}
		StringReader stringReader = new StringReader(s);
		BufferedReader lnr = new BufferedReader(stringReader);
		V_FONT("printLongString", pg);
		try {
			while ((line = lnr.readLine()) != null) {

				// Tested with the base font height before every line, command lines included.
				// Example: pageHeight 720, fontHeight 14 and curHeight 710 give 724, so a new page
				// starts.
				if ((curHeight + fontHeight) > pageHeight) {
					/* No room for the line */

					if (this.linesForThisPage == 0) {
						// If even an empty page cannot hold one line of this font, no page ever
						// will, so this text stops rather than emitting endless blank pages.
						System.out.println("Font is too big for pages of "
								+ "this size; aborting...");
						break;
					}

					System.out.println("printing page number " + this.pageNum);
					this.pageNum++;
					this.linesForThisPage = 0;
					// Disposing the Graphics finishes the page; the next getGraphics call starts a
					// fresh one with the same margin clip.
					pg.dispose();

					pg = job.getGraphics().create(pleft, ptop,
							job.getPageDimension().width - (pright + pleft),
							job.getPageDimension().height - (pbottom + ptop));

					if (pg != null)
						pg.setFont(f);
					curHeight = margin;

				}

				if (pg != null) {
					if (verbose > 0) {
						System.out.println("margin " + margin);
						/* Debugging stuff */
						System.out.println("fontHeight " + fontHeight);
						System.out.println("curHeight " + curHeight);
						System.out.println("curHeight-fontDescent "
								+ (curHeight - fontDescent));
					}
					// Commands are found anywhere in the trimmed line, so text before the brace
					// still matches.
					if (line.trim().indexOf("{loadTextfile=") > -1) {
						imgfile = line.trim();
						// The argument runs from after the first = to before the last character,
						// so {loadTextfile=notes.txt} gives notes.txt.
						imgfile = imgfile.substring(imgfile.indexOf("=") + 1,
								imgfile.length() - 1);
						V_FONT("loadTextfile", pg);

						if (!checkURL(imgfile)) {
							// The nested call prints the whole included text before this loop
							// resumes with the next line.
							printLongString(pg, job, getDataL(imgfile,
									_getCharset(imgfile, 0)), pleft, pright,
									ptop, pbottom, f, verbose, this.pageNum,
									this.linesForThisPage,
									this.linesForThisJob, 1);
						} else {

							printLongString(pg, job, getDataURL(imgfile,
									_getCharset(imgfile, 1)), pleft, pright,
									ptop, pbottom, f, verbose, this.pageNum,
									this.linesForThisPage,
									this.linesForThisJob, 1);

							// Only URL includes are counted here; every include is also counted in
							// TextNum by the nested call.
							URLTextNum++;

						}
						// The nested call may have started new pages, so its Graphics is
						// used from here on.
						pg = this.pg;
					} else if (line.trim().indexOf("{loadImage=") > -1) {
						imgfile = line.trim();
						imgfile = imgfile.substring(imgfile.indexOf("=") + 1,
								imgfile.length() - 1);
						Image img = null;
						try {
							if (!checkURL(imgfile)) {

								img = ImageIO.read(new File(imgfile));

							} else {

								img = ImageIO.read(new URL(imgfile));
								// Counted once the read returns, even if it yields null.
								URLImageNum++;

							}
							// ImageIO.read returns null when no installed reader accepts the data;
							// the IOException sends that case to the same report as a failed read.
							if (img == null)
								throw new IOException("no reader for this image format");

							// Needs the image height plus a descent-sized gap. Example: curHeight
							// 600, image 150, descent 3 and pageHeight 720 give 753, so a new page
							// starts.
							if (curHeight + img.getHeight(this) + fontDescent
									> pageHeight) {
								/* No room for this image */
								System.out.println("printing page number "
										+ this.pageNum);
								this.pageNum++;
								this.linesForThisPage = 0;
								pg.dispose();

								pg = job.getGraphics().create(pleft, ptop,
										job.getPageDimension().width
												- (pright + pleft),
										job.getPageDimension().height
												- (pbottom + ptop));

								if (pg != null) {
									pg.setFont(f);
								}
								curHeight = margin;
							}

							V_FONT("loadImage", pg);

							// Below existing content a descent-sized gap goes before the image; at
							// the top of a page it is drawn flush.
							if (this.pageNum == 1 && curHeight != 0) {
								curHeight += fontDescent;
							} else if (this.pageNum != 1 && curHeight != 0) {
								curHeight += fontDescent;
							}

							// Drawn at its own pixel size, top-left corner at the current
							// position.
							pg.drawImage(img, margin, curHeight, img
									.getWidth(this), img.getHeight(this), this);

							curHeight += img.getHeight(this);
							ImageNum++;
							// The page now holds something, so a line that no longer fits goes
							// to a new page.
							this.linesForThisPage++;

							pg.setFont(f);
						} catch (IOException ee) {
							System.out.println("Image not loaded: " + imgfile + " ("
									+ ee.getMessage() + ")");
						}

					} else if (line.trim().indexOf("{loadNewPage}") > -1) {
						// A break on an empty page is skipped, so leading or repeated loadNewPage
						// lines make no blank pages.
						if (curHeight != 0) {
							System.out.println("printing page number "
									+ this.pageNum);
							this.pageNum++;
							this.linesForThisPage = 0;
							pg.dispose();

							pg = job.getGraphics().create(pleft, ptop,
									job.getPageDimension().width
											- (pright + pleft),
									job.getPageDimension().height
											- (pbottom + ptop));

							V_FONT("loadNewPage", pg);

							if (pg != null)
								pg.setFont(f);
							curHeight = margin;

						}

					}

					else if (line.trim().indexOf("{loadFont=") > -1) {
						imgfileS = line.trim();
						// For {loadFont=1,18}Title the text after the first } is Title and the
						// inside is 1,18, giving style 1 (Font.BOLD) and size 18. A missing comma
						// or a non-number throws and ends this text through the Throwable catch.
						imgfile = imgfileS.substring(imgfileS.indexOf("}") + 1,
								imgfileS.length());

						FInside = imgfileS.substring(imgfileS.indexOf("=") + 1,
								imgfileS.indexOf("}"));

						FInside = FInside.trim();
						index = FInside.indexOf(",");

						FStyle = Integer.parseInt(FInside.substring(0, index)
								.trim());
						FSize = Integer.parseInt(FInside.substring(index + 1,
								FInside.length()).trim());

						// Style and size are applied to the base font, so the family stays the
						// same.
						Fhelv = f.deriveFont(FStyle, FSize);

						pg.setFont(Fhelv);

						fm = pg.getFontMetrics(Fhelv);
						_Fontheight = fm.getHeight();
						_FontDescent = fm.getDescent();
						_FontLeading = fm.getLeading();

						V_FONT("loadFont", pg);

						// Tested again with the new font's height, which may exceed the base
						// height tested at the loop top.
						if ((curHeight + _Fontheight) > pageHeight) {
							/* No room for the line */
							if (this.linesForThisPage == 0) {
								System.out
										.println("Font is too big for pages of "
												+ "this size; aborting...");
								break;
							}
							System.out.println("printing page number "
									+ this.pageNum);
							this.pageNum++;
							this.linesForThisPage = 0;
							pg.dispose();

							pg = job.getGraphics().create(pleft, ptop,
									job.getPageDimension().width
											- (pright + pleft),
									job.getPageDimension().height
											- (pbottom + ptop));

							if (pg != null) {
								pg.setFont(Fhelv);
							}
							curHeight = margin;
						}

						// Below content the position advances a full font height; at the top of a
						// page leading is left out. Example: height 21 and leading 1 from 0 give
						// 20, with the baseline one descent above that.
						if (this.pageNum == 1 && curHeight != 0) {
							curHeight = curHeight + _Fontheight;
						} else if (this.pageNum != 1 && curHeight != 0) {
							curHeight = curHeight + _Fontheight;
						} else {
							curHeight = curHeight + _Fontheight - _FontLeading;
						}

						// drawString takes the baseline, which lies one descent above the line's
						// bottom.
						pg.drawString(imgfile, margin, curHeight
								- _FontDescent);

						this.linesForThisPage++;
						this.linesForThisJob++;

						// Base font and metrics are restored, so the switch covers only this one
						// line.
						pg.setFont(f);
						fm = pg.getFontMetrics(f);
					} else {

						// Same advance with the base metrics. Example: fontHeight 15, leading 1
						// and descent 3 put the first line's bottom at 14 and baseline at 11, the
						// second's at 29 and 26.
						if (this.pageNum == 1 && curHeight != 0) {
							curHeight += fontHeight;
						} else if (this.pageNum != 1 && curHeight != 0) {
							curHeight += fontHeight;
						} else {
							curHeight = curHeight + fontHeight
									- fm.getLeading();
						}

						pg.drawString(line, margin, curHeight - fontDescent);
						this.linesForThisPage++;
						this.linesForThisJob++;
					}

				} else {
					System.out.println("pg null");
				}

			}

		} catch (EOFException eof) {
			// ignore

		} catch (Throwable t) {
			// Any other failure, such as a malformed loadFont entry, is printed and stops this
			// text; the call still returns normally and the caller carries on.
			t.printStackTrace();
		}
		// The Graphics of the current page goes back to the caller through the field.
		this.pg = pg;

	}

}
