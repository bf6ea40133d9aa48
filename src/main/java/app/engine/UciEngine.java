/*
 * Runs a UCI chess engine as a child process. The constructor copies the engine binary from a raw
 * resource into app storage, and start launches it and completes the uci/isready handshake.
 * Commands go out through sendCommand. Stdout is parsed on its own thread by handleOutputLine,
 * which advances a shared volatile state on each readyok. Info and bestmove lines pass through an
 * OutputQueue to a reader thread, which posts them to the listener via the Handler. Public calls
 * block in awaitReady until the previous isready round trip is answered, so start must succeed
 * before searches or options are used.
 */
package app.engine;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class UciEngine extends EngineBase {
    // state of engine
    private enum EngineState {
        /**
         * WAIT_FOR_UCIOK and WAIT_FOR_INITIALIZED cover the startup handshake.
         * WAIT_FOR_READY_TO_GO and WAIT_FOR_SET_OPTION mark an isready sent ahead of go or
         * setoption. Null means no reply is awaited and, like READY, lets awaitReady return.
         */
        WAIT_FOR_UCIOK, WAIT_FOR_INITIALIZED, READY, WAIT_FOR_READY_TO_GO, WAIT_FOR_SET_OPTION
    }

    private static final String TAG = "c.a.c.c";

    /**
     * Relative to the app files dir, so extractEngine writes the binary to filesDir/eng/engine.
     */
    private static final String ENGINE_FILE_PATH = "eng" + File.separator + "engine";

    private String enginePath;
    private String engineDir;

    /**
     * Null when no engine runs; cleanupProcess clears it, and sendCommand does nothing while it is
     * null.
     */
    private Process process;
    /**
     * Every listener callback is posted through this Handler, so callbacks run on its thread
     * rather than on the stdout or reader threads.
     */
    private Handler handler;

    /**
     * outputThread parses stdout, errorThread discards stderr, waitThread runs cleanupProcess when
     * the process exits, and readerThread forwards queued search output. cleanupProcess interrupts
     * all of them except waitThread.
     */
    private Thread readerThread, outputThread, errorThread, waitThread;
    /**
     * Created anew by each successful start and set to null when readerThread ends;
     * handleOutputLine checks it for null before enqueueing.
     */
    private OutputQueue outputQueue;

    // listener posted to ui thread
    private EngineListener listener = null;

    // started and ready to take commands or not
    private boolean started = false;

    // thinking in progress
    private boolean thinking;

    private boolean quitting = false;
    /**
     * Written by the stdout thread in handleOutputLine and polled by callers in awaitReadyWithin,
     * so it must be volatile.
     */
    private volatile EngineState state = null;
    /**
     * pendingPosition waits for the next startSearch; optionName and optionValue wait for the
     * readyok that answers the isready sent by setOption.
     */
    private String pendingPosition = null, optionName = null, optionValue = null;

    // saved lines of engine
    private ArrayList<String>
            idLines = new ArrayList<>(),
            optionLines = new ArrayList<>();
    /**
     * Result of extractEngine; start launches nothing while it is false.
     */
    private boolean available;

    /**
     * quit sets quitting without clearing thinking, so this reports false from then on until start
     * resets both flags.
     */
    public boolean isThinking() {
        return thinking && !quitting;
    }

    /**
     * Waits for any pending isready round trip, drops search output still queued, then sends stop.
     * A call while not thinking does nothing.
     */
    public void stop() {
        if(isThinking()) {
            awaitReady();
            outputQueue.clear();
            thinking = false;
            sendCommand("stop");
        }
    }

    /**
     * Destroys the engine instance
     */
    protected void finalize() {
        // Sends quit only while a process is still set, since cleanupProcess nulls it once the
        // process has exited.
        if (process != null) {
            quit();
        }
    }

    /**
     * Starts the engine process and the output dispatch thread
     */
    public boolean start() {
        // Returns false without launching anything if the binary was not extracted. On success
        // both flags are reset, and a fresh queue and reader thread are made for this process.
        if(available) {
            started = startProcess();
            if(started) {
                thinking = quitting = false;
                outputQueue = new OutputQueue();
                readerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while ((Thread.currentThread() != null) && !Thread.currentThread().isInterrupted()) {
                            // Waits up to 100 ms only when the queue is empty, then keeps just the
                            // newest line. If three info lines are queued before the poll takes
                            // the lock, only the third is posted.
                            UciMessage msg = outputQueue.poll(100);
                            if (listener != null && msg != null) {
                                UciMessage.MessageType type = msg.getType();
                                String payload = msg.getPayload();
                                postEngineEvent(type, payload);
                            }
                        }
                        // Reached after cleanupProcess interrupts this thread; from then on
                        // handleOutputLine stops queueing lines.
                        outputQueue = null;
                    }
                });
                readerThread.start();
            }
        }
        return started;
    }

    /**
     * Extraction runs here, on the caller's thread. A zero or failing resource id leaves the
     * engine unavailable, and start then returns false.
     */
    public UciEngine(Context context, Handler handler, int engineID) {
        started = false;
        available = extractEngine(context, engineID);
        this.handler = handler;
    }

    /**
     * Waits out any pending round trip before sending quit. The process exit then triggers
     * cleanupProcess through waitThread.
     */
    public void quit() {
        awaitReady();
        sendCommand("quit");
        quitting = true;
    }

    // wait for the engine, send the pending position and request the search start
    private void prepareSearch() {
        // Blocks until no other isready is pending, so an earlier setOption or search start is
        // answered first.
        awaitReady();
        // Drops output of any earlier search before the new one begins.
        outputQueue.clear();
        if (pendingPosition != null) {
            sendCommand("position fen " + pendingPosition);
            pendingPosition = null;
        }
        // The state is set before isready is sent, so the readyok handler sees
        // WAIT_FOR_READY_TO_GO and replies with go infinite.
        setState(EngineState.WAIT_FOR_READY_TO_GO);
        sendCommand("isready");
    } // of prepareSearch

    //region Utils

    public boolean isAvailable() {
        return available;
    }

    public boolean isStarted() {
        return started;
    }

    //endregion Utils

    //region Android-specific start commands
    private boolean startProcess() {
        boolean res = true;
        int pid = 0;
        try {
            // The path comes from extractEngine, and an IOException here makes startProcess return
            // false.
            process = new ProcessBuilder(enginePath).start();
            outputThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                    try {
                        String line;
                        // Ends on interrupt or when stdout closes at process exit; every line is
                        // handled on this thread.
                        while (!Thread.currentThread().isInterrupted() && ((line = reader.readLine()) != null)) {
                            Log.i("uci", line);
                            handleOutputLine(line);
                        }
                    } catch (IOException e) {
                        logIoError(e);
                    }
                }
            });
            outputThread.start();

            // The only place where a normal process exit is noticed and cleanupProcess is run.
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        process.waitFor();
                        cleanupProcess();
                    } catch (InterruptedException e) {
                        Log.d(TAG, String.format("Interrupted exception: %s", e.toString()));
                    }
                }
            });
            waitThread.start();

            // drain the error stream
            errorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while ((process != null) && !Thread.currentThread().isInterrupted()) {
                        try {
                            final int bufferSize = 1024;
                            byte[] buffer = new byte[bufferSize];
                            // Reads and discards stderr so the engine does not block on a full
                            // pipe; a read result of -1 means the stream has closed.
                            int r = process.getErrorStream().read(buffer, 0, bufferSize);
                            if (r < 0) {
                                break;
                            }
                        } catch (IOException e) {
                            logIoError(e);
                            break;
                        }
                    }
                }
            });
            errorThread.start();

            // The handshake runs as follows: uci is sent, uciok makes handleOutputLine send
            // isready, and the readyok that answers it sets READY. The wait below allows 3000 ms
            // for the whole exchange.
            setState(EngineState.WAIT_FOR_UCIOK);
            sendCommand("uci");
            if (!awaitReadyWithin(3000)) {
                res = false;
                // the wait thread ends here, so cleanupProcess runs once, for a killed engine
                waitThread.interrupt();
                process.destroy();
                cleanupProcess();
            } else if (listener != null) {
                try {
                    // The pid is read by reflection from a private field of the Process
                    // implementation, only when a listener is set. On any failure pid stays 0, and
                    // 0 is reported.
                    final Field f = process.getClass().getDeclaredField("pid");
                    f.setAccessible(true);
                    final int p = (Integer) f.get(process);
                    pid = p;
                } catch (Exception e) {
                }
                final int processId = pid;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProcessStarted(processId);
                    }
                });
            }
            // From here readyok replies take effect only after prepareSearch or setOption has set
            // a waiting state.
            setState(null);
        } catch (IOException e) {
            logIoError(e);
            res = false;
        }
        return res;
    }

    private void cleanupProcess() {
        // Runs on waitThread after exit, or on the caller's thread after a timed-out start.
        // Resetting state releases any caller looping in awaitReady.
        started = thinking = false;
        process = null;
        // no readyok comes from an ended process
        state = null;

        if (outputThread != null) {
            outputThread.interrupt();
            outputThread = null;
        }
        if (errorThread != null) {
            errorThread.interrupt();
            errorThread = null;
        }
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
        if(listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the listener may be replaced or removed before the
                    // posted runnable runs.
                    if (listener != null) {
                        listener.onEngineStopped();
                    }
                }
            });
        }
    } // of cleanup process

    //endregion Android-specific start commands

    private boolean awaitReady() {
        // msMax 0 means no time limit: it waits as long as a state other than READY is set. Its
        // callers ignore the result.
        return awaitReadyWithin(0);
    }

    private boolean awaitReadyWithin(int msMax) {
        int passed = 0;
        try {
            // Polls every 10 ms, and a state of null or READY ends the wait at once.
            while ((msMax <= 0 || passed < msMax) && (state != null && state != EngineState.READY)) {
                Thread.sleep(10);
                passed += 10;
            }
        } catch (InterruptedException e) {
            // An interrupt counts as ready.
            return true;
        }
        // With msMax 3000, reaching READY after 120 ms leaves passed at 120 and returns true,
        // while still waiting at 3000 returns false. With msMax 0, passed >= 0 always holds, so it
        // returns false.
        return !(passed >= msMax);
    } // awaitReadyWithin method

    //region Process communication

    // take next line from output buffer and parse it
    private void handleOutputLine(String line) {
        // Lines whose type is not recognised (type null) are ignored entirely.
        UciMessage msg = new UciMessage(line);
        UciMessage.MessageType type = msg.getType();

        if(type != null) {
            switch (type) {
                // uciok moves the handshake on: isready is sent, and its readyok is expected in
                // WAIT_FOR_INITIALIZED.
                case UCIOK:
                    notifyEvent(UciMessage.MessageType.UCIOK);
                    state = EngineState.WAIT_FOR_INITIALIZED;
                    sendCommand("isready");
                    break;
                // id and option payloads are kept in arrival order.
                case ID:
                    idLines.add(msg.getPayload());
                    break;
                case OPTION:
                    optionLines.add(msg.getPayload());
                    break;
                // readyok answers the last isready, and is ignored when the state is READY or
                // null.
                case READYOK:
                    if (state != null) {
                        switch (state) {
                            // The option goes out only on this reply. The state then becomes null
                            // so the next awaitReady returns, and the option fields are cleared.
                            case WAIT_FOR_SET_OPTION:
                                notifyEvent(UciMessage.MessageType.READYOK);
                                setState(null);
                                sendCommand("setoption name " + optionName + " value " + optionValue);
                                optionName = optionValue = null;
                                break;
                            // The search starts only now, after the engine has confirmed
                            // everything sent before the isready.
                            case WAIT_FOR_READY_TO_GO:
                                notifyEvent(UciMessage.MessageType.READYOK);
                                setState(null);
                                sendCommand("go infinite");
                                break;
                            // Startup ends here, because READY releases the wait in startProcess.
                            case WAIT_FOR_INITIALIZED:
                                setState(EngineState.READY);
                                notifyEvent(UciMessage.MessageType.INITIALIZED);
                                break;
                        }
                    }
                    break;
            }

            // search output is queued after the switch
            if (outputQueue != null && (
                    type == UciMessage.MessageType.INFO ||
                    type == UciMessage.MessageType.BESTMOVE)) {
                // Only while outputQueue exists, that is after start and before the reader thread
                // ends.
                outputQueue.enqueue(line);
            }
        }
    }

    private void sendCommand(String command) {
        // Does nothing once the process is gone.
        if (process != null) {
            OutputStream out = process.getOutputStream();
            if (null != out) {
                try {
                    // Trimmed and ended by one newline, since UCI reads one command per line; the
                    // bytes use the platform default charset.
                    String commandLine = command.trim() + "\n";
                    out.write(commandLine.getBytes());
                    Log.i("uci", "> " + commandLine);
                    // Flushed only on API 21 (Lollipop) and later.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        out.flush();
                    }
                } catch (IOException e) {
                    logIoError(e);
                }
            }
        }
    }

    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    //endregion

    //region UCI commands

    public void startSearch() {
        // A call while already thinking, or with no engine process, is ignored.
        if(!isThinking() && started) {
            // Set before prepareSearch, so a second call made while it waits is ignored.
            thinking = true;
            prepareSearch();
        }
    } // of startSearch method

    public void setPosition(String fen) {
        // Only stored here; the next startSearch sends it as position fen and then clears it.
        pendingPosition = fen;
    }

    //endregion

    //region technical supporting methods

    // extract engine binary from raw resource into the files dir
    private boolean extractEngine(Context context, int resId) {
        boolean succ = false;
        try {
            // A zero id throws EngineResourceException, which the catch below turns into a logged
            // false result.
            if (resId != 0) {
                InputStream is = context.getResources().openRawResource(resId);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    // Reads the whole resource into memory in 8 KB chunks. An empty resource
                    // writes no file, and the method returns false.
                    for (int n; (n = is.read(chunk)) > 0; ) {
                        bytes.write(chunk, 0, n);
                    }
                    byte[] buffer = bytes.toByteArray();
                    if (buffer.length > 0) {
                        enginePath = context.getFilesDir() + File.separator + ENGINE_FILE_PATH;
                        engineDir = context.getFilesDir()  + File.separator + "eng";

                        File enginePathFile = new File(enginePath);
                        File engineDirFile = new File(engineDir);
                        // Any old binary is removed first, then the directory is created if it is
                        // missing.
                        if(enginePathFile.exists()) {
                            enginePathFile.delete();
                        }
                        if(!engineDirFile.exists()) {
                            engineDirFile.mkdir();
                        }
                        FileOutputStream fos = new FileOutputStream(enginePathFile);
                        try {
                            fos.write(buffer);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        // The executable bit is set on the directory, for traversal, and on the
                        // file, so that ProcessBuilder can run it.
                        engineDirFile.setExecutable(true);
                        enginePathFile.setExecutable(true);

                        enginePathFile.deleteOnExit();
                        engineDirFile.deleteOnExit();
                        succ = true;
                    }
                } finally {
                    is.close();
                }
            } else {
                throw new EngineResourceException();
            }
        } catch (Exception e) {
            // Any failure, including a zero id or an I/O error, is logged and leaves succ false.
            Log.e(TAG, String.format(TAG + " initialization error (resourceID = %d): %s", resId, e.toString()));
        }
        return succ;
    }

    private void logIoError(IOException e) {
        Log.d(TAG, String.format("IOException: %s", e.toString()));
    }

    private boolean setState(EngineState value) {
        // Returns whether the state changed; setting the same value again is neither stored nor
        // logged.
        boolean res = (state != value);
        if (res) {
            state = value;
            Log.i("UCI_SetState", value == null ? "null" : value.toString());
        }
        return res;
    }

    private void postEngineEvent(final UciMessage.MessageType type, final String payload) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onEngineMessage(type, payload);
                }
            }
        });
    }

    private void notifyEvent(UciMessage.MessageType type) {
        // INFO and BESTMOVE pass only while thinking. Callers in this class pass only UCIOK,
        // READYOK and INITIALIZED, which are always posted.
        if(isThinking() || (type != UciMessage.MessageType.INFO && type != UciMessage.MessageType.BESTMOVE)) {
            postEngineEvent(type, null);
        }
    }

    //endregion

    public boolean setOption(String paramName, String paramValue) {
        Log.i("UCI_SetOption", paramName + " = " + paramValue);
        // Blocks until the previous round trip ends. The option is sent later by the readyok
        // handler, not here, and the method returns true in every case.
        awaitReady();
        optionName = paramName;
        optionValue = paramValue;
        setState(EngineState.WAIT_FOR_SET_OPTION);
        sendCommand("isready");
        return true;
    }
}
