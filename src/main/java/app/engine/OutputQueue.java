package app.engine;

import java.util.LinkedList;

public class OutputQueue {
    private LinkedList<String> listStr = new LinkedList<String>();


    // package only these methods
    protected synchronized void clear() {
        listStr.clear();
    }

    public boolean isEmpty() {
        return listStr.size() == 0;
    }

    protected synchronized void enqueue(String str) {
        listStr.add(str);
        // Wakes a poll that is waiting on an empty queue.
        notify();
    }

    // poll with wait up to ms if queue is empty, only the latest line is kept
    public synchronized UciMessage poll(int millis) {
        if (isEmpty()) {
            try {
                // An interrupt only ends the wait early.
                wait(millis);
            } catch (InterruptedException e) {

            }
        }
        while(listStr.size() > 1) {
            listStr.remove(0);
        }
        return isEmpty() ? null : new UciMessage(listStr.remove(0));
    }
}
