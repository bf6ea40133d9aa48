/*
 * Base for presenters that load puzzle problems and report to the UI. Subclasses implement loading
 * and display, and call the protected notify and dispatch methods. dispatchProblem sends a loaded
 * problem to a one-off ProblemHandler if one is given, and otherwise to the ProblemListener. A
 * static list of PropertySubscription pairs, shared by all presenters, routes property changes by
 * id. The constructor installs a process-wide CookieManager that accepts all cookies when no
 * default CookieHandler exists, so cookies persist for connections that use the default handler.
 */
package app.puzzle;

import android.app.Activity;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

// base class of puzzle problem presenters
// loaded problems are passed to a ProblemHandler or to the ProblemListener
public abstract class ProblemPresenter {

    // currently selected problem set & key problem id
    protected String selectedSet, selectedKey;

    /**
     * Pairs a listener with the id it follows; addPropertyListener keeps at most one pair per
     * listener.
     */
    private static class PropertySubscription {
        private int id;
        private PropertyListener listener;
        private PropertySubscription(int id, PropertyListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    protected void notifyBusyChanged(boolean busy) {
        if(listener != null) {
            listener.onBusyChanged(busy);
        }
    }

    /**
     * With no listener yet, a background thread checks every 100 ms for about 5 seconds (50
     * sleeps). If a listener appears, onReset is posted to the UI thread through activity;
     * otherwise the reset is dropped.
     */
    protected void notifyReset() {
        if(listener != null) {
            listener.onReset();
        } else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int rc = 0;
                        while(listener == null) {
                            if(rc++ >= 50) {
                                break;
                            }
                            Thread.sleep(100, 0);
                        }
                        if (listener != null) {
                            //post to gui thread
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onReset();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    // property subscriptions
    static ArrayList<PropertySubscription> subscriptions = new ArrayList<>();

    // ui thread listener
    private ProblemListener listener = null;

    // signals that data is loaded
    protected boolean ready = false;
    // activity to post to ui thread
    protected Activity activity;


    /**
     * isReady and isLoaded read the same flag, which setSelection clears when the selection
     * changes.
     */
    public boolean isReady() {
        return ready;
    }

    public boolean isLoaded() {
        return ready;
    }

    public abstract void start();
    public abstract void stop();
    public void onStart() {
    }
    public void onStop() {
    }

    public abstract void loadProblem(int problemId, ProblemHandler handler);
    /**
     * A null handler makes dispatchProblem pass the result to the listener.
     */
    public void selectProblemIndex(int problemId) {
        loadProblem(problemId, null);
    }

    public abstract void displayProblem(Problem problem);
    public abstract void loadPosition(String name);

    /**
     * One decimal place in the default locale; for example, 1523.46 gives 1523.5 where the decimal
     * separator is a dot.
     */
    public static String formatRating(double rating) {
        return String.format("%.1f", rating);
    }

    /**
     * set and key must be non-null. ready is cleared only when either one differs from the current
     * selection.
     */
    public void setSelection(String set, String key) {
        if(!set.equals(selectedSet) || !key.equals(selectedKey)) {
            ready = false;
            selectedSet  = set;
            selectedKey = key;
        }
    }

    public void setListener(ProblemListener listener) {
        this.listener = listener;
    }

    public ProblemPresenter(Activity activity) {
        this.activity = activity;
        // Checked first so that an existing default handler is kept.
        if(CookieHandler.getDefault() == null) {
            final CookieManager cm = new CookieManager();
            cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cm);
        }
    }

    /**
     * The handler takes precedence over the listener, and with neither the problem is dropped.
     * Runs on the caller's thread.
     */
    protected void dispatchProblem(Problem problem, ProblemHandler handler) {
        if(handler != null) {
            handler.handleProblem(problem);
        } else if(listener != null) {
            listener.onProblemLoaded(problem);
        }
    }

    protected void notifyEnabledChanged(boolean enabled) {
        if(listener != null) {
            listener.onEnabledChanged(enabled);
        }
    }

    protected void notifyProgress(boolean success, int code) {
        if(listener != null) {
            listener.onProgress(success, code);
        }
    }

    protected void notifyMessage(boolean success, String message) {
        if(listener != null) {
            listener.onMessage(success, message);
        }
    }

    protected void notifyUnsolvedProblem() {
        if(listener != null) {
            listener.onUnsolvedProblem();
        }
    }

    // receives a loaded problem instead of the listener
    public abstract static class ProblemHandler {
        public abstract void handleProblem(Problem p);
    }

    /**
     * Removing first means that re-adding a listener moves it from its old id to the new one.
     */
    public static void addPropertyListener(int id, PropertyListener listener) {
        removePropertyListener(listener);
        subscriptions.add(new PropertySubscription(id, listener));
    }
    public static void removePropertyListener(PropertyListener listener) {
        // Walks backwards so that removing an entry does not skip the next one; matching is by
        // identity.
        for(int i=subscriptions.size()-1; i >= 0; i--) {
            if(subscriptions.get(i).listener == listener) {
                subscriptions.remove(i);
            }
        }
    }

    /**
     * Runs on the caller's thread for every subscriber of this id. A subscriber may remove itself
     * meanwhile (MainActivity does), so a copy is walked.
     */
    protected void notifyProperty(int id, PropertyListener.Property pr, Object data) {
        for (PropertySubscription s : new ArrayList<>(subscriptions)) {
            if(s.id == id) {
                s.listener.onPropertyChanged(pr, data);
            }
        }
    }
}
