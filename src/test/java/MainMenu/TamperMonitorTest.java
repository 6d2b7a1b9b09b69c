/*
 * Each test starts tamper_monitor.py on /dev/ttyUSB9 with chosen records, connects the window to
 * it, and checks Connect, Set Time and Download through the status text, TMProtocol's fields, the
 * saved JSON and what the script prints. resetWindow returns the spinner to 16 and clears the file
 * name inputs, so values set by one test don't reach the next.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import MainMenu.AppUI.DeviceType;

// The window's Connect, Set Time and Download against the stand-in monitor on a pseudo-terminal
class TamperMonitorTest {

	AppUI app;

	@BeforeEach
	void resetWindow() throws Exception {
		app = Ui.app();
		Ui.onEdt(() -> {
			app.spnDataSessions.setValue(16);
			app.txtNewFileName.setText("");
			app.chkUseStreetAddressForFilename.setSelected(false);
			AppUI.txtTestSiteInfo.setText("");
		});
	}

	/**
	 * Copies into a new list, so the unmodifiable lists from List.of can be combined.
	 */
	static List<String> join(List<String> a, List<String> b) {
		List<String> all = new ArrayList<>(a);
		all.addAll(b);
		return all;
	}

	// the saved session's serial, firmware, start, end and record numbers
	static String saved() throws Exception {
		JsonObject session = JsonParser.parseString(Files.readString(Paths.get(TMProtocol.filenameJSON))).getAsJsonObject();
		List<String> numbers = new ArrayList<>();
		for (var record : session.get("records").getAsJsonArray())
			numbers.add(record.getAsJsonObject().get("number").getAsString());
		return new File(TMProtocol.filenameJSON).getName() + " " + session.get("serial").getAsString() + " " + session.get("firmware").getAsString()
				+ " " + session.get("start").getAsString() + " to " + session.get("end").getAsString() + " " + numbers;
	}

	@Test
	void connectFindsTheMonitorPastASilentPortAndReadsItsFirmware() throws Exception {
		Path silentLink = Paths.get("/dev/ttyUSB8");
		// A pseudo-terminal linked at /dev/ttyUSB8 that never answers, so the scan must time out
		// on it and go on to the monitor.
		Process silent = new ProcessBuilder("python3", "-c",
				"import os,pty,time\nm,s=pty.openpty()\nos.symlink(os.ttyname(s),'" + silentLink + "')\ntime.sleep(60)").start();
		try (Monitor monitor = Monitor.connected(Monitor.session(0, 3, "26,06,15"), DeviceType.TM, "4.1", 0)) {
			// A TM with firmware 4.1 reports hasCN true.
			assertEquals("5678 4.1 true", TMProtocol.instrumentSerial + " " + TMProtocol.firmwareVersion + " " + TMProtocol.hasCN);
			assertEquals("Connected on /dev/ttyUSB9: serial 5678, firmware 4.1", Ui.label());
		} finally {
			silent.destroy();
			Files.deleteIfExists(silentLink);
		}
		try (Monitor monitor = Monitor.connected(Monitor.session(0, 3, "26,06,15"), DeviceType.MTM2, "4.07", 0)) {
			assertFalse(TMProtocol.hasCN);
		}
		// With both processes gone no port answers, so Connect reports that nothing was found.
		app.connect();
		assertEquals("No Tamper Monitor found on any port.", Ui.label());
	}

	@Test
	void setTimeSendsThePcTimeOnA24HourClock() throws Exception {
		try (Monitor monitor = Monitor.connected(Monitor.session(0, 3, "26,06,15"), DeviceType.TM, "4.10", 0)) {
			// Truncated to seconds because the sent clock has whole seconds only; the parsed time
			// must fall between this moment and now.
			LocalDateTime before = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
			app.setTime();
			Matcher sent = Pattern.compile("clock set to (\\S+)").matcher(monitor.waitForOutput("clock set to"));
			assertTrue(sent.find());
			LocalDateTime set = LocalDateTime.parse(sent.group(1), DateTimeFormatter.ofPattern("yy,MM,dd,HH,mm,ss"));
			assertTrue(!set.isBefore(before) && !set.isAfter(LocalDateTime.now()), set + " is not the PC's time");
		}
	}

	@Test
	void sessionListWalksThePointerTableFromTheOldestEntryRoundTheRing() throws Exception {
		// Three sessions at records 100, 200 and 300 must be listed in date order, starting from
		// the pointer table's oldest entry.
		Ui.onEdt(() -> app.spnDataSessions.setValue(3));
		List<String> records = join(join(Monitor.session(100, 3, "26,01,05"), Monitor.session(200, 3, "26,02,06")), Monitor.session(300, 3, "26,03,07"));
		try (Monitor monitor = Monitor.connected(records, DeviceType.MTM2, "4.08", 14)) {
			// connect swaps the combo model with invokeLater, so the reads below must come after
			// that queued job has run.
			Ui.onEdt(() -> { });
			List<String> shown = new ArrayList<>();
			for (int i = 0; i < app.cboSessions.getItemCount(); i++)
				shown.add(app.cboSessions.getItemAt(i));
			assertEquals(List.of("01/05/26 @ 10:00", "02/06/26 @ 10:00", "03/07/26 @ 10:00"), shown);
		}
	}

	@Test
	void downloadSavesATmSessionAndClearsItsDownloadFlag() throws Exception {
		// Record 5 follows the type 2 end record at 4, so the saved session stops at 4.
		List<String> records = join(Monitor.session(0, 5, "26,06,15"), List.of("5,3,21,26,06,15,11,00,00"));
		try (Monitor monitor = Monitor.connected(records, DeviceType.TM, "4.10", 0)) {
			app.download();
			assertEquals("Saved " + TMProtocol.filenameJSON, Ui.label());
			assertEquals("TM_5678_061526.json 5678 4.10 06-15-2026 10:00 to 06-15-2026 10:04 [0, 1, 2, 3, 4]", saved());
			assertTrue(monitor.waitForOutput("flag cleared").contains("download flag cleared by :CM"));
		}
	}

	@Test
	void downloadFollowsTheModelAndTheRingOfRecords() throws Exception {
		try (Monitor monitor = Monitor.connected(Monitor.session(0, 3, "26,06,15"), DeviceType.MTM, "4.10", 0)) {
			app.download();
			assertEquals("MiniTM_5678_061526.json 5678 4.10 06-15-2026 10:00 to 06-15-2026 10:02 [0, 1, 2]", saved());
			assertTrue(monitor.waitForOutput("flag cleared").contains("download flag cleared by :CM"));
		}
		// the second session listed in the pointer table
		Ui.onEdt(() -> app.spnDataSessions.setValue(2));
		// The second session, at record 500, is chosen by combo index 1, and a Mini TM II clears
		// its flag with ":CD" rather than ":CM".
		try (Monitor monitor = Monitor.connected(join(Monitor.session(100, 4, "26,01,05"), Monitor.session(500, 3, "26,02,06")), DeviceType.MTM2, "4.10", 0)) {
			Ui.onEdt(() -> app.cboSessions.setSelectedIndex(1));
			app.download();
			assertEquals("MiniTM-II_5678_020626.json 5678 4.10 02-06-2026 10:00 to 02-06-2026 10:02 [500, 501, 502]", saved());
			assertTrue(monitor.waitForOutput("flag cleared").contains("download flag cleared by :CD"));
		}
		// a record that holds nothing in the middle of the session is skipped
		List<String> gap = Monitor.session(500, 4, "26,02,06");
		// Removes record 501, so the session jumps from 500 to 502 and still ends at 503, 10:03.
		gap.remove(1);
		try (Monitor monitor = Monitor.connected(gap, DeviceType.MTM2, "4.10", 0)) {
			Ui.onEdt(() -> app.cboSessions.setSelectedIndex(0));
			app.download();
			assertEquals("Saved " + TMProtocol.filenameJSON, Ui.label());
			assertEquals("MiniTM-II_5678_020626.json 5678 4.10 02-06-2026 10:00 to 02-06-2026 10:03 [500, 502, 503]", saved());
			assertTrue(monitor.waitForOutput("flag cleared").contains("download flag cleared by :CD"));
		}
		// no pointer table: the start comes from :RB, and the session runs on past record 6143 to 0
		try (Monitor monitor = Monitor.connected(Monitor.session(6141, 6, "26,03,07"), DeviceType.MTM2, "4.07", 0)) {
			app.download();
			// Numbering runs 6141, 6142, 6143 and then wraps to 0, 1, 2.
			assertEquals("MiniTM-II_5678_030726.json 5678 4.07 03-07-2026 10:00 to 03-07-2026 10:05 [6141, 6142, 6143, 0, 1, 2]", saved());
		}
	}

	@Test
	void downloadOfASessionWhoseStartHoldsNothingFails() throws Exception {
		// The only record is type 3 with no type 1 start, so nothing is saved and the flag stays
		// set.
		try (Monitor monitor = Monitor.connected(List.of("0,3,21,26,06,15,10,00,00"), DeviceType.TM, "4.10", 0)) {
			app.download();
			assertEquals("Download failed: the session's start record holds nothing.", Ui.label());
			assertFalse(monitor.output.toString().contains("flag cleared"));
		}
		// a Mini TM II pointer table entry that holds no session
		try (Monitor monitor = Monitor.connected(Monitor.session(500, 3, "26,02,06"), DeviceType.MTM2, "4.10", 0)) {
			// With the spinner at 16 the list has 16 entries though only one session exists, so
			// entry 1 points at nothing.
			Ui.onEdt(() -> app.cboSessions.setSelectedIndex(1));
			app.download();
			assertEquals("Download failed: the session's start record holds nothing.", Ui.label());
			assertFalse(monitor.output.toString().contains("flag cleared"));
		}
	}

	@Test
	void fileNameRules() throws Exception {
		try (Monitor monitor = Monitor.connected(Monitor.session(0, 3, "26,06,15"), DeviceType.TM, "4.10", 0)) {
			String dir = InitDirs.dataDir + File.separator;
			// The slash and question mark make the name unusable, so the default name is kept and
			// the note is added.
			Ui.onEdt(() -> app.txtNewFileName.setText("bad/name?"));
			app.download();
			assertEquals(dir + "TM_5678_061526.json", TMProtocol.filenameJSON);
			assertTrue(Ui.label().endsWith("(the name had characters a file name can't take, so the default name was used)"));
			
			// Trailing dots and spaces are stripped from both the file name and the text field.
			Ui.onEdt(() -> app.txtNewFileName.setText("Smith house. . "));
			TMProtocol.DetermineFileName();
			assertEquals(dir + "Smith house.json", TMProtocol.filenameJSON);
			assertEquals("Smith house", app.txtNewFileName.getText());
			
			Ui.onEdt(() -> {
				app.chkUseStreetAddressForFilename.setSelected(true);
				// With the box checked, the name comes from the first line of the test site text,
				// so "12 Main St. " gives "12 Main St.json" and invalidFilename stays false.
				AppUI.txtTestSiteInfo.setText("12 Main St. \nSpringfield");
			});
			TMProtocol.DetermineFileName();
			assertEquals(dir + "12 Main St.json", TMProtocol.filenameJSON);
			assertFalse(app.invalidFilename);
		}
	}
}
