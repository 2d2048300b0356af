/*
 * Stand-in for the host platform's form runtime: who is called back when a shown form closes,
 * and with which action id.
 */
package kd.bos.form;

public class CloseCallBack {

    private final String className;

    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
