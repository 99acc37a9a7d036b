// Host stand-in: ResManager, returns the given text (formatted with its arguments where given).
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * This stub ignores resourceId and systemType and hands back the given text unchanged, while
     * the platform looks up the text for the current language by its resource id.
     */
    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String getKDString(String text, String resourceId) {
        return text;
    }

    public static String getKDString(String text, String resourceId, String systemType) {
        return text;
    }

    public static String getKDString(String text, String resourceId, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
