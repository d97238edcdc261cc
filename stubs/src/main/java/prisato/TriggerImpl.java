// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.Trigger;
import flux.VariableManager;
import flux.dev.NotTriggeredException;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** Base of the triggers: a name, its own variables (its settings) and the engine's calls. */
public abstract class TriggerImpl implements Trigger {
    private final String name;
    private final VariableManager variableManager = new VariableManager();

    protected TriggerImpl(FlowChartImpl flowChart, String name) {
        this.name = name;
        if (flowChart != null) {
            flowChart.getTriggers().add(this);
        }
    }

    public String getName() {
        return name;
    }

    public VariableManager getVariableManager() {
        return variableManager;
    }

    /** Names of the variables kept out of the user's view; a new set the caller may add to. */
    public Set<String> getHiddenVariableNames() {
        return new HashSet<>();
    }

    /** Returns the result when the trigger fires, or throws NotTriggeredException. */
    public abstract Object execute(FlowContext flowContext) throws Exception;

    public abstract void verify() throws EngineException;

    /** When the engine polls again; null when the trigger does not poll. */
    public abstract Date getNextPollingDate();

    public Object expedite(FlowContext flowContext) throws Exception, NotTriggeredException {
        return null;
    }

    /** Called by the engine when the flow chart is expedited. */
    public Object expediteTrigger(FlowContext flowContext) throws Exception, NotTriggeredException {
        return expedite(flowContext);
    }

    public Class getResultInfo() {
        return null;
    }

    /** The audit-trail details of a result. */
    public String getDetails(Object result, String actionName) {
        return null;
    }
}
