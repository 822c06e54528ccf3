package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvezo.SigPlusApplet;
import com.topaz.sigplus.SigPlus;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* The applet loaded in the page stand-in, on the SigPlus stand-in, uploading to the service stand-in. */
class SigPlusAppletTest {
	// the SigPlus stand-in's area spans 2700 x 1000 tablet units
	private static final double TABLET_WIDTH = 2700, TABLET_HEIGHT = 1000;
	/**
	 * The applet's local signature file is expected here, so tests delete 0.sig first and then
	 * check that it reappears.
	 */
	private static final File TEMP = new File(System.getProperty("java.io.tmpdir"));

	/**
	 * Fresh per test, so uploads from one test never show up in another.
	 */
	@TempDir
	File uploads;
	SigPlusApplet applet;
	SigningPage page;
	SigPlus pad;
	Frame frame;

	/**
	 * The page registers itself as the applet's window object while opening, so getWindow works
	 * only afterwards. Content pane component 0 is the control panel and 1 is the pad.
	 */
	private void open(String... args) throws IOException {
		UploadService service = new UploadService(uploads);
		applet = new SigPlusApplet();
		frame = SigningPage.open(applet, "http://localhost:" + service.port + "/app/tasks/sign", args);
		page = (SigningPage) JSObject.getWindow(applet);
		pad = (SigPlus) applet.getContentPane().getComponent(1);
	}

	@AfterEach
	void close() {
		frame.dispose();
	}

	/**
	 * Turns tablet units into pad pixels, the inverse of the stub's mapping. On a pad 720 pixels
	 * wide, x 800 gives 800 * 720 / 2700 = 213, with truncation.
	 */
	private void pen(int id, double x, double y) {
		pad.dispatchEvent(new MouseEvent(pad, id, 0, 0, (int) (x * pad.getWidth() / TABLET_WIDTH),
				(int) (y * pad.getHeight() / TABLET_HEIGHT), 1, false));
	}

	/* a stroke inside the signing and capture windows */
	private void sign() {
		pen(MouseEvent.MOUSE_PRESSED, 800, 700);
		pen(MouseEvent.MOUSE_DRAGGED, 1200, 850);
		pen(MouseEvent.MOUSE_DRAGGED, 1600, 750);
	}

	private Panel controls() {
		return (Panel) applet.getContentPane().getComponent(0);
	}

	/**
	 * Dispatches the action straight to the matching button, so its listeners run before press
	 * returns. A label with no button does nothing.
	 */
	private void press(String label) {
		for (Component c : controls().getComponents()) {
			if (c instanceof Button && ((Button) c).getLabel().equals(label)) {
				c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
			}
		}
	}

	/**
	 * Paints the pad straight into an image of its size, so the result shows the LCD and ink as
	 * they are now, without waiting for a repaint.
	 */
	private BufferedImage screen() {
		BufferedImage image = new BufferedImage(pad.getWidth(), pad.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		pad.paint(g);
		g.dispose();
		return image;
	}

	/**
	 * A pixel is dark when its low (blue) byte is below 128. Black ink gives 0 and white gives
	 * 255.
	 */
	private static int dark(BufferedImage image) {
		int[] rgb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		return (int) Arrays.stream(rgb).filter(p -> (p & 0xff) < 128).count();
	}

	/**
	 * Images of different sizes give arrays of different lengths, so they compare unequal.
	 */
	private static boolean same(BufferedImage a, BufferedImage b) {
		return Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
				b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
	}

	/**
	 * Polls up to 50 times, 100 ms apart (about five seconds), for effects that are not there as
	 * soon as the event is dispatched. It fails if the condition still does not hold.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The stub writes one line per stroke, so the line count is the stroke count.
	 */
	private static int strokes(File sig) throws IOException {
		return Files.readAllLines(sig.toPath()).size();
	}

	@Test
	void loadingAddsTheControlsAndThePadAndShowsTheFirstSigner() throws IOException {
		open("7", "3", "1", "Ana", "Bruno");
		StringBuilder labels = new StringBuilder();
		for (Component c : controls().getComponents()) {
			labels.append(c instanceof Button ? ((Button) c).getLabel() : ((Label) c).getText()).append(' ');
		}
		assertEquals("OK Clear Restart v. 1.0.1l ", labels.toString());
		assertEquals(1, pad.getTabletState());
		assertTrue(dark(screen()) > 0);
		frame.dispose();

		// A blank signer name leaves nothing dark on the pad.
		open("7", "3", "1", " ", "Bruno");
		assertEquals(0, dark(screen()));
	}

	@Test
	void okUploadsTheSignatureAndMovesToTheNextSigner() throws IOException {
		open("7", "3", "1", "Ana", "Bruno");
		new File(TEMP, "0.sig").delete();
		BufferedImage ana = screen();
		sign();
		// Stdout is captured because the upload service prints each form field it received.
		// Restoring it in finally keeps a failing press from leaving output redirected.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			press("OK");
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("appid = 7\ntasid = 3\nstpid = 1\nsigid = 0\n"), printed.toString());
		assertTrue(new File(TEMP, "0.sig").isFile());
		assertEquals(1, strokes(new File(uploads, "0.sig")));
		BufferedImage jpg = ImageIO.read(new File(uploads, "0.jpg"));
		assertEquals(500, jpg.getWidth());
		assertEquals(175, jpg.getHeight());
		assertTrue(dark(jpg) > 0);

		BufferedImage bruno = screen();
		assertTrue(dark(bruno) > 0 && !same(ana, bruno));
		sign();
		press("OK");
		assertTrue(new File(uploads, "1.jpg").isFile());
		// After the last signer the page empties the name, and the pad shows nothing dark.
		assertEquals("", page.elements.get("spanActualSigner").text);
		assertEquals(0, dark(screen()));
	}

	@Test
	void anEmptyFieldOrAPathForSigidSavesAndSendsNothing() throws IOException {
		open("7", "", "1", "Ana", "Bruno");
		new File(TEMP, "0.sig").delete();
		sign();
		press("OK");
		assertFalse(new File(TEMP, "0.sig").exists());

		// Setting an element's text changes the value the applet reads on its next OK.
		page.elements.get("tasid").text = "3";
		page.elements.get("sigid").text = "../0";
		try {
			press("OK");
		} catch (NumberFormatException e) {
			// nothing was signed: no next signer is sought
		}
		assertEquals(0, uploads.list().length);
		// current is still 0, so checkSignatures was never called.
		assertEquals(0, page.current);
	}

	@Test
	void tapsOnThePadCancelOrAcceptTheSignature() throws Exception {
		open("7", "3", "1", "Ana", "Bruno");
		BufferedImage prompt = screen();
		sign();
		// Positions are in tablet units near the area's right edge. A press alone makes a
		// one-point stroke.
		pen(MouseEvent.MOUSE_PRESSED, 2645, 315); // Cancel
		await(() -> same(prompt, screen()));

		sign();
		pen(MouseEvent.MOUSE_PRESSED, 2645, 175); // OK
		await(() -> page.current == 1);
		// The tap's own stroke is not in the file; only the signed stroke is.
		assertEquals(1, strokes(new File(uploads, "0.sig")));
		assertTrue(new File(uploads, "0.jpg").isFile());
	}

	@Test
	void clearDropsTheInkAndRestartShowsTheCurrentSigner() throws IOException {
		// This page serves only to capture Bruno's bare prompt as the reference for Restart.
		open("7", "3", "1", "Bruno");
		BufferedImage bruno = screen();
		frame.dispose();

		open("7", "3", "1", "Ana", "Bruno");
		BufferedImage ana = screen();
		sign();
		press("Clear");
		assertTrue(same(ana, screen()));

		// Restart must read the signer again from the page and drop the ink, since the screen then
		// matches Bruno's bare prompt.
		page.elements.get("spanActualSigner").text = "Bruno";
		sign();
		press("Restart");
		assertTrue(same(bruno, screen()));
	}

	@Test
	void leavingThePageReleasesThePad() throws IOException {
		open("7", "3", "1", "Ana");
		applet.destroy();
		// In the stub the pen is taken only while the tablet state is 1, so 0 means the pad is
		// released.
		assertEquals(0, pad.getTabletState());
	}
}
