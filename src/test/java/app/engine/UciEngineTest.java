package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import brisaren.ru.ctempo.EngineStarter;

@RunWith(RobolectricTestRunner.class)
public class UciEngineTest {
    private final List<String> messages = new ArrayList<>();
    private int startedPid = -1;
    private boolean stopped;

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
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
        engine.setListener(new EngineListener() {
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
        });

        assertTrue(engine.start3());
        assertTrue(engine.isStarted());
        await(() -> startedPid >= 0);

        engine.setOption("MultiPV", "1");
        // White mates in one: Ra8#.
        engine.setPosition("6k1/5ppp/8/8/8/8/8/R6K w - - 0 1");
        engine.startSearch();
        assertTrue(engine.isThinking());
        await(() -> received(UciMessage.MessageType.INFO));
        engine.stop();
        assertFalse(engine.isThinking());
        await(() -> received(UciMessage.MessageType.BESTMOVE));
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
}
