/*
 * Performs the actual serial write for WriteComm: after a 10 ms pause it writes the string and
 * returns whether jssc reported success, or false if the port or the sleep threw.
 */
package MainMenu;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;

public class WriteCommTimeout implements Callable<Boolean> {

    private SerialPort serialPort;
    private String input;

    public WriteCommTimeout(SerialPort commPort, String input) {
        this.serialPort = commPort;
        this.input = input;
    }

    @Override
    public Boolean call() throws Exception {
        boolean boolSuccessfulWrite = false;
        try {
            Thread.sleep(10);
            boolSuccessfulWrite = this.serialPort.writeString(this.input);
            // Recorded even when writeString returned false, but not when it threw.
            AppUI.lastSentCommand = this.input;
        } catch (SerialPortException ex) {
            Logging.main("Serial port exception encountered. Unable to communicate with " + this.serialPort.getPortName());
        } catch (InterruptedException ex) {
            Logger.getLogger(WriteCommTimeout.class.getName()).log(Level.SEVERE, null, ex);
        }
        return boolSuccessfulWrite;
    }

}
