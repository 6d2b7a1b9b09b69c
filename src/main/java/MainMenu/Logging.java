package MainMenu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

// Log Class: one time-stamped line a call, in log.txt beside the data folder and on the console
public class Logging {

	public static synchronized void main(String message) {
		String line = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")) + " " + message;
		System.out.println(line);
		
		try (FileWriter log = new FileWriter(new File(InitDirs.dataDir).getParent() + File.separator + "log.txt", true)) {
			log.write(line + System.lineSeparator());
		} catch (IOException ex) {
			System.out.println("Unable to write log file: " + ex.getMessage());
		}
	}
}
