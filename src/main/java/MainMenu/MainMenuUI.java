/*
 * Creates the data folder and logs the start, then builds and shows the window on the Swing event
 * thread, setting appUI there.
 */
package MainMenu;

import javax.swing.SwingUtilities;

// Program start
public class MainMenuUI {

	public static AppUI appUI;
	public static String newline = System.lineSeparator();

	public static void main(String[] args) {
		InitDirs.main();
		Logging.main("Program started. Data folder: " + InitDirs.dataDir);
		
		SwingUtilities.invokeLater(() -> {
			appUI = new AppUI();
			appUI.setVisible(true);
		});
	}
}
