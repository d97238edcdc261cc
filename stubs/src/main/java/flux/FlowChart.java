// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux;

public interface FlowChart {
    String getName();

    VariableManager getVariableManager();
}
