// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import prisato.FlowChartImpl;
import prisato.TriggerImpl;

/**
 * Keeps the flow charts put into it by name and expedites their triggers. Where a real engine
 * hands a fired trigger's result to the flow chart's next action, this one hands it to whoever
 * made it. A secured engine, made with a username and password, takes put and expedite only
 * after a login with those.
 */
public class Engine {
    private final String username;
    private final String password;
    private final Consumer<Object> results;
    private final Map<String, FlowChart> flowCharts = new HashMap<>();
    private boolean loggedIn;

    public Engine(Consumer<Object> results) {
        this(null, null, results);
    }

    public Engine(String username, String password, Consumer<Object> results) {
        this.username = username;
        this.password = password;
        this.results = results;
    }

    public boolean isSecured() throws RemoteException {
        return username != null;
    }

    void login(String username, String password) throws EngineException {
        if (!Objects.equals(this.username, username) || !Objects.equals(this.password, password)) {
            throw new EngineException("Login failed for \"" + username + "\".");
        }
        loggedIn = true;
    }

    void logout() {
        loggedIn = false;
    }

    public void put(FlowChart flowChart) throws EngineException {
        checkLoggedIn();
        flowCharts.put(flowChart.getName(), flowChart);
    }

    /** Expedites the named flow chart's triggers and returns how many were expedited. */
    public long expedite(String flowChartName) throws Exception {
        checkLoggedIn();
        FlowChart flowChart = flowCharts.get(flowChartName);
        if (flowChart == null) {
            return 0;
        }
        long count = 0;
        for (TriggerImpl trigger : ((FlowChartImpl) flowChart).getTriggers()) {
            results.accept(trigger.expediteTrigger(new FlowContext(this, flowChart, trigger.getName())));
            count++;
        }
        return count;
    }

    private void checkLoggedIn() throws EngineException {
        if (username != null && !loggedIn) {
            throw new EngineException("Not logged in to the secured engine.");
        }
    }
}
