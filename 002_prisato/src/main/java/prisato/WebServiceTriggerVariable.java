package prisato;

import java.io.Serializable;

/**
 * All web service trigger settings in one serializable object, stored under a single variable key.
 */
public class WebServiceTriggerVariable implements Serializable, Cloneable
{
	/**
	 * Stored without spaces: the trigger keeps "My Service" as "MyService".
	 */
	private String serviceName;
	// Negative until set, so that verify rejects a trigger with no port.
	private int port = -1;
	private String username;
	/**
	 * Both passwords are held as Password objects, so that type must stay serializable for this
	 * class to serialize. The getters on the trigger return the encrypted form.
	 */
	private Password password;
	private String engineUsername;
	/**
	 * The clear text of this password must stay recoverable, because the trigger logs in to a
	 * secured engine with it.
	 */
	private Password enginePassword;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Password getPassword() {
		return password;
	}

	public void setPassword(Password password) {
		this.password = password;
	}

	public String getEngineUsername() {
		return engineUsername;
	}

	public void setEngineUsername(String engineUsername) {
		this.engineUsername = engineUsername;
	}

	public Password getEnginePassword() {
		return enginePassword;
	}

	public void setEnginePassword(Password enginePassword) {
		this.enginePassword = enginePassword;
	}
}
