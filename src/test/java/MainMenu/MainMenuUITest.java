/*
 * Checks that after start the window is showing and the data folder exists as a directory.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class MainMenuUITest {

	@Test
	void startMakesTheDataFolderAndOpensTheWindow() throws Exception {
		assertTrue(Ui.app().isShowing());
		assertTrue(new File(InitDirs.dataDir).isDirectory());
	}
}
