/*
 * Creates the UCI engine for this device and tells the user when that fails. It picks the bundled
 * raw engine binary that matches the CPU architecture reported by EngineBase. createEngine builds
 * the engine with the application context and the caller's handler for engine output. If the
 * engine reports it is not available, or if construction throws EngineResourceException, it shows
 * a MessageDialog. It returns null only when the exception was thrown; an engine that is merely
 * unavailable is still returned to the caller.
 */
package brisaren.ru.ctempo;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import app.engine.EngineBase;
import app.engine.UciEngine;
import brisaren.ru.ctempoapp.R;

public final class EngineStarter {
    public static UciEngine createEngine(final FragmentActivity activity, final Handler engineOutputHandler) {
        UciEngine engine = null;
        try {
            // getEngineResourceId is called again for the error message below, and both calls read
            // the same architecture.
            engine = new UciEngine(activity.getApplicationContext(), engineOutputHandler, getEngineResourceId());
            if (!engine.isAvailable()) {
                final MessageDialog md = new MessageDialog();
                Bundle params = new Bundle();
                params.putString("dialogtitle", "Engine error");
                params.putString("dialogmessage", String.format("Error initializing engine (%d, %s)", getEngineResourceId(), EngineBase.getArchitecture()));
                params.putString("oktitle", "Ok");
                md.setArguments(params);
                // The hosting activity must implement MessageDialog.MessageDialogListener, because
                // MessageDialog.onAttach casts the activity and throws ClassCastException
                // otherwise.
                md.show(activity.getSupportFragmentManager(), "engineerrordialog");
            }
        } catch (EngineBase.EngineResourceException ex) {
            final MessageDialog md = new MessageDialog();
            Bundle params = new Bundle();
            params.putString("dialogtitle", "Engine error");
            params.putString("dialogmessage", "Error running engine [UCIEngine.EngineNotFound]");
            params.putString("oktitle", "Ok");
            md.setArguments(params);
            md.show(activity.getSupportFragmentManager(), "engineerrordialog");
        } return engine;
    } private static int getEngineResourceId() {
        int resourceId;
        switch (EngineBase.getArchitecture()) {
            case arm:       resourceId = R.raw.stockfish_arm5_nopie; break;
            case arm_PIE:   resourceId = R.raw.stockfish_arm5_pie; break;
            case arm7:      resourceId = R.raw.stockfish_arm7_nopie; break;
            case arm7_PIE:  resourceId = R.raw.stockfish_arm7_pie; break;
            case mips:      resourceId = R.raw.stockfish_mips; break;
            case mips_PIE:  resourceId = R.raw.stockfish_mips; break;
            case mips_64:   resourceId = R.raw.stockfish_mips; break;
            case mips_64_PIE:  resourceId = R.raw.stockfish_mips; break;
            case x86:       resourceId = R.raw.stockfish_x86_nopie; break;
            case x86_PIE:   resourceId = R.raw.stockfish_x86_pie; break;
            case x86_64:    resourceId = R.raw.stockfish_x86_64; break;
            case x86_64_PIE:  resourceId = R.raw.stockfish_x86_64; break;
            case arm8:             resourceId = R.raw.stockfish_arm8_64; break;
            case arm8_PIE:         resourceId = R.raw.stockfish_arm8_64; break;
            case arm7_64:          resourceId = R.raw.stockfish_arm8_64; break;
            case arm7_64_PIE:      resourceId = R.raw.stockfish_arm8_64; break;
            case arm8_64:          resourceId = R.raw.stockfish_arm8_64; break;
            case arm8_64_PIE:      resourceId = R.raw.stockfish_arm8_64; break;
            // Any architecture not listed yields 0, which is passed unchanged to UciEngine.
            default: resourceId = 0; break;
        } return resourceId;
    }
}
