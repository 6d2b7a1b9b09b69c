/*
 * Runs python3 stubs/tamper_monitor.py with the given records written to a temporary CSV file, a
 * model name, serial 5678, a firmware string and an oldest value, and collects everything the
 * script prints. The constructor blocks until the first line arrives; the later lines are appended
 * by a loop over reader.lines(). connected then picks the device type in the window and runs
 * Connect on the calling thread.
 */
package MainMenu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

// Runs stubs/tamper_monitor.py on a pseudo-terminal linked to /dev/ttyUSB9 and keeps what it prints
class Monitor implements AutoCloseable {

	static final String LINK = "/dev/ttyUSB9";
	final Process process;
	/**
	 * StringBuffer's methods are synchronized, so tests can read it while the reader loop appends.
	 */
	final StringBuffer output = new StringBuffer();

	Monitor(List<String> records, String model, String firmware, int oldest) throws Exception {
		Path file = Files.createTempFile("records", ".csv");
		Files.write(file, records);
		process = new ProcessBuilder("python3", "stubs/tamper_monitor.py", "--link", LINK, "--records", file.toString(),
				"--model", model, "--serial", "5678", "--firmware", firmware, "--oldest", Integer.toString(oldest))
				.redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Blocks until the script prints its first line, so a test doesn't begin before the script
		// has reported anything.
		output.append(reader.readLine()).append('\n');
		Ui.inBackground(() -> reader.lines().forEach(line -> output.append(line).append('\n')));
	}

	// the stand-in connected to by the window's Connect, as a given model
	static Monitor connected(List<String> records, AppUI.DeviceType type, String firmware, int oldest) throws Exception {
		Monitor monitor = new Monitor(records, type.name(), firmware, oldest);
		AppUI app = Ui.app();
		Ui.onEdt(() -> app.cboDeviceType.setSelectedItem(type));
		app.connect();
		return monitor;
	}

	// records start, start+1 ... (after 6143 comes 0): an arm record, data records and an end record
	static List<String> session(int start, int count, String date) {
		// session(6141, 6, d) numbers 6141, 6142, 6143, 0, 1, 2 at 10:00 to 10:05; the first
		// record gets type 1, the last type 2 and the rest type 3, and a count of 1 gives a single
		// type 1 record.
		List<String> records = new ArrayList<>();
		for (int i = 0; i < count; i++)
			records.add((start + i) % 6144 + "," + (i == 0 ? 1 : i == count - 1 ? 2 : 3) + ",21," + date + String.format(",%02d,%02d,00", 10 + i / 60, i % 60));
		return records;
	}

	String waitForOutput(String text) throws Exception {
		// Waits at most 200 × 20 ms, four seconds, and returns the whole output whether or not the
		// text appeared, leaving the check to the caller.
		for (int i = 0; i < 200 && output.indexOf(text) < 0; i++)
			Thread.sleep(20);
		return output.toString();
	}

	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
