// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux.logging;

/** Prints to standard output. */
public class Logger {
    public void info(String message) {
        System.out.println(message);
    }
}
