/*
 * Drives the applet as an applet host would: a dynamic-proxy AppletStub supplies file: URLs for
 * the code and document bases, init() runs, and the applet is shown in a frame. The test waits for
 * startF to reach 1, then checks the station list, the disabled year and unit controls, and the
 * bundled day 10/1. It then re-imports 11/15 and selects the first station to get the error
 * dialog. Every window is disposed after the test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The applet start: created and started as a browser's applet host does (appletMode stays 1). */
class AppletTest {
	SunShineHourErbs a = new SunShineHourErbs();

	@AfterEach
	void close() throws Exception {
		Gui.disposeAll();
	}

	/** The 全天 and 日照 rows hold the bundled data of 広島 for that day, and the roof rows are computed. */
	void holds(int month, int day) throws Exception {
		String data = "../sunShineHour2/data/586_2011_" + month;
		String[] rad = Files.readAllLines(Path.of(data + ".dat")).get(day - 1).split(",");
		String[] sun = Files.readAllLines(Path.of(data + "h.dat")).get(day - 1).split(",");
		for (int i = 0; i < 16; i++) {
			assertEquals(Double.parseDouble(rad[i + 1]), a.k[0][i]);
			assertEquals(Double.parseDouble(sun[i + 1]), a.k[1][i]);
		}
		// Only checks that the roof rows got a positive value at column 8, not what the value is.
		assertTrue(a.k[3][8] > 0 && a.k[4][8] > 0);
	}

	@Test
	void appletImportsTheBundledHiroshimaDataOf2011() throws Exception {
		URL code = new File("").getAbsoluteFile().toURI().toURL(); // java/sunShineHourErbs/
		URL doc = new File("../..").getCanonicalFile().toURI().toURL(); // the repo root
		// Only getCodeBase and getDocumentBase get a URL back; every other stub method gets null.
		a.setStub((AppletStub) Proxy.newProxyInstance(null, new Class<?>[] { AppletStub.class },
				(o, m, args) -> m.getName().equals("getCodeBase") ? code : m.getName().equals("getDocumentBase") ? doc : null));
		a.init();
		JFrame f = new JFrame();
		f.add(a);
		f.setSize(900, 600);
		f.setVisible(true);
		// until polls every 20 ms for at most 1000 rounds and never fails by itself, so a start
		// that hangs shows up as a failed assertion below.
		Gui.until(() -> a.startF == 1);
		// An empty invokeAndWait lets the event thread finish the events queued before it, so the
		// reads below see the loaded state.
		Gui.edt(() -> { });
		assertEquals(801, a.jcbRO.getItemCount());
		assertFalse(a.jcbYY.isEnabled() || a.jbMJ.isEnabled());
		holds(10, 1);

		Gui.edt(() -> {
			a.jcbMM.setSelectedItem("11");
			a.jcbDD.setSelectedItem("15");
			a.jbHP.doClick();
		});
		// holds runs straight after the click with no waiting.
		holds(11, 15);

		Gui.edt(() -> a.jcbRO.setSelectedIndex(0));
		// Posted with invokeLater and not waited for: if the click shows the modal dialog on the
		// event thread, invokeAndWait would block until the dialog closes.
		SwingUtilities.invokeLater(a.jbHP::doClick);
		Gui.until(() -> Gui.dialog() != null);
		assertEquals("日射量データ 取得不可", Gui.closeDialog());
	}
}
