// Host stand-in: OrgSeparation, the separator of org long numbers.
package kd.bos.org.model;

public class OrgSeparation {
    public String getLongNumberSep() {
        return "!";
    }
}
