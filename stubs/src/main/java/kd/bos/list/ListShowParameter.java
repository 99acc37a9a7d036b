// Host stand-in: ListShowParameter, opens a list (or an F7 lookup list) of an entity's rows, in the
// form "bos_list" unless another is set.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private long useOrgId;
    private final List<Long> useOrgIds = new ArrayList<>();
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private final List<String> custPlugins = new ArrayList<>();
    private final List<Object> selectedRows = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public List<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void setSelectedRows(Object[] rows) {
        selectedRows.clear();
        selectedRows.addAll(Arrays.asList(rows));
    }

    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    /**
     * The flag is ignored in this stub, while the platform's ListShowParameter stores it for the
     * list it opens.
     */
    public void setF7ClickByFilter(boolean f7ClickByFilter) {
    }

    /** A list opens in the standard list form unless another is set. */
    public ListShowParameter() {
        setFormId("bos_list");
    }
}
