/*
 * Shows instrument details (RDT version, firmware version, serial, calibration date and two
 * calibration factors) in a fixed, always-on-top Swing window of labelled text fields. The
 * constructor builds the components and then sets which fields can be edited, based on
 * AppUI.recoveringDataFile. In normal mode all six fields are read-only and greyed out. In
 * recovery mode the serial, calibration date and both factors can be typed into. Closing the
 * window, either with the Close button or the window's own close control, copies those four values
 * into RecoverFile's static strings, fills in defaults for blank ones, and clears the recovery
 * flag.
 */
package MainMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;

// TestDetails GUI Class
public class TestDetails extends javax.swing.JFrame {
	// Data Fields
	private javax.swing.JButton btnClose;
	private javax.swing.JLabel lblCalibrationDate;
	private javax.swing.JLabel lblCalibrationFactor1;
	private javax.swing.JLabel lblCalibrationFactor2;
	private javax.swing.JLabel lblFirmwareVersion;
	private javax.swing.JLabel lblInstrumentSerial;
	private javax.swing.JLabel lblRDTVersion;
	/**
	 * These fields are static, so each new TestDetails replaces them in initComponents, and code
	 * reaching them through the class sees only the text fields of the most recently built window.
	 */
	public static javax.swing.JTextField txtCalibrationDate;
	public static javax.swing.JTextField txtCalibrationFactor1;
	public static javax.swing.JTextField txtCalibrationFactor2;
	public static javax.swing.JTextField txtFirmwareVersion;
	public static javax.swing.JTextField txtInstrumentSerial;
	public static javax.swing.JTextField txtRDTVersion;
	
	// Constructor
	public TestDetails() {
		// This must run before the mode checks below, because the static text fields are null
		// until initComponents creates them.
		initComponents();
		// Passing null centres the window on the screen rather than on a parent component.
		this.setLocationRelativeTo(null);
		
	    // Normal mode: initComponents already made every field non-editable, and disabling them
	    // also greys them out.
	    if(!AppUI.recoveringDataFile) {
	    	txtRDTVersion.setEnabled(false);
			txtFirmwareVersion.setEnabled(false);
			txtInstrumentSerial.setEnabled(false);
			txtCalibrationDate.setEnabled(false);
			txtCalibrationFactor1.setEnabled(false);
			txtCalibrationFactor2.setEnabled(false);
		}
		else {
			// Recovery mode: the version fields stay read-only and disabled, while the serial,
			// calibration date and factor fields become editable so their values can be entered by
			// hand. They stay enabled because nothing disables them in this branch.
			txtRDTVersion.setEditable(false);
			txtRDTVersion.setEnabled(false);
			txtFirmwareVersion.setEditable(false);
			txtFirmwareVersion.setEnabled(false);
			txtInstrumentSerial.setEditable(true);
			txtCalibrationDate.setEditable(true);
			txtCalibrationFactor1.setEditable(true);
			txtCalibrationFactor2.setEditable(true);
		}
		
	}
	
	/**
	 * Creates every component with the same 12-point font and starts each text field as
	 * non-editable. The constructor overrides editability afterwards, so this method must run
	 * first.
	 */
	private void initComponents() {

        lblRDTVersion = new javax.swing.JLabel();
        txtRDTVersion = new javax.swing.JTextField();
        lblFirmwareVersion = new javax.swing.JLabel();
        txtFirmwareVersion = new javax.swing.JTextField();
        lblInstrumentSerial = new javax.swing.JLabel();
        txtInstrumentSerial = new javax.swing.JTextField();
        lblCalibrationDate = new javax.swing.JLabel();
        txtCalibrationDate = new javax.swing.JTextField();
        lblCalibrationFactor1 = new javax.swing.JLabel();
        txtCalibrationFactor1 = new javax.swing.JTextField();
        lblCalibrationFactor2 = new javax.swing.JLabel();
        txtCalibrationFactor2 = new javax.swing.JTextField();
        btnClose = new javax.swing.JButton();

        // On closing, the windowClosing listener below runs first, and then the frame disposes
        // itself, so that path does not need its own dispose call.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Details");
        setAlwaysOnTop(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        lblRDTVersion.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        lblRDTVersion.setText("RDT Version");

        txtRDTVersion.setEditable(false);
        txtRDTVersion.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));

        lblFirmwareVersion.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        lblFirmwareVersion.setText("Firmware Version");

        txtFirmwareVersion.setEditable(false);
        txtFirmwareVersion.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));

        lblInstrumentSerial.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        lblInstrumentSerial.setText("Instrument Serial");

        txtInstrumentSerial.setEditable(false);
        txtInstrumentSerial.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));

        lblCalibrationDate.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        lblCalibrationDate.setText("Calibration Date");

        txtCalibrationDate.setEditable(false);
        txtCalibrationDate.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        // This preferred size is what the vertical layout uses for the calibration date field,
        // because that row is sized at PREFERRED_SIZE.
        txtCalibrationDate.setPreferredSize(new java.awt.Dimension(96, 25));

        lblCalibrationFactor1.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        lblCalibrationFactor1.setText("Calibration Factor 1");

        txtCalibrationFactor1.setEditable(false);
        txtCalibrationFactor1.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));

        lblCalibrationFactor2.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        lblCalibrationFactor2.setText("Calibration Factor 2");

        txtCalibrationFactor2.setEditable(false);
        txtCalibrationFactor2.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));

        btnClose.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
        btnClose.setText("Close");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        
        // Horizontally, all labels and fields share one left-aligned column, inset 18 pixels.
        // Passing false stops that column from resizing, so every component takes the column
        // width. The serial field's preferred width of 138 sets that width. The Close button sits
        // alone, 53 pixels in and 67 pixels wide.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(lblCalibrationFactor2)
                            .addComponent(lblCalibrationFactor1)
                            .addComponent(lblCalibrationDate)
                            .addComponent(lblInstrumentSerial)
                            .addComponent(lblFirmwareVersion)
                            .addComponent(lblRDTVersion)
                            .addComponent(txtRDTVersion)
                            .addComponent(txtFirmwareVersion)
                            .addComponent(txtInstrumentSerial, javax.swing.GroupLayout.DEFAULT_SIZE, 138, Short.MAX_VALUE)
                            .addComponent(txtCalibrationDate, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(txtCalibrationFactor1)
                            .addComponent(txtCalibrationFactor2)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(53, 53, 53)
                        .addComponent(btnClose, javax.swing.GroupLayout.PREFERRED_SIZE, 67, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(19, Short.MAX_VALUE))
        );
        // Vertically, each label sits directly above its field in a fixed order, separated by
        // related-component gaps. There is an 18-pixel gap before the Close button and a container
        // gap of 19 below it.
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addComponent(lblRDTVersion)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtRDTVersion, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblFirmwareVersion)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtFirmwareVersion, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblInstrumentSerial)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtInstrumentSerial, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblCalibrationDate)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtCalibrationDate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblCalibrationFactor1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtCalibrationFactor1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblCalibrationFactor2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtCalibrationFactor2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(btnClose)
                .addContainerGap(19, Short.MAX_VALUE))
        );

        // Sizes the frame to the preferred sizes set above. The frame was made non-resizable
        // earlier, so the user cannot change this size.
        pack();
    }                      

	/**
	 * Handles a close through the window decoration. It saves the same values as the Close button
	 * but leaves disposal to DISPOSE_ON_CLOSE.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {                                        
		// Only recovery mode saves anything; in normal mode the fields are display-only and
		// closing changes nothing.
		if (AppUI.recoveringDataFile) {
			RecoverFile.strSerialNumber = txtInstrumentSerial.getText();
			if (RecoverFile.strSerialNumber.equals(""))
				RecoverFile.strSerialNumber = "Unknown";
			
			RecoverFile.strCalibrationDate = txtCalibrationDate.getText();
			if (RecoverFile.strCalibrationDate.equals(""))
				RecoverFile.strCalibrationDate = "Unknown";
			
			RecoverFile.strCF1 = txtCalibrationFactor1.getText();
			// A blank factor falls back to "6.000", while a blank serial or date becomes
			// "Unknown". For example, a blank factor 1 and "5.912" in factor 2 give strCF1 "6.000"
			// and strCF2 "5.912".
			if (RecoverFile.strCF1.equals(""))
				RecoverFile.strCF1 = "6.000";
			
			RecoverFile.strCF2 = txtCalibrationFactor2.getText();
			if (RecoverFile.strCF2.equals(""))
				RecoverFile.strCF2 = "6.000";
			
			// Clearing the flag means a TestDetails built after this opens in normal, read-only
			// mode, because the constructor reads this flag.
			AppUI.recoveringDataFile = false;
		}
	} 
	
	/**
	 * Saves the recovery values exactly as formWindowClosing does, then closes the window itself.
	 */
	private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {
		if (AppUI.recoveringDataFile) {
			RecoverFile.strSerialNumber = txtInstrumentSerial.getText();
			if (RecoverFile.strSerialNumber.equals(""))
				RecoverFile.strSerialNumber = "Unknown";
			
			RecoverFile.strCalibrationDate = txtCalibrationDate.getText();
			if (RecoverFile.strCalibrationDate.equals(""))
				RecoverFile.strCalibrationDate = "Unknown";
			
			RecoverFile.strCF1 = txtCalibrationFactor1.getText();
			if (RecoverFile.strCF1.equals(""))
				RecoverFile.strCF1 = "6.000";
			
			RecoverFile.strCF2 = txtCalibrationFactor2.getText();
			if (RecoverFile.strCF2.equals(""))
				RecoverFile.strCF2 = "6.000";
			
			AppUI.recoveringDataFile = false;
		}
		
		// Calling dispose directly fires windowClosed rather than windowClosing, so the save step
		// above does not run a second time.
		this.dispose();
	}
	
	/**
	 * This method has an empty body, so running this class directly opens no window.
	 */
	public static void main(String[] args) {
	}
               
}
