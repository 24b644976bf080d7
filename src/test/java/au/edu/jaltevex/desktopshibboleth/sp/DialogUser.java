package au.edu.jaltevex.desktopshibboleth.sp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Plays the user at the Swing dialogs of the login flows: finds a showing dialog, types into its
 * fields and clicks its buttons, on the event thread.
 */
class DialogUser {

	interface Part {
		void act() throws Exception;
	}

	/** Runs the user's part beside the flow that shows the dialogs. */
	static void meanwhile(final Part part) {
		// Exceptions are only printed. A failed part shows up as the flow blocking until the
		// test's timeout.
		Thread thread = new Thread() {
			public void run() {
				try {
					part.act();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Daemon, so a part that never ends does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
	}

	/** Waits up to 30 seconds for a showing dialog that holds a component of the given type. */
	static JDialog await(Class<?> type) throws InterruptedException {
		// 300 tries with a 100 ms pause gives about 30 seconds.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && !components((JDialog) window, type).isEmpty()) {
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("No dialog with a " + type.getSimpleName());
	}

	/** Types the text into the field on the same row as the label. */
	static void type(final JDialog dialog, final String label, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (JLabel l : components(dialog, JLabel.class)) {
					if (label.equals(l.getText())) {
						JTextField nearest = null;
						for (JTextField field : components(dialog, JTextField.class)) {
							// The nearest field is the one with the closest vertical centre, which
							// in a two-column grid is the same row. Every label with the text gets
							// typed into.
							if (nearest == null || distance(l, field) < distance(l, nearest)) {
								nearest = field;
							}
						}
						nearest.setText(text);
					}
				}
			}
		});
	}

	static void choose(final JDialog dialog, final String item) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Uses the first combo box found in the dialog.
				components(dialog, JComboBox.class).get(0).setSelectedItem(item);
			}
		});
	}

	static void click(final JDialog dialog, final String button) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (AbstractButton b : components(dialog, AbstractButton.class)) {
					if (button.equals(b.getText())) {
						// Clicks every button with this text, not only the first.
						b.doClick();
					}
				}
			}
		});
	}

	/** Closes the dialog from its title bar. */
	static void close(final JDialog dialog) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Same event as the title bar, so the dialog's close operation runs and a modal
				// setVisible returns.
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	private static int distance(Component a, Component b) {
		// Pixel distance between vertical centres. Both components must be showing on screen.
		return Math.abs(a.getLocationOnScreen().y + a.getHeight() / 2 - b.getLocationOnScreen().y - b.getHeight() / 2);
	}

	/**
	 * Depth first, and a matching container is also searched inside.
	 */
	private static <T> List<T> components(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(components((Container) c, type));
			}
		}
		return found;
	}
}
