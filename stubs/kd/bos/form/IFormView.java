/*
 * Stand-in for the host platform's form view, which the host hands to a plug-in. SimpleFormView
 * is the one plain implementation.
 */
package kd.bos.form;

import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;

public interface IFormView {

    Control getControl(String key);

    void showTipNotification(String message);

    void showForm(ListShowParameter parameter);
}
