package flux;

import flux.dev.AdapterFactory;

import prisato.FlowChartImpl;
import prisato.WebServiceTriggerImpl;

/**
 * Factory used to generate {@link WebServiceTrigger} instances.
 */
public class WebServiceTriggerFactory implements AdapterFactory
{
	/**
	 * Stays null until init is called; triggers made before that get a null flow chart.
	 */
	private FlowChartImpl flowChart;
	
	@Override
	public void init(FlowChartImpl flowChart) {
		this.flowChart = flowChart;
	}
	
	/**
	 * Generates an instance of {@link WebServiceTrigger}.
	 * @param actionName name of the {@link WebServiceTrigger}
	 * @return instance of {@link WebServiceTrigger}
	 */
	public WebServiceTrigger makeWebServiceTrigger(String actionName)
	{
		// Each call builds a new trigger bound to the flow chart given to init.
		return new WebServiceTriggerImpl(flowChart, actionName);
	}
}
