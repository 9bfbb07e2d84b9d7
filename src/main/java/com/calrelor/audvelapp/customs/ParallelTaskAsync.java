package com.calrelor.audvelapp.customs;

import android.os.AsyncTask;

public class ParallelTaskAsync {

    public int opLimit = 5;
    public int currentOp = 0;

    public ParallelTaskAsync(int opLimit) {
        this.opLimit = opLimit;
    }

    /**
     * While currentOp has reached opLimit, the loop waits until a task finishes, then runs that
     * element too. The counter rises once per task in start and falls, with a notify, when the
     * task's operation has run.
     */
    public synchronized <T> void start(Iterable<T> collection, final ParallelTask.Operation<T> operation) throws InterruptedException {
        for (final T element : collection) {
            while (currentOp >= opLimit) {
                wait();
            }
            currentOp++;
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    operation.perform(element);
                    synchronized (ParallelTaskAsync.this) {
                        currentOp--;
                        ParallelTaskAsync.this.notifyAll();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
