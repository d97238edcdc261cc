/*
 * Tests a trigger that, once executed, serves its named service over REST under /rest/ and over
 * SOAP under /soap/ on its port, and fires when a client calls expedite. Each test takes a free
 * port and a fresh trigger, and starts the service through execute, which must not fire on its
 * own. Clients are the JDK HttpClient for REST and a CXF JAX-WS proxy for SOAP. Whatever the
 * engine's callback receives goes into results, and the service is disposed after each test.
 */
package prisato;

import static org.junit.Assert.*;

import flux.Engine;
import flux.EngineException;
import flux.FlowContext;
import flux.WebServiceTrigger.WebServiceTriggerResult;
import flux.WebServiceTriggerFactory;
import flux.dev.NotTriggeredException;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebServiceTriggerImplTest {
    /**
     * Request body in the StringMap XML form: a variables root holding key/value variable entries,
     * here a=1 and b=2.
     */
    private static final String VARIABLES = "<variables><variable><key>a</key><value>1</value></variable>"
            + "<variable><key>b</key><value>2</value></variable></variables>";

    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Filled by the engine callback; result() expects exactly one entry, so a trigger that fires
     * twice fails the test.
     */
    private final List<Object> results = new ArrayList<>();
    private FlowChartImpl flowChart;
    private WebServiceTriggerImpl trigger;
    private int port;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed at once so that the
        // trigger can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        flowChart = new FlowChartImpl();
        WebServiceTriggerFactory factory = new WebServiceTriggerFactory();
        factory.init(flowChart);
        trigger = (WebServiceTriggerImpl) factory.makeWebServiceTrigger("Web Service Trigger");
        trigger.setPort(port);
        // The space is dropped: clients address the service as MyService, and the variable stores
        // that form.
        trigger.setServiceName("My Service");
    }

    @After
    public void dispose() throws Exception {
        try {
            // The credentials match those that some tests set. A test that has already shut the
            // service down makes the call throw, and that is ignored.
            rest("POST", "dispose", null, "user:pw");
        } catch (Exception e) {
            // already shut down
        }
    }

    /**
     * execute starts the service but must end in NotTriggeredException; firing here would fail the
     * test.
     */
    private void start(Engine engine) throws Exception {
        try {
            trigger.execute(new FlowContext(engine, flowChart, trigger.getName()));
            fail("fired by itself");
        } catch (NotTriggeredException expected) {
        }
    }

    private HttpResponse<String> rest(String method, String operation, String body, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/rest/MyService/" + operation))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/xml");
        if (credentials != null) {
            // Encodes "username:password" in Base64 over UTF-8, the exact header value that
            // AuthenticationHandler compares against.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private FlowChartListener soap(String username, String password) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(FlowChartListener.class);
        factory.setAddress("http://localhost:" + port + "/soap/MyService");
        // With a username, a WSS4J interceptor adds a UsernameToken with a password digest, and
        // the callback fills in the password. With no username, the call carries no token.
        if (username != null) {
            Map<String, Object> props = new HashMap<>();
            props.put("action", "UsernameToken");
            props.put("passwordType", "PasswordDigest");
            props.put("user", username);
            props.put("passwordCallbackRef", (javax.security.auth.callback.CallbackHandler) callbacks ->
                    ((WSPasswordCallback) callbacks[0]).setPassword(password));
            factory.getOutInterceptors().add(new WSS4JOutInterceptor(props));
        }
        return (FlowChartListener) factory.create();
    }

    private WebServiceTriggerResult result() {
        assertEquals(1, results.size());
        return (WebServiceTriggerResult) results.get(0);
    }

    @Test
    public void settingsAreKeptInTheHiddenVariable() {
        trigger.setUsername("user");
        trigger.setPassword("pw");
        trigger.setEngineUsername("admin");
        trigger.setEnginePassword("secret");
        WebServiceTriggerVariable v = (WebServiceTriggerVariable) trigger.getVariableManager().get("WEB_SERVICE_TRIGGER");
        assertEquals("MyService", v.getServiceName());
        assertEquals(port, trigger.getPort());
        assertEquals("user", trigger.getUsername());
        assertEquals(Password.makePassword("pw").getEncryptedPassword(), trigger.getPassword());
        assertEquals("admin", trigger.getEngineUsername());
        assertEquals("secret", v.getEnginePassword().getClearTextPassword());
        assertNotEquals("secret", trigger.getEnginePassword());
        assertTrue(trigger.getHiddenVariableNames().contains("WEB_SERVICE_TRIGGER"));
    }

    @Test
    public void verifyNeedsAPortAndAServiceNameAndASecuredEngineItsCredentials() throws Exception {
        trigger.verify();
        trigger.setServiceName(" ");
        try {
            trigger.verify();
            fail();
        } catch (EngineException e) {
            assertEquals("Expected \"service name\" to be non-null or non-empty, but it was null or empty.", e.getMessage());
        }
        WebServiceTriggerImpl noPort = (WebServiceTriggerImpl) new WebServiceTriggerFactory().makeWebServiceTrigger("t");
        noPort.setServiceName("s");
        try {
            noPort.verify();
            fail();
        } catch (EngineException e) {
            assertEquals("Expected \"port\" to be non-null or non-empty, but it was null or empty.", e.getMessage());
        }
        trigger.setServiceName("My Service");
        // The engine requires a login but the trigger has no engine credentials, so execute itself
        // throws before serving.
        try {
            trigger.execute(new FlowContext(new Engine("admin", "secret", results::add), flowChart, trigger.getName()));
            fail();
        } catch (EngineException e) {
            assertTrue(e.getMessage().startsWith("Expected \"engine username\" and \"engine password\""));
        }
    }

    @Test
    public void restExpediteFiresTheTrigger() throws Exception {
        start(new Engine(results::add));
        // running answers "true" and expedite answers "1" as plain text. A plain expedite fires
        // with no variables.
        assertEquals("true", rest("GET", "running", null, null).body());
        assertEquals("1", rest("GET", "expedite", null, null).body());
        assertTrue(result().expedited);
        assertNull(result().variables);
    }

    @Test
    public void soapExpediteFiresTheTrigger() throws Exception {
        start(new Engine(results::add));
        // The trigger has no username, so calls without a UsernameToken are accepted.
        FlowChartListener listener = soap(null, null);
        assertTrue(listener.isRunning());
        assertEquals(1, listener.expedite());
        assertTrue(result().expedited);
    }

    @Test
    public void restExpediteWithVariablesHandsThemOn() throws Exception {
        start(new Engine(results::add));
        // The XML body arrives as a map of strings, and its variables are handed on with the fired
        // result.
        assertEquals("1", rest("POST", "expediteWithVariables", VARIABLES, null).body());
        assertEquals(Map.of("a", "1", "b", "2"), result().variables);
        assertTrue(result().expedited);
    }

    @Test
    public void soapExpediteWithVariablesHandsThemOn() throws Exception {
        start(new Engine(results::add));
        Map<String, String> variables = new LinkedHashMap<>();
        variables.put("a", "1");
        variables.put("b", "2");
        assertEquals(1, soap(null, null).expedite(variables));
        // Map equality compares entries, not order, so the LinkedHashMap matches whatever map the
        // trigger produced.
        assertEquals(variables, result().variables);
    }

    @Test
    public void restCallsNeedTheTriggerCredentials() throws Exception {
        trigger.setUsername("user");
        trigger.setPassword("pw");
        start(new Engine(results::add));
        // A missing header and a wrong password both get 401, and nothing fires; only the exact
        // credentials expedite.
        assertEquals(401, rest("GET", "expedite", null, null).statusCode());
        assertEquals(401, rest("GET", "expedite", null, "user:wrong").statusCode());
        assertTrue(results.isEmpty());
        assertEquals("1", rest("GET", "expedite", null, "user:pw").body());
        assertTrue(result().expedited);
    }

    @Test
    public void soapCallsNeedAUsernameToken() throws Exception {
        trigger.setUsername("user");
        trigger.setPassword("pw");
        start(new Engine(results::add));
        // A null password sends no token, and "wrong" sends a token whose digest does not match.
        // Both calls end in a SOAP fault, and nothing fires.
        for (String password : new String[] {null, "wrong"}) {
            try {
                soap(password == null ? null : "user", password).expedite();
                fail("expedited without the right token");
            } catch (javax.xml.ws.WebServiceException expected) {
            }
        }
        assertTrue(results.isEmpty());
        assertEquals(1, soap("user", "pw").expedite());
        assertTrue(result().expedited);
    }

    @Test
    public void aSecuredEngineIsExpeditedAfterALogin() throws Exception {
        trigger.setEngineUsername("admin");
        trigger.setEnginePassword("secret");
        // The trigger logs in to the secured engine with its engine credentials before expediting.
        // The REST call itself needs no credentials because the trigger's username is unset.
        start(new Engine("admin", "secret", results::add));
        assertEquals("1", rest("GET", "expedite", null, null).body());
        assertTrue(result().expedited);
    }

    @Test
    public void aFailedLoginIsReportedAndTheServiceKeepsRunning() throws Exception {
        trigger.setEngineUsername("admin");
        trigger.setEnginePassword("wrong");
        start(new Engine("admin", "secret", results::add));
        // With a failed engine login, REST answers 500 and SOAP raises a fault instead of
        // reporting an expedite.
        assertEquals(500, rest("GET", "expedite", null, null).statusCode());
        try {
            soap(null, null).expedite(Map.of("a", "1"));
            fail("a failed login answered as expedited");
        } catch (javax.xml.ws.WebServiceException expected) {
        }
        // The pause gives a shutdown time to show before running is checked; the service must
        // still answer and nothing must have fired.
        Thread.sleep(1500);
        assertEquals("true", rest("GET", "running", null, null).body());
        assertTrue(results.isEmpty());
    }

    @Test
    public void anUnexpeditedSecuredTriggerDisposesItsService() throws Exception {
        trigger.setUsername("user");
        trigger.setPassword("pw");
        Engine engine = new Engine(results::add);
        // Starting twice on the same engine must also not fire.
        start(engine);
        start(engine);
        // Calling expediteTrigger directly, without any client call, returns a result that is not
        // expedited.
        WebServiceTriggerResult result = (WebServiceTriggerResult) trigger.expediteTrigger(
                new FlowContext(engine, flowChart, trigger.getName()));
        assertFalse(result.expedited);
        // After the pause, the port refuses connections, so that result made the trigger dispose
        // its service.
        Thread.sleep(2000);
        try {
            rest("GET", "running", null, null);
            fail("still serving");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void beanInfoDescribesTheSixProperties() {
        BeanInfo info = new WebServiceTriggerImplBeanInfo();
        List<String> names = new ArrayList<>();
        for (PropertyDescriptor d : info.getPropertyDescriptors()) {
            names.add(d.getName());
            // Only the two properties whose names end in "assword" are marked secret.
            assertEquals(d.getName().endsWith("assword"), d.getValue("secret"));
        }
        assertEquals(List.of("port", "serviceName", "username", "password", "engineUsername", "enginePassword"), names);
        assertEquals("Core", info.getBeanDescriptor().getValue("category"));
        assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_16x16));
        assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_32x32));
    }
}
