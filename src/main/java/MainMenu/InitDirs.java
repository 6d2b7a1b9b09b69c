package MainMenu;

import java.io.File;

// Program Folders Class
public class InitDirs {

	// Data folder under the program's own folder in the user's home; the log sits beside it
	public static String dataDir = System.getProperty("user.home") + File.separator + "TamperMonitorTool" + File.separator + "Data";

	public static void main() {
		File dir = new File(dataDir);
		if (!dir.isDirectory() && !dir.mkdirs())
			System.out.println("Unable to create data folder " + dataDir);
	}
}
