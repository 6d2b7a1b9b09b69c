package MainMenu;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Reads one reply from the serial port, up to and with its line end, waiting at most timeout
 * tenths of a second. A timeout or a closed port is logged and gives "".
 */
public class ReadComm {

	public static String main(SerialPort commPort, int timeout) {
		StringBuilder reply = new StringBuilder();
		long deadline = System.currentTimeMillis() + timeout * 100L;
		
		try {
			while (reply.indexOf("\n") < 0) {
				if (System.currentTimeMillis() > deadline) {
					Logging.main("Timeout reading from comm port on " + commPort.getPortName() + "!");
					return "";
				}
				
				// one byte at a time, so a following reply stays in the port for the next read
				if (commPort.getInputBufferBytesCount() > 0)
					reply.append((char) (commPort.readBytes(1)[0] & 0xFF));
				else
					Thread.sleep(10);
			}
		} catch (SerialPortException | InterruptedException ex) {
			Logging.main("Unable to read from comm port on " + commPort.getPortName() + ": " + ex.getMessage());
			return "";
		}
		return reply.toString();
	}
}
