/*
 * Repairs a damaged or partly recovered instrument log, held as a list of text lines, so that the
 * program can load it as a normal data file. main copies the input into the shared static list
 * classData and runs fixed steps over it in order: detection, conversion of a serial-dump layout
 * to =DB records, insertion of missing H, Z, S and E records, summary extraction, filtering
 * through CountLimiter, date parsing, a logged check, a blocking details dialog and an appended
 * summary. All steps share static fields, so runs must not overlap. A log longer than 6043 lines
 * is instead split into one file per session.
 */
package MainMenu;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Keeps all of its state in static fields, most of which main resets at the start of each run; the
 * public strings stay readable after main returns.
 */
class RecoverFile {
    
    /**
     * Recovered summary values. main sets each to "Unknown" before a run, and later steps
     * overwrite them with what the file or its name yields; ShowDetails prefills the dialog from
     * five of them.
     */
    public static String strFirmwareVersion;
    public static String strSerialNumber;    
    public static String strCF1;
    public static String strCF2;
    public static String strCalibrationDate;
    public static String strCustomerInfo;
    public static String strTestSiteInfo;
    
    /**
     * Set by SetFixesNeeded when a line contains the matching label. serialNumberFound,
     * custInfoFound, testSiteInfoFound and calDateFound decide what FixSummaryData parses.
     */
    private static boolean serialNumberFound;
    private static boolean cf1Found;
    private static boolean cf2Found;
    private static boolean calDateFound;
    private static boolean custInfoFound;
    private static boolean testSiteInfoFound;
    
    /**
     * Whether the original file held an H, Z, S or E record, judged by field 2 of each =DB line.
     * FixMissingRecords does not update them when it adds a record, so later steps can still tell
     * original records from added ones.
     */
    private static boolean headerPresent;
    private static boolean trailerPresent;
    private static boolean startPresent;
    private static boolean endPresent;
    
    /**
     * True once the record exists or the value was obtained. SetFixesNeeded raises the record
     * flags together with the matching present flag, and the repair and parse steps raise the
     * rest. PerformFinalCheck compares them with the present and found flags to decide what to
     * log.
     */
    private static boolean headerFixed;
    private static boolean startFixed;
    private static boolean endFixed;
    private static boolean trailerFixed;
    private static boolean firmwareFixed;
    private static boolean cf1Fixed;
    private static boolean cf2Fixed;
    private static boolean calDateFixed;
    private static boolean custInfoFixed;
    private static boolean testSiteInfoFixed;
    
    /**
     * Start and end of the session as parsed and reformatted by SetStartAndEndDates. main does not
     * reset these, so until an S or E line is parsed they keep the values of an earlier run, or
     * null before any run.
     */
    private static String dateText;
    private static String tempStartDate;
    private static String tempEndDate;
    
    private static Date startDate;
    private static Date endDate;
    
    /**
     * Placeholder header and trailer of 15 fields: =DB, "?", the record type, CRM, then "?" in
     * every other field. They are used when the file has no record to copy, and with fewer than 17
     * fields they never supply calibration factors.
     */
    private static String fakeH = "=DB,?,H,CRM,?,?,?,?,?,?,?,?,?,?,?";
    private static String fakeZ = "=DB,?,Z,CRM,?,?,?,?,?,?,?,?,?,?,?";
    
    /**
     * isAllDataFile marks a list longer than 6043 lines, importSerialDumpFmt a first non-blank
     * line that starts with neither =DB nor [=DB, bracketed any line containing "[", and isTMData
     * any line containing =DN.
     */
    private static boolean isAllDataFile;
    private static boolean importSerialDumpFmt;
    private static boolean bracketed;
    private static boolean isTMData;
        
    /**
     * The working copy that every step reads and edits in place; main rebuilds it from the input
     * on each call and returns a copy of it.
     */
    private static LinkedList<String> classData;    
    /**
     * Calibration factors are shown with three decimals and a decimal point in any locale, for
     * example 6031 / 1000 gives "6.031".
     */
    private static DecimalFormat cfDf = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
    
    /**
     * Recovers one file and returns the repaired lines or a one-line placeholder list: TMDATA for
     * TM data, and THIS IS AN EMPTY FILE for an all-data file, whatever the user answers. It
     * returns an empty list when AppUI.recoveringDataFile still reads true at the end, for example
     * after an exception stopped the steps before GetUserInput's wait. No line in this class
     * clears that flag, and GetUserInput spins until it reads false, so main must run off the
     * Swing event thread.
     */
    public static LinkedList<String> main(LinkedList<String> theData) { 
        /**
         * Main entrance point.
         */
        
        strFirmwareVersion = "Unknown";
        strSerialNumber = "Unknown";
        strCF1 = "Unknown";
        strCF2 = "Unknown";
        strCalibrationDate = "Unknown";
        strCustomerInfo = "Unknown";
        strTestSiteInfo = "Unknown";
        serialNumberFound = false;
        cf1Found = false;
        cf2Found = false;
        calDateFound = false;
        custInfoFound = false;
        testSiteInfoFound = false;
        headerPresent = false;
        trailerPresent = false;
        startPresent = false;
        endPresent = false;
        headerFixed = false;
        startFixed = false;
        endFixed = false;
        trailerFixed = false;
        firmwareFixed = false;
        cf1Fixed = false;
        cf2Fixed = false;
        calDateFixed = false;
        custInfoFixed = false;
        testSiteInfoFixed = false;
        isAllDataFile = false;
        importSerialDumpFmt = false;
        bracketed = false;
        isTMData = false;
        
        // The old list is emptied before it is replaced. The caller of an earlier run holds the
        // copy made at the return, so it is not affected.
        if (classData != null) {
            classData.clear();
            classData = new LinkedList<>(theData);
        } else {
            classData = new LinkedList<>(theData);
        }
           
        // Placeholder results, built fresh on each call, so a caller may change the list it gets.
        LinkedList<String> dummyFile = new LinkedList<>();
        LinkedList<String> tmDummyFile = new LinkedList<>();
        dummyFile.addLast("THIS IS AN EMPTY FILE");
        tmDummyFile.addLast("TMDATA");
        // Running number written into field 1 of each converted D record, starting at 0.
        int intDCounter = 0;
        
        try {
            
            // Raised here and waited on by GetUserInput. It is also the test at the end of main
            // that chooses between the repaired list and an empty one.
            AppUI.recoveringDataFile  = true;
            
            Logging.main("RecoverFile: Attempting recovery of txt/csv file: " + LoadSavedFile.inputFile.getName());

            // Must run first: it removes blank lines and sets the flags that pick the branch below
            // and decide what FixMissingRecords adds. An empty input makes it throw, and the catch
            // below logs that.
            SetFixesNeeded();
            
            // SetFixesNeeded stops at the first =DN line, so nothing else is repaired for TM data.
            if (isTMData) {
                return tmDummyFile;
            }
            
            if (importSerialDumpFmt) {
                Logging.main("Recon internal serial format detected. Converting data...");
                
                for (int i = 0; i < classData.size(); i++) {
                    // replace the " - " separators with commas
                    classData.set(i, classData.get(i).replaceAll(" - ",","));
                    // Trim runs after the separators are replaced and before the prefix is added,
                    // so outer spaces stay out of the first and last fields.
                    classData.set(i, classData.get(i).trim());
                    // add the =DB header to each line
                    classData.set(i, "=DB," + classData.get(i));
                    
                    String[] strSerialLine_parsed = classData.get(i).split(",");
                       String[] strSerialLine_corrected = new String[26];
                    
                    // keep only the first 26 fields
                    if (strSerialLine_parsed[2].equals("S") || strSerialLine_parsed[2].equals("W") || 
                            strSerialLine_parsed[2].equals("E") || strSerialLine_parsed[2].equals("I")) {
                 
                        // Keeps fields 0 to 25, so the joined line has exactly 26 fields; lines of
                        // other types keep all of theirs.
                        for (int j = 0; j < 26; j++) {
                               strSerialLine_corrected[j] = strSerialLine_parsed[j];
                           }
                        
                        classData.set(i, String.join(",", strSerialLine_corrected));                    
                    }
                    
                    if (strSerialLine_parsed[2].equals("D")) {
                        
                        // recon serial sometimes screws up the format, insert a space after the Switch item so date/time works
                        if (classData.get(i).contains("Switch,")) {
                            // Merges "Switch" with the field after it into one field, so every
                            // later field sits one index lower.
                            classData.set(i, classData.get(i).replaceAll("Switch,", "Switch - "));
                        }
                        
                        // Split again because the line may have changed above; the new array is
                        // then edited in place as the corrected copy.
                        strSerialLine_parsed = classData.get(i).split(",");
                        strSerialLine_corrected = strSerialLine_parsed;
    
                        // fix the movement counter
                        strSerialLine_corrected[1] = Integer.toString(intDCounter);
                        // The first D line gets 0 in field 1 and the third gets 2; other record
                        // types do not advance the count.
                        intDCounter++;
                        
                        classData.set(i, String.join(",", strSerialLine_corrected));           
                    }
                }
                
                Logging.main("Recon internal serial format successfully converted.");
                // The records present are looked for again, now that the lines are =DB records
                SetFixesNeeded();
            }
            
            // An all-data file skips every repair step. Both answers return from inside the try,
            // so the flag test at the end of main is not reached.
            if (isAllDataFile) {
                
                int proceed = JOptionPane.showConfirmDialog(null, "This is an all-data file.\nContinuing will create individual files\nfor each session recovered. Proceed?",
                        "All-Data Recovery",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
                
                // Either choice returns the placeholder list, never classData.
                if (proceed == JOptionPane.YES_OPTION) {
                    // Splits the converted list, because the serial-dump conversion above has
                    // already run by this point.
                    CreateFilesFromAllData(classData);
                    
                    return dummyFile; 
                } else {
                    return dummyFile;
                }

            } else {
                
                // The order matters: records must exist before summary values are read from H or
                // Z, CountLimiter rewrites the records next, dates come from the S and E lines,
                // the final check settles the calibration factors before the dialog shows them,
                // and the summary is appended once GetUserInput's wait ends.
                FixMissingRecords();
                FixSummaryData();                
                ProcessCountLimiter();
                SetStartAndEndDates();
                PerformFinalCheck();
                GetUserInput();
                AppendSummary();
            }                       
            
            
            
        } catch (Exception anyEx) {

            // An exception that reaches here, for example from the conversion loop or from
            // PerformFinalCheck, skips the remaining steps, including GetUserInput's wait.
            Logging.main("ERROR: Exception in RecoverFile.main()!");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            anyEx.printStackTrace(pw);
            Logging.main(sw.toString());   
        }

        // Reads false only once code outside this class has cleared the flag, which is what
        // GetUserInput waits for; otherwise the recovery is treated as failed.
        if (!AppUI.recoveringDataFile) {
            
            Logging.main("RecoverFile: returning repaired buffer.");
            // a copy, so that the next recovery's reset of classData leaves it as it is
            return new LinkedList<>(classData);
        } else {
            
            Logging.main("RecoverFile: Something went very wrong. Cannot recover file.");
            return new LinkedList<>();
        }
         
    }
    
    /**
     * Scans classData once, deleting blank lines and raising the found, present and bracketed
     * flags, and may return early. Flags are only ever set true here, so the second call that main
     * makes after the serial-dump conversion adds to what the first pass found. The size and
     * first-line checks sit outside the try, so their exceptions go to main.
     */
    private static void SetFixesNeeded() {
        /**
         * Builds a list of which records are missing and need to be fixed. 
         * Also searches for summary data.
         */                

        // double check if all data was recovered (looks for the maximum number of records)
        if (classData.size() > 6043) {
            // CreateFilesFromAllData treats indices 0 to 6043 as one circular buffer, which is why
            // a list larger than that counts as an all-data file.
            isAllDataFile = true;
        }
        
        // double check if internal format was recovered, from the first line that isn't blank
        int firstLine = 0;
        // Stops at the last index even when that line is blank, so the get below is in range for
        // any non-empty list; an empty list makes it throw.
        while (firstLine < classData.size() - 1 && classData.get(firstLine).isBlank())
            firstLine++;
        if (!classData.get(firstLine).startsWith("=DB") && !classData.get(firstLine).startsWith("[=DB")) {
            importSerialDumpFmt = true;
        }
        
        // An all-data file returns before blank lines are removed, so every line keeps its index
        // for CreateFilesFromAllData.
        if (isAllDataFile) {
            // return immediately if all data has been recovered
            return;
        }        

        try {
            
            // search for missing records and summary data
            for (int i = 0; i < classData.size(); i++) {
                String currentLine = classData.get(i);
                
                // check for TM data
                if (currentLine.contains("=DN")) {
                    Logging.main("RecoverFile: TM data found. Repair/import of raw TM data is not currently supported.");
                    // Returns at once, leaving later lines, blank ones included, unscanned.
                    isTMData = true;
                    return;
                }
                
                /**
                 * Remove blank lines here...
                 */
                if (currentLine.isBlank()) {
                    // The logged size is taken before the removal, so it is one larger than the
                    // size that results.
                    Logging.main("RecoverFile: removing blank line. Size is now: " + classData.size());
                    classData.remove(i);
                    i--; // decrement i so we can reprocess this after the line has been removed
                    continue; // restart this for loop and process the current item (since we just de-incremented i)
                }
                
                // Labels are matched anywhere in a line, and the match is case-sensitive.
                if (currentLine.contains("Instrument Serial:")) {
                    Logging.main("RecoverFile: Found instrument serial number in file.");
                    serialNumberFound  = true;
                }
                    
                if (currentLine.contains("Customer Information:")) {
                    Logging.main("RecoverFile: Found customer info in file.");
                    custInfoFound = true;
                }
                
                if (currentLine.contains("Test Site Information:")) {
                    Logging.main("RecoverFile: Found test site info in file.");                    
                    testSiteInfoFound = true;
                }
                
                if (currentLine.contains("Calibration Date =")) {
                    Logging.main("RecoverFile: Found calibration date in file.");                    
                    calDateFound = true;
                }
                
                if (currentLine.contains("Chamber 1 CF:")) {
                    Logging.main("RecoverFile: Found calibration factor 1 in file.");
                    cf1Found = true;
                }
                
                if (currentLine.contains("Chamber 2 CF:")) {
                    Logging.main("RecoverFile: Found calibration factor 2 in file.");
                    cf2Found = true;
                }
                
                // A "[" anywhere, summary text included, sets this, and nothing clears it;
                // ProcessCountLimiter then adds no brackets to any line.
                if (currentLine.contains("[")) {
                    bracketed = true;
                }
                
                // Field 2 holds the record type. contains is used, so a type field holding several
                // letters sets every flag whose letter it contains, and lines of two fields or
                // fewer are ignored.
                if (currentLine.contains("=DB")) {
                    String[] currentLine_parsed = currentLine.split(",");
                    
                    if (currentLine_parsed.length > 2) {
                        if (currentLine_parsed[2].contains("H")) {
                            Logging.main("RecoverFile: Header (H) is present.");
                            headerPresent = true;
                            // headerFixed is raised with headerPresent, so an H already in the
                            // file counts as fixed.
                            headerFixed = true;
                        }

                        if (currentLine_parsed[2].contains("S")) {
                            Logging.main("RecoverFile: Start (S) is present.");
                            startPresent = true;
                            startFixed = true;
                        }

                        if (currentLine_parsed[2].contains("E")) {
                            Logging.main("RecoverFile: End (E) is present.");
                            endPresent = true;
                            endFixed = true;
                        }

                        if (currentLine_parsed[2].contains("Z")) {
                            Logging.main("RecoverFile: Trailer (Z) is present.");
                            trailerPresent = true;
                            trailerFixed = true;
                        }
                    }
                        
                }
                
            } // end the for loop
            
        } catch (Exception anyEx) {
            
            Logging.main("ERROR: Exception in RecoverFile.SetFixesNeeded()!");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            anyEx.printStackTrace(pw);
            Logging.main(sw.toString());                    
        }        
    }
    
    private static void FixMissingRecords() {
        /**
         * Fixes missing records (e.g. H, S, E, Z)
         */
        
        try {
            
            if (!headerPresent) {
                
                Logging.main("RecoverFile: Data header (H) not found. Fixing...");                
                
                if (trailerPresent) {
                    
                    // Scans backward, so the copied Z is the one nearest the end. A line with
                    // fewer than three fields met on the way is deleted, which leaves the lower
                    // indices still to be visited unchanged.
                    for (int i = classData.size() - 1; i >= 0; i--) {
                        String currentLine =  classData.get(i);
                        String[] currentLine_parsed =  classData.get(i).split(",");
                        
                        if (currentLine_parsed.length > 2) {
                            if (currentLine_parsed[2].contains("Z")) {
                                // The copy becomes an H with "?" in field 1 and is put first, so
                                // the header precedes every record; the Z line itself stays where
                                // it was.
                                currentLine_parsed[2] = "H";                            
                                currentLine_parsed[1] = "?";

                                // rebuild string
                                currentLine = String.join(",", currentLine_parsed);
                                classData.addFirst(currentLine);
                                break;
                            }
                        } else {
                            classData.remove(i); // we have a line with less than 3 elements. Delete it.
                        }
                    }
                    
                } else {
                    classData.addFirst(fakeH);
                }                
                
                // Checks the first line, which the branch above has just filled; trim allows for
                // spaces around the type.
                String currentLine = classData.getFirst();                
                String[] currentLine_parsed = currentLine.split(",");
                
                if (currentLine_parsed[2].trim().equals("H")) {
                        
                    Logging.main("RecoverFile: Missing H was fixed.");
                    headerFixed = true;
                }
                
                if (!headerFixed) {
                    
                    Logging.main("RecoverFile: Something went wrong attempting to add header (H)!");
                }
                    
            }                

            // headerPresent still describes the original file, so when both H and Z were missing
            // the placeholder fakeZ is appended rather than a copy of the H just added.
            if (!trailerPresent) {

                Logging.main("RecoverFile: Data trailer (Z) not found. Fixing..."); 
                                
                if (headerPresent) {
                    
                    // Scans forward for the first H; its copy, typed Z with "?" in field 1,
                    // becomes the last line. A line of fewer than three fields met before that H
                    // is deleted.
                    for (int i = 0; i < classData.size(); i++) {
                        String currentLine = classData.get(i);
                        String[] currentLine_parsed = classData.get(i).split(",");
                        
                        if (currentLine_parsed.length > 2) {
                            if (currentLine_parsed[2].contains("H")) {
                                currentLine_parsed[2] = "Z";
                                currentLine_parsed[1] = "?";
                                
                                // rebuild string
                                currentLine = String.join(",",currentLine_parsed);
                                classData.addLast(currentLine);
                                break;
                            }
                                                    
                        } else {                        
                            classData.remove(i);
                        }                        
                    }
                    
                } else {
                    
                    classData.add(fakeZ);
                }                                
                
                // Checks the last line, where both branches above put the trailer.
                String currentLine = classData.getLast();                
                String[] currentLine_parsed = currentLine.split(",");
                
                if (currentLine_parsed[2].trim().equals("Z")) {
                        
                    Logging.main("RecoverFile: Missing Z was fixed.");
                    trailerFixed = true;
                }
                
                if (!trailerFixed) {
                    
                    Logging.main("RecoverFile: Something went wrong attempting to add trailer (Z)!");
                }
            }               

            if (!startPresent) {            

                Logging.main("RecoverFile: Start of test (S) not found. Fixing...");                                

                for (int i = 0; i < classData.size(); i++) {
                    String currentLine = classData.get(i);
                    String[] currentLine_parsed = currentLine.split(",");
                    
                    if (currentLine_parsed.length > 2) {
                        if (currentLine_parsed[2].contains("I")) {
                            currentLine_parsed[2] = "S";

                            // rebuild string
                            currentLine = String.join(",", currentLine_parsed);

                            classData.remove(i);
                            classData.add(i,currentLine);
                            break; // only fix one line
                        }
                    }
                }

                for (int i = 0; i < classData.size(); i++) {
                    
                    String currentLine = classData.get(i);
                    String[] currentLine_parsed = currentLine.split(",");
                    
                    if (currentLine_parsed.length > 2) {
                        if (currentLine_parsed[2].trim().equals("S")) {

                            Logging.main("RecoverFile: Missing S was fixed."); 
                            startFixed = true;
                            break;
                        }
                    }
                }

                if (!startFixed) {
                    
                    Logging.main("RecoverFile: Something went wrong attempting to to add start (S)!");
                }
            }               

            if (!endPresent) {   

                Logging.main("RecoverFile: End of test (E) not found. Fixing...");             

                for (int i = classData.size() - 1; i >= 0; i--) {
                    String currentLine = classData.get(i);
                    String[] currentLine_parsed = currentLine.split(",");
                    
                    if (currentLine_parsed.length > 2) {
                        if (currentLine_parsed[2].contains("I")) {
                            currentLine_parsed[2] = "E";

                            // rebuild string
                            currentLine = String.join(",", currentLine_parsed);

                            classData.remove(i);
                            classData.add(i, currentLine);
                            break;
                        }
                    }
                }

                for (int i = classData.size() - 1; i >= 0; i--) {
                    String currentLine = classData.get(i);
                    String[] currentLine_parsed = currentLine.split(",");
                    
                    if (currentLine_parsed.length > 2) {
                        if (currentLine_parsed[2].trim().equals("E")) {
                            Logging.main("RecoverFile: Missing E was fixed.");
                            endFixed = true;
                            break;                        
                        }
                    }
                }

                if (!endFixed) {
                    
                    Logging.main("RecoverFile: Something went wrong attempting to add end (E)!");
                }                
            }               

        } catch (Exception anyEx) {
            
            Logging.main("ERROR: Exception in RecoverFile.FixMissingRecords()!");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            anyEx.printStackTrace(pw);
            Logging.main(sw.toString());              
        }
    }
    
    /**
     * Fills the public summary strings from the labelled lines in the file or from the H and Z
     * records, and raises the matching fixed flags. When a label occurs more than once, the
     * serial, calibration date and labelled calibration factors take the last match, while the
     * customer and test site text stop at the first end marker.
     */
    private static void FixSummaryData() {
        /**
         * Finds the serial number, calibration factors, and calibration date
         */
        boolean gettingCustInfo = false;
        boolean gettingTestSiteInfo = false;
        
        StringBuilder custInfoStringBuilder = new StringBuilder();
        StringBuilder testSiteInfoStringBuilder = new StringBuilder();
        
        try {

            if (!serialNumberFound) {
                
                // Without an Instrument Serial line, the serial is taken from the input file's
                // name.
                strSerialNumber = LoadSavedFile.getReconSerialFromFileName(LoadSavedFile.inputFile.getName());
            } else {

                for (int i = 0; i < classData.size(); i++) {
                    String currentLine = classData.get(i);

                    // Takes the text after the first colon, trimmed: "Instrument Serial: 12345"
                    // gives "12345", and a later matching line replaces an earlier one. A matching
                    // line with no colon throws, and this method's catch ends it.
                    if (currentLine.contains("Instrument Serial")) {

                        String[] currentLine_parsed = currentLine.split(":");
                        strSerialNumber = currentLine_parsed[1].trim();
                    }                               
                }            
            }

            // may have multiple lines
            // this case covers instances where the summary is at the bottom of the file
            if (custInfoFound) {

                // Joins the lines between the Customer Information: heading and the first Test
                // Site Information: line, with no separator between them and without the heading
                // line itself. If the test site line comes first, the result is an empty string.
                for (int i = 0; i < classData.size(); i++) {
                    String currentLine = classData.get(i);

                    if (currentLine.contains("Test Site Information:")) {
                        gettingCustInfo = false;
                        break;
                    }                    

                    if (currentLine.contains("Customer Information:")) {
                        gettingCustInfo = true;
                    } else {
                        if (gettingCustInfo) {
                            custInfoStringBuilder.append(classData.get(i));
                        }                    
                    }
                }

                strCustomerInfo = custInfoStringBuilder.toString();
                custInfoFixed = true;
            }

            // may have multiple lines
            // this case covers instances where the summary is at the bottom of the file
            if (testSiteInfoFound) {

                // Joins the lines after Test Site Information: up to the first line containing
                // SUMMARY or Instrument Serial. A marker that comes before the heading ends the
                // scan before anything is collected.
                for (int i = 0; i < classData.size(); i++) {
                    String currentLine = classData.get(i);
                    
                    // stop at the summary or at the instrument serial, whichever comes first
                    if (currentLine.contains("SUMMARY") || currentLine.contains("Instrument Serial")) {
                        gettingTestSiteInfo = false;
                        break;
                    }                    

                    if (currentLine.contains("Test Site Information:")) {
                        gettingTestSiteInfo = true;
                    } else {
                        if (gettingTestSiteInfo) {
                            testSiteInfoStringBuilder.append(classData.get(i));
                        }                    
                    }
                }

                strTestSiteInfo = testSiteInfoStringBuilder.toString();
                testSiteInfoFixed = true;
            }

            // may have multiple lines
            if (calDateFound) {

                for (int i = 0; i < classData.size(); i++) {
                    String currentLine = classData.get(i);

                    // Keeps the trimmed text between the first equals sign and any second one; the
                    // last matching line wins.
                    if (currentLine.contains("Calibration Date =")) {
                        // split by equals sign due to spaces
                        String[] currentLine_parsed = currentLine.split("=");
                        strCalibrationDate = currentLine_parsed[1].trim();
                        calDateFixed = true;
                    } 
                }                       
            }

            // get firmware version from H or Z records
            // check if H or Z present and fixed but CF not found, check H or Z anyways
            if (!firmwareFixed) {
                
                // A line whose type contains H counts only when the original file had an H. It
                // gives the firmware from field 4 and, with at least 17 fields, both factors from
                // fields 15 and 16 divided by 1000, so "6031]" becomes "6.031" once the bracket is
                // removed. A later H overwrites the firmware, while a Z, counted only when the
                // original file had one, sets it only if nothing has. Both factors come from the
                // first qualifying record of 17 or more fields.
                for (int i = 0; i < classData.size(); i++) {
                    String[] currentLine_parsed = classData.get(i).split(",");

                    if (currentLine_parsed.length > 2) {
                        if (currentLine_parsed[2].contains("H") && headerPresent) {

                            strFirmwareVersion = currentLine_parsed[4].trim();
                            firmwareFixed = true;

                            if (!cf1Fixed || !cf2Fixed) {
                                
                                if (currentLine_parsed.length > 16) {
                                    strCF1 = cfDf.format(Double.parseDouble(currentLine_parsed[15].trim()) / 1000);
                                    cf1Fixed = true;

                                    strCF2 = cfDf.format(Double.parseDouble(currentLine_parsed[16].trim().replaceAll("]","")) / 1000);
                                    cf2Fixed = true;  
                                }                                                            
                            }  
                        }

                        if (currentLine_parsed[2].contains("Z") && trailerPresent) {
                            if (!firmwareFixed) {
                                
                                strFirmwareVersion = currentLine_parsed[4].trim();
                                firmwareFixed = true;
                            }

                            if (!cf1Fixed || !cf2Fixed) {
                                
                                if (currentLine_parsed.length > 16) {
                                    strCF1 = cfDf.format(Double.parseDouble(currentLine_parsed[15].trim()) / 1000);
                                    cf1Fixed = true;

                                    strCF2 = cfDf.format(Double.parseDouble(currentLine_parsed[16].trim().replaceAll("]","")) / 1000); 
                                    cf2Fixed = true;                
                                }
                            }                            
                        }
                    }                
                }
            }            

            // may have multiple lines
            // FORMAT: Chamber 1 CF: 6.031 
            if (!cf1Fixed || !cf2Fixed) {

                // Runs only when no record gave the factors, since the record branch always sets
                // both together. Each value is kept as written, so "Chamber 1 CF: 6.031" gives
                // "6.031", and the last matching line wins.
                for (int i = 0; i < classData.size(); i++) {
                    String currentLine = classData.get(i);

                    if (currentLine.contains("Chamber 1 CF:")) {

                        String[] currentLine_parsed = currentLine.split(":");

                        strCF1 = currentLine_parsed[1].trim();
                        cf1Fixed = true;
                    } 
                }

                for (int i = 0; i < classData.size(); i++) {
                    String currentLine = classData.get(i);

                    if (currentLine.contains("Chamber 2 CF:")) {

                        String[] currentLine_parsed = currentLine.split(":");

                        strCF2 = currentLine_parsed[1].trim();
                        cf2Fixed = true;                                                        
                    }
                }
            }     
            
        } catch (Exception anyEx) {
            
            Logging.main("ERROR: Exception in RecoverFile.FixSummaryData()!");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            anyEx.printStackTrace(pw);
            Logging.main(sw.toString());
        }        
    }
    
    /**
     * Rewrites each =DB line in place. Records other than H and Z are replaced by the fields
     * CountLimiter returns, joined again with commas. When the file had no brackets, every record,
     * header and trailer included, is wrapped in "[" and "]". The line count never changes, so the
     * index loop stays aligned.
     */
    private static void ProcessCountLimiter() {
        /**
         * Runs each line through CountLimiter.
         * CountLimiter assumes the default standard test parameters and removes
         * insignificant movements. 
         */
        
        try {
            for (int j = 0; j < classData.size(); j++) {
                
                if (classData.get(j).contains("=DB")) {
                    
                    // may contain bracketed H or Z
                    String[] currentLine_parsed = classData.get(j).split(",");
                    
                    // When the file had no brackets at all, the first line of the list is wrapped,
                    // whatever it holds (FixMissingRecords leaves H there when it adds it), and so
                    // is the Z line, wherever it stands.
                    if (currentLine_parsed[2].contains("H") && !bracketed) {
                        classData.addFirst("[" + classData.pollFirst()+ "]");
                    }
                    
                    if (currentLine_parsed[2].contains("Z") && !bracketed) {
                        classData.set(j, "[" + classData.get(j) + "]");
                    }
                    
                    // CountLimiter receives the split fields, brackets included when the line
                    // already had them.
                    if (!currentLine_parsed[2].contains("H") && !currentLine_parsed[2].contains("Z")) {
                        
                        if (!bracketed) {
                            classData.remove(j);
                            classData.add(j, "[" + String.join(",",CountLimiter.main(currentLine_parsed)) + "]");                            
                        } else {
                            classData.remove(j);
                            classData.add(j, String.join(",",CountLimiter.main(currentLine_parsed)));
                        }
                        
                    }
                }                
            }
            
        } catch (Exception anyEx) {
            
            Logging.main("ERROR: Exception in ProcessCountLimiter()!");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            anyEx.printStackTrace(pw);
            Logging.main(sw.toString()); 
        }       
    }
    
    /**
     * Reads the date and time of the S and E records into the start and end fields, reformatting
     * each through AppUI.dateFormatStartEndTime. Fields 4 and 5, then "20" followed by field 3,
     * then fields 6 and 7 build the text, so 21, 06, 15, 09 and 30 in fields 3 to 7 give
     * "06-15-2021 09:30". When several lines qualify, the last one wins. A parse failure ends the
     * scan in the catch and keeps whatever was set so far.
     */
    private static void SetStartAndEndDates() {
        /**
         * Sets the start and end date from the S and E records.
         */
        try {
            // we need to get the start date/time and end date/time
            for (int k = 0; k < classData.size(); k++) {

                String currentLine = classData.get(k);

                if (currentLine.contains("=DB")) {

                    String[] currentLine_parsed = currentLine.split(",");

                    // S is present
                    if (currentLine_parsed[2].contains("S")) {
                        dateText = currentLine_parsed[4].trim() + "-" + 
                                currentLine_parsed[5].trim() + "-" + 
                                "20" + currentLine_parsed[3].trim() + " " + 
                                currentLine_parsed[6].trim() + ":" + 
                                currentLine_parsed[7].trim(); 
                        startDate = AppUI.dateFormatStartEndTime.parse(dateText);

                        tempStartDate = AppUI.dateFormatStartEndTime.format(startDate);
                    }

                    if (currentLine_parsed[2].contains("E")) {
                        dateText = currentLine_parsed[4].trim() + "-" + 
                                currentLine_parsed[5].trim() + "-" + 
                                "20" +currentLine_parsed[3].trim() + " " + 
                                currentLine_parsed[6].trim() + ":" + 
                                currentLine_parsed[7].trim(); 
                        endDate = AppUI.dateFormatStartEndTime.parse(dateText);

                        tempEndDate = AppUI.dateFormatStartEndTime.format(endDate);                    
                    }
                }                   
            }            
        
        } catch (Exception anyEx) {
            
            Logging.main("ERROR: Exception in RecoverFile.SetStartAndEndDates()!");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            anyEx.printStackTrace(pw);
            Logging.main(sw.toString()); 
        }        
    }
    
    /**
     * Logs the result of each repair, passes the firmware to LoadSavedFile and settles both
     * factors: a missing factor becomes "6.000", and so does one above 9.0, so "9.5" is replaced
     * while "9.0" is kept. It has no catch, so a factor text that parseDouble rejects throws into
     * main's catch, and the dialog and the summary are then skipped.
     */
    private static void PerformFinalCheck() {        
        // log if fixes were successful
        if (!headerPresent && headerFixed) {
            Logging.main("RecoverFile: H was not present but was fixed.");
        } else if (!headerPresent && !headerFixed) {
            Logging.main("RecoverFile: Was unable to fix H. Manually reconstruct.");
        }

        if (!startPresent && startFixed) {
            Logging.main("RecoverFile: S was not present but was fixed.");
        } else if (!startPresent && !startFixed) {
            Logging.main("RecoverFile: Was unable to fix S. Manually reconstruct.");
        }

        if (!endPresent && endFixed) {
            Logging.main("RecoverFile: E was not present but was fixed.");
        } else if (!endPresent && !endFixed) {
            Logging.main("RecoverFile: Was unable to fix E. Manually reconstruct.");
        }
        
        if (!trailerPresent && trailerFixed) {
            Logging.main("RecoverFile: Z was not present but was fixed.");
        } else if (!trailerPresent && !trailerFixed) {
            Logging.main("RecoverFile: Was unable to fix Z. Manually reconstruct.");
        }
        
        if (firmwareFixed) {
            LoadSavedFile.strFirmwareVersion = strFirmwareVersion;
            
            Logging.main("RecoverFile: Firmware version was pulled from H or Z.");
        } else {
            Logging.main("RecoverFile: Was not able to determine firmware version.");
        }
        
        if (!cf1Fixed) {
            Logging.main("RecoverFile: Was not able to find CF1. Using default of 6.000.");
            strCF1 = "6.000";
        } else {
            // check for bogus values
            if (Double.parseDouble(strCF1) > 9.0) {
                Logging.main("RecoverFile: CF1 was fixed but bogus value detected. Likely bad value in H or Z record. Setting to 6.000.");
                strCF1 = "6.000";
            }
            
            Logging.main("RecoverFile: CF1 was successfully recovered.");            
        }
        
        if (!cf2Fixed) {
            Logging.main("RecoverFile: Was not able to find CF2. Using default of 6.000.");
            strCF2 = "6.000";
        } else {
            // check for bogus values
            if (Double.parseDouble(strCF2) > 9.0) { 
                Logging.main("RecoverFile: CF2 was fixed but bogus value detected. Likely bad value in H or Z record. Setting to 6.000.");
                strCF2 = "6.000";
            }
            
            Logging.main("RecoverFile: CF2 was successfully recovered.");            
        }
            
        // calDateFixed is set whenever a found line is parsed, so the middle case arises only if
        // FixSummaryData's catch stopped it first; the same holds for the customer and test site
        // checks below.
        if (calDateFound && calDateFixed) {
            Logging.main("RecoverFile: Calibration date was found and parsed.");
        } else if (calDateFound && !calDateFixed) {
            Logging.main("RecoverFile: Calibration date was found but not successfully parsed.");
        } else if (!calDateFound) {
            Logging.main("RecoverFile: Calibration date was not found in the file.");
        }
        
        if (custInfoFound && custInfoFixed) {
            Logging.main("RecoverFile: Customer info was found and parsed.");
        } else if (custInfoFound && !custInfoFixed) {
            Logging.main("RecoverFile: Customer info was found but not successfully parsed.");
        } else if (!custInfoFound) {
            Logging.main("RecoverFile: Customer info was not found in the file.");
        }
        
        if (testSiteInfoFound && testSiteInfoFixed) {
            Logging.main("RecoverFile: Test site info was found and parsed.");
        } else if (testSiteInfoFound && !testSiteInfoFixed) {
            Logging.main("RecoverFile: Test site info was found but not successfully parsed.");
        } else if (!testSiteInfoFound) {
            Logging.main("RecoverFile: Test site info was not found in the file.");
        }
    }
    
    /**
     * Posts ShowDetails to the Swing event thread, then spins on the caller's thread until
     * AppUI.recoveringDataFile reads false. If it were called on the event thread, the spin would
     * keep ShowDetails from ever running.
     */
    private static void GetUserInput() {
        /**
         * Get user to input missing data (i.e. instrument serial, calibration factors)
         */
        // open dialog to get info from the user 
        SwingUtilities.invokeLater(RecoverFile::ShowDetails);
                
        // run this loop until the user has input their info        
        do{
        
        } while (AppUI.recoveringDataFile);        
    }
    
    /**
     * Opens TestDetails on the Swing thread, prefilled with the recovered values: editable during
     * recovery, view only after it (the window's Details).
     */
    static void ShowDetails() {
        // The text boxes are static fields of TestDetails, filled after the frame is built and
        // before it is shown; the customer and test site strings are not passed to it.
        TestDetails frmDetails = new TestDetails();
        
        // prefill values in the text boxes so the user doesn't have to type
        TestDetails.txtRDTVersion.setText(MainMenuUI.appUI.version);
        TestDetails.txtFirmwareVersion.setText(strFirmwareVersion);
        TestDetails.txtInstrumentSerial.setText(strSerialNumber);
        TestDetails.txtCalibrationDate.setText(strCalibrationDate);
        TestDetails.txtCalibrationFactor1.setText(strCF1);
        TestDetails.txtCalibrationFactor2.setText(strCF2);
        
        frmDetails.setVisible(true);            
    }
    
    /**
     * Appends a fixed block of labelled lines after the records. Serial, start and end times, both
     * factors and the calibration date are filled in, and the other labels are left empty.
     * Instrument Serial:, Chamber 1 CF:, Chamber 2 CF: and Calibration Date = match the labels
     * that SetFixesNeeded and FixSummaryData search for. Each newline entry is a list element
     * whose whole text is the platform line separator.
     */
    private static void AppendSummary() {
        /**
         * Appends the summary at the bottom of the file.
         * We gather missing data (e.g. serial number, calibration date, metadata)
         * and append it so that the file can be used by the various analysis functions.
         */
        String newline = System.getProperty("line.separator");                

        try {
            
            // Three separator entries keep the summary apart from the last record.
            classData.addLast(newline);
            classData.addLast(newline);
            classData.addLast(newline);            
            
            classData.addLast("Customer information:");
            classData.addLast(strCustomerInfo);
            classData.addLast(newline);
            classData.addLast("Test site information:");
            classData.addLast(strTestSiteInfo);
            classData.addLast(newline);         
            classData.addLast("Instrument Serial: " + strSerialNumber);           
            // tempStartDate and tempEndDate appear as "null" when no S or E date has been parsed
            // in any run.
            classData.addLast("Start Date/Time: " + tempStartDate);
            classData.addLast("End Date/Time: " + tempEndDate);
            classData.addLast("Total Test Duration: ");
            classData.addLast("Total Movements: ");
            classData.addLast("Avg. Humidity = ");
            classData.addLast("Avg. Pressure = ");
            classData.addLast("Avg. Temperature = ");
            classData.addLast("Chamber 1 CF: " + strCF1);
            classData.addLast("Chamber 2 CF: " + strCF2);
            classData.addLast("Calibration Date = " + strCalibrationDate);          
            classData.addLast("Protocol: ");
            classData.addLast("Tampering: "); 
            classData.addLast("Weather: ");
            classData.addLast("Mitigation: ");
            classData.addLast("Comment: ");
            classData.addLast("Location: "); 
            classData.addLast(newline);
            classData.addLast(newline);
            classData.addLast("Analyzed By: ");
            classData.addLast("Deployed By: ");
            classData.addLast("Retrieved By: ");    
            
        } catch (Exception anyEx) {
            // A failure here goes to standard error, not to Logging.
            anyEx.printStackTrace();
        }        
    }
    
    public static void CreateFilesFromAllData(LinkedList<String> data) {
        /**
         * Parses the all-data file and generates individual files for each
         * session in the log. Main entrance point for all-data files.
         */
        LinkedList<Integer> startAddresses = new LinkedList<>();
        LinkedList<String> filenames = new LinkedList<>();
        String newline = System.getProperty("line.separator");
        
        try {                        

            // find all start addresses
            for (int i = 0; i < data.size(); i++) {

                // checks for start of test
                if (data.get(i).contains("=DB")) {

                    String[] currentLine_parsed = data.get(i).split(",");

                    // Any =DB line whose type field contains H starts a session.
                    if (currentLine_parsed.length > 2 && currentLine_parsed[2].contains("H")) {
                        Logging.main("RecoverFile: ALL DATA RECOVERY - Session found at " + i);

                        // get start date/time from the next line
                        if (i == 6043) {
                            // rolls over
                            currentLine_parsed = data.get(0).split(",");
                        } else {
                            currentLine_parsed = data.get(i+1).split(",");
                        }

                        if (currentLine_parsed.length > 5) {
                            // filenames and startAddresses are paired by index in the loop below.
                            // Fields 4, 5 and 3 of the line after H give a name such as
                            // Recon_<serial>_RECOVERED_MMddyy.txt. No name is added when that line
                            // has 5 or fewer fields, and then no start address either.
                            startAddresses.add(i);
                            // The serial comes from the input file's name, and fields 06, 15 and
                            // 21 give a name ending in _RECOVERED_061521.txt. Sessions with the
                            // same serial and date get the same name; FileWriter truncates, so the
                            // later session is what remains on disk.
                            filenames.add("Recon_" + 
                                    LoadSavedFile.getReconSerialFromFileName(LoadSavedFile.inputFile.getName()) +
                                    "_" +
                                    "RECOVERED_" +
                                    currentLine_parsed[4] + // month 
                                    currentLine_parsed[5] + // day
                                    currentLine_parsed[3] + // year
                                    ".txt"
                            );
                        }
                    }
                }
            }

            // now write each session to a unique file
            for (int i = 0; i < filenames.size(); i++) {

                // incompleteSession marks a session cut short by another H. startedFile is false
                // only while the session's own H is being handled.
                boolean incompleteSession = false;
                boolean startedFile = false;                
                // try-with-resources closes the writer after each file, also when an exception
                // leaves the loop. That exception then reaches the outer catch, and no further
                // files are written.
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(InitDirs.dataDir + File.separator + filenames.get(i)))) {

                    // currentLine_parsed holds the line at iterator - 1, the one about to be
                    // written; it starts as the H itself.
                    String[] currentLine_parsed = data.get(startAddresses.get(i)).split(",");

                    int iterator = startAddresses.get(i) + 1;

                    do {

                        // end of session found, the trailer is written after the loop
                        if (currentLine_parsed[2].contains("Z")) {
                            break;
                        }

                        // Wraps before the read below, so index 6044 is never requested.
                        if (iterator == 6044) { // buffer rollover detected, reset to 0
                            iterator = 0;
                        }

                        // start of session found
                        if (startedFile && currentLine_parsed[2].contains("H")) {
                            // incomplete session detected

                            Logging.main("RecoverFile: " + filenames.get(i) + " - Found start of another session before end reached. Flagging incomplete.");
                            incompleteSession = true;
                        }
                    
                        // The session's own H, typed Z, is written as the closing record, followed
                        // by a blank line and the marker text, with no separator after it.
                        if (incompleteSession) {
                        
                            // set the duplicate H to Z and close the file. we're done.
                            currentLine_parsed = data.get(startAddresses.get(i)).split(",");
                            currentLine_parsed[2] = "Z";
                            bw.write(String.join(",", currentLine_parsed));                        
                        
                            // break out of the do-while loop
                            bw.write(newline + newline + "INCOMPLETE SESSION");
                            break;
                        }

                        bw.write(String.join(",", currentLine_parsed) + newline);                    
                        currentLine_parsed = data.get(iterator).split(",");                

                        iterator++;
                        // Set after the first write, so the H the session started from does not
                        // count as the start of another.
                        startedFile = true;                
                    } while (true);

                    // iterator - 1 is the index of the Z that ended the loop.
                    if (!incompleteSession) {
                        // get the trailer
                        bw.write(data.get(iterator-1));
                    }
                }
                                
            }
            
        } catch (Exception anyEx) {
            Logging.main("ERROR: Exception in RecoverFile.CreateFilesFromAllData()!");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            anyEx.printStackTrace(pw);
            Logging.main(sw.toString());             
        }
        
        // Posted even when the catch above ran, so the message also appears after a failed split.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(null, "Done");    
            }
        });           
        
        return;
    }
        
    /**
     * Writes classData to InitDirs.dataDir under the given name, one entry per line followed by
     * MainMenuUI.newline. Any exception, including a file that cannot be created, is swallowed
     * without being logged.
     */
    private static void WriteDebugFile(String filename) {
        
        try {
            PrintWriter pw = new PrintWriter(InitDirs.dataDir + File.separator + filename);
            
            for (int i = 0; i < classData.size(); i++) {
                
                pw.write(classData.get(i) + MainMenuUI.newline);
            }
            
            pw.close();          
            
        } catch (Exception e) {
            
        }
    }
}
