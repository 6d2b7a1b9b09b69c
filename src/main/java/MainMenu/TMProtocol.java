package MainMenu;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Communications Protocol Class
class TMProtocol {
	
	public static String instrumentSerial = "not set";
	public static String firmwareVersion = "not set";
	public static String filenameJSON;
	public static String defaultFilename;
	/**
	 * Holds the last reply and its comma-split fields. Every load or query overwrites both, so
	 * callers read them straight after the call that filled them.
	 */
	public static String DeviceResponse;
	public static String[] DeviceResponse_parsed;
	public static LinkedList<String[]> tmSession;
	/**
	 * Start record numbers of the stored sessions, oldest first, filled by GetPointerTable.
	 */
	public static LinkedList<Integer> sessionAddresses = new LinkedList<Integer>();
	public static String strStartDateTime = "not set";
	public static String strEndDateTime = "not set";
	public static String[] pointerTable_raw;
	/**
	 * currentSession has two meanings. With hasCN it is an index into sessionAddresses. Otherwise
	 * it is the record number of the session start, read in SetDefaultFilename.
	 */
	public static int currentSession;
	/**
	 * True when firmware is 4.08 or later. It selects the pointer-table path for Mini TM II in
	 * SetDefaultFilename and DownloadTMSessionToRAM.
	 */
	public static boolean hasCN;
	
	// Method to load first record on device
		public static void LoadFirstRecord() {
			WriteComm.main(ScanComm.scannedPort, ":RB\n");	
			DeviceResponse = ReadComm.main(ScanComm.scannedPort,19);
			DeviceResponse = DeviceResponse.replaceAll("[\\n\\r+]", "");		// Remove any/all "\n" or "\r" or "+" characters
			// A reply with no comma splits into a single element. Callers treat that one-element
			// array as a null record.
			DeviceResponse_parsed = DeviceResponse.split(",");		// Response format:  TM4K,recordNum,recordType,temp,yy,mm,dd,HH,mm,ss
		}
		
		// Method to load next record from device
		public static void LoadNextRecord() {
			WriteComm.main(ScanComm.scannedPort, ":RN\n");	
			DeviceResponse = ReadComm.main(ScanComm.scannedPort,19);
			DeviceResponse = DeviceResponse.replaceAll("[\\n\\r+]", "");		// Remove any/all "\n" or "\r" or "+" characters
			DeviceResponse_parsed = DeviceResponse.split(",");		// Response format:  TM4K,recordNum,recordType,temp,yy,mm,dd,HH,mm,ss
		}
		
		// Method to load specified record from device
		public static void LoadSpecifiedRecord(String number) {
			WriteComm.main(ScanComm.scannedPort, ":RN" + number + "\n");
			DeviceResponse = ReadComm.main(ScanComm.scannedPort,19);
			DeviceResponse = DeviceResponse.replaceAll("[\\n\\r+]", "");		// Remove any/all "\n" or "\r" or "+" characters
			DeviceResponse_parsed = DeviceResponse.split(",");		// Response format:  TM4K,recordNum,recordType,temp,yy,mm,dd,HH,mm,ss
		}
		
		// Method to load specified record from device
		public static void LoadSpecifiedRecord(int number) {
			WriteComm.main(ScanComm.scannedPort, ":RN" + number + "\n");
			DeviceResponse = ReadComm.main(ScanComm.scannedPort,19);
			DeviceResponse = DeviceResponse.replaceAll("[\\n\\r+]", "");		// Remove any/all "\n" or "\r" or "+" characters
			DeviceResponse_parsed = DeviceResponse.split(",");		// Response format:  TM4K,recordNum,recordType,temp,yy,mm,dd,HH,mm,ss
		}
		
		// Method to get and set TM instrument ID
		public static void SetTMID() {
			// get serial number
			WriteComm.main(ScanComm.scannedPort, ":RS\n");
			DeviceResponse = ReadComm.main(ScanComm.scannedPort,19);
			DeviceResponse_parsed = DeviceResponse.split(",");
			
			// Field 1 of the :RS reply holds the serial. It is trimmed because this reply is not
			// stripped of line ends.
			instrumentSerial = DeviceResponse_parsed[1].trim();
			
			// get firmware version
			WriteComm.main(ScanComm.scannedPort, ":RV\n");
			DeviceResponse = ReadComm.main(ScanComm.scannedPort,19);
			DeviceResponse_parsed = DeviceResponse.split(",");
			
			firmwareVersion = DeviceResponse_parsed[2].trim();
			
			// Compared as a number, so "4.1" counts as 4.10 and passes 4.08. A version field that
			// is not a plain decimal throws NumberFormatException.
			if (Double.parseDouble(firmwareVersion) < 4.08)
				hasCN = false;
			else
				hasCN = true;
		}
			
		// Method to set TM time from PC time
		public static void SetTMTimeFromPC() {
			// Set default date/time display (Always want 24-hr clock) 
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yy,MM,dd,HH,mm,ss");
			LocalDateTime currentTime = LocalDateTime.now();
			String strCurrentTime = currentTime.format(formatter);
			
			// Write current system time to device
			Logging.main("Issuing :WT instruction to write time...");
			// The time uses a 24-hour clock, comma-separated in the same yy,MM,dd,HH,mm,ss order
			// as record fields 4 to 9, so 14:05:09 ends in 14,05,09. No reply is read after :WT.
			WriteComm.main(ScanComm.scannedPort, ":WT" + strCurrentTime + "\n");
		}
		
		// Method to get session pointer table
		public static void GetPointerTable() {
			pointerTable_raw = new String[16];
			// Cleared so that addresses from an earlier table are not kept.
			sessionAddresses.clear();

			WriteComm.main(ScanComm.scannedPort, ":CN\n");
			DeviceResponse = ReadComm.main(ScanComm.scannedPort,19);
			DeviceResponse = DeviceResponse.replaceAll("[\\n\\r+]", "");		// Remove any/all "\n" or "\r" or "+" characters
			DeviceResponse_parsed = DeviceResponse.split(",");
			
			// Determine which record to start at
			String oldestSessionString = DeviceResponse_parsed[1];
			oldestSessionString = oldestSessionString.trim();					// Remove white space
			int oldestSession = Integer.parseInt(oldestSessionString);
			
			// Determine how many sessions are allowed/retrieved per gui preferences
			int numSessions = MainMenuUI.appUI.getDataSessions();
			
			// Collect only the raw data addresses
			int rawAddressIndex = 0; //3 header fields
			// Fields 0-2 are header fields. Fields 3-18 are the 16 raw session addresses, copied
			// to pointerTable_raw[0..15], so the reply needs at least 19 fields.
			for (int i=0;i<19;i++) {
				if (i >= 3) {
					pointerTable_raw[rawAddressIndex] = DeviceResponse_parsed[i];
					rawAddressIndex++;
				}
			}
			
			// Walks the circular table from the oldest entry, wrapping after index 15. For
			// example, oldestSession 14 with 4 sessions reads entries 14, 15, 0, 1. A start of 16
			// wraps to 0 before the first read, and more than 16 sessions repeat entries.
			rawAddressIndex = oldestSession;
			for (int j=0;j<numSessions;j++) {
				if (rawAddressIndex == 16)
					rawAddressIndex=0;
				
				String tempString = pointerTable_raw[rawAddressIndex];
				tempString = tempString.trim();
				sessionAddresses.add(Integer.parseInt(tempString));
				rawAddressIndex++;
			}
		}
		
		// Method to collect session description based on start/arm time
		public static String GetSessionDescription(int sessionStartPoint) {
			String description;
			int numDataRecords = 6143;
			
			// Fall back to record 0 if the start point is past the end of memory
			if (sessionStartPoint < numDataRecords)
				LoadSpecifiedRecord(sessionStartPoint);
			else
				LoadSpecifiedRecord(0);
			
			if (DeviceResponse_parsed.length > 1) {
				// Type field "1" marks the arm record. The description is MM/dd/yy @ HH:mm, built
				// from fields 5, 6, 4, 7 and 8.
				if (DeviceResponse_parsed[2].contains("1")) {
					// Return description with start of record guaranteed to be arm record
					description = (DeviceResponse_parsed[5] + "/" + DeviceResponse_parsed[6] + "/" + DeviceResponse_parsed[4] + " @ " + DeviceResponse_parsed[7]  + ":" + DeviceResponse_parsed[8]);
				}
				else {
					Logging.main("Read bad value when attempting to get session description string (arm date). Skipping...");
					// Returns the text "null", not a null reference.
					description = "null";
				}
			}
			else {
				Logging.main("Read bad value when attempting to get session description string (arm date). Skipping...");
				description = "null";
			}
			return description;
		}
		
		// Method to set device to allow future sessions if previously downloaded
		public static void ClearDownloadFlag() {
			// TM and MTM clear with :CM and Mini TM II with :CD. Any other device type sends
			// nothing.
			switch (MainMenuUI.appUI.deviceType) {
			case TM:
				WriteComm.main(ScanComm.scannedPort, ":CM\n");
				Logging.main("Tamper Monitor can now be rearmed!");
				break;
			case MTM:
				WriteComm.main(ScanComm.scannedPort, ":CM\n");
				Logging.main("Tamper Monitor can now be rearmed!");
				break;
			case MTM2:
				WriteComm.main(ScanComm.scannedPort, ":CD\n");
				Logging.main("Mini TM II session cleared!");
				break;
			}
		}

		// Default device filename
		public static void SetDefaultFilename(int sessionIndex) {
			switch (MainMenuUI.appUI.deviceType) {
			case TM:
				// Derive file name
				LoadSpecifiedRecord(sessionIndex);
				// The name is the prefix, the serial, then the record's mm, dd and yy fields, as
				// TM_<serial>_<mm><dd><yy>.
				defaultFilename = "TM_" + instrumentSerial + "_" + DeviceResponse_parsed[5] + DeviceResponse_parsed[6] + DeviceResponse_parsed[4];	
				break;
				
			case MTM:
				// Derive file name
				LoadSpecifiedRecord(sessionIndex);
				defaultFilename = "MiniTM_" + instrumentSerial + "_" + DeviceResponse_parsed[5] + DeviceResponse_parsed[6] + DeviceResponse_parsed[4];
				break;
				
			case MTM2:
				if (hasCN)
					LoadSpecifiedRecord(sessionIndex);
				else {
					// Without the pointer table, field 1 of the :RB reply gives the start record,
					// and sessionIndex is not used.
					WriteComm.main(ScanComm.scannedPort, ":RB\n");
					DeviceResponse = ReadComm.main(ScanComm.scannedPort, 19);
					
					// Without "=DN" in the reply, the method returns early and defaultFilename
					// keeps its previous value.
					if (!DeviceResponse.contains("=DN")) {
						Logging.main("Error getting Mini TM-II start address!");
						return;
					}
					
					DeviceResponse_parsed = DeviceResponse.split(",");	
					
					// Derive file name
					LoadSpecifiedRecord(DeviceResponse_parsed[1]);
					currentSession = Integer.parseInt(DeviceResponse_parsed[1]);
				}
				
				// A null record leaves defaultFilename as it was; DownloadTMSessionToRAM then aborts on it.
				if (DeviceResponse_parsed.length == 1) {
					Logging.main("Session pointer pointing to null record.");
					return;
				}
				
				defaultFilename = "MiniTM-II_" + instrumentSerial + "_" + DeviceResponse_parsed[5] + DeviceResponse_parsed[6] + DeviceResponse_parsed[4];
				break;
			}
		}
		
		// Method to determine file name syntax
		public static void DetermineFileName() {
			final String JSON_name;
			// Allowed characters are letters, digits, '-', '_', '.', whitespace and ','. The
			// pattern also matches an empty string.
			Pattern acceptableFilenameChars = Pattern.compile("[a-zA-Z0-9\\-\\_\\.\\s\\,]*");
			
			// Only the first line of the test site text is used.
			String testSiteArray[] = AppUI.txtTestSiteInfo.getText().split("\\r?\\n");
			String testSite = testSiteArray[0];
			// Also drops '+', so "12+Main St" becomes "12Main St" and can then pass the pattern
			// check.
			testSite = testSite.replaceAll("[\\n\\r+]", "");
			
			if (MainMenuUI.appUI.chkUseStreetAddressForFilename.isSelected() && AppUI.txtTestSiteInfo.getText().length() > 0) {
				// Fall back to default filename if filename has foreign characters
				Matcher patternMatcher = acceptableFilenameChars.matcher(testSite);
				if (!patternMatcher.matches()) {
					MainMenuUI.appUI.invalidFilename = true;
					// Relies on SetDefaultFilename having run first. A null defaultFilename gives
					// "null.json".
					JSON_name = InitDirs.dataDir + File.separator + defaultFilename + ".json";	// Default filename by serial #
				}
				else {		
					// Remove trailing periods and spaces
					while (testSite.endsWith(".") || testSite.endsWith(" ")) {
						// Trailing periods and spaces are removed one at a time, so "Site 12. "
						// becomes "Site 12".
						testSite = testSite.substring(0, testSite.length() - 1);
					}
					
					JSON_name = InitDirs.dataDir + File.separator + testSite + ".json";		// Use site address as filename
					MainMenuUI.appUI.invalidFilename = false;
				}
			}
			else {
				Matcher patternMatcher = acceptableFilenameChars.matcher(MainMenuUI.appUI.txtNewFileName.getText());
				if (!patternMatcher.matches()) {
					MainMenuUI.appUI.invalidFilename = true;
					JSON_name = InitDirs.dataDir + File.separator + defaultFilename + ".json";	// Default filename by serial #
				}
				else if ((MainMenuUI.appUI.txtNewFileName.getText()).length() > 0) {
					// Remove trailing periods and spaces
					while (MainMenuUI.appUI.txtNewFileName.getText().endsWith(".") || MainMenuUI.appUI.txtNewFileName.getText().endsWith(" ")) {
						// The trimmed name is written back into txtNewFileName, so the box shows
						// the name actually used.
						MainMenuUI.appUI.txtNewFileName.setText(MainMenuUI.appUI.txtNewFileName.getText().substring(0, MainMenuUI.appUI.txtNewFileName.getText().length() - 1));
					}
					
					JSON_name = InitDirs.dataDir + File.separator + MainMenuUI.appUI.txtNewFileName.getText() + ".json";
					MainMenuUI.appUI.invalidFilename = false;
				}
				else {
					// An empty name box falls back to the default name but is not flagged as
					// invalid.
					JSON_name = InitDirs.dataDir + File.separator + defaultFilename + ".json";	// Default filename by serial #
					MainMenuUI.appUI.invalidFilename = false;
				}
			}
			
			filenameJSON = JSON_name;
		}
		
		// Method to download session from Tamper Monitor
		public static boolean DownloadTMSessionToRAM() throws InterruptedException {
			// This is the highest record number this loop expects; the iterator rolls over to 0
			// after it.
			int numDataRecords = 6143;
			int recordIterator = 0;
			
			// Load first/specified record (Quick load for Mini TM II)
			switch (MainMenuUI.appUI.deviceType) {
			case TM:
				LoadFirstRecord();
				recordIterator = 0;
				break;
				
			case MTM:
				LoadFirstRecord();
				recordIterator = 0;
				break;
				
			case MTM2:
				// With hasCN, currentSession is an index into sessionAddresses and the start
				// number comes from the record's own reply. Without it, currentSession already
				// holds the record number set in SetDefaultFilename.
				if (hasCN) {
					LoadSpecifiedRecord(sessionAddresses.get(currentSession));
					// A null record has no number; the check below aborts the download on it.
					if (DeviceResponse_parsed.length > 1)
						recordIterator = Integer.parseInt(DeviceResponse_parsed[1]);
				}
				else {
					LoadSpecifiedRecord(currentSession);
					recordIterator = currentSession;
				}
				break;
			}
			
			DateTimeFormatter DateTimeDisplay = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm");
			int numReReadAttempts = 1;
			int maxNumReReadAttempts = 5;
			int baseYear;
			
			// The list is reused between downloads and emptied first, so it only holds the current
			// session.
			if (tmSession != null)
				tmSession.clear();
			else
				tmSession = new LinkedList<String[]>();

			// Fail download if record isn't valid for any reason
			if (DeviceResponse_parsed.length == 1) {
				Logging.main("Session pointer pointing to null record. Aborting download.");
				return false;
			}
			else {
				// get session start date/time
				baseYear = 2000 + Integer.parseInt(DeviceResponse_parsed[4]);
				LocalDateTime startDateTime = LocalDateTime.of(baseYear, Integer.parseInt(DeviceResponse_parsed[5]), Integer.parseInt(DeviceResponse_parsed[6]), 
						  								   Integer.parseInt(DeviceResponse_parsed[7]), Integer.parseInt(DeviceResponse_parsed[8]), Integer.parseInt(DeviceResponse_parsed[9]));
				strStartDateTime = DateTimeDisplay.format(startDateTime);
			}
			
			// Save all records in temp array until end record is received for session
			tmSession.add(DeviceResponse_parsed);
			
			// Reads until a record whose type field is "2", the end record. The first record is
			// already stored above. If it is itself an end record, the body never runs and
			// strEndDateTime keeps its earlier value.
			// A null record, skipped below, has no type field and does not end the loop.
			while (DeviceResponse_parsed.length == 1 || !DeviceResponse_parsed[2].equals("2")) {
				recordIterator++;
				
				// past the end of the TM RAM without finding the end of the session, wrap around
				if (recordIterator > numDataRecords) {
					// Setting -1 and skipping the read makes the next pass increment to 0, so the
					// expected number rolls over to record 0.
					recordIterator = -1;
					continue;
				}
					
				LoadNextRecord();
				
				// if record is null for any reason, skip record
				if (DeviceResponse_parsed.length == 1) {
					Logging.main("Null record found in session. Skipping.");
					continue;
				}

				// Display record currently being read
				appUIProgress("Reading Record #" + DeviceResponse_parsed[1] + "...");
				
				// get session end date/time from the end record
				if (DeviceResponse_parsed[2].equals("2")) {
					baseYear = 2000 + Integer.parseInt(DeviceResponse_parsed[4]);
					LocalDateTime endDateTime = LocalDateTime.of(baseYear, Integer.parseInt(DeviceResponse_parsed[5]), Integer.parseInt(DeviceResponse_parsed[6]), 
							  								Integer.parseInt(DeviceResponse_parsed[7]), Integer.parseInt(DeviceResponse_parsed[8]), Integer.parseInt(DeviceResponse_parsed[9]));
					strEndDateTime = DateTimeDisplay.format(endDateTime);
				}
				
				// check the expected record number matches the record number in the body of the record just received from instrument;
				// if not, re-read the record up to maxNumReReadAttempts times
				if (recordIterator != Integer.parseInt(DeviceResponse_parsed[1])) {
					numReReadAttempts = 1;
					while (recordIterator != Integer.parseInt(DeviceResponse_parsed[1]) && numReReadAttempts <= maxNumReReadAttempts) {
						Logging.main("Re-reading sample #" + recordIterator);
						LoadSpecifiedRecord(recordIterator);
						
						if (recordIterator != Integer.parseInt(DeviceResponse_parsed[1]))
							numReReadAttempts++;
					}
				}
				
				// Add record to temp session list until end of session
				tmSession.add(DeviceResponse_parsed);
				
				// if on last record in TM RAM, wrap around
				if (Integer.parseInt(DeviceResponse_parsed[1]) == numDataRecords) {
					recordIterator = -1;
					continue;
				}
			}	
			
			return true;
		}

		// Display progress text in the main UI
		private static void appUIProgress(String text) {
			MainMenuUI.appUI.displayProgressLabel(text);
		}
}
