/*
 * Implements a JMS queue trigger whose settings all live in one JmsTriggerVariable stored in the
 * variable manager under a fixed key; every getter reads that object, and every setter reads it,
 * changes one field and puts it back. execute builds JNDI properties from those settings and looks
 * up a queue connection factory. It then receives one message or, when fetching all, as many as a
 * queue browser counted, and closes everything. prepareResult copies the raw messages into
 * TextMessageImpl objects so the returned JmsTriggerResult no longer needs the connection, and an
 * empty poll throws NotTriggeredException. verify checks the required settings, and
 * getNextPollingDate turns the polling delay into the next poll time.
 */
package prisato;

import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowContext;
import flux.JmsTrigger;
import flux.dev.NotTriggeredException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Polls a JMS queue and fires when messages are received.
 */
public class JmsTriggerImpl extends TriggerImpl implements JmsTrigger {

    /**
     * Key under which the single settings object is stored; getHiddenVariableNames also reports
     * it.
     */
    private static final String JMS_TRIGGER_VARIABLE = "JMS_TRIGGER";

    /**
     * Milliseconds each receive call waits before returning null; in fetch-all mode this wait can
     * repeat once per counted message.
     */
    public static final long RECEIVE_TIMEOUT_INTERVAL = 1000;

    public JmsTriggerImpl() {
        // Builds the trigger on a new FlowChartImpl with the name "JMS Trigger".
        this(new FlowChartImpl(), "JMS Trigger");
    }

    public JmsTriggerImpl(FlowChartImpl flowChart, String name) {
        super(flowChart, name);
    }

    public String getListeningQueueName() {
        return getVariable().listeningQueueName;
    }

    public void setListeningQueueName(String name) {
        // Read-modify-write: the settings object is fetched, one field changed, then stored back
        // under the same key; every other setter below follows the same pattern.
        JmsTriggerVariable v = getVariable();
        v.listeningQueueName = name;
        putVariable(v);
    }

    public boolean isFetchAllMessages() {
        return getVariable().fetchAllMessages;
    }

    public void setFetchAllMessages(boolean b) {
        JmsTriggerVariable v = getVariable();
        v.fetchAllMessages = b;
        putVariable(v);
    }

    public void setConnectionFactory(String name) {
        JmsTriggerVariable v = getVariable();
        v.connectionFactory = name;
        putVariable(v);
    }

    public String getConnectionFactory() {
        return getVariable().connectionFactory;
    }

    public String getInitialContextFactory() {
        return getVariable().initialContextFactory;
    }

    public void setInitialContextFactory(String icf) {
        JmsTriggerVariable v = getVariable();
        v.initialContextFactory = icf;
        putVariable(v);
    }

    public String getProviderUrl() {
        return getVariable().providerUrl;
    }

    public void setProviderUrl(String url) {
        JmsTriggerVariable v = getVariable();
        v.providerUrl = url;
        putVariable(v);
    }

    public String getUsername() {
        return getVariable().username;
    }

    public void setUsername(String name) {
        JmsTriggerVariable v = getVariable();
        v.username = name;
        putVariable(v);
    }

    public String getPassword() {
        // Returns what getEncryptedPassword yields, not the clear text that execute passes to
        // JNDI; null when no password has been set.
        Password p = getVariable().password;
        if (p != null) {
            return p.getEncryptedPassword();
        } else {
            return null;
        }
    }

    public void setPassword(String pswd) {
        JmsTriggerVariable v = getVariable();
        // A null argument leaves any earlier password in place rather than clearing it.
        if (pswd != null) {
            v.password = Password.makePassword(pswd);
        }

        putVariable(v);
    }

    public String getMessageSelector() {
        return getVariable().messageSelector;
    }

    public void setMessageSelector(String messageSelector) {
        JmsTriggerVariable v = getVariable();
        v.messageSelector = messageSelector;
        putVariable(v);
    }

    public String getPollingDelay() {
        String pollingDelay = getVariable().pollingDelay;
        // A new JmsTriggerVariable starts at "+5s", so this branch runs only after null was set;
        // "+3s" is then written back so later reads see the same value.
        if (pollingDelay == null) {
            pollingDelay = "+3s";
            setPollingDelay(pollingDelay);
        }
        return pollingDelay;
    }

    public void setPollingDelay(String timeExpression) {
        JmsTriggerVariable v = getVariable();
        v.pollingDelay = timeExpression;
        putVariable(v);
    }

    public Properties getExtraInitialContextProperties() {
        return getVariable().extraInitialContextProperties;
    }

    public void setExtraInitialContextProperties(Properties props) {
        JmsTriggerVariable v = getVariable();
        v.extraInitialContextProperties = props;
        putVariable(v);
    }


    public Object execute(FlowContext ctx) throws Exception {
        String initialContextFactory = getInitialContextFactory();
        String connectionFactory = getConnectionFactory();
        String providerUrl = getProviderUrl();

        String jmsTriggerQueue = getListeningQueueName();

        // Standard JNDI keys are set first. The principal is added only for a non-empty username,
        // and the credentials only when a password is also present, taken as clear text rather
        // than the form getPassword returns.
        Properties props = new Properties();
        props.setProperty(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
        props.setProperty(Context.PROVIDER_URL, providerUrl);
        if (!checkNullOrEmptyString(getUsername())) {
            props.setProperty(Context.SECURITY_PRINCIPAL, getUsername());
            if (!checkNullOrEmptyString(getPassword())) {
                props.setProperty(Context.SECURITY_CREDENTIALS, getVariable().password.getClearTextPassword());
            }
        }
        // putAll runs last, so an extra property with the same key as one set above, for example a
        // different provider URL, replaces it.
        if (getExtraInitialContextProperties().size() > 0) {
            props.putAll(getExtraInitialContextProperties());
        }

        InitialContext namingContext = new InitialContext(props);
        QueueConnection processAMessageConnection = null;
        List<Message> messageList = null;
        try {
            // The name is looked up in the naming context; the cast throws ClassCastException if
            // the bound object is not a QueueConnectionFactory.
            QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) namingContext.lookup(connectionFactory);
            //ConnectionFactory has the responsibility of creating connections
            processAMessageConnection = queueConnectionFactory.createQueueConnection();
            //this has to be fired first for message delivery to happen
            processAMessageConnection.start();
            //QueueSession has the responsibility of creating the MessageConsumer
            QueueSession processAMessageSession = processAMessageConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            //queue is set up on the server already, we are simply accessing a handle to it here
            Destination processAMessageQueue = processAMessageSession.createQueue(jmsTriggerQueue);
            // When a selector is set, it filters both this consumer and the browser below, so the
            // browser's count matches what this consumer may receive.
            MessageConsumer consumer = null;
            if (!checkNullOrEmptyString(getMessageSelector())) {
                consumer = processAMessageSession.createConsumer(processAMessageQueue, getMessageSelector());
            } else {
                consumer = processAMessageSession.createConsumer(processAMessageQueue);
            }

            // Example: if the browser sees 3 matching messages, receive is called up to 3 times,
            // each waiting at most RECEIVE_TIMEOUT_INTERVAL. A message taken by another consumer
            // in between yields a null that is skipped, so the list may hold fewer than 3;
            // messages arriving after the count wait for a later poll.
            if (isFetchAllMessages()) {
                // Count the messages currently on the queue, then receive that many
                QueueBrowser browser = null;
                if (!checkNullOrEmptyString(getMessageSelector())) {
                    browser = processAMessageSession.createBrowser(processAMessageSession.createQueue(jmsTriggerQueue), getMessageSelector());
                } else {
                    browser = processAMessageSession.createBrowser(processAMessageSession.createQueue(jmsTriggerQueue));
                }
                // The enumeration is walked only to count; browsing leaves the messages on the
                // queue.
                Enumeration elements = browser.getEnumeration();
                int cnt = 0;
                while (elements.hasMoreElements()) {
                    cnt++;
                    elements.nextElement();
                }
                browser.close();

                messageList = new ArrayList<Message>(cnt);
                for (int i = 0; i < cnt; i++) {
                    Message msg = consumer.receive(RECEIVE_TIMEOUT_INTERVAL);
                    if (msg != null) {
                        String correlationId = msg.getJMSCorrelationID();
                        ctx.getLogger().info("Message received, correlation ID = " + correlationId);

                        messageList.add(msg);
                    }
                }
            } else {
                // Without fetch-all, at most one message is received per poll, and messageList
                // stays null when the wait times out.
                Message msg = consumer.receive(RECEIVE_TIMEOUT_INTERVAL);
                if(msg != null) {
                    messageList = new ArrayList<Message>(1);
                    String correlationId = msg.getJMSCorrelationID();
                    ctx.getLogger().info("Message received, correlation ID = " + correlationId);
                    messageList.add(msg);
                }
            }

            // Reached only on success; on an exception the finally block still closes the
            // connection and the naming context.
            consumer.close();
            processAMessageSession.close();
        } finally {
            // Closing the connection also closes its session and consumer when anything above throws.
            if (processAMessageConnection != null) {
                processAMessageConnection.close();
            }
            namingContext.close();
        }

        // A poll that received no message yields no result and does not fire.
        JmsTriggerResult result = prepareResult(messageList, ctx);

        // Only a null result counts as not triggered; a result whose messages all failed
        // conversion still returns, with size 0.
        if (result != null) {
            ctx.getLogger().info("Exiting JmsTrigger - " + result.size() + " messages RECEIVED");
            return result;
        } else {
            throw new NotTriggeredException();
        }
    }

    /**
     * Copies every message into a detached TextMessageImpl so the result no longer depends on the
     * closed session. A message that fails to convert is logged and dropped. Returns null when no
     * message was received.
     */
    private JmsTriggerResult prepareResult(List<Message> msgs, FlowContext context) {
        // Both null (fetch-all off and the receive timed out) and an empty list (fetch-all counted
        // zero, or every receive timed out) end here.
        if (msgs == null || msgs.isEmpty()) {
            return null;
        }

        List<Message> messageList = new ArrayList<Message>(msgs.size());
        // The result takes this list directly, so addMessage appends to it, and the fetched time
        // is stamped here, after the connection has closed.
        JmsTriggerResult result = new JmsTriggerResult(messageList);
        for (Message message : msgs) {
            // Message Converter Logic by message type
            try {
                // The Message overload is chosen because the loop variable is typed Message;
                // non-text messages become text messages with an empty body.
                result.addMessage(TextMessageImpl.makeActiveMQTextMessage(message));
            } catch (JMSException ex) {
                context.getLogger().info("Error converting message to POJO # " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Applies the polling-delay time expression with null for the other two arguments; an
     * EngineException from the factory or helper is swallowed and yields null.
     */
    public Date getNextPollingDate() {
        try {
            Factory fluxFactory = Factory.makeInstance();
            EngineHelper engineHelper = fluxFactory.makeEngineHelper();
            return engineHelper.applyTimeExpression(getPollingDelay(), null, null);

        } catch (EngineException ee) {
        }
        return null;
    }

    public void verify() throws EngineException {
        // Checks the four settings execute needs. A username without a password is allowed, but a
        // password without a username is rejected.
        if (checkNullOrEmptyString(getListeningQueueName())) {
            throw new EngineException("Expected \"Listening Queue Name\" to be non-null or non-empty, but it was null or empty.");
        }
        if (checkNullOrEmptyString(getConnectionFactory())) {
            throw new EngineException("Expected \"Connection Factory\" to be non-null or non-empty, but it was null or empty.");
        }
        if (checkNullOrEmptyString(getProviderUrl())) {
            throw new EngineException("Expected \"Provider URL\" to be non-null or non-empty, but it was null or empty.");
        }
        if (checkNullOrEmptyString(getInitialContextFactory())) {
            throw new EngineException("Expected \"Initial Context Factory\" to be non-null or non-empty, but it was null or empty.");
        }

        if (checkNullOrEmptyString(getUsername())) {
            if (!checkNullOrEmptyString(getPassword())) {
                throw new EngineException("\"Password\" is set but \"Username\" is not. Both properties must be set for password-based authentication.");
            }
        }
    }

    /**
     * Creates and stores a default settings object on first access, so getters never see null and
     * defaults such as fetch-all true apply until changed.
     */
    private JmsTriggerVariable getVariable() {
        if (!getVariableManager().contains(JMS_TRIGGER_VARIABLE)) {
            getVariableManager().put(JMS_TRIGGER_VARIABLE, new JmsTriggerVariable());
        }
        return (JmsTriggerVariable) getVariableManager().get(JMS_TRIGGER_VARIABLE);
    }

    private void putVariable(JmsTriggerVariable v) {
        getVariableManager().put(JMS_TRIGGER_VARIABLE, v);
    }

    @Override
    public Set<String> getHiddenVariableNames() {
        // Adds the settings key to the set the superclass returns and returns that same set.
        Set<String> names = super.getHiddenVariableNames();
        names.add(JMS_TRIGGER_VARIABLE);
        return names;
    }

    /**
     * Only null and "" count as empty; a string of spaces passes as set.
     */
    private boolean checkNullOrEmptyString(String str) {
        return (str == null || str.equals("")) ? true : false;
    }
}
