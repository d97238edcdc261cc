package flux;

import flux.dev.AdapterFactory;

import prisato.FlowChartImpl;
import prisato.JmsTriggerImpl;

/**
 * A factory for creating JmsTrigger objects.
 */
public class JmsTriggerFactory implements AdapterFactory {
    /**
     * Stays null until init is called; triggers made before that are built against a null flow
     * chart.
     */
    private FlowChartImpl flowChart;

    public JmsTriggerFactory() {
    }

    public void init(FlowChartImpl fcImpl) {
        this.flowChart = fcImpl;
    }

    /**
     * Creates a new JmsTrigger object.
     *
     * @param name the name
     * @return the JmsTrigger
     */
    public JmsTrigger makeJmsTrigger(String name) {
        // Each call returns a new trigger bound to whatever flow chart init last supplied.
        return new JmsTriggerImpl(this.flowChart, name);
    }
}
