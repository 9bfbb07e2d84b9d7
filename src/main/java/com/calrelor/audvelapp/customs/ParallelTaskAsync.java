package com.calrelor.audvelapp.customs;

import android.os.AsyncTask;

public class ParallelTaskAsync {

    public int opLimit = 5;
    public int currentOp = 0;

    public ParallelTaskAsync(int opLimit) {
        this.opLimit = opLimit;
    }

    /**
     * While currentOp has reached opLimit, the loop calls wait(), and the element for that
     * iteration is skipped. The counter rises in start and again in doInBackground, but falls once
     * per task in onPostExecute.
     */
    public <T> void start(Iterable<T> collection, final ParallelTask.Operation<T> operation) throws InterruptedException {
        for (final T element : collection) {
            if (currentOp >= opLimit) {
                wait();
                continue;
            }
            currentOp++;
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    currentOp++;
                    operation.perform(element);
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    currentOp--;
                }
            };
        }
    }

    /**
     * Operation<T> is the callback type for this class. The start method, however, takes
     * ParallelTask.Operation.
     */
    public interface Operation<T> {
        public void perform(T pParameter);
    }

}
