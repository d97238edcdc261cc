// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux;

import flux.logging.Logger;

/** What the engine hands an action while running it: the engine, the flow chart and the action's name. */
public class FlowContext {
    private final Engine engine;
    private final FlowChart flowChart;
    private final String actionName;
    private final Logger logger = new Logger();

    public FlowContext(Engine engine, FlowChart flowChart, String actionName) {
        this.engine = engine;
        this.flowChart = flowChart;
        this.actionName = actionName;
    }

    public Engine getEngine() {
        return engine;
    }

    public FlowChart getFlowChart() {
        return flowChart;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getActionName() {
        return actionName;
    }

    public void sendToAuditTrail(String event, String details) {
        logger.info("Audit trail: " + event + " " + details);
    }
}
