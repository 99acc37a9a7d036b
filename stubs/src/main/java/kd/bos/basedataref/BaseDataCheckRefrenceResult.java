// Host stand-in: BaseDataCheckRefrenceResult, the first row found referring to a base-data row.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final String refenceKey;

    public BaseDataCheckRefrenceResult(String refenceKey) {
        this.refenceKey = refenceKey;
    }

    /** "entity.field" of the referring row, or null when nothing refers to the row. */
    public String getRefenceKey() {
        return refenceKey;
    }
}
