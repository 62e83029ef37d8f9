/*
 * Launches the sketch through its main method, finds its component among the AWT frames, and
 * exercises it with key and mouse events run on the event thread. Results are judged from Robot
 * screen captures and from private fields read by reflection. Each helper that changes state waits
 * for a few drawn frames, so the next capture shows the new state. The tests share one sketch and
 * one temporary picture, and later tests build on earlier state: the picture opened in job2, and
 * the drag reset at the end of the clamp test, which sorts before the segment-count test.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

/** Starts the sketch once, as its main method does, and drives it with AWT events; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KaleidoscopeImageTest {
	/**
	 * Stays null until start finds the component; the helpers below dereference it without
	 * checking.
	 */
	static kaleidoscope_image sketch;
	static File picture;

	@BeforeClass
	public static void start() throws Exception {
		kaleidoscope_image.main(new String[0]);
		// The window can appear after main returns, so the frames are polled for up to 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (sketch == null && System.currentTimeMillis() < end) {
			for (Frame frame : Frame.getFrames())
				for (Component c : frame.getComponents())
					if (c instanceof kaleidoscope_image) sketch = (kaleidoscope_image) c;
			Thread.sleep(100);
		}
		// A picture with no symmetry of its own, named with a quote.
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// Red rises along x and green along y, and blue is a checkerboard of 20-pixel squares. For
		// example, x=25 and y=5 give (1+0)%2*200 = 200 blue.
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				image.setRGB(x, y, new Color(x * 255 / 400, y * 255 / 300, (x / 20 + y / 20) % 2 * 200).getRGB());
		// job6 expects this file name inside the snapshot's name.
		picture = new File(System.getProperty("java.io.tmpdir"), "test'pic.png");
		ImageIO.write(image, "png", picture);
		frames(5);
	}

	static void frames(int n) throws InterruptedException {
		// The target is counted from the current frame, and the loop fails after 10 seconds if
		// frameCount stops rising.
		int target = sketch.frameCount + n;
		long end = System.currentTimeMillis() + 10000;
		while (sketch.frameCount < target) {
			assertTrue("the sketch stopped drawing", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static BufferedImage shot() throws Exception {
		// Waits so that events already dispatched have been drawn before the capture.
		frames(3);
		Rectangle bounds = new Rectangle(sketch.getLocationOnScreen(), sketch.getSize());
		return new Robot().createScreenCapture(bounds);
	}

	static void post(AWTEvent event) throws Exception {
		// invokeAndWait blocks until dispatch ends, so a sequence of posts reaches the sketch in
		// order.
		SwingUtilities.invokeAndWait(() -> sketch.dispatchEvent(event));
	}

	static void key(char c) throws Exception {
		// Handed to the sketch's key listeners as AWT does for the focused window, whichever has the focus here.
		KeyEvent event = new KeyEvent(sketch, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c);
		SwingUtilities.invokeAndWait(() -> {
			for (KeyListener listener : sketch.getKeyListeners()) listener.keyReleased(event);
		});
		frames(2);
	}

	static void drag(int button, int dx, int dy, int steps) throws Exception {
		// Any button other than BUTTON1 gets the right-button mask.
		int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		// The drag starts at the centre and each step adds dx and dy. With 20, 10 and 5 steps it
		// ends 100 right and 50 down.
		int x = sketch.width / 2, y = sketch.height / 2;
		post(new MouseEvent(sketch, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
		post(new MouseEvent(sketch, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mask, x, y, 1, false, button));
		for (int i = 1; i <= steps; i++)
			post(new MouseEvent(sketch, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), mask, x + i * dx, y + i * dy, 1, false, button));
		post(new MouseEvent(sketch, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x + steps * dx, y + steps * dy, 1, false, button));
		frames(2);
	}

	static boolean same(BufferedImage a, BufferedImage b) {
		// Compares every fourth pixel in each direction, over the size of a, so b must be at least
		// as large.
		for (int x = 0; x < a.getWidth(); x += 4)
			for (int y = 0; y < a.getHeight(); y += 4)
				if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
		return true;
	}

	static int difference(int a, int b) {
		// Sums the absolute red, green and blue differences, from 0 to 765, and ignores alpha.
		return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255)) + Math.abs((a & 255) - (b & 255));
	}

	static int ring(BufferedImage image, double radius, double degrees) {
		// Both coordinates are centred on half the width, which assumes a square capture, as job1
		// checks. With a width of 600, radius 0.8 and 0 degrees, the point is (540, 300).
		double c = image.getWidth() / 2.0, r = c * radius, a = Math.toRadians(degrees);
		return image.getRGB((int) (c + r * Math.cos(a)), (int) (c + r * Math.sin(a)));
	}

	/** The number of wedges shown: the largest even count whose turn by two wedges leaves the picture as it was. */
	static int wedges() throws Exception {
		BufferedImage image = shot();
		// Counts are tried from 24 downward, so the largest matching count wins, and 0 means none
		// matched. The shift of 720/n degrees is two wedges: 45 degrees for 16.
		for (int n = 24; n >= 6; n -= 2) {
			long total = 0;
			for (double radius : new double[] { 0.3, 0.6, 0.8 })
				for (int d = 0; d < 360; d++)
					total += difference(ring(image, radius, d), ring(image, radius, d + 720.0 / n));
			// Three radii of 360 samples each make 1080 samples. The turn matches when their mean
			// difference is below 20.
			if (total / 1080 < 20) return n;
		}
		return 0;
	}

	static JFileChooser chooser() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				// Only dialogs that are showing are searched.
				JFileChooser found = w instanceof Dialog && w.isShowing() ? find(w) : null;
				if (found != null) return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no file chooser opened");
	}

	static JFileChooser find(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JFileChooser) return (JFileChooser) c;
			// Searches depth first and returns the first chooser found.
			JFileChooser inside = c instanceof Container ? find((Container) c) : null;
			if (inside != null) return inside;
		}
		return null;
	}

	static Object field(Object owner, String name) throws Exception {
		// Looks only at fields declared by the object's runtime class, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void job1_startShowsPlaceholderInBlackWindow() throws Exception {
		BufferedImage image = shot();
		int w = image.getWidth();
		assertEquals(w, image.getHeight());
		// The point five eighths across and halfway down must be within 30 of that colour, summed
		// over the channels.
		assertTrue(difference(image.getRGB(w * 5 / 8, w / 2), 0x3c78b4) < 30);
		// The corners must be black, with alpha masked off.
		for (int corner : new int[] { image.getRGB(1, 1), image.getRGB(w - 2, 1), image.getRGB(1, w - 2), image.getRGB(w - 2, w - 2) })
			assertEquals(0, corner & 0xffffff);
	}

	@Test
	public void job2_openChangesPictureAndCancelKeepsIt() throws Exception {
		BufferedImage before = shot();
		key('o');
		JFileChooser cancelled = chooser();
		SwingUtilities.invokeAndWait(cancelled::cancelSelection);
		frames(5);
		assertTrue(same(before, shot()));

		key('o');
		JFileChooser chooser = chooser();
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(picture);
			chooser.approveSelection();
		});
		frames(10);
		assertFalse(same(before, shot()));
	}

	@Test
	public void job3_leftAndRightDragsMoveThePicture() throws Exception {
		BufferedImage before = shot();
		drag(MouseEvent.BUTTON1, 20, 10, 5);
		BufferedImage panned = shot();
		assertFalse(same(before, panned));
		drag(MouseEvent.BUTTON3, 20, 0, 5);
		assertFalse(same(panned, shot()));
	}

	@Test
	public void job4_segmentKeyChangesWedges() throws Exception {
		assertEquals(16, wedges());
		key('3');
		assertEquals(6, wedges());
	}

	@Test
	public void job5_spinStartsAndStops() throws Exception {
		key('r');
		assertFalse(same(shot(), shot()));
		key('R');
		assertTrue(same(shot(), shot()));
	}

	@Test
	public void job6_snapshotSavedUnderPictureName() throws Exception {
		File folder = new File(sketch.sketchPath);
		String prefix = "kaleidoscope_test'pic.png_";
		key('s');
		frames(3);
		File[] saved = folder.listFiles((dir, name) -> name.startsWith(prefix));
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches(".*_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.png"));
		BufferedImage image = ImageIO.read(saved[0]);
		saved[0].delete();
		assertEquals(sketch.width, image.getWidth());
		assertEquals(sketch.height, image.getHeight());
	}

	@Test
	public void job7_debugControllerLoadsItsFont() {
		// Builds a second controller directly, without replacing the sketch's own.
		assertNotNull(sketch.new KaleidoscopeController(sketch.width / 2, 1, false, true).font);
	}

	@Test
	public void rules_segmentCountsOfBothKeyRanges() throws Exception {
		// Together with '3' giving 6 in job4, these keys show that the count is not monotonic in
		// the digit: 2 gives 24, 3 gives 6, 9 gives 18 and 0 gives 20.
		key('0');
		assertEquals(20, wedges());
		key('2');
		assertEquals(24, wedges());
		key('9');
		assertEquals(18, wedges());
	}

	@Test
	public void rules_dragIsClampedToPictureAndBuffer() throws Exception {
		// The fields are read once, so the assertions depend on the controller updating this same
		// PVector in place.
		Object controller = field(sketch, "controller");
		PVector drag = (PVector) field(controller, "drag");
		PGraphics graph = (PGraphics) field(controller, "graph");
		PImage img = (PImage) field(controller, "img");
		// Twenty steps of 300 carry the drag far beyond the buffer, so the drag is clamped to the
		// buffer's size.
		drag(MouseEvent.BUTTON1, 300, 300, 20);
		assertEquals(graph.width, drag.x, 0);
		assertEquals(graph.height, drag.y, 0);
		// Dragged wholly out of the buffer, the picture leaves no trace on the screen.
		assertTrue(same(new BufferedImage(sketch.width, sketch.height, BufferedImage.TYPE_INT_RGB), shot()));
		// Forty steps of -300 overshoot in the other direction, and the drag is clamped to minus
		// the picture's size.
		drag(MouseEvent.BUTTON1, -300, -300, 40);
		assertEquals(-img.width, drag.x, 0);
		assertEquals(-img.height, drag.y, 0);
		drag.set(0, 0, drag.z); // brings the picture back for the tests after this one
	}
}
