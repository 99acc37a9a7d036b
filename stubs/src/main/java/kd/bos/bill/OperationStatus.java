// Host stand-in: OperationStatus, whether a form adds, edits or views its data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
