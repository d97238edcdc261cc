// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package prisato;

public class StringUtil {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
