// Host stand-in: SolidifyProgressInfo, the progress of consuming solidify messages: how many tasks
// there are, how many have reported, and whether all that reported succeeded.
package kd.bos.bd.pojo;

public class SolidifyProgressInfo {
    private int total;
    private int count;
    private boolean success;

    public SolidifyProgressInfo() {
    }

    public SolidifyProgressInfo(int total) {
        this.total = total;
    }

    public void incr(int n) {
        count += n;
    }

    /** The share of tasks that have reported, in percent; 100 when there are none. */
    public int getCurrPercentage() {
        return total <= 0 ? 100 : Math.min(100, count * 100 / total);
    }

    public boolean complete() {
        return count >= total;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
