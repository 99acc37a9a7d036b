// Host stand-in: CancelAssignProgressInfo, the progress of a batched cancel of assignments: each
// batch's share of the bar, the batch reached, its percentage and whether the last batch is done.
package kd.bos.bd.pojo;

public class CancelAssignProgressInfo {
    private double segment;
    private int pageNo;
    private boolean finish;
    private int currPercentage;

    public CancelAssignProgressInfo() {
    }

    public CancelAssignProgressInfo(double segment) {
        this.segment = segment;
    }

    /** Done once the last batch has reported. */
    public boolean complete() {
        return finish;
    }

    /** The bar moves only when a batch reports, so a poll between reports changes nothing. */
    public boolean incr() {
        return false;
    }

    public double getSegment() {
        return segment;
    }

    public void setSegment(double segment) {
        this.segment = segment;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public int getCurrPercentage() {
        return currPercentage;
    }

    public void setCurrPercentage(int currPercentage) {
        this.currPercentage = currPercentage;
    }
}
