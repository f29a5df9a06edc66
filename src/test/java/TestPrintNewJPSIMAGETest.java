/*
 * Tests TestPrintNewJPSIMAGE end to end. Each test writes its input into a JUnit temporary folder
 * and runs main in a child JVM with fixed margins and font. It then reads the merged console log
 * and the PostScript file out.ps. The PostScript is split into pages at %%Page: markers, and
 * texts() scans each page for font-size and show operators to recover each drawn line with its
 * baseline and size. Values the program prints are pulled from the log by their label, and two
 * tests instead build the window in this JVM and drive its Swing components.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Runs the program as its users do and reads what it prints and the PostScript it writes. */
public class TestPrintNewJPSIMAGETest {

	/**
	 * A fresh folder for each test is both the child's working directory and its user.home, so
	 * out.ps and any config file from one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A text drawn in the PostScript: its y (baseline, inside the margins) and font size. */
	record Drawn(String text, double y, double size) {
	}

	/**
	 * Creating the parent folders lets names such as redstone/resource/... work. Each string
	 * becomes one line of a UTF-8 file.
	 */
	private Path write(String name, String... lines) throws Exception {
		Path p = tmp.getRoot().toPath().resolve(name);
		Files.createDirectories(p.getParent());
		Files.write(p, Arrays.asList(lines));
		return p;
	}

	/**
	 * Writes an all-black RGB PNG of w by h pixels; the tests depend only on its size.
	 */
	private Path image(String name, int w, int h) throws Exception {
		File f = new File(tmp.getRoot(), name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.toPath();
	}

	/** main in a child JVM, in the temporary folder that is also user.home. */
	private String run(String input, String dest) throws Exception {
		// The child gets the input, four margins of 72 points, font Serif at 12, then dest and the
		// output file name out.ps. dest is "1" unless a test passes "0", which
		// printsToTheDefaultPrinter uses to reach the printer.
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + tmp.getRoot(),
				"TestPrintNewJPSIMAGE", input, "72", "72", "72", "72", "Serif", "12", "0", "1",
				dest, "0", "out.ps"));
		// Output goes to a file rather than a pipe, so a chatty child can never block on a full
		// pipe buffer.
		File log = tmp.newFile();
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
				.redirectOutput(log).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// Kills a child that hung past the 60-second wait so no process outlives the test; this is
		// harmless when the child has already ended.
		p.destroyForcibly();
		assertTrue("the program ended", ended);
		return Files.readString(log.toPath());
	}

	private String run(String input) throws Exception {
		return run(input, "1");
	}

	/** The PostScript of each page, from its %%Page: line on. */
	private List<String> pages(Path ps) throws Exception {
		// Element 0 is the prolog before the first page, so subList drops it; a file with no pages
		// yields an empty list.
		String[] parts = Files.readString(ps).split("%%Page:");
		return Arrays.asList(parts).subList(1, parts.length);
	}

	private List<String> pages() throws Exception {
		return pages(tmp.getRoot().toPath().resolve("out.ps"));
	}

	/**
	 * The first alternative captures a font size before F, and the second captures a hex string
	 * and the third number before S, which is read as the baseline y.
	 */
	private static final Pattern DRAW = Pattern
			.compile("([\\d.]+) \\d+ F|<([0-9a-f]*)> [\\d.]+ [\\d.]+ ([\\d.]+) S");

	/**
	 * Matches are walked in order, so each S takes the size of the latest F, or 0 if none came
	 * before it. The hex is decoded in pairs: "4c69" gives bytes 0x4c and 0x69, which is "Li" in
	 * ISO-8859-1.
	 */
	private List<Drawn> texts(String page) {
		List<Drawn> drawn = new ArrayList<>();
		double size = 0;
		Matcher m = DRAW.matcher(page);
		while (m.find()) {
			if (m.group(1) != null) {
				size = Double.parseDouble(m.group(1));
				continue;
			}
			byte[] b = new byte[m.group(2).length() / 2];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) Integer.parseInt(m.group(2).substring(2 * i, 2 * i + 2), 16);
			drawn.add(new Drawn(new String(b, Charset.forName("ISO-8859-1")),
					Double.parseDouble(m.group(3)), size));
		}
		return drawn;
	}

	private List<String> lines(String page) {
		return texts(page).stream().map(Drawn::text).collect(Collectors.toList());
	}

	private static int images(String page) {
		// The limit of -1 keeps a trailing empty part, so an operator at the very end still
		// counts: "a colorimage" splits into ["a", ""], which is one image.
		return page.split(" colorimage", -1).length - 1;
	}

	private static int number(String out, String label) {
		// Quoting makes the parentheses and plus in labels such as "pageHeight - (ptop+pbottom)"
		// match literally. The first match wins, and a missing label fails the test.
		Matcher m = Pattern.compile(Pattern.quote(label) + " *(\\d+)").matcher(out);
		assertTrue(label, m.find());
		return Integer.parseInt(m.group(1));
	}

	private static String[] numbered(String prefix, int n) {
		String[] lines = new String[n];
		for (int i = 0; i < n; i++)
			lines[i] = prefix + (i + 1);
		return lines;
	}

	@Test
	public void printsTextFileToPostScriptPageByPage() throws Exception {
		String out = run(write("doc.txt", numbered("Line ", 80)).toString());
		List<String> pages = pages();
		assertEquals(2, pages.size());
		List<Drawn> first = texts(pages.get(0));
		List<String> all = new ArrayList<>(lines(pages.get(0)));
		all.addAll(lines(pages.get(1)));
		assertEquals(Arrays.asList(numbered("Line ", 80)), all);
		// the first line sits at the top, the page holds as many lines as fit its height
		int height = number(out, "pageHeight - (ptop+pbottom)");
		int lineHeight = number(out, "fontHeight"), descent = number(out, "fontDescent");
		assertTrue(first.get(0).y() > 0 && first.get(0).y() <= lineHeight);
		double bottom = first.get(first.size() - 1).y() + descent;
		assertTrue(bottom <= height && bottom + lineHeight > height);
		assertEquals(80, number(out, "total lines printed:"));
		assertEquals(2, number(out, "pages printed:"));
		assertEquals(1, number(out, "total text files loaded:"));

		// A missing input is printed as a single-line message instead of failing the run.
		run("missing.txt");
		assertEquals(Arrays.asList("File Not Found: missing.txt"), lines(pages().get(0)));
	}

	@Test
	public void readsTheDocumentFromAUrl() throws Exception {
		write("doc.txt", "served one", "served two");
		HttpServer server = serve();
		try {
			// The server listens on a loopback port chosen by the system, and stop(0) in finally
			// frees it even if the run fails.
			run("http://127.0.0.1:" + server.getAddress().getPort() + "/doc.txt");
		} finally {
			server.stop(0);
		}
		assertEquals(Arrays.asList("served one", "served two"), lines(pages().get(0)));
	}

	private HttpServer serve() throws Exception {
		// Each request path is mapped to the temporary folder, so /doc.txt serves tmp/doc.txt.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = Files.readAllBytes(
					tmp.getRoot().toPath().resolve(ex.getRequestURI().getPath().substring(1)));
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	@Test
	public void includesTextFilesFromPathsAndUrls() throws Exception {
		Path a = write("a.txt", "A1", "A2"), b = write("b.txt", "B1");
		// b is included by file URI with spaces around the command. The counts are the document
		// plus two includes, which makes 3, and one of them by URL.
		String out = run(write("doc.txt", "top", "{loadTextfile=" + a + "}", "middle",
				"  {loadTextfile=" + b.toUri() + "}  ", "end").toString());
		assertEquals(Arrays.asList("top", "A1", "A2", "middle", "B1", "end"),
				lines(pages().get(0)));
		assertEquals(3, number(out, "total text files loaded:"));
		assertEquals(1, number(out, "total text files from url :"));
		assertEquals(6, number(out, "total lines printed:"));
	}

	@Test
	public void drawsImagesAndBreaksThePageForOneThatDoesNotFit() throws Exception {
		// taller leaves less than a line below it on a page of its own
		Path small = image("small.png", 40, 30), tall = image("tall.png", 40, 660),
				taller = image("taller.png", 40, 690);
		// small fits on page 1, while none.png (absent) and text.png (not an image) draw nothing.
		// tall no longer fits, so it starts page 2 with "after" below it, taller takes page 3
		// alone, and "end" goes to page 4. Three images load, one of them by URL.
		String out = run(write("doc.txt", "before", "{loadImage=" + small + "}",
				"{loadImage=" + tmp.getRoot() + "/none.png}",
				"{loadImage=" + write("text.png", "not an image") + "}",
				"{loadImage=" + tall.toUri() + "}", "after", "{loadImage=" + taller + "}",
				"end").toString());
		List<String> pages = pages();
		assertEquals(4, pages.size());
		assertEquals(1, images(pages.get(0)));
		assertEquals(Arrays.asList("before"), lines(pages.get(0)));
		assertEquals(1, images(pages.get(1)));
		Drawn after = texts(pages.get(1)).get(0);
		assertEquals("after", after.text());
		assertTrue(after.y() > 660);
		assertEquals(1, images(pages.get(2)));
		assertEquals(Arrays.asList("end"), lines(pages.get(3)));
		assertEquals(3, number(out, "total image files loaded:"));
		assertEquals(1, number(out, "total image files from url :"));
	}

	@Test
	public void newPageCommandBreaksButNotAtTheTop() throws Exception {
		// A {loadNewPage} at the top of a page adds no blank page, so only two pages result.
		run(write("doc.txt", "{loadNewPage}", "one", "{loadNewPage}", "two").toString());
		List<String> pages = pages();
		assertEquals(2, pages.size());
		assertEquals(Arrays.asList("one"), lines(pages.get(0)));
		assertEquals(Arrays.asList("two"), lines(pages.get(1)));
	}

	@Test
	public void fontCommandPrintsOneLineInItsSize() throws Exception {
		// The size from {loadFont=1,24} applies to that line only. Neither "{loadFont=1}bad" nor
		// "lost" is drawn.
		run(write("doc.txt", "base", "{loadFont=1,24}Title", "next", "{loadFont=1}bad",
				"lost").toString());
		List<Drawn> drawn = texts(pages().get(0));
		assertEquals(Arrays.asList("base", "Title", "next"),
				drawn.stream().map(Drawn::text).collect(Collectors.toList()));
		assertEquals(12, drawn.get(0).size(), 0);
		assertEquals(24, drawn.get(1).size(), 0);
		assertEquals(12, drawn.get(2).size(), 0);
		// The step from base to Title is larger than the step from Title to next, so each line
		// advances by its own font's height.
		assertTrue(drawn.get(2).y() - drawn.get(1).y() < drawn.get(1).y() - drawn.get(0).y());
	}

	@Test
	public void configIsReadFromWorkingFolderElseHomeResource() throws Exception {
		String doc = write("doc.txt", "x").toString();
		// Without a config in the working folder, the one under home's redstone/resource is used;
		// A5 gives a width of 419.52.
		write("redstone/resource/TestPrintNewJPSIMAGE.cfg", "A5");
		assertTrue(run(doc).contains("getMedia iso-a5"));
		assertTrue(Files.readString(tmp.getRoot().toPath().resolve("out.ps"))
				.contains("/PageSize [419.52"));

		// A trailing space, a blank line and a # line are ignored. LANDSCAPE then swaps the A5
		// sides to 595 wide by 419 high.
		write("TestPrintNewJPSIMAGE.cfg", "A5 ", "", "# not an entry", "LANDSCAPE");
		String out = run(doc);
		assertTrue(out.contains("getOrientationRequested landscape"));
		assertEquals(595, number(out, "pageWidth"));
		assertEquals(419, number(out, "pageHeight"));
	}

	/** The constructor with showF 1 fills the window and waits, as main does before show(). */
	private TestPrintNewJPSIMAGE window(Path input) {
		// Both properties are set in this JVM so the constructor finds its config and output where
		// the child runs would.
		System.setProperty("user.dir", tmp.getRoot().toString());
		System.setProperty("user.home", tmp.getRoot().toString());
		return new TestPrintNewJPSIMAGE(input.toString(), 72, 72, 72, 72,
				new Font("Serif", Font.PLAIN, 12), 0, 1, 1, 1, tmp.getRoot() + "/out.ps");
	}

	/**
	 * Searches depth-first and returns the first match. A label may be given only when type is a
	 * button, since the child is cast to AbstractButton.
	 */
	private static <T> T find(Container c, Class<T> type, String label) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (label == null
					|| label.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void readsChineseTextWithItsDetectedCharset() throws Exception {
		String gb = "中文打印测试，这是简体字的文本文件。\n第二行：我们需要足够的汉字来检测编码。\n";
		String big5 = "中文列印測試，這是繁體字的文字檔案。\n第二行：我們需要足夠的漢字來偵測編碼。\n";
		// Each text is written in its own charset, and the text area must show it decoded back to
		// the same string.
		for (String[] c : new String[][] { { gb, "GB2312" }, { big5, "Big5" } }) {
			Path f = tmp.getRoot().toPath().resolve(c[1] + ".txt");
			Files.write(f, c[0].getBytes(c[1]));
			TestPrintNewJPSIMAGE w = window(f);
			assertEquals(c[0], find(w, JTextArea.class, null).getText());
			w.dispose();
		}
	}

	@Test
	public void previewPrintButtonPrintsTheTextArea() throws Exception {
		TestPrintNewJPSIMAGE w = window(write("doc.txt", "from file"));
		find(w, JTextArea.class, null).setText("edited\nin window");
		// Printing uses the edited text area, not the file the window was opened on.
		find(w, AbstractButton.class, "Print").doClick();
		w.dispose();
		assertEquals(Arrays.asList("edited", "in window"), lines(pages().get(0)));
	}

	@Test
	public void printsToTheDefaultPrinter() throws Exception {
		// The nanoTime marker keeps an earlier job in the device file from passing this check.
		String marker = "job " + System.nanoTime();
		String out = run(write("doc.txt", marker).toString(), "0");
		assertTrue(out.contains("getDestination printer"));
		assertEquals(1, number(out, "pages printed:"));
		// the stand-in printer's queue writes its jobs to this file (stubs/printer.sh)
		Path device = Path.of("/var/tmp/stubprinter.ps");
		// The print queue writes asynchronously, so this polls up to 60 times at 500 ms, about 30
		// seconds.
		for (int i = 0; i < 60 && !(Files.isReadable(device)
				&& lines(Files.readString(device)).contains(marker)); i++)
			Thread.sleep(500);
		assertTrue(lines(Files.readString(device)).contains(marker));
	}
}
