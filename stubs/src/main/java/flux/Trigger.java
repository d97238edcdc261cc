// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux;

/** Marker for the engine's trigger actions. */
public interface Trigger {
}
