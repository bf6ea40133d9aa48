/*
 * Starts ACRA crash reporting with its default config at app startup and registers itself as the
 * Logger backend, so logged entries become ACRA custom data keyed by type, cleared on flush and
 * read back by key.
 */
package brisaren.ru.ctempo;

import android.app.Application;

import app.tools.Logger;

import org.acra.ACRA;

public class CTempoApplication extends Application implements Logger.Backend {
    @Override
    public void log(String type, String message) {
        ACRA.getErrorReporter().putCustomData(type, message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this, ACRA.getNewDefaultConfig(this));
        Logger.setBackend(this);
    }

    @Override
    public void flush() {
        ACRA.getErrorReporter().clearCustomData();
    }

    @Override
    public String resolve(String key) {
        return ACRA.getErrorReporter().getCustomData(key);
    }
}
