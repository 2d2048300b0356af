/*
 * Stand-in for the host platform's form runtime: builds the parameter of a list form.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entityName, boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityName);
        parameter.setLookUp(lookUp);
        return parameter;
    }
}
