/*
 * Stand-in for the host platform's resource manager: no translations, the text itself.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceKey, String module, Object... args) {
        return text;
    }
}
