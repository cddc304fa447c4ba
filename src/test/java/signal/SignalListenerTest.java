/*
 * Installs a SignalListener for SIGHUP and raises the signal. The test passes if the test thread
 * is still running after a short wait.
 */
package signal;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import sun.misc.Signal;

public class SignalListenerTest {

    @Test
    public void anInstalledListenerIgnoresItsSignal() throws InterruptedException {
        Signal hangUp = new Signal("HUP");
        Signal.handle(hangUp, new SignalListener());
        Signal.raise(hangUp);
        Thread.sleep(200);
        assertTrue("the JVM goes on", Thread.currentThread().isAlive());
    }
}
