/*
 * Tests a JMS polling trigger against an in-memory ActiveMQ broker that is started once for the
 * whole class. Each test uses its own queue, named after the test method, so no test sees
 * another's messages. setUp builds a fresh trigger through the factory. A test then sends text
 * messages over a connection opened on first use, runs the trigger with a FlowContext, and checks
 * one of three things: the returned messages, what is left on the queue, or the text of verify's
 * error. The broker knows one user but also allows anonymous access, so both logged-in and
 * anonymous connections succeed.
 */
package prisato;

import static org.junit.Assert.*;

import flux.Engine;
import flux.EngineException;
import flux.FlowContext;
import flux.JmsTrigger.JmsTriggerResult;
import flux.JmsTriggerFactory;
import flux.dev.NotTriggeredException;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class JmsTriggerImplTest {
    /**
     * The vm transport reaches the in-JVM broker named "test"; create=false stops a connect from
     * starting a new embedded broker, so startBroker must have run first.
     */
    private static final String PROVIDER_URL = "vm://test?create=false";
    /**
     * Shared by every test and stopped only after the last one; tests never rely on messages from
     * an earlier test.
     */
    private static BrokerService broker;

    /**
     * Supplies the running method's name, which serves as both the trigger's queue and the queue
     * that send and onQueue use.
     */
    @Rule
    public TestName testName = new TestName();

    private JmsTriggerImpl trigger;
    private FlowContext context;
    /**
     * Stays null until the first send; closeConnection closes it after each test.
     */
    private Connection connection;
    /**
     * Belongs to connection, so it is only usable after at least one send.
     */
    private Session session;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Non-persistent and without JMX, so the broker keeps nothing on disk and opens no
        // management port.
        broker = new BrokerService();
        broker.setBrokerName("test");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // A single known user in one group; the login test depends on this entry.
        SimpleAuthenticationPlugin authentication = new SimpleAuthenticationPlugin(List.of(new AuthenticationUser("user", "secret", "users")));
        // The test's own connection in send and a trigger without credentials both connect
        // anonymously, so this must stay on.
        authentication.setAnonymousAccessAllowed(true);
        broker.setPlugins(new BrokerPlugin[] {authentication});
        broker.start();
    }

    /** A JNDI provider that, unlike ActiveMQ's own, logs in with the JNDI principal and credentials. */
    public static class LoginContextFactory extends ActiveMQInitialContextFactory {
        @Override
        protected ActiveMQConnectionFactory createConnectionFactory(Hashtable environment) throws java.net.URISyntaxException {
            // Copies the standard JNDI principal and credentials onto the factory, so the broker
            // sees a login only when the trigger puts its username and password into the JNDI
            // environment.
            ActiveMQConnectionFactory factory = super.createConnectionFactory(environment);
            factory.setUserName((String) environment.get(Context.SECURITY_PRINCIPAL));
            factory.setPassword((String) environment.get(Context.SECURITY_CREDENTIALS));
            return factory;
        }
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from a new flow chart and trigger, so settings changed in one test do
        // not carry over.
        FlowChartImpl flowChart = new FlowChartImpl();
        JmsTriggerFactory factory = new JmsTriggerFactory();
        factory.init(flowChart);
        trigger = (JmsTriggerImpl) factory.makeJmsTrigger("JMS Trigger");
        trigger.setListeningQueueName(testName.getMethodName());
        // "ConnectionFactory" is the name under which ActiveMQ's JNDI context binds its default
        // factory; with ActiveMQ's own context factory, no login is made.
        trigger.setConnectionFactory("ConnectionFactory");
        trigger.setInitialContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        trigger.setProviderUrl(PROVIDER_URL);
        // The engine is built with a callback that ignores its argument; these tests read results
        // from execute's return value instead.
        context = new FlowContext(new Engine(r -> { }), flowChart, trigger.getName());
    }

    @After
    public void closeConnection() throws JMSException {
        // Null when the test sent nothing.
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Opens the connection and session on the first call only. Each message gets its own producer,
     * which is closed straight after. Time-to-live 0 means the message never expires, and the
     * color and count properties give selectors something to match on.
     */
    private void send(String text, String correlationId, int priority, String color) throws JMSException {
        if (connection == null) {
            connection = new ActiveMQConnectionFactory(PROVIDER_URL).createConnection();
            connection.start();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        }
        MessageProducer producer = session.createProducer(session.createQueue(testName.getMethodName()));
        TextMessage message = session.createTextMessage(text);
        message.setJMSCorrelationID(correlationId);
        message.setStringProperty("color", color);
        message.setIntProperty("count", 3);
        producer.send(message, javax.jms.DeliveryMode.NON_PERSISTENT, priority, 0);
        producer.close();
    }

    /**
     * Counts the messages still on the queue with a browser, which does not consume them; it needs
     * a prior send because session is null until then.
     */
    private int onQueue() throws JMSException {
        return Collections.list(session.createBrowser(session.createQueue(testName.getMethodName())).getEnumeration()).size();
    }

    /**
     * Keeps the result's order; every message must be a TextMessage or the cast fails.
     */
    private List<String> texts(JmsTriggerResult result) throws JMSException {
        List<String> texts = new ArrayList<>();
        for (Message m : result.getMessages()) {
            texts.add(((TextMessage) m).getText());
        }
        return texts;
    }

    @Test
    public void settingsAreKeptInTheHiddenVariable() {
        Properties extra = new Properties();
        extra.setProperty("queue.q", "q");
        trigger.setExtraInitialContextProperties(extra);
        trigger.setUsername("user");
        trigger.setPassword("secret");
        trigger.setMessageSelector("color = 'red'");
        trigger.setPollingDelay("+7s");
        trigger.setFetchAllMessages(false);

        // Only the queue name is read straight from the hidden variable; the other settings are
        // checked through the trigger's getters.
        JmsTriggerVariable v = (JmsTriggerVariable) trigger.getVariableManager().get("JMS_TRIGGER");
        assertEquals(testName.getMethodName(), v.listeningQueueName);
        assertEquals("ConnectionFactory", trigger.getConnectionFactory());
        assertEquals(PROVIDER_URL, trigger.getProviderUrl());
        assertEquals(extra, trigger.getExtraInitialContextProperties());
        assertEquals("user", trigger.getUsername());
        // The password is stored in the same encrypted form that Password.makePassword produces,
        // never as the plain text.
        assertEquals(Password.makePassword("secret").getEncryptedPassword(), trigger.getPassword());
        assertNotEquals("secret", trigger.getPassword());
        assertEquals("color = 'red'", trigger.getMessageSelector());
        assertEquals("+7s", trigger.getPollingDelay());
        assertFalse(trigger.isFetchAllMessages());
        assertTrue(trigger.getHiddenVariableNames().contains("JMS_TRIGGER"));
    }

    /**
     * fail() throws an AssertionError rather than an EngineException, so a verify that passes is
     * not swallowed by the catch.
     */
    private void assertVerifyFails(String message) {
        try {
            trigger.verify();
            fail();
        } catch (EngineException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void verifyNeedsTheFourConnectionSettingsAndAUsernameForAPassword() throws Exception {
        // With all four settings present, verify passes. A password without a username fails, and
        // adding the username makes it pass again.
        trigger.verify();
        trigger.setPassword("secret");
        assertVerifyFails("\"Password\" is set but \"Username\" is not. Both properties must be set for password-based authentication.");
        trigger.setUsername("user");
        trigger.verify();

        // No setting is restored, so each message shows verify's order: it reports Listening Queue
        // Name before Connection Factory, before Provider URL, before Initial Context Factory.
        // Both null and "" count as missing.
        trigger.setInitialContextFactory("");
        assertVerifyFails("Expected \"Initial Context Factory\" to be non-null or non-empty, but it was null or empty.");
        trigger.setProviderUrl(null);
        assertVerifyFails("Expected \"Provider URL\" to be non-null or non-empty, but it was null or empty.");
        trigger.setConnectionFactory("");
        assertVerifyFails("Expected \"Connection Factory\" to be non-null or non-empty, but it was null or empty.");
        trigger.setListeningQueueName(null);
        assertVerifyFails("Expected \"Listening Queue Name\" to be non-null or non-empty, but it was null or empty.");
    }

    @Test
    public void onePollTakesEveryMessageAsADetachedCopy() throws Exception {
        send("one", "c1", 7, "red");
        send("two", null, 4, "blue");
        send("three", "c3", 4, "red");

        // One poll returns all three messages in the order they were sent, even though the first
        // has a higher priority.
        JmsTriggerResult result = (JmsTriggerResult) trigger.execute(context);
        assertEquals(List.of("one", "two", "three"), texts(result));
        // The trigger hands back TextMessageImpl copies that keep the broker-assigned ID,
        // correlation ID, priority, timestamp and properties.
        TextMessageImpl first = (TextMessageImpl) result.getMessages().get(0);
        assertTrue(first.getJMSMessageID().startsWith("ID:"));
        assertEquals("c1", first.getJMSCorrelationID());
        assertEquals(7, first.getJMSPriority());
        assertTrue(first.getJMSTimestamp() > 0);
        assertEquals("red", first.getStringProperty("color"));
        // A message sent with a null correlation ID gives null bytes, not an empty array.
        assertNull(result.getMessages().get(1).getJMSCorrelationIDAsBytes());
        // Nothing is left on the queue, so the poll consumed every message.
        assertEquals(0, onQueue());
    }

    @Test
    public void aUserLogsInWithTheClearTextPassword() throws Exception {
        send("one", "c1", 4, "red");
        // Swaps in LoginContextFactory so the credentials reach the broker. The trigger stores the
        // password encrypted, so the login succeeds only if the trigger hands over the clear text.
        trigger.setInitialContextFactory(LoginContextFactory.class.getName());
        trigger.setUsername("user");
        trigger.setPassword("secret");

        assertEquals(List.of("one"), texts((JmsTriggerResult) trigger.execute(context)));
    }

    @Test
    public void aSelectorTakesOnlyTheMatchingMessages() throws Exception {
        send("one", "c1", 4, "red");
        send("two", "c2", 4, "blue");
        send("three", "c3", 4, "red");
        trigger.setMessageSelector("color = 'red'");

        // The selector takes the two red messages, and the blue one stays on the queue.
        assertEquals(List.of("one", "three"), texts((JmsTriggerResult) trigger.execute(context)));
        assertEquals(1, onQueue());

        // A malformed selector makes execute throw InvalidSelectorException instead of returning
        // no messages.
        trigger.setMessageSelector("color =");
        try {
            trigger.execute(context);
            fail("took a malformed selector");
        } catch (InvalidSelectorException expected) {
        }
        // Exactly one client, the connection opened by send, is left on the broker, so the trigger
        // closed its own connection when the selector failed.
        assertEquals("only the test's own connection is left", 1, broker.getBroker().getClients().length);
    }

    @Test
    public void withoutFetchAllAPollTakesOneMessage() throws Exception {
        send("one", "c1", 4, "red");
        send("two", "c2", 4, "red");
        trigger.setFetchAllMessages(false);

        // With fetchAllMessages off, the first message is taken and the second stays queued.
        assertEquals(List.of("one"), texts((JmsTriggerResult) trigger.execute(context)));
        assertEquals(1, onQueue());
    }

    @Test
    public void anEmptyQueueDoesNotFire() throws Exception {
        // In both fetch modes an empty queue ends in NotTriggeredException rather than an empty
        // result; send is never called here.
        for (boolean fetchAll : new boolean[] {true, false}) {
            trigger.setFetchAllMessages(fetchAll);
            try {
                trigger.execute(context);
                fail("fired on an empty queue");
            } catch (NotTriggeredException expected) {
            }
        }
    }

    @Test
    public void nextPollIsThePollingDelayFromNow() {
        // With no delay set, the next poll falls 5000 ms ahead; the check allows 1000 ms either
        // way for execution time.
        long expected = System.currentTimeMillis() + 5000;
        assertEquals(expected, trigger.getNextPollingDate().getTime(), 1000);
    }

    @Test
    public void aCopyEqualsItsSource() throws Exception {
        TextMessageImpl message = new TextMessageImpl();
        message.setJMSMessageID("ID:1");
        message.setJMSCorrelationID("c1");
        message.setJMSPriority(6);
        message.setJMSTimestamp(1234L);
        message.setText("hello");
        message.setStringProperty("color", "red");

        // The clone is a distinct object that is equal and hashes the same.
        Object copy = message.clone();
        assertNotSame(message, copy);
        assertEquals(message, copy);
        assertEquals(message.hashCode(), copy.hashCode());
        ((TextMessageImpl) copy).setStringProperty("color", "blue");
        assertNotEquals(message, copy);
    }

    @Test
    public void beanInfoDescribesTheTenProperties() {
        PropertyDescriptor[] descriptors = new JmsTriggerImplBeanInfo().getPropertyDescriptors();
        List<String> names = new ArrayList<>();
        for (PropertyDescriptor d : descriptors) {
            names.add(d.getName());
            // The "secret" attribute is true for password and false for every other property.
            assertEquals(d.getName().equals("password"), d.getValue("secret"));
        }
        assertEquals(List.of("listeningQueueName", "fetchAllMessages", "connectionFactory", "initialContextFactory",
                "extraInitialContextProperties", "providerUrl", "username", "password", "pollingDelay",
                "messageSelector"), names);
        // Index 8 is pollingDelay, which is edited with a time-expression editor.
        assertEquals("prisato.TimeExpressionEditor", descriptors[8].getValue("editor"));
    }
}
