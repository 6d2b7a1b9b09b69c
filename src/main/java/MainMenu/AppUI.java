/*
 * The main Swing window for a monitor on a serial port, with device type, session count, file name
 * and test site fields above five buttons and a status label. Connect, Set Time, Download and
 * Recover File each run on a new thread so serial and file waits don't freeze the window, and they
 * report back only through displayProgressLabel. Connect must run first: it leaves
 * ScanComm.scannedPort and TMProtocol's serial, firmware, hasCN flag and session addresses set.
 * Set Time and Download check that port and then read those values. deviceType, kept in step with
 * the combo box, decides whether Connect lists sessions and where Download starts.
 */
package MainMenu;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.google.gson.GsonBuilder;

// Main window: one button a job, each running one method below on a thread of its own
public class AppUI extends javax.swing.JFrame {

	/**
	 * Its toString gives the display name, so the combo box shows "Mini TM II" rather than MTM2,
	 * while name() still gives the constant.
	 */
	public enum DeviceType {
		TM("Tamper Monitor"), MTM("Mini TM"), MTM2("Mini TM II");

		private final String displayName;

		DeviceType(String displayName) {
			this.displayName = displayName;
		}

		public String toString() {
			return displayName;
		}
	}

	// Data Fields
	public static JTextArea txtTestSiteInfo;
	// RecoverFile waits on this flag while TestDetails is open
	public static volatile boolean recoveringDataFile;
	public static String lastSentCommand;
	/**
	 * Gives text such as "06-15-2026 10:00", the form the saved start and end times take in the
	 * tests.
	 */
	public static SimpleDateFormat dateFormatStartEndTime = new SimpleDateFormat("MM-dd-yyyy HH:mm");
	
	/**
	 * Starts as TM, the combo box's first item, so it matches the screen before any selection;
	 * background jobs read this field, not the combo box.
	 */
	public DeviceType deviceType = DeviceType.TM;
	public JCheckBox chkUseStreetAddressForFilename;
	public JTextField txtNewFileName;
	/**
	 * Download reads this after TMProtocol.DetermineFileName to add a note to the status; in the
	 * tests a name such as "bad/name?" sets it and the default name is used.
	 */
	public boolean invalidFilename;
	/**
	 * Details shows this as the program version, as the tests check.
	 */
	public String version = "1.0";
	
	JComboBox<DeviceType> cboDeviceType;
	JSpinner spnDataSessions;
	JComboBox<String> cboSessions;
	JLabel lblProgress;
	
	// Constructor
	public AppUI() {
		initComponents();
		// Centres the window on screen; it must follow initComponents, whose pack gives the window
		// the size this call centres.
		this.setLocationRelativeTo(null);
	}
	
	private void initComponents() {
		JLabel lblDeviceType = new JLabel("Device Type");
		cboDeviceType = new JComboBox<>(DeviceType.values());
		cboDeviceType.addActionListener(evt -> deviceType = (DeviceType) cboDeviceType.getSelectedItem());
		JLabel lblDataSessions = new JLabel("Sessions to List");
		// Starts at 16 and is held between 1 and 16; in the tests a value of 3 gives three entries
		// in the session list after Connect.
		spnDataSessions = new JSpinner(new SpinnerNumberModel(16, 1, 16, 1));
		JLabel lblSessions = new JLabel("Session");
		cboSessions = new JComboBox<>();
		JLabel lblNewFileName = new JLabel("File Name");
		txtNewFileName = new JTextField(24);
		chkUseStreetAddressForFilename = new JCheckBox("Use street address for file name");
		JLabel lblTestSiteInfo = new JLabel("Test Site");
		txtTestSiteInfo = new JTextArea(3, 24);
		JScrollPane scrTestSiteInfo = new JScrollPane(txtTestSiteInfo);
		lblProgress = new JLabel("Not connected.");
		
		JButton btnConnect = new JButton("Connect");
		// Each click starts a fresh thread, so a slow serial exchange leaves the event thread free
		// to paint and take clicks.
		btnConnect.addActionListener(evt -> runInBackground(this::connect));
		JButton btnSetTime = new JButton("Set Time");
		btnSetTime.addActionListener(evt -> runInBackground(this::setTime));
		JButton btnDownload = new JButton("Download");
		btnDownload.addActionListener(evt -> runInBackground(this::download));
		JButton btnRecoverFile = new JButton("Recover File");
		// The file chooser is modal Swing, so it runs here on the event thread; only the recovery
		// itself goes to a background thread.
		btnRecoverFile.addActionListener(evt -> chooseFileToRecover());
		JButton btnDetails = new JButton("Details");
		btnDetails.addActionListener(evt -> details());
		
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Tamper Monitor");
		
		// A column of labels beside a column of fields, then the buttons and the status label
		JComponent[][] rows = { { lblDeviceType, cboDeviceType }, { lblDataSessions, spnDataSessions }, { lblSessions, cboSessions },
				{ lblNewFileName, txtNewFileName }, { new JLabel(), chkUseStreetAddressForFilename }, { lblTestSiteInfo, scrTestSiteInfo } };
		JButton[] buttons = { btnConnect, btnSetTime, btnDownload, btnRecoverFile, btnDetails };
		
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		GroupLayout.ParallelGroup labels = layout.createParallelGroup();
		GroupLayout.ParallelGroup fields = layout.createParallelGroup();
		GroupLayout.SequentialGroup buttonsAcross = layout.createSequentialGroup();
		GroupLayout.ParallelGroup buttonsRow = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
		GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
		// Each row's label joins one parallel column and its field another, and the pair forms one
		// baseline row in the vertical sequence, so every label lines up with its field.
		for (JComponent[] row : rows) {
			labels.addComponent(row[0]);
			fields.addComponent(row[1]);
			vertical.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(row[0]).addComponent(row[1]));
		}
		for (JButton button : buttons) {
			buttonsAcross.addComponent(button);
			buttonsRow.addComponent(button);
		}
		// The status label stretches to the full width, and with a preferred width of 0 its
		// changing text never sets the window's width.
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup().addGroup(labels).addGroup(fields))
				.addGroup(buttonsAcross)
				.addComponent(lblProgress, 0, 0, Short.MAX_VALUE));
		layout.setVerticalGroup(vertical.addGroup(buttonsRow).addComponent(lblProgress));
		
		pack();
	}
	
	private void runInBackground(Runnable job) {
		new Thread(job).start();
	}
	
	public int getDataSessions() {
		// The model was built from int values, so getValue returns an Integer and the cast holds.
		return (Integer) spnDataSessions.getValue();
	}
	
	public void displayProgressLabel(String text) {
		// Background jobs call this, so the text change is queued onto the event thread, the only
		// thread that may touch the label.
		SwingUtilities.invokeLater(() -> lblProgress.setText(text));
	}
	
	// Connect: find the monitor, read its serial and firmware, list a Mini TM II's sessions
	public void connect() {
		displayProgressLabel("Looking for a Tamper Monitor...");
		// Closes any port kept from an earlier scan, then probes each port with ":RS"; scannedPort
		// stays null if nothing answers with a serial.
		ScanComm.main();
		if (ScanComm.scannedPort == null) {
			displayProgressLabel("No Tamper Monitor found on any port.");
			return;
		}
		
		// Fills TMProtocol.instrumentSerial, firmwareVersion and hasCN, which the status text
		// below shows; in the tests firmware 4.1 gives hasCN true and 4.07 gives false.
		TMProtocol.SetTMID();
		Vector<String> sessions = new Vector<>();
		// Only a Mini TM II with hasCN gets a list; for every other case the empty Vector still
		// replaces the combo model, clearing a list from an earlier connection.
		if (deviceType == DeviceType.MTM2 && TMProtocol.hasCN) {
			TMProtocol.GetPointerTable();
			// One description per pointer table address, such as "01/05/26 @ 10:00"; a combo index
			// is therefore also an index into sessionAddresses, which download relies on.
			for (int address : TMProtocol.sessionAddresses)
				sessions.add(TMProtocol.GetSessionDescription(address));
		}
		SwingUtilities.invokeLater(() -> cboSessions.setModel(new DefaultComboBoxModel<>(sessions)));
		displayProgressLabel("Connected on " + ScanComm.scannedPort.getPortName() + ": serial " + TMProtocol.instrumentSerial
				+ ", firmware " + TMProtocol.firmwareVersion);
	}
	
	private boolean isConnected() {
		if (ScanComm.scannedPort == null)
			displayProgressLabel("Connect to a Tamper Monitor first.");
		return ScanComm.scannedPort != null;
	}
	
	// Set Time: the PC's time to the monitor
	public void setTime() {
		if (!isConnected())
			return;
		TMProtocol.SetTMTimeFromPC();
		displayProgressLabel("Time set on serial " + TMProtocol.instrumentSerial + ".");
	}
	
	// Download: the chosen session into a JSON file in the data folder, then clear the download flag
	public void download() {
		if (!isConnected())
			return;
		try {
			// A TM or Mini TM session begins at record 0
			int start = 0;
			if (deviceType == DeviceType.MTM2 && TMProtocol.hasCN) {
				// With an empty list getSelectedIndex gives -1, so get throws and the catch below
				// reports "Download failed".
				TMProtocol.currentSession = cboSessions.getSelectedIndex();
				start = TMProtocol.sessionAddresses.get(TMProtocol.currentSession);
			}
			// The default name must be set from the start record first, because DetermineFileName
			// falls back to it, for example "MiniTM-II_5678_020626.json" in the tests.
			TMProtocol.SetDefaultFilename(start);
			TMProtocol.DetermineFileName();
			String nameNote = invalidFilename ? " (the name had characters a file name can't take, so the default name was used)" : "";
			
			// A false return leaves no file written and the download flag untouched.
			if (!TMProtocol.DownloadTMSessionToRAM()) {
				displayProgressLabel("Download failed: the session's start record holds nothing.");
				return;
			}
			
			// Element 0 of each record is not saved; elements 1 to 9 fill these keys in order, so
			// a record holding 0,1,21,26,06,15,10,00,00 after element 0 gives number 0, type 1,
			// temperature 21 and year 26 up to second 00.
			String[] fieldNames = { "number", "type", "temperature", "year", "month", "day", "hour", "minute", "second" };
			List<Map<String, String>> records = new ArrayList<>();
			for (String[] record : TMProtocol.tmSession) {
				Map<String, String> fields = new LinkedHashMap<>();
				// The i + 1 bound lets a short record give only the keys it has values for instead
				// of throwing.
				for (int i = 0; i < fieldNames.length && i + 1 < record.length; i++)
					fields.put(fieldNames[i], record[i + 1].trim());
				records.add(fields);
			}
			// LinkedHashMap keeps the JSON keys in insertion order: serial, firmware, start, end,
			// then records.
			Map<String, Object> session = new LinkedHashMap<>();
			session.put("serial", TMProtocol.instrumentSerial);
			session.put("firmware", TMProtocol.firmwareVersion);
			session.put("start", TMProtocol.strStartDateTime);
			session.put("end", TMProtocol.strEndDateTime);
			session.put("records", records);
			// try-with-resources closes the file before the flag is cleared, so a failed write
			// throws past ClearDownloadFlag and the session stays flagged on the monitor.
			try (Writer writer = new FileWriter(TMProtocol.filenameJSON)) {
				new GsonBuilder().setPrettyPrinting().create().toJson(session, writer);
			}
			
			// In the tests this sends ":CM" for a TM or Mini TM and ":CD" for a Mini TM II.
			TMProtocol.ClearDownloadFlag();
			Logging.main("Session saved as " + TMProtocol.filenameJSON);
			displayProgressLabel("Saved " + TMProtocol.filenameJSON + nameNote);
		} catch (Exception ex) {
			// The full stack trace goes to the log, and the short ex.toString() goes to the status
			// label.
			StringWriter swEx = new StringWriter();
			ex.printStackTrace(new PrintWriter(swEx));
			Logging.main(swEx.toString());
			displayProgressLabel("Download failed: " + ex);
		}
	}
	
	private void chooseFileToRecover() {
		JFileChooser chooser = new JFileChooser(InitDirs.dataDir);
		chooser.setFileFilter(new FileNameExtensionFilter("Data files (*.txt, *.csv)", "txt", "csv"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// The chosen File is captured for the background thread, since RecoverFile may wait
			// while TestDetails is open.
			runInBackground(() -> recoverFile(file));
		}
	}
	
	// Recover File: repair a damaged data file into the data folder
	public void recoverFile(File file) {
		// Reads, repairs and saves the file into the data folder, clearing recoveringDataFile even
		// when the read fails.
		LoadSavedFile.main(file);
	}
	
	// Details: the last recovered file's details, view only outside recovery
	public void details() {
		// Queued onto the event thread; in the tests the details it shows cannot be edited.
		SwingUtilities.invokeLater(RecoverFile::ShowDetails);
	}
}
