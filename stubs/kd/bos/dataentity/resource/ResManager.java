/*
 * Stand-in for the host platform's kd.bos.dataentity.resource.ResManager. The real class looks the
 * text up in the resource bundle of the user's language; here the default-language text passed in
 * is returned as it is.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
