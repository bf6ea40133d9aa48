/*
 * Receives a text result together with the data object that was supplied with the request.
 */
package brisaren.ru.ctempo;

interface ResultCallback {
    public void onResult(String result, Object data);
}
