/*
 * Stand-in for the host platform's form runtime: the parameter of a list form, keeping what is set
 * on it.
 */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;

public class ListShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    private final Map<String, Object> customParams = new HashMap<>();

    private String billFormId;

    private boolean lookUp;

    private boolean multiSelect = true;

    private String selectedEntity;

    private CloseCallBack closeCallBack;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public String getSelectedEntity() {
        return selectedEntity;
    }

    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
