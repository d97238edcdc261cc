// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package prisato;

import flux.FlowChart;
import flux.VariableManager;

import java.util.ArrayList;
import java.util.List;

/** A flow chart: its own variables and the triggers made on it. */
public class FlowChartImpl implements FlowChart {
    private final String name = "Flow Chart";
    private final VariableManager variableManager = new VariableManager();
    private final List<TriggerImpl> triggers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public VariableManager getVariableManager() {
        return variableManager;
    }

    public List<TriggerImpl> getTriggers() {
        return triggers;
    }
}
