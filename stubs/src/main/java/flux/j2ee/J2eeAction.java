// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux.j2ee;

/** Marker for actions that talk to a J2EE server. */
public interface J2eeAction {
}
