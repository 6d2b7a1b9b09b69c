package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Recover File and Details from the window, on data files the tests write
class RecoveryTest {

	/**
	 * Input files live here, so the data folder holds only the outputs being checked.
	 */
	@TempDir
	Path tmp;
	AppUI app;

	@BeforeEach
	void start() throws Exception {
		app = Ui.app();
	}

	// an S, I, E or D record of 06/15/26 at hour:00 with its movement count in field 8
	static String rec(int number, String type, String hour, int moves) {
		return "=DB," + number + "," + type + ",26,06,15," + hour + ",00," + moves + ",1013,45,21,0,0,0,0,0";
	}

	// an H or Z record: firmware in field 4, then the calibration factors (times 1000) if given
	static String hz(String type, String factors) {
		return "=DB,0," + type + ",CRM,4.10,1,1,1,1,1,1,1,1,1,1" + factors;
	}

	/**
	 * Only "=DB" lines get brackets, so summary lines pass through unchanged.
	 */
	static List<String> bracketed(String... lines) {
		List<String> all = new ArrayList<>();
		for (String line : lines)
			all.add(line.startsWith("=DB") ? "[" + line + "]" : line);
		return all;
	}

	static Path saved(String name) {
		return Paths.get(InitDirs.dataDir, name);
	}

	// runs Recover File on the lines, lets answer fill TestDetails and close it, and returns the saved lines
	List<String> recover(String name, List<String> lines, Consumer<TestDetails> answer) throws Exception {
		File file = Ui.write(tmp, name, lines);
		Files.deleteIfExists(saved(name));
		Thread recovery = Ui.inBackground(() -> app.recoverFile(file));
		TestDetails details = Ui.waitFor(TestDetails.class, null);
		Ui.onEdt(() -> answer.accept(details));
		recovery.join(10000);
		// Checking the label first makes a failed save fail on its message rather than on a
		// missing file.
		assertEquals("Recovered file saved as " + saved(name), Ui.label());
		return Files.readAllLines(saved(name));
	}

	static void closeWindow(TestDetails details) {
		// WINDOW_CLOSING acts like a click on the close box, so the window's own closing handling
		// runs, unlike a plain dispose.
		details.dispatchEvent(new WindowEvent(details, WindowEvent.WINDOW_CLOSING));
	}

	static String shown() {
		// Gives firmware, serial, calibration date, factor 1 and factor 2, joined by single
		// spaces.
		return String.join(" ", TestDetails.txtFirmwareVersion.getText(), TestDetails.txtInstrumentSerial.getText(),
				TestDetails.txtCalibrationDate.getText(), TestDetails.txtCalibrationFactor1.getText(), TestDetails.txtCalibrationFactor2.getText());
	}

	@Test
	void repairsAFileMissingItsHSEAndZRecordsWithWhatTheUserTypes() throws Exception {
		// The serial R1234 comes from the file name; the serial and factor 2 are cleared to blank,
		// and the output shows them falling back to "Unknown" and 6.000.
		List<String> out = recover("Recon_R1234_DATA.txt", List.of(rec(1, "I", "10", 1), rec(2, "I", "11", 5), rec(3, "I", "12", 2)), details -> {
			assertEquals("Unknown R1234 Unknown 6.000 6.000", shown());
			assertTrue(TestDetails.txtInstrumentSerial.isEditable() && !TestDetails.txtFirmwareVersion.isEnabled());
			TestDetails.txtInstrumentSerial.setText("");
			TestDetails.txtCalibrationDate.setText("05-05-2026");
			TestDetails.txtCalibrationFactor1.setText("6.125");
			TestDetails.txtCalibrationFactor2.setText("");
			Ui.find(details, JButton.class, null).doClick();
		});
		assertEquals(bracketed("=DB,?,H,CRM,?,?,?,?,?,?,?,?,?,?,?", rec(1, "S", "10", 0), rec(2, "I", "11", 5), rec(3, "E", "12", 0),
				"=DB,?,Z,CRM,?,?,?,?,?,?,?,?,?,?,?"), out.subList(0, 5));
		assertTrue(out.containsAll(List.of("Instrument Serial: Unknown", "Start Date/Time: 06-15-2026 10:00", "End Date/Time: 06-15-2026 12:00",
				"Chamber 1 CF: 6.125", "Chamber 2 CF: 6.000", "Calibration Date = 05-05-2026")), out.toString());
	}

	@Test
	void keepsTheSummaryOfAFileThatHasOne() throws Exception {
		// The H and Z factors 6031 and 5987 win over the summary's 6.100 and 5.900, and the
		// summary's "Customer Information:" heading comes back as "Customer information:".
		List<String> records = bracketed(hz("H", ",6031,5987"), rec(1, "S", "10", 1), rec(2, "I", "11", 2), rec(3, "E", "12", 4), hz("Z", ",6031,5987"));
		List<String> summary = List.of("", "Customer Information:", "ACME Homes", "Test Site Information:", "12 Main St", "Instrument Serial: R5555",
				"Calibration Date = 03-01-2026", "Chamber 1 CF: 6.100", "Chamber 2 CF: 5.900");
		List<String> lines = new ArrayList<>(records);
		lines.addAll(summary);
		List<String> out = recover("Recon_R1_SITE.txt", lines, details -> {
			assertEquals("4.10 R5555 03-01-2026 6.031 5.987", shown());
			closeWindow(details);
		});
		assertEquals(bracketed(hz("H", ",6031,5987"), rec(1, "S", "10", 0), rec(2, "I", "11", 0), rec(3, "E", "12", 4), hz("Z", ",6031,5987")), out.subList(0, 5));
		assertTrue(out.containsAll(List.of("Customer information:", "ACME Homes", "Test site information:", "12 Main St", "Instrument Serial: R5555",
				"Calibration Date = 03-01-2026", "Chamber 1 CF: 6.031", "Chamber 2 CF: 5.987")), out.toString());
		// without brackets, the Z record is bracketed, not the summary's last line
		lines = new ArrayList<>(List.of(hz("H", ",6031,5987"), rec(1, "S", "10", 1), rec(2, "E", "11", 1), hz("Z", ",6031,5987")));
		lines.addAll(summary);
		out = recover("Recon_R1_PLAIN.txt", lines, RecoveryTest::closeWindow);
		assertEquals(List.of("[" + hz("Z", ",6031,5987") + "]", "Customer Information:"), out.subList(3, 5));
		assertTrue(out.contains("Chamber 2 CF: 5.900"), out.toString());
	}

	@Test
	void repairsWhichRecordsAreMissingAndWhereTheFactorsComeFrom() throws Exception {
		// no H: a copy of Z; a factor above 9 is bogus
		List<String> out = recover("Recon_R2_A.txt", List.of(rec(1, "S", "10", 1), rec(2, "E", "11", 1), hz("Z", ",6031,12000")), RecoveryTest::closeWindow);
		assertEquals(List.of("[=DB,?,H,CRM,4.10,1,1,1,1,1,1,1,1,1,1,6031,12000]", "[" + rec(1, "S", "10", 0) + "]"), out.subList(0, 2));
		assertTrue(out.containsAll(List.of("Chamber 1 CF: 6.031", "Chamber 2 CF: 6.000")), out.toString());
		// no Z: a copy of H, and no factors anywhere
		out = recover("Recon_R2_B.txt", bracketed(hz("H", ""), rec(1, "S", "10", 9), rec(2, "E", "11", 1)), RecoveryTest::closeWindow);
		// With no Z record, Z is H's copy with number "?"; S keeps its count of 9 while E's 1
		// becomes 0, and with no factors anywhere both chambers get 6.000.
		assertEquals(bracketed(hz("H", ""), rec(1, "S", "10", 9), rec(2, "E", "11", 0), "=DB,?,Z,CRM,4.10,1,1,1,1,1,1,1,1,1,1"), out.subList(0, 4));
		assertTrue(out.containsAll(List.of("Chamber 1 CF: 6.000", "Chamber 2 CF: 6.000")), out.toString());
		// factors from the summary's Chamber lines when H and Z have none
		List<String> lines = bracketed(hz("H", ""), rec(1, "S", "10", 1), rec(2, "E", "11", 1), hz("Z", ""));
		// The summary's 6.100 is kept, while 12.5 is above 9 and becomes 6.000.
		lines.addAll(List.of("Instrument Serial: R3", "Chamber 1 CF: 6.100", "Chamber 2 CF: 12.5"));
		out = recover("Recon_R2_C.txt", lines, RecoveryTest::closeWindow);
		assertTrue(out.containsAll(List.of("Instrument Serial: R3", "Chamber 1 CF: 6.100", "Chamber 2 CF: 6.000")), out.toString());
	}

	@Test
	void convertsASerialDumpThenRepairsIt() throws Exception {
		// Dump lines separated by " - " become "=DB" records: D records are renumbered 7 to 0 and
		// 9 to 1, the last of the 18 trailing values is dropped, counts of 1 become 0, and the
		// serial R4 comes from the file name.
		String fields = " - 1013 - 45".repeat(9);
		List<String> out = recover("Recon_R4_DUMP.txt", List.of("  1 - S - 26 - 06 - 15 - 10 - 00 - 1" + fields, "  7 - D - 26 - 06 - 15 - 10 - 30",
				"  2 - I - 26 - 06 - 15 - 11 - 00 - 5" + fields, "  9 - D - 26 - 06 - 15 - 11 - 30", "  3 - I - 26 - 06 - 15 - 12 - 00 - 6" + fields,
				"  4 - E - 26 - 06 - 15 - 13 - 00 - 1" + fields), RecoveryTest::closeWindow);
		String kept = ",1013,45".repeat(8) + ",1013";
		assertEquals(bracketed("=DB,?,H,CRM,?,?,?,?,?,?,?,?,?,?,?", "=DB,1,S,26,06,15,10,00,0" + kept, "=DB,0,D,26,06,15,10,30", "=DB,2,I,26,06,15,11,00,5" + kept,
				"=DB,1,D,26,06,15,11,30", "=DB,3,I,26,06,15,12,00,6" + kept, "=DB,4,E,26,06,15,13,00,0" + kept, "=DB,?,Z,CRM,?,?,?,?,?,?,?,?,?,?,?"), out.subList(0, 8));
		assertTrue(out.containsAll(List.of("Instrument Serial: R4", "Start Date/Time: 06-15-2026 10:00", "End Date/Time: 06-15-2026 13:00")), out.toString());
	}

	@Test
	void splitsAnAllDataFileIntoOneFilePerSession() throws Exception {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < 6044; i++)
			lines.add(rec(i, "D", "09", 0));
		String[] first = { hz("H", ""), "=DB,1,S,26,01,05,10,00,0", rec(2, "I", "11", 0), rec(3, "E", "12", 0), hz("Z", "") };
		String[] cutShort = { hz("H", ",6031,5987"), "=DB,1,S,26,02,06,10,00,0", rec(2, "I", "11", 0) };
		String[] last = { hz("H", ""), "=DB,1,S,26,03,07,10,00,0", hz("Z", "") };
		for (int i = 0; i < 5; i++)
			lines.set(i, first[i]);
		// a session whose line after H is too short to name a file is left out
		lines.set(100, hz("H", ""));
		lines.set(101, "=DB,1,S");
		for (int i = 0; i < 3; i++) {
			lines.set(6000 + i, cutShort[i]);
			lines.set(6003 + i, last[i]);
		}
		File file = Ui.write(tmp, "Recon_R777_ALL.txt", lines);
		Thread recovery = Ui.inBackground(() -> app.recoverFile(file));
		Ui.answer("This is an all-data file", JOptionPane.YES_OPTION);
		recovery.join(10000);
		Ui.answer("Done", JOptionPane.OK_OPTION);
		
		assertEquals(List.of(first), Files.readAllLines(saved("Recon_R777_RECOVERED_010526.txt")));
		// The cut-short session gets its H copied as Z, then a blank line and "INCOMPLETE
		// SESSION".
		assertEquals(List.of(cutShort[0], cutShort[1], cutShort[2], hz("Z", ",6031,5987"), "", "INCOMPLETE SESSION"),
				Files.readAllLines(saved("Recon_R777_RECOVERED_020626.txt")));
		assertEquals(List.of(last), Files.readAllLines(saved("Recon_R777_RECOVERED_030726.txt")));
		// The all-data file itself is not copied into the data folder under its own name.
		assertFalse(Files.exists(saved("Recon_R777_ALL.txt")));
	}

	@Test
	void refusesRawTamperMonitorData() throws Exception {
		// Lines beginning "=DN" are raw monitor records, so nothing is saved and the label
		// explains why.
		app.recoverFile(Ui.write(tmp, "TM_5678_061526.txt", List.of("=DN,0,1,21,26,06,15,10,00,00", "=DN,1,2,21,26,06,15,10,01,00")));
		assertEquals("TM_5678_061526.txt holds raw Tamper Monitor data, which can't be repaired.", Ui.label());
		assertFalse(Files.exists(saved("TM_5678_061526.txt")));
	}

	@Test
	void anEmptyFileIsAHarmlessMistake() throws Exception {
		// An empty file produces only a status message and clears the recovery flag, and the
		// normal recovery that follows must still work.
		app.recoverFile(Ui.write(tmp, "Recon_R5_EMPTY.txt", List.of()));
		assertEquals("Recon_R5_EMPTY.txt could not be recovered.", Ui.label());
		assertFalse(Files.exists(saved("Recon_R5_EMPTY.txt")));
		assertFalse(AppUI.recoveringDataFile);
		recover("Recon_R5_NEXT.txt", List.of(rec(1, "I", "10", 1), rec(2, "I", "11", 1)), RecoveryTest::closeWindow);
	}

	@Test
	void detailsShowsTheLastRecoveredFileViewOnly() throws Exception {
		// The calibration date typed during recovery must show again in Details, next to the
		// serial R6 taken from the file name.
		recover("Recon_R6_VIEW.txt", bracketed(hz("H", ",6031,5987"), rec(1, "S", "10", 1), rec(2, "E", "11", 1), hz("Z", ",6031,5987")), details -> {
			TestDetails.txtCalibrationDate.setText("02-02-2026");
			closeWindow(details);
		});
		app.details();
		TestDetails details = Ui.waitFor(TestDetails.class, null);
		try {
			assertEquals(app.version + " 4.10 R6 02-02-2026 6.031 5.987", TestDetails.txtRDTVersion.getText() + " " + shown());
			for (JTextField field : List.of(TestDetails.txtRDTVersion, TestDetails.txtFirmwareVersion, TestDetails.txtInstrumentSerial,
					TestDetails.txtCalibrationDate, TestDetails.txtCalibrationFactor1, TestDetails.txtCalibrationFactor2))
				assertFalse(field.isEnabled());
		} finally {
			// Disposed in finally, so a failed check doesn't leave the window open for later
			// tests.
			Ui.onEdt(details::dispose);
		}
	}
}
