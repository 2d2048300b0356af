/*
 * Stand-in for the host platform's form runtime: a toolbar that records the item clicks it
 * receives, each as {item key, operation key}.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class Toolbar extends Control {

    private final List<String[]> clicks = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void itemClick(String itemKey, String operationKey) {
        clicks.add(new String[]{itemKey, operationKey});
    }

    public List<String[]> getClicks() {
        return clicks;
    }
}
