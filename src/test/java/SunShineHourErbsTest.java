/*
 * Starts the application through main() before each test, takes its panel from the showing frame
 * whose title starts with SunShineHourErbs, and waits out the import that the first paint starts.
 * A local HttpServer, set as the HTTP proxy, serves one generated hourly page for block_no 47765
 * and 404 for every other station, keeping the last query in asked. Tests change the controls on
 * the event thread through Gui and read cells, labels and the panel's arrays. An import runs on
 * the thread held in th, and imported() waits for a new one and closes any modal dialog it raises.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The application's jobs, started as main() starts it, in java/sunShineHourErbs/. */
class SunShineHourErbsTest {
	// a JMA hourly page for the hours 1..24: 日照時間 and 全天日射量 (MJ/m2); "×" is not a number
	static final String[] SUN = { "", "", "", "", "", "", "0.2", "1.0", "1.0", "1.0", "0.6", "1.0", "1.0", "1.0",
			"1.0", "0.9", "0.3", "", "", "", "", "", "", "" };
	static final String[] RAD = { "", "", "", "", "", "0.05", "0.40", "1.05", "1.60", "2.10", "×", "2.50", "2.30",
			"2.05", "1.60", "1.10", "0.50", "0.10", "", "", "", "", "", "" };
	static HttpServer jma;
	/**
	 * volatile because the server's handler thread writes it and the test thread reads it.
	 */
	static volatile String asked; // the query of the last page asked for
	SunShineHourErbs p;

	/** Serves the page for 広島 (47765) and 404 for other stations, reached as the HTTP proxy. */
	@BeforeAll
	static void pageServer() throws Exception {
		// Every row sits on its own line, and one extra line follows the units row that holds
		// "MJ/" before the hour rows begin, the same layout JmaHourlyServer.render produces.
		StringBuilder page = new StringBuilder("<table>\n<tr><th>(h)</th><th>(MJ/㎡)</th></tr>\n</tr>\n");
		// Each hour row holds the hour, nine placeholder cells, sunshine, radiation in a data_0_0
		// cell, then an empty cell.
		for (int h = 0; h < 24; h++)
			page.append("<tr><td>").append(h + 1).append("</td>").append("<td>--</td>".repeat(9)).append("<td>")
					.append(SUN[h]).append("</td><td class=\"data_0_0\">").append(RAD[h]).append("</td><td></td></tr>\n");
		byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is read back for http.proxyPort.
		jma = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		jma.createContext("/obd/stats/etrn/view/hourly_s1.php", ex -> {
			asked = ex.getRequestURI().getQuery();
			// The trailing "&" keeps a longer number such as block_no=477650 from matching.
			boolean held = asked.contains("block_no=47765&");
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(held ? 200 : 404, held ? body.length : -1);
			if (held)
				ex.getResponseBody().write(body);
			ex.close();
		});
		jma.start();
		// With these properties every http: request of the application goes to this server,
		// whatever host it names, so only the request path has to match.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + jma.getAddress().getPort());
	}

	@AfterAll
	static void stopServer() {
		jma.stop(0);
	}

	@BeforeEach
	void start() throws Exception {
		SunShineHourErbs.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().startsWith("SunShineHourErbs"))
				p = (SunShineHourErbs) ((JFrame) f).getContentPane().getComponent(0);
		// With null, any started thread counts; a null result means the startup import raised no
		// dialog.
		assertNull(imported(null)); // the import that the first paint starts
	}

	@AfterEach
	void close() throws Exception {
		Gui.disposeAll();
	}

	/** Waits for the import thread started after {@code before}; returns the message of its dialog, if any. */
	Object imported(Thread before) throws Exception {
		// Waits until th holds a thread other than before that has been started.
		Gui.until(() -> p.th != null && p.th != before && p.th.getState() != Thread.State.NEW);
		Object message = null;
		while (p.th.isAlive()) {
			// the thread shows the dialog itself: close it only once the thread waits in the dialog's modal loop
			StackTraceElement[] at = p.th.getStackTrace();
			// A wait frame on top with WaitDispatchSupport on the stack means the thread is
			// blocked inside a modal dialog's loop; the last message closed is kept, so later
			// passes with no dialog don't erase it.
			boolean modal = at.length > 0 && at[0].getMethodName().equals("wait")
					&& Arrays.stream(at).anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport"));
			Object shown = modal ? Gui.closeDialog() : null;
			message = shown != null ? shown : message;
			Thread.sleep(20);
		}
		// Flushes the event queue once the thread has ended, before the caller reads cells.
		Gui.edt(() -> { });
		return message;
	}

	void type(int row, int col, String text) throws Exception {
		// Text is set on the event thread and the call waits until it is done.
		Gui.edt(() -> p.data[row][col].setText(text));
	}

	String cell(int row, int col) {
		return p.data[row][col].getText();
	}

	void date(String month, String day) throws Exception {
		Gui.edt(() -> {
			p.jcbMM.setSelectedItem(month);
			p.jcbDD.setSelectedItem(day);
		});
	}

	@Test
	void startShowsHiroshimaAmong801StationsAndImportsYesterday() {
		assertEquals(801, p.jcbRO.getItemCount());
		assertEquals("586:  広島県広島", p.jcbRO.getSelectedItem());
		assertEquals("34°23.9'", p.labLAV.getText());
		assertEquals("132°27.7'", p.labLOV.getText());
		assertEquals("3.6 m", p.labHV.getText());
		assertNotNull(p.jp1);
		GregorianCalendar y = new GregorianCalendar();
		y.add(Calendar.DATE, -1);
		assertEquals("" + y.get(Calendar.YEAR), p.jcbYY.getSelectedItem());
		// Calendar.MONTH is zero-based, hence the +1; the query must name yesterday's date
		// followed by "&".
		assertTrue(asked.contains("&year=" + y.get(Calendar.YEAR) + "&month=" + (y.get(Calendar.MONTH) + 1) + "&day="
				+ y.get(Calendar.DATE) + "&"), asked);
	}

	@Test
	void mapClickChoosesTheNearestShownStation() throws Exception {
		// Station index 680, shown as 681, is turned into map pixels from its longitude and
		// latitude in radians; the same point is pressed after each jbNum step, and after three
		// steps the button is back at numOptions[0].
		int[] at = p.convAtoS1(Math.toRadians(p.lon[680]), Math.toRadians(p.lat[680]));
		String[] nearest = { "681:  高知県地点07", "672:  高知県室戸岬", "671:  高知県高知" };
		for (int n = 0; n < 3; n++) {
			assertEquals(p.numOptions[n], p.jbNum.getText());
			Gui.press(p.jpMap, at[0], at[1]);
			assertEquals(nearest[n], p.jcbRO.getSelectedItem());
			Gui.edt(p.jbNum::doClick);
		}
		assertEquals("33°34.0'", p.labLAV.getText());
		assertEquals(p.numOptions[0], p.jbNum.getText());
	}

	@Test
	void unitSwitchesTheTableBetweenKwhAndMj() throws Exception {
		// 0.50 kWh/m2 times 3.6 gives 1.80 MJ/m2; switching back restores 0.50.
		type(0, 8, "0.50");
		Gui.edt(p.jbGo::doClick);
		Gui.edt(p.jbMJ::doClick);
		assertEquals("MJ/m2/h", p.jbMJ.getText());
		assertEquals("1.80", cell(0, 8));
		Gui.edt(p.jbMJ::doClick);
		assertEquals("0.50", cell(0, 8));
	}

	@Test
	void calcGivesGlobalOnAFlatRoofAndMoreOnATiltedSouthRoofInWinter() throws Exception {
		date("12", "15");
		for (int i = 0; i < 16; i++) {
			// Hours 5..10 get 0.60 with 1.0 of sunshine and the rest 0, so the total is 6 × 0.60 =
			// 3.60; "abc" in cell 11 must come out as "0.00".
			type(0, i, i > 4 && i < 11 ? "0.60" : "0");
			type(1, i, i > 4 && i < 11 ? "1.0" : "0");
		}
		type(0, 11, "abc");
		Gui.edt(() -> p.tfR.setText("0, 0"));
		Gui.edt(p.jbGo::doClick);
		assertEquals("0.00", cell(0, 11));
		assertEquals("3.60", p.dataL[0].getText());
		for (int i = 0; i < 16; i++) {
			// With "0, 0" both roof rows equal the global row cell by cell.
			assertEquals(cell(0, i), cell(3, i));
			assertEquals(cell(0, i), cell(4, i));
		}
		Gui.edt(() -> p.tfR.setText("30, 0"));
		Gui.edt(p.jbGo::doClick);
		// With "30, 0" on 12/15 both roof rows exceed the global row by over 20% at column 8;
		// index 16 lies past the 16 hourly cells.
		assertTrue(p.k[3][8] > 1.2 * p.k[0][8], cell(3, 8));
		assertTrue(p.k[4][8] > 1.2 * p.k[0][8], cell(4, 8));
		assertTrue(p.k[3][16] > p.k[0][16]);
	}

	@Test
	void jmaImportTakesTheHours4To19OfThePage() throws Exception {
		date("10", "1");
		Thread before = p.th;
		Gui.edt(p.jbHP::doClick);
		assertNull(imported(before));
		for (int i = 0; i < 16; i++) {
			// Cell i takes array entry i + 4, the page's hour i + 5; an empty entry becomes 0.
			String sun = SUN[i + 4], rad = RAD[i + 4];
			assertEquals(sun.isEmpty() ? 0 : Double.parseDouble(sun), p.k[1][i]);
			assertEquals(rad.isEmpty() ? 0 : rad.equals("×") ? -0.000001 : Double.parseDouble(rad), p.k[0][i]);
		}
		// Cell 8 gets RAD[12] = 2.30 MJ, and 2.30 / 3.6 = 0.639 is shown as "0.64".
		assertEquals("0.64", cell(0, 8)); // 2.30 MJ in kWh
		assertTrue(p.k[3][8] > 0 && p.k[4][8] > 0 && p.k[3][8] != p.k[4][8]);
	}

	@Test
	void jmaImportOfAStationThePageDoesNotHoldShowsTheError() throws Exception {
		// Station index 0 is not block 47765, so the server answers 404.
		Gui.edt(() -> p.jcbRO.setSelectedIndex(0));
		Thread before = p.th;
		Gui.edt(p.jbHP::doClick);
		assertEquals("日射量データ 取得不可", imported(before));
	}

	@Test
	void clearEmptiesTheTable() throws Exception {
		type(0, 8, "0.50");
		Gui.edt(p.jbGo::doClick);
		Gui.edt(p.jbClear::doClick);
		// All five rows and their totals in dataL must be blank.
		for (int j = 0; j < 5; j++) {
			assertEquals("", p.dataL[j].getText());
			for (int i = 0; i < 16; i++)
				assertEquals("", cell(j, i));
		}
	}

	@Test
	void legendBoxesHideTheirCurves() throws Exception {
		// Legend boxes are placed from the graph size: h = gy / 10, two boxes at x = 5 and two at
		// gx - gx / 8 + 10, each pressed 2 px above 2/3 h, h, 5/3 h and 2 h; with gy = 400 that is
		// y = 24, 38, 64, 78.
		int h = p.gy / 10, right = p.gx - p.gx / 8 + 10;
		Gui.press(p.jpGraph, 5, h * 2 / 3 - 2);
		Gui.press(p.jpGraph, 5, h - 2);
		Gui.press(p.jpGraph, right, h * 5 / 3 - 2);
		Gui.press(p.jpGraph, right, h * 6 / 3 - 2);
		assertEquals(0, p.flgh, "日照");
		assertEquals(0, p.flga, "全天");
		assertEquals(0, p.flgb21, "Erbs");
		assertEquals(0, p.flgb22, "METPV-3");
	}

	@Test
	void sunStandsSouthAtItsHighestOverHiroshimaAtSolarNoon() {
		double[][] ha = p.calc(p.getJd(6, 21));
		int noon = 0;
		for (int i = 0; i < ha.length; i++)
			if (ha[i][0] > ha[noon][0])
				noon = i;
		// Row i of calc is the time 4 + 0.1 i h; at the highest row, column 0 must be near 90 -
		// lat + 23.44 and column 1 near 180. For 34°23.9' that is 79.04, and solar noon at 12 +
		// (135 - 132.46) / 15 = 12.17 h gives row 82.
		assertEquals(90 - p.lat[585] + 23.44, ha[noon][0], 0.3);
		assertEquals(180, ha[noon][1], 2);
		assertEquals(12 + (135 - p.lon[585]) / 15, 4 + 0.1 * noon, 0.11);
	}

	@Test
	void diffuseShareFallsWithSunshine() {
		// The result must be above 0.8 with the second argument 0 and below 0.4 with 1.0, the
		// other arguments changing only from 0.5 to 0.7.
		assertTrue(p.calcHdH(0.5, 0, 50, 6) > 0.8);
		assertTrue(p.calcHdH(0.7, 1.0, 50, 6) < 0.4);
	}
}
