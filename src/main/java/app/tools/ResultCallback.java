/*
 * Base class for result receivers; by default onResult drops the code and passes only the data to
 * onData.
 */
package app.tools;

public abstract class ResultCallback<T> {

    public void onResult(int resultCode, T data) {
        onData(data);
    }

    public abstract void onData(T data);
}
