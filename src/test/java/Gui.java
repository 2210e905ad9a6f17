import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helper: the event thread, mouse presses, and the message dialog that the program opens. */
class Gui {
	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void until(BooleanSupplier done) throws Exception {
		// At most 1000 tries 20 ms apart, about 20 s; it returns without failing, so the caller
		// must assert the outcome.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
	}

	static void press(Component c, int x, int y) throws Exception {
		// Coordinates are relative to c; the press is dispatched on the event thread like a real
		// one.
		edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	static JDialog dialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return (JDialog) w;
		return null;
	}

	/** Closes the message dialog that is showing and returns its message; null if none shows. */
	static Object closeDialog() throws Exception {
		JDialog d = dialog();
		if (d == null)
			return null;
		// The message is read before dispose; the first child of the content pane is taken to be
		// the JOptionPane.
		Object message = ((JOptionPane) d.getContentPane().getComponent(0)).getMessage();
		edt(d::dispose);
		return message;
	}

	static void disposeAll() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}
}
