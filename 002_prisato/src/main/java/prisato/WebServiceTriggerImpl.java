/*
 * Implements the web service trigger. Its settings live in one WebServiceTriggerVariable kept on
 * the action's variable manager. Executing it starts a Jetty-backed SOAP endpoint and REST
 * endpoint on the configured port, unless a probe finds one already answering, then records that
 * no call was made and throws NotTriggeredException. A remote call handled by
 * FlowChartListenerImpl sets the expedited flag and any variables on the flow chart and asks the
 * engine to expedite it; expedite here then packs them into a WebServiceTriggerResult. When
 * expedite runs without such a call, the trigger sends dispose to its own SOAP endpoint.
 */
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.WebServiceTrigger;
import flux.dev.NotTriggeredException;
import flux.logging.Logger;

import prisato.logging.cxf.NoOpLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;

public class WebServiceTriggerImpl extends TriggerImpl implements WebServiceTrigger
{
	/**
	 * All settings are stored under this one variable name, which is also added to the hidden
	 * variable names.
	 */
	public static final String TRIGGER_VARIABLE = "WEB_SERVICE_TRIGGER";

	private static final String HTTP       = "http://";
	private static final String SEPARATOR  = ":";
	private static final String SOAP_PATH = "/soap/";
	private static final String REST_PATH = "/rest/";
	
	public WebServiceTriggerImpl()
	{
		super(new FlowChartImpl(), "Web Service Trigger");
	}

	public WebServiceTriggerImpl(FlowChartImpl flowChart, String name)
	{
		super(flowChart, name);
	}
	
	@Override
	public Set<String> getHiddenVariableNames() 
	{
		// Adds the settings variable to the names the parent reports as hidden.
		final Set<String> set = super.getHiddenVariableNames();
		set.add(TRIGGER_VARIABLE);
		return set;
	}

	@Override
	public Date getNextPollingDate() {
		// No polling date is given, since firing depends on an incoming call.
		return null;
	}

	@Override
	public Object execute(FlowContext flowContext) throws Exception {
		this.verify();
		// A secured engine needs engine credentials because the listener logs in with them before
		// expediting; this is checked before any server is started.
		if (flowContext.getEngine().isSecured() &&
                (StringUtil.isNullOrEmpty(getEngineUsername()) ||
                StringUtil.isNullOrEmpty(getEnginePassword()))) {
			throw new EngineException("Expected \"engine username\" and \"engine password\" to be non-null or non-empty for secured engine, but it was null or empty.");
		}
		// The probe stops a second execution from starting another server on the same port while
		// the first one still answers.
		if (!checkIfWebServiceisRunning()){
			setup(flowContext);
		}
		// Cleared on every pass, so an expedite that follows no listener call finds false and can
		// be told apart from one that followed a call.
		flowContext.getFlowChart().getVariableManager().put(FlowChartListenerImpl.LISTENER_EXPEDITED, Boolean.FALSE);
		throw new NotTriggeredException();
	}

	@Override
	public Object expedite(FlowContext flowContext) throws Exception,
			NotTriggeredException {

		flowContext.getLogger().info("Expedite called for " + flowContext.getActionName());

		// This is filled only by expediteWithVariables; an empty map leaves result.variables null,
		// the same as no map at all.
		Map<String, String> variables = (Map<String, String>) flowContext.getFlowChart().getVariableManager().get(FlowChartListenerImpl.LISTENER_VARIABLE);
		WebServiceTriggerResult result = new WebServiceTriggerResult();
		if(variables != null && variables.size() > 0)
			result.variables = variables;

		// Relies on execute, or the listener, having stored this flag on the flow chart.
		boolean triggerExpedited = (Boolean) flowContext.getFlowChart().getVariableManager().get(FlowChartListenerImpl.LISTENER_EXPEDITED);
		result.expedited = triggerExpedited;

		// if no call expedited the trigger - dispose the web service
		if(!triggerExpedited) {
			disposeWebService();
		}
		return result;
	}
	
	@Override
	public Object expediteTrigger(FlowContext flowContext) throws Exception,
	NotTriggeredException {
		return expedite(flowContext);
	}

    /**
     * Stops the service through its own public dispose operation, acting as a SOAP client of its
     * own endpoint; if the address or the call fails, nothing happens.
     */
    private void disposeWebService() {
	    LogUtils.setLoggerClass(NoOpLogger.class);
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(FlowChartListener.class);
		addCredentials(factory);
		try {
			factory.setAddress(getSoapEndpoint());
		} catch (Exception e1) {
            // ignore
		}
		try {
			FlowChartListener listener = (FlowChartListener) factory.create();
			listener.dispose();
		} catch (Exception e) {
            // ignore
		}
    }

	/**
	 * Probes the SOAP endpoint as a client; any failure, such as nothing listening on the port,
	 * counts as not running.
	 */
	private boolean checkIfWebServiceisRunning()
	{
		LogUtils.setLoggerClass(NoOpLogger.class);
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(FlowChartListener.class);
		addCredentials(factory);
		try {
			factory.setAddress(getSoapEndpoint());
		} catch (Exception e1) {
			// ignore
		}
		
		boolean running = false;
		try {
			FlowChartListener listener = (FlowChartListener) factory.create();
			running = listener.isRunning();
		} catch (Exception e) {
            // ignore
		}
		return running;
		
	}
	
	private void setup(FlowContext flowContext) throws Exception
	{
		Logger logger = flowContext.getLogger();
		// CXF logging is pointed at NoOpLogger before any CXF server object is built.
		LogUtils.setLoggerClass(NoOpLogger.class);
		String engineUsername = null;
		String enginePassword = null;
		// Engine credentials are read only for a secured engine; otherwise the listener gets
		// nulls.
		if (flowContext.getEngine().isSecured()) {
			engineUsername = getVariable().getEngineUsername();
			enginePassword = getVariable().getEnginePassword().getClearTextPassword();
		}

		// One listener instance backs both endpoints, so a call on either one changes the same
		// running state and shuts both down.
		FlowChartListenerImpl flowChartListener = new FlowChartListenerImpl(flowContext, engineUsername, enginePassword);
		
		JettyHTTPServerEngineFactory engineFactory = new JettyHTTPServerEngineFactory();
		// The Jetty engine for the port is created here and handed to the listener, which shuts it
		// down after an expedite or a dispose.
		JettyHTTPServerEngine engine = engineFactory.createJettyHTTPServerEngine(getPort(), "http");
		
		String restEndpoint = getRestEndpoint();
		String soapEndpoint = getSoapEndpoint();
		
		JaxWsServerFactoryBean soapFactory = new JaxWsServerFactoryBean();
		soapFactory.setServiceClass(FlowChartListener.class);
		soapFactory.setServiceBean(flowChartListener);
		soapFactory.setAddress(soapEndpoint);
		
		// When both the trigger username and password are set, SOAP calls must carry a WS-Security
		// UsernameToken with a password digest, checked by ServerPasswordCallbackHandler.
		if (isSecured()) {
			Map<String,Object> inProps= new HashMap<String,Object>();
            inProps.put("action", "UsernameToken");
            inProps.put("passwordType", "PasswordDigest");
            String password = getVariable().getPassword().getClearTextPassword();
            inProps.put("passwordCallbackRef", new ServerPasswordCallbackHandler(getUsername(), password));
            WSS4JInInterceptor wssIn = new WSS4JInInterceptor(inProps);
            soapFactory.getInInterceptors().add(wssIn);
		}

		Server soapServer = soapFactory.create();
		logger.info("SOAP Server listening @ " + soapServer.getEndpoint().getEndpointInfo().getAddress());
		
		JAXRSServerFactoryBean restFactory = new JAXRSServerFactoryBean();
		restFactory.setResourceClasses(FlowChartListener.class);
		restFactory.setResourceProvider(FlowChartListener.class, new SingletonResourceProvider(flowChartListener));
		restFactory.setAddress(restEndpoint);
		// REST calls are guarded by AuthenticationHandler with the same credentials.
		if (isSecured()) {
			String password = getVariable().getPassword().getClearTextPassword();
			restFactory.setProvider(new AuthenticationHandler(getUsername(), password));
		}
		Server restServer = restFactory.create();
		logger.info("REST Server listening @ " + restServer.getEndpoint().getEndpointInfo().getAddress());
		
		// The handles go to the listener only after both servers exist, because its shutdown
		// thread destroys them.
		flowChartListener.setRestServer(restServer);
		flowChartListener.setSoapServer(soapServer);
		flowChartListener.setEngine(engine);
	}
	
	// A secured service refuses a call without the trigger's UsernameToken, so its own calls carry one.
	private void addCredentials(JaxWsProxyFactoryBean factory)
	{
		if (isSecured()) {
			Map<String,Object> outProps = new HashMap<String,Object>();
			outProps.put("action", "UsernameToken");
			outProps.put("passwordType", "PasswordDigest");
			outProps.put("user", getUsername());
			String password = getVariable().getPassword().getClearTextPassword();
			outProps.put("passwordCallbackRef", new ServerPasswordCallbackHandler(getUsername(), password));
			factory.getOutInterceptors().add(new WSS4JOutInterceptor(outProps));
		}
	}

	private boolean isSecured()
	{
		// Security is on only when the username and the password are both non-empty; either one
		// alone leaves the endpoints without authentication.
		if(!StringUtil.isNullOrEmpty(getUsername()) && !StringUtil.isNullOrEmpty(getPassword()))
			return true;
		else 
			return false;
	}
	
	public void verify() throws EngineException
	{
		// Only a negative port is rejected; zero passes this check.
		if(getPort() < 0)
			throw new EngineException("Expected \"port\" to be non-null or non-empty, but it was null or empty.");
		if(StringUtil.isNullOrEmpty(getServiceName()))
			throw new EngineException("Expected \"service name\" to be non-null or non-empty, but it was null or empty.");
	}

	@Override
	public void setServiceName(String serviceName) {
		WebServiceTriggerVariable var = getVariable();
		// All whitespace is removed, so "Order Service" becomes "OrderService" and the endpoint
		// path has no spaces.
		String serviceNameWithoutSpaces =  serviceName.replaceAll("\\s+", "");
		var.setServiceName(serviceNameWithoutSpaces);
		setVariable(var);
	}

	public String getServiceName() {
		return getVariable().getServiceName();
	}

	public int getPort() {
		return getVariable().getPort();
	}

	@Override
	public void setPort(int port) {
		// Each setter reads the variable, changes one field and puts it back, so the variable
		// manager holds the update.
		WebServiceTriggerVariable var = getVariable();
		var.setPort(port);
		setVariable(var);
	}

	public String getPassword() {
		final WebServiceTriggerVariable variable = getVariable();
		if (variable.getPassword() != null) {
			// Returns the stored encrypted form; where a server or client needs the clear text, it
			// reads that straight from the variable.
			return variable.getPassword().getEncryptedPassword();
		} else {
			return null;
		}
	}

	public String getUsername() {
		return getVariable().getUsername();
	}

	public String getEnginePassword() {
		final WebServiceTriggerVariable variable = getVariable();
		if (variable.getEnginePassword() != null) {
			return variable.getEnginePassword().getEncryptedPassword();
		} else {
			return null;
		}
	}

	public String getEngineUsername() {
		return getVariable().getEngineUsername();
	}
	
	public void setPassword(String password) {
		WebServiceTriggerVariable var = getVariable();
		var.setPassword(Password.makePassword(password));
		setVariable(var);
	}

	public void setUsername(String username) {
		WebServiceTriggerVariable var = getVariable();
		var.setUsername(username);
		setVariable(var);
	}
	
	public void setEnginePassword(String password) {
		WebServiceTriggerVariable var = getVariable();
		var.setEnginePassword(Password.makePassword(password));
		setVariable(var);
	}

	public void setEngineUsername(String engineUsername) {
		WebServiceTriggerVariable var = getVariable();
		var.setEngineUsername(engineUsername);
		setVariable(var);
	}
	
	private WebServiceTriggerVariable getVariable() {
		// The variable is created on first use, so getters never see it missing and a new trigger
		// starts from WebServiceTriggerVariable defaults.
		if(!getVariableManager().contains(TRIGGER_VARIABLE))
			getVariableManager().put(TRIGGER_VARIABLE, new WebServiceTriggerVariable());
		return (WebServiceTriggerVariable) getVariableManager().get(TRIGGER_VARIABLE);
	}
	
	private void setVariable(WebServiceTriggerVariable variable) {
		getVariableManager().put(TRIGGER_VARIABLE, variable);
	}
	
	/**
	 * Falls back from the host name to the host address; if both lookups fail, the first error is
	 * wrapped in EngineException.
	 */
	private String constructEndpoint() throws Exception {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			try {
				host = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e1) {
				throw new EngineException(e);
			}
		}
		return HTTP + host + SEPARATOR + getPort();
	}
	
	private String getRestEndpoint() throws Exception {
		String address = constructEndpoint();
		return address + REST_PATH + getServiceName();
	}

	private String getSoapEndpoint() throws Exception {
		String address = constructEndpoint();
		return address + SOAP_PATH + getServiceName();
	}
	
}
