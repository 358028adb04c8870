// Stand-in for the host platform's resource text lookup: the given text, formatted with the args.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String module, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
