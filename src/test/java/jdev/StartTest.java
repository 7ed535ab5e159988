package jdev;

import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: the phone starts CatMID; the loading countdown and title lead to the title menu. */
public class StartTest {

	@Test(timeout = 120000) // the phone may wait for ever on a broken image
	public void startReachesTheTitleMenuWithItsSixItems() throws Exception {
		GameScreen screen = Phone.title();
		assertEquals(100, Phone.state(screen));
		assertArrayEquals(new String[] {"Continue", "New game", "High scores", "Help", "Credits", "Exit"},
				(String[]) Phone.get(screen, "menuItems"));

		// a phone that hands out the resources a few bytes per read
		Object chunked = new ChunkedResources().loadClass("jdev.GameScreen").getDeclaredConstructor().newInstance();
		// Small reads must give the same sections as normal reads.
		assertArrayEquals((int[][]) Phone.get(screen, "sections"), (int[][]) Phone.get(chunked, "sections"));
		assertTrue(((String[]) Phone.get(chunked, "texts"))[0].startsWith("Continue\nNew game"));
		Object[] images = (Object[]) Phone.get(chunked, "images");
		byte[] used = (byte[]) Phone.get(chunked, "imageRefCounts");
		for (int i = 0; i < images.length; i++) {
			// Only images with a positive use count must be loaded and have a width.
			assertTrue("image " + i, used[i] <= 0 || images[i] != null && ((Image) images[i]).getWidth() > 0);
		}
	}

	/** Loads the game's classes anew, their resource streams returning at most 16 bytes a read. */
	static final class ChunkedResources extends ClassLoader {
		ChunkedResources() {
			super(StartTest.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Classes outside jdev come from the parent, so Image is one class here and the cast
			// above works.
			if (!name.startsWith("jdev.")) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded == null) {
					try {
						// The class file must resolve to a file path; any failure becomes
						// ClassNotFoundException.
						byte[] bytes = Files.readAllBytes(Paths.get(getParent().getResource(name.replace('.', '/') + ".class").toURI()));
						// Defined here, not delegated; the parent would hand back its own class
						// with normal streams.
						loaded = defineClass(name, bytes, 0, bytes.length);
					} catch (Exception e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				return loaded;
			}
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			return new FilterInputStream(super.getResourceAsStream(name)) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					// read(byte[]) also comes through here, so a 100-byte readFully takes seven
					// reads.
					return super.read(b, off, Math.min(len, 16));
				}
			};
		}
	}
}
