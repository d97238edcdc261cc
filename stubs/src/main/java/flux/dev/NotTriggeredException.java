// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux.dev;

/** Thrown by a trigger's execute when it has not fired yet. */
public class NotTriggeredException extends Exception {
}
