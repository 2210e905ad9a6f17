// Stand-in for the browser's applet host (no browser runs applets any more). It does what the
// host did and no more: creates the applet with its no-arg constructor (appletMode stays 1),
// hands it an AppletStub whose code base is java/sunShineHourErbs/ and document base the repo
// root (file: URLs), calls init() and shows it in a frame.
// Run from the repo root: java -Dfile.encoding=UTF-8 -cp java/sunShineHourErbs/SunShineHourErbs.jar stubs/AppletHost.java
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.JFrame;

public class AppletHost {
	public static void main(String[] args) throws MalformedURLException {
		URL code = new File("java/sunShineHourErbs/").toURI().toURL();
		URL doc = new File("").getAbsoluteFile().toURI().toURL();
		SunShineHourErbs applet = new SunShineHourErbs();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return doc; }
			public URL getCodeBase() { return code; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		JFrame frm = new JFrame("SunShineHourErbs (applet)");
		frm.getContentPane().add(applet);
		frm.setSize(900, 600);
		frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frm.setVisible(true);
	}
}
