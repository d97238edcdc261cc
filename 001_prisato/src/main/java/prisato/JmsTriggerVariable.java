package prisato;

import java.io.Serializable;
import java.util.Properties;

/**
 * All trigger settings in one serializable object, stored under a single variable key.
 */
public class JmsTriggerVariable implements Serializable, Cloneable {
    // Listening Queue Name
    public String listeningQueueName;

    // Fetch All Messages
    public boolean fetchAllMessages = true;

    // Connection Factory
    public String connectionFactory;

    // Initial Context Factory
    public String initialContextFactory;

    // Extra Initial Context Properties
    public Properties extraInitialContextProperties = new Properties();

    // Provider URL
    public String providerUrl;

    // Username
    public String username;

    // Password
    public Password password;

    // Polling Delay
    public String pollingDelay = "+5s";

    // Message Selector
    public String messageSelector;
}
