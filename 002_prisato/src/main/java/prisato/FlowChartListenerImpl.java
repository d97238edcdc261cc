/*
 * Serves the calls that arrive at a web service trigger's endpoints and acts on the flow chart
 * held by its FlowContext. Either expedite marks that flow chart as expedited, hands it to the
 * engine and asks the engine to expedite it by name, logging in first when the engine is secured.
 * After a successful expedite, or on dispose, a background thread tears down the SOAP server, REST
 * server and Jetty engine set after construction, and the listener reports itself as no longer
 * running.
 */
package prisato;

import flux.Factory;
import flux.FlowChart;
import flux.FlowContext;
import flux.LocalSecurity;

import java.rmi.RemoteException;
import java.util.Map;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;

@WebService(
		endpointInterface = "prisato.FlowChartListener",
		serviceName = "FlowChartListener")
public class FlowChartListenerImpl implements FlowChartListener
{

	/**
	 * Flow chart variable names shared with WebServiceTriggerImpl, which reads them back in its
	 * own expedite step.
	 */
	public static final String LISTENER_EXPEDITED = "LISTENER_EXPEDITED";
	public static final String LISTENER_VARIABLE  = "LISTENER_VARIABLE";
		
	private FlowContext flowContext;
	private Server soapServer;
	private Server restServer;
	private JettyHTTPServerEngine engine;
	private boolean running = true;
	private boolean secured = true;
	private String username;
	private String password;
	
	public FlowChartListenerImpl(FlowContext flowContext, String username, String password)
	{
		this.flowContext = flowContext;
		this.username = username;
		this.password = password;
		try {
			// If the engine cannot be asked, secured keeps its default of true, so expedite still
			// logs in.
			this.secured = flowContext.getEngine().isSecured();
		} catch (RemoteException e) {
		}
	}
	
	public void setSoapServer(Server server) 
	{
		this.soapServer = server;
	}
	
	public void setRestServer(Server server)
	{
		this.restServer = server;
	}
	
	public void setEngine(JettyHTTPServerEngine engine)
	{
		this.engine = engine;
	}

	@Override
	public long expedite() {
		long count = 0;
		FlowChart flowChart = flowContext.getFlowChart();
		// The flag is set before the put, so the flow chart handed to the engine already carries
		// what the trigger checks.
		flowChart.getVariableManager().put(LISTENER_EXPEDITED, Boolean.TRUE);
		try {
			if (secured) {
				LocalSecurity security = Factory.makeInstance().makeLocalSecurity();
				security.login(flowContext.getEngine(), username, password);
				try {
					flowContext.getEngine().put(flowChart);
					count = flowContext.getEngine().expedite(flowChart.getName());
				} finally {
					security.logout(flowContext.getEngine());
				}
			} else {
				flowContext.getEngine().put(flowChart);
				count = flowContext.getEngine().expedite(flowChart.getName());
			}
		} catch (Exception e) {
			// Reported to the caller; the service keeps running so the call can be made again.
			throw new RuntimeException(e);
		}
		// Reached only when the engine calls succeed; a failure throws above, leaving the servers
		// up and running still true.
		cleanup();
		this.running = false;
		return count;
	}
	
	@Override
	public long expedite(@WebParam(name = "variables") @XmlJavaTypeAdapter(StringMapAdapter.class) final Map<String, String> variables) 	
	{
		flowContext.getFlowChart().getVariableManager().put(LISTENER_VARIABLE, variables);
		return expedite();
	}
	
	@Override
	public void dispose() {
		cleanup();
		this.running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}
	
	private void cleanup()
	{
		ShutdownHandler handler = new ShutdownHandler();
		handler.start();
	}

class ShutdownHandler extends Thread
	{
		@Override
		public void run() {
			try {
				// Shutdown runs on its own thread after a one second pause, so the reply to the
				// call now in progress can go out before its servers are destroyed.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}

			if (soapServer != null) {
				soapServer.destroy();
			}

			if (restServer != null) {
				restServer.destroy();
			}

			try {
				// Any failure here, including an engine that was never set, is swallowed so the
				// thread simply ends.
				engine.shutdown();
			} catch (Exception e) {
			}
		}
	}
	
}
