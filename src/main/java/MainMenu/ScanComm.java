package MainMenu;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

// Finds the serial port that a Tamper Monitor answers on
public class ScanComm {

	public static SerialPort scannedPort;

	public static void main() {
		// A port kept from an earlier scan is closed so that it can be opened again below
		if (scannedPort != null && scannedPort.isOpened())
			closePort(scannedPort);
		scannedPort = null;
		
		for (String portName : SerialPortList.getPortNames()) {
			SerialPort port = new SerialPort(portName);
			try {
				port.openPort();
				port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			} catch (SerialPortException ex) {
				Logging.main("Unable to open " + portName + ": " + ex.getMessage());
				continue;
			}
			
			Logging.main("Asking " + portName + " for a serial number...");
			WriteComm.main(port, ":RS\n");
			String[] reply = ReadComm.main(port, 19).split(",");
			
			// keep the first port whose reply carries a serial in field 1
			if (reply.length > 1 && !reply[1].trim().isEmpty()) {
				Logging.main("Tamper Monitor found on " + portName);
				scannedPort = port;
				return;
			}
			if (port.isOpened())
				closePort(port);
		}
		Logging.main("No Tamper Monitor found on any port.");
	}
	
	private static void closePort(SerialPort port) {
		try {
			port.closePort();
		} catch (SerialPortException ex) {
			Logging.main("Unable to close " + port.getPortName() + ": " + ex.getMessage());
		}
	}
}
