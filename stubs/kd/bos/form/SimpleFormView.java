/*
 * Stand-in for the host platform's form runtime: a view holding its controls by key that
 * remembers the tips shown and the forms it was asked to show.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;

public class SimpleFormView implements IFormView {

    private final Map<String, Control> controls = new HashMap<>();

    private final List<String> tips = new ArrayList<>();

    private final List<ListShowParameter> shownForms = new ArrayList<>();

    public SimpleFormView(Control... controls) {
        for (Control control : controls) {
            this.controls.put(control.getKey(), control);
        }
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showForm(ListShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<ListShowParameter> getShownForms() {
        return shownForms;
    }
}
