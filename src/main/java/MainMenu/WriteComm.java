/*
 * Sends one string to a serial port on a fresh single-thread executor and waits up to two seconds
 * for the write result. On timeout it closes the port if it is still open, and interrupts or task
 * failures are logged as stack traces through Logging.main.
 */
package MainMenu;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jssc.SerialPort;
import jssc.SerialPortException;

public class WriteComm {

    public static void main(SerialPort serialPort, String input) {

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Boolean> writeResult = executorService.submit(new WriteCommTimeout(serialPort, input));
        boolean success = false;
        // write to comm port

        try {
            // Blocks for at most two seconds; success stays false on timeout or on any exception.
            success = writeResult.get(2, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            if (serialPort.isOpened()) {
                try {
                    Logging.main("Attempting to close non-responsive port on " + serialPort.getPortName() + "...");
                    serialPort.closePort();
                } catch (SerialPortException exSerialPort) {
                    Logging.main("Unable to close serial port on " + serialPort.getPortName() + " after timeout.");
                }
            }
        } catch (InterruptedException | ExecutionException ex) {
            //Dump stack trace to Logging.main instead of print stack trace
            StringWriter swEx = new StringWriter();
            ex.printStackTrace(new PrintWriter(swEx));
            String strEx = swEx.toString();
            Logging.main(strEx);
        }

        // Runs for every false outcome, so a refused write or a failed task also logs this timeout
        // message.
        if (!success) {
            Logging.main("Timeout from comm port on " + serialPort.getPortName() + "!");
        }

        // Stops accepting tasks but does not interrupt a write that is still running.
        executorService.shutdown();

    }

}
