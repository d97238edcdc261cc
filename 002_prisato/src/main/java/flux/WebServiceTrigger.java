package flux;

import java.io.Serializable;
import java.util.Map;

/**
 * A {@link Trigger} used in a flow chart to wait for a SOAP or REST
 * call invocation to start the flow chart. This trigger starts a web service and, under normal circumstances,
 * will run until it is either expedited or disposed.
 */
public interface WebServiceTrigger extends Trigger
{
	
	 /**
     * Sets the name of invoking service.
     * @param serviceName name of web service
     */
	void setServiceName(String serviceName);

	/**
     * Sets the port of invoking service.
     * @param port port of web service
     */
	void setPort(int port);

	/**
     * Sets the password used by the client for authentication.
     * @param password password used by client for authentication
     */
	void setPassword(String password);

	/**
     * Sets the username used by the client for authentication.
     * @param username username used by client for authentication
     */
	void setUsername(String username);

	/**
	 * Sets the password used by the client for the engine to authenticate the request.
	 * @param password password used by client for engine authentication
	 */
	void setEnginePassword(String password);

	/**
	 * Sets the username used by the client for the engine to authenticate the request.
	 * @param username username used by client for engine
	 * authentication
	 */
	void setEngineUsername(String username);
	
	/**
	 * A simple bean that holds the results.
	 */
	public static class WebServiceTriggerResult implements Serializable, Cloneable
	{
    	/**
    	 * A map containing the variable set by the caller making the HTTP/SOAP request.
    	 */
    	public Map<String, String> variables;
    	/**
    	 * Set to indicate if a call was made on this trigger.
    	 */
    	public boolean expedited;
    	
    	/**
    	 * Shallow copy from Object.clone: the copy shares the same variables map, so changing its
    	 * entries changes both results. Implementing Cloneable is what keeps super.clone from
    	 * throwing CloneNotSupportedException.
    	 */
    	@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
    }
}
