/*
 * Drives a real engine process, built by EngineStarter inside a Robolectric activity, through its
 * life: start, a search that must answer stop with the mating move, and quit. It also checks that
 * calls made after the process has died still return. The shared listener records the pid, every
 * message as "TYPE text" and the stop flag. await polls these while idling the main looper,
 * because the engine's callbacks come through a Handler on that looper. A last test swaps
 * Build.CPU_ABI to check which engine architecture is chosen.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import brisaren.ru.ctempo.EngineStarter;

@RunWith(RobolectricTestRunner.class)
public class UciEngineTest {
    /**
     * Each entry is the message type, a space and the text, so received and the BESTMOVE scan can
     * match on the type prefix.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Stays -1 until onProcessStarted reports a pid; the first test waits for it to become
     * non-negative.
     */
    private int startedPid = -1;
    private boolean stopped;

    private final EngineListener listener = new EngineListener() {
        @Override
        public void onProcessStarted(int pid) {
            startedPid = pid;
        }

        @Override
        public void onEngineMessage(UciMessage.MessageType messageType, String message) {
            messages.add(messageType + " " + message);
        }

        @Override
        public void onEngineStopped() {
            stopped = true;
        }
    };

    /**
     * Polls up to 1000 times at 10 ms, about ten seconds in all, and fails through assertTrue if
     * the condition is still false after that.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Robolectric runs the main looper only when told, so without this idle the callbacks
            // posted to the Handler would never be delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean received(UciMessage.MessageType type) {
        for (String m : messages) {
            if (m.startsWith(type + " ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void engineFromStarterSearchesAndQuits() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        UciEngine engine = EngineStarter.createEngine(activity, new Handler(Looper.getMainLooper()));
        assertNotNull(engine);
        assertTrue(engine.isAvailable());
        engine.setListener(listener);

        assertTrue(engine.start());
        assertTrue(engine.isStarted());
        // start() returning true does not mean the pid has been reported yet, so the test waits
        // for the callback.
        await(() -> startedPid >= 0);

        engine.setOption("MultiPV", "1");
        // White mates in one: Ra8#.
        engine.setPosition("6k1/5ppp/8/8/8/8/8/R6K w - - 0 1");
        engine.startSearch();
        assertTrue(engine.isThinking());
        // Waiting for at least one INFO before stopping makes sure the search really ran.
        await(() -> received(UciMessage.MessageType.INFO));
        engine.stop();
        assertFalse(engine.isThinking());
        await(() -> received(UciMessage.MessageType.BESTMOVE));
        // Keeps the last BESTMOVE seen, and split(" ")[1] takes the first word after the type:
        // "BESTMOVE a1a8 ..." gives "a1a8".
        String best = null;
        for (String m : messages) {
            if (m.startsWith("BESTMOVE ")) {
                best = m.split(" ")[1];
            }
        }
        assertEquals("a1a8", best);

        engine.quit();
        await(() -> stopped);
        assertFalse(engine.isStarted());
    }

    @Test
    public void engineEndedWhileItsReplyIsAwaitedLetsTheNextCallsReturn() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        UciEngine engine = EngineStarter.createEngine(activity, new Handler(Looper.getMainLooper()));
        engine.setListener(listener);
        assertTrue(engine.start());
        // Reads the private field process by reflection so the OS process can be signalled
        // directly by its pid.
        String pid = String.valueOf(ReflectionHelpers.<Process>getField(engine, "process").pid());
        // a stopped engine leaves the isready of setOption unanswered, then it is killed
        new ProcessBuilder("kill", "-STOP", pid).start().waitFor();
        // This call must return even though its reply never comes; otherwise the test would hang
        // before the kill below.
        engine.setOption("Hash", "16");
        new ProcessBuilder("kill", "-KILL", pid).start().waitFor();
        // After SIGKILL the test waits until the listener hears onEngineStopped.
        await(() -> stopped);

        final Throwable[] failure = new Throwable[1];
        // The calls run on their own thread so that a hang shows up as a failed join instead of
        // blocking the run; as a daemon thread it cannot keep the JVM alive.
        Thread calls = new Thread(() -> {
            try {
                engine.startSearch();
                engine.stop();
                engine.quit();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        calls.setDaemon(true);
        calls.start();
        // Waits at most five seconds before checking whether the thread is still stuck.
        calls.join(5000);
        assertFalse("the calls hang", calls.isAlive());
        // Any exception thrown by the three calls is caught above and fails the test here.
        assertNull(failure[0]);
        assertFalse(engine.isThinking());
    }

    @Test
    public void mips64DeviceGetsTheMipsEngine() {
        String abi = Build.CPU_ABI;
        // CPU_ABI is a static field set through reflection, and the finally block puts the old
        // value back so other tests see the real ABI.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips64");
        try {
            assertEquals(EngineBase.Architecture.mips_64_PIE, EngineBase.getArchitecture());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }
}
