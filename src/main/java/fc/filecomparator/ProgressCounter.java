/*
 * Keeps a total and a done count and calls onProgress after each update with percent recomputed,
 * e.g. 3 of 8 gives 37.
 */
package fc.filecomparator;

public abstract class ProgressCounter {
    protected int total;
    protected int done;
    protected int percent;

    protected abstract void onProgress();

    public void setTotal(int total) {
        this.total = total;
    }

    public void updateDone(int done) {
        this.done = done;
        this.percent = (int) ((((float) done) / ((float) this.total)) * 100.0f);
        onProgress();
    }
}
