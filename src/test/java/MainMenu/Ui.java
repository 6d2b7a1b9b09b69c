package MainMenu;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// Test helpers: the program's one window, the Swing thread, and dialogs answered as a user would
class Ui {

	static AppUI app() throws Exception {
		if (MainMenuUI.appUI == null) {
			MainMenuUI.main(new String[0]);
			onEdt(() -> { });
		}
		return MainMenuUI.appUI;
	}

	static void onEdt(Runnable job) throws Exception {
		SwingUtilities.invokeAndWait(job);
	}

	// the status label, once the updates queued so far have run
	static String label() throws Exception {
		onEdt(() -> { });
		return MainMenuUI.appUI.lblProgress.getText();
	}

	static Thread inBackground(Runnable job) {
		Thread thread = new Thread(job);
		thread.start();
		return thread;
	}

	static <T extends Component> T waitFor(Class<T> type, String text) throws Exception {
		for (int i = 0; i < 500; i++) {
			for (Window window : Window.getWindows()) {
				T found = window.isShowing() ? find(window, type, text) : null;
				if (found != null)
					return found;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + type.getSimpleName() + " showing " + text);
	}

	static <T extends Component> T find(Component component, Class<T> type, String text) {
		if (type.isInstance(component) && (text == null || component instanceof JOptionPane && String.valueOf(((JOptionPane) component).getMessage()).contains(text)))
			return type.cast(component);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	// presses the button of the option pane that shows text
	static void answer(String text, int option) throws Exception {
		JOptionPane pane = waitFor(JOptionPane.class, text);
		// the pane clears its value once it is shown, so the answer waits for that to have run
		Thread.sleep(200);
		onEdt(() -> pane.setValue(option));
	}

	static File write(Path dir, String name, List<String> lines) throws Exception {
		return Files.write(dir.resolve(name), lines).toFile();
	}
}
