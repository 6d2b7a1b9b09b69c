/*
 * Reads a chosen file as ISO-8859-1 lines, has RecoverFile.main repair them, and writes the
 * repaired lines under the same name in the data folder, reporting the outcome in the log and on
 * the window's status label. The first repaired line decides the outcome: an empty list cannot be
 * recovered, "TMDATA" marks raw monitor data, and "THIS IS AN EMPTY FILE" means nothing is written
 * and nothing is reported here.
 */
package MainMenu;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;

// Loads a saved txt/csv data file, has RecoverFile repair it and saves the repaired copy
public class LoadSavedFile {

	public static File inputFile;
	public static String strFirmwareVersion;

	// The serial of a name such as Recon_<serial>_RECOVERED_MMddyy.txt: the text between the
	// first and second underscore
	public static String getReconSerialFromFileName(String fileName) {
		// With "Recon_R1234_DATA.txt" the underscores sit at 5 and 11, giving "R1234"; a name with
		// fewer than two underscores gives "Unknown".
		int first = fileName.indexOf('_');
		int second = fileName.indexOf('_', first + 1);
		
		if (first < 0 || second < 0)
			return "Unknown";
		return fileName.substring(first + 1, second);
	}

	public static void main(File file) {
		inputFile = file;
		LinkedList<String> repaired;
		
		try {
			// ISO-8859-1 maps every byte to a character, so stray bytes in a damaged file decode
			// instead of throwing.
			repaired = RecoverFile.main(new LinkedList<>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)));
		} catch (IOException ex) {
			Logging.main("Unable to read " + file + ": " + ex.getMessage());
			MainMenuUI.appUI.displayProgressLabel("Unable to read " + file.getName());
			return;
		} finally {
			// Runs even when the read fails, so a later recovery doesn't find the flag left set.
			AppUI.recoveringDataFile = false;
		}
		
		if (repaired.isEmpty()) {
			MainMenuUI.appUI.displayProgressLabel(file.getName() + " could not be recovered.");
		}
		else if (repaired.getFirst().equals("TMDATA")) {
			MainMenuUI.appUI.displayProgressLabel(file.getName() + " holds raw Tamper Monitor data, which can't be repaired.");
		}
		else if (!repaired.getFirst().equals("THIS IS AN EMPTY FILE")) {
			// Same name as the input, so an earlier copy in the data folder is replaced.
			File outputFile = new File(InitDirs.dataDir, file.getName());
			
			// Written in the same encoding it was read in, so byte values survive the round trip;
			// each line ends with the platform separator.
			try (PrintWriter pw = new PrintWriter(outputFile, StandardCharsets.ISO_8859_1)) {
				for (String line : repaired)
					pw.write(line + MainMenuUI.newline);
			} catch (IOException ex) {
				Logging.main("Unable to write " + outputFile + ": " + ex.getMessage());
				MainMenuUI.appUI.displayProgressLabel("Unable to write " + outputFile);
				return;
			}
			
			Logging.main("Recovered file saved as " + outputFile);
			MainMenuUI.appUI.displayProgressLabel("Recovered file saved as " + outputFile);
		}
	}
}
