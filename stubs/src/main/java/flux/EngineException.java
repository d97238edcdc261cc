// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux;

public class EngineException extends Exception {
    public EngineException(String message) {
        super(message);
    }

    public EngineException(Throwable cause) {
        super(cause);
    }
}
