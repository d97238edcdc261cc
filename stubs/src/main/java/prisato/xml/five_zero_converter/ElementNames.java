// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package prisato.xml.five_zero_converter;

public class ElementNames {
    public static String open(String name) {
        return "<" + name + ">";
    }

    public static String close(String name) {
        return "</" + name + ">";
    }
}
