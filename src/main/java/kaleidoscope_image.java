/*
 * Shows an image as an animated kaleidoscope in a full-screen Processing window. The applet passes
 * draw, drag and key events to a controller. The controller holds the source image, the drag and
 * rotation state, and one or two Kaleidoscope objects. Each frame, the controller redraws a
 * wedge-sized strip of the shifted and rotated image, but only when the image or drag changed.
 * Kaleidoscope then stamps that strip around a centre, half of the copies plain and half mirrored.
 * The controller's changeImage and draw are synchronized because the 'o' key loads images on a
 * separate thread.
 */
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class kaleidoscope_image extends PApplet {
	public static final boolean DEBUG = false;
	public static final int scalefactor = 1;

	private KaleidoscopeController controller;

	public static void main(String args[]) {
		PApplet.main(new String[] { "--present", "kaleidoscope_image" });
	}

	public void setup() {
		// dim becomes the kaleidoscope radius, half the shorter screen side. On a 1920x1080 screen
		// it is 540, and with scalefactor 1 the window is a 1080 square.
		final int dim = (min(screen.width, screen.height) / 2);
		final int screenwidth = max(screen.height, dim * 2 * scalefactor);

		size(screenwidth, screenwidth, OPENGL);
		smooth();
		frameRate(30);

		controller = new KaleidoscopeController(dim, scalefactor, true, DEBUG);

		PImage image = loadImage("pattern.jpg");
		if (image == null) {
			throw new RuntimeException("pattern.jpg not found");
		}
		// This must run before the first draw, because the controller's draw hands img to
		// updateGraph.
		controller.changeImage(image, "pattern.jpg", true);

		try {
			UIManager.setLookAndFeel(UIManager
					.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void draw() {
		controller.draw();
	}

	public void mouseDragged() {
		controller.mouseDragged();
	}

	public void keyReleased() {
		switch (key) {
		// The file dialog runs on its own thread so the animation keeps drawing while it is open.
		case 'o':
			(new Thread() {
				@Override
				public void run() {
					chooseImage();

				}
			}).start();
			break;
		default:
			controller.keyReleased();
		}
	}

	private void chooseImage() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			controller.changeImage(this.loadImage(f.getPath()), f.getName(),
					true);
		}
	}

	class Kaleidoscope {

		int segments, radius, bufferheight;
		float angle;

		PGraphics buffer, triangle_mask;

		public Kaleidoscope(int segments, int radius) {
			this.segments = segments;
			this.radius = radius;
			// angle covered by one segment
			angle = TWO_PI / segments;
			// height of the strip that holds one segment
			bufferheight = Math.round(sin(angle + 0.02f)
					* radius) + 1;

			// The buffer is the strip that holds one segment: radius wide and bufferheight tall.
			// With 16 segments and radius 540, sin(0.3927+0.02)*540 rounds to 217, so the height
			// is 218.
			buffer = createGraphics(radius, bufferheight, P2D);
			buffer.background(0);

			// create mask for triangle images
			triangle_mask = createGraphics(radius, bufferheight, P2D);
			triangle_mask.background(0);
			triangle_mask.stroke(255);
			triangle_mask.beginDraw();
			// The wedge spans one segment angle plus 0.02 radians, so neighbouring copies overlap
			// slightly. The buffer height above includes the same margin.
			triangle_mask.arc(0, 0, radius * 2, radius * 2, 0, angle + 0.02f);
			triangle_mask.endDraw();
		}

		public PGraphics getBuffer() {
			return buffer;
		}

		public void draw(PImage image, float rotate) {
			// The mask's brightness becomes the strip's alpha, so only the pie slice shows.
			image.mask(triangle_mask);

			// This loop draws segments/2 copies about the centre (radius, radius), each 2*angle
			// apart, filling every other slot. With 16 segments, 8 copies land at multiples of 45
			// degrees.
			for (int i = 0; i < segments / 2; i++) {
				pushMatrix();

				translate(radius, radius);
				rotate(rotate);

				rotate(i * angle * 2);
				translate(-radius, -radius);
				image(image, radius, radius);

				popMatrix();
			}

			for (int i = 0; i < segments / 2; i++) {
				pushMatrix();

				// Flipping x fills the remaining slots with mirror images. Because x is flipped,
				// the translations use -radius to reach the same centre, and the user rotation is
				// negated.
				scale(-1.0f, 1.0f);

				translate(-radius, radius);
				rotate(-rotate);
				rotate(-PI);
				rotate(i * angle * 2);

				translate(radius, -radius);
				image(image, -radius, radius);

				popMatrix();
			}
		}
	}

	class KaleidoscopeController {
		private boolean canSave, DEBUG;
		private static final float ROTATE_INCREMENT = 0.005f;
		private int scalefactor = 1, screenradius;
		private float baserotate, rotateKal = 0;
		private PImage img, imgH;
		private PGraphics graph, graphH;
		private Kaleidoscope kaleidoscope, kaleidoscopeH;
		/**
		 * drag and lastDrag start unequal, so the first draw builds the strip. z holds the image
		 * rotation in radians.
		 */
		private PVector drag = new PVector(0, 0, 0);
		private PVector lastDrag = new PVector(1, 1, 1);
		/**
		 * lastd is the smoothed drag velocity that is added to drag.
		 */
		private PVector lastd = new PVector(0, 0, 0);
		private boolean refresh = false;
		private String imagename;

		float lastFpsPrint = 0.0f;
		PFont font;

		public KaleidoscopeController(int screenradius, int scalefactor,
				boolean canSave, boolean DEBUG) {
			this.screenradius = screenradius;
			this.scalefactor = scalefactor;
			this.canSave = canSave;
			this.DEBUG = DEBUG;

			// basic kaleidoscope
			kaleidoscope = new Kaleidoscope(16, screenradius);
			// graph is the strip shown on screen. graphH exists only when scalefactor is not 1 and
			// is drawn just for snapshots.
			graph = kaleidoscope.getBuffer();

			// high-res kaleidoscope
			if (scalefactor != 1) {
				kaleidoscopeH = new Kaleidoscope(16, screenradius
						* scalefactor);
				graphH = kaleidoscopeH.getBuffer();
			}

			if (DEBUG)
				font = loadFont("Arab-24.vlw");
		}

		public synchronized void changeImage(PImage image, String imagename, boolean resetDrag) {
			try {
				img = (PImage) image.clone();
				// A height of 0 keeps the aspect ratio. With a radius of 540, the image becomes
				// 810 pixels wide.
				img.resize(Math.round(screenradius * 1.5f), 0);
				if (scalefactor != 1) {
					imgH = (PImage) image.clone();
					imgH.resize(Math
							.round(screenradius * scalefactor * 1.5f), 0);
				}

				this.imagename = imagename;
				refresh = true;

				if (resetDrag) {
					drag.x = 0;
					drag.y = 0;
					drag.z = 0;
					lastDrag.x = 0;
					lastDrag.y = 0;
					lastDrag.z = 0;
				}
			} catch (CloneNotSupportedException e) {

			}
		}

		public synchronized void draw() {
			background(0);

			if (DEBUG) // ///FPS
			{
				float millis = millis();
				if (millis > lastFpsPrint + 1000) {
					println("fps " + Math.round(frameRate));
					lastFpsPrint = millis;
				}
			}

			// The strip is rebuilt only after a new image or a drag change, so idle frames just
			// re-stamp the cached buffer.
			if (refresh || drag.x != lastDrag.x || drag.y != lastDrag.y
					|| drag.z != lastDrag.z) {
				updateGraph(graph, img, 1);
				if (scalefactor != 1) {
					updateGraph(graphH, imgH, scalefactor);
				}

				lastDrag.x = drag.x;
				lastDrag.y = drag.y;
				lastDrag.z = drag.z;
			}

			// This centres the square drawing when the window is wider than tall. In the square
			// window from setup, the offset is 0.
			translate((width - height) / 2, 0);
			baserotate += rotateKal;
			// Java's % keeps the sign, so with a negative speed baserotate stays within (-2π, 2π).
			baserotate %= TWO_PI;

			kaleidoscope.draw(graph, baserotate);

			if (DEBUG) {
				// //FPS
				textFont(font, 14);
				// fill(-1) gives opaque white. The black copy 15 pixels lower keeps the rate
				// readable on any background.
				fill(-1);
				text("fps " + Math.round(frameRate), 15, 15);

				fill(0);
				text("fps " + Math.round(frameRate), 15, 30);
			}
		}

		public void mouseDragged() {

			if (mouseButton == LEFT) {

				int dx = mouseX - pmouseX;
				int dy = mouseY - pmouseY;
				// Each event moves the velocity 10% toward the raw delta. With dx 10 twice from
				// rest, lastd.x goes to 1.0, then to 1.9.
				lastd.x = dx * 0.1f + lastd.x * 0.9f;
				lastd.y = dy * 0.1f + lastd.y * 0.9f;

				drag.x += lastd.x;
				drag.y += lastd.y;

				// Clamping to the range from minus the image size up to the strip size keeps the
				// image from being dragged entirely away.
				if (drag.x > graph.width) {
					drag.x = graph.width;
				}

				if (drag.x < -img.width) {
					drag.x = -img.width;
				}

				if (drag.y > graph.height) {
					drag.y = graph.height;
				}

				if (drag.y < -img.height) {
					drag.y = -img.height;
				}
			} else if (mouseButton == RIGHT) {
				// A right drag rotates the image by 0.01 radians per pixel.
				drag.z += (mouseX - pmouseX) * 0.01f;
			}
		}

		public void keyReleased() {
			switch (key) {
			case 's':

				if (canSave) {
					saveSnapshot();
				}
				break;
			case '0':
			case '1':
			case '2':
				// Keys 0 to 2 give 20, 22 or 24 segments; for example, '1' gives (1+10)*2 = 22.
				// Keys 3 to 9 give 6 to 18. The count is always even, so the two draw loops fill
				// the circle.
				changeKaleidoscope((Integer.parseInt("" + key) + 10) * 2);
				break;

			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				changeKaleidoscope(Integer.parseInt("" + key) * 2);
				break;
			case 'R':
				// The key changes the per-frame rotation speed, not the angle itself, so repeated
				// presses accelerate.
				rotateKal -= ROTATE_INCREMENT;
				break;
			case 'r':
				rotateKal += ROTATE_INCREMENT;
				break;
			}
		}

		// ====== Private Members ========

		private void updateGraph(PGraphics graph, PImage image, int scalefactor) {
			graph.beginDraw();
			graph.background(0);
			// This shifts by drag, then rotates by drag.z about the point (radius/2, radius/2),
			// scaled for the high-resolution buffer.
			graph.translate(drag.x * scalefactor, drag.y * scalefactor);
			graph.translate(scalefactor * screenradius / 2, scalefactor
					* screenradius / 2);
			graph.rotate(drag.z);
			graph.translate(-scalefactor * screenradius / 2, -scalefactor
					* screenradius / 2);

			graph.image(image, 0, 0);
			graph.endDraw();
		}

		private void changeKaleidoscope(int segments) {
			PGraphics oldgraph = graph;
			// A new segment count changes the wedge angle and the strip height, so a new
			// Kaleidoscope is required. The old strip is copied in until the next rebuild.
			kaleidoscope = new Kaleidoscope(segments, screenradius);
			graph = kaleidoscope.getBuffer();
			graph.image(oldgraph, 0, 0);

			if (scalefactor != 1) {
				PGraphics oldgraphH = graphH;
				kaleidoscopeH = new Kaleidoscope(segments,
						screenradius * scalefactor);
				graphH = kaleidoscopeH.getBuffer();
				graphH.image(oldgraphH, 0, 0);
			}

			// Nudging lastDrag makes it differ from drag, which forces the next draw to rebuild
			// the strip.
			lastDrag.x += 0.0001f;
		}

		private void saveSnapshot() {
			// At high resolution, that kaleidoscope is drawn over the current frame just before it
			// is saved.
			if (scalefactor != 1) {
				background(0);
				translate((width - height) / 2, 0);
				kaleidoscopeH.draw(graphH, baserotate);
			}

			// quotes in the image name are doubled so they stay literal in the pattern
			final String imagefilename = new SimpleDateFormat("'kaleidoscope_"
					+ imagename.replace("'", "''") + "_'yyyy-MM-dd_HH-mm-ss'.png'")
					.format(new Date());
			// A failed save is printed rather than rethrown, so the sketch keeps running.
			try {
				save(imagefilename);
			} catch (RuntimeException e) {
				e.printStackTrace();
				println("Failed to save current state to " + imagefilename);
			}
		}
	}
}
