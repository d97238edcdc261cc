/*
 * Builds one trigger of the kind named by the first argument, sets each later name=value argument
 * as a bean property, verifies it, then keeps executing it until it fires and prints the result.
 * main drives the steps in that order: makeTrigger picks the factory, set resolves each property
 * through introspection and a property editor, and print walks the result's public fields. Each
 * NotTriggeredException from execute leads either to a sleep until the trigger's next polling date
 * or, when it has none, to a blocking wait on the queue that the Engine's result consumer fills
 * when the flow chart is expedited.
 */
package prisato.example;

import flux.Engine;
import flux.EngineException;
import flux.FlowContext;
import flux.GitTriggerFactory;
import flux.JmsTriggerFactory;
import flux.WebServiceTriggerFactory;
import flux.dev.NotTriggeredException;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.Message;
import javax.jms.TextMessage;

import prisato.FlowChartImpl;
import prisato.TriggerImpl;

/**
 * Does the engine's part to start one trigger: {@code <jms|webservice|git> name=value ...}. Makes
 * the trigger through its factory, sets the properties through its BeanInfo, verifies it, polls it
 * until it fires and prints the result.
 */
public class TriggerExample {

    public static void main(String[] args) throws Exception {
        FlowChartImpl flowChart = new FlowChartImpl();
        // With no arguments the kind is empty, makeTrigger returns null, and the program exits
        // with status 2 after the usage line.
        TriggerImpl trigger = makeTrigger(args.length == 0 ? "" : args[0], flowChart);
        if (trigger == null) {
            System.err.println("Usage: <jms|webservice|git> name=value ...");
            System.exit(2);
        }
        for (int i = 1; i < args.length; i++) {
            // Splits at the first '=', so "a=b=c" sets property "a" to "b=c"; an argument with no
            // '=' sets the whole argument as the name with empty text.
            int eq = args[i].indexOf('=');
            set(trigger, eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
        }
        try {
            // Verification runs once, after all properties are set; a failure prints its message
            // and exits with status 1.
            trigger.verify();
        } catch (EngineException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }

        // The stand-in engine hands the result of an expedited trigger to this queue.
        BlockingQueue<Object> expedited = new LinkedBlockingQueue<>();
        // The action name given to the context is the trigger's own name.
        FlowContext context = new FlowContext(new Engine(expedited::add), flowChart, trigger.getName());
        Object result;
        while (true) {
            try {
                result = trigger.execute(context);
                break;
            } catch (NotTriggeredException e) {
                Date next = trigger.getNextPollingDate();
                // A null date means the trigger does not poll, so take blocks until an expedite
                // passes a result to the queue.
                if (next == null) {
                    result = expedited.take();
                    break;
                }
                // The wait is clamped at zero, so a polling date already 300 ms past gives -300,
                // then 0, and execute is retried at once.
                Thread.sleep(Math.max(0, next.getTime() - System.currentTimeMillis()));
            }
        }
        print(result);
    }

    /**
     * Each factory is initialised with the flow chart before it makes its trigger; an unknown kind
     * returns null.
     */
    private static TriggerImpl makeTrigger(String kind, FlowChartImpl flowChart) {
        switch (kind) {
            case "jms": {
                JmsTriggerFactory factory = new JmsTriggerFactory();
                factory.init(flowChart);
                return (TriggerImpl) factory.makeJmsTrigger("JMS Trigger");
            }
            case "webservice": {
                WebServiceTriggerFactory factory = new WebServiceTriggerFactory();
                factory.init(flowChart);
                return (TriggerImpl) factory.makeWebServiceTrigger("Web Service Trigger");
            }
            case "git": {
                GitTriggerFactory factory = new GitTriggerFactory();
                factory.init(flowChart);
                return (TriggerImpl) factory.makeGitTrigger("Git Trigger");
            }
            default:
                return null;
        }
    }

    /** Sets a property as the engine's designer does: through the BeanInfo, from its text. */
    private static void set(TriggerImpl trigger, String name, String text) throws Exception {
        List<String> names = new ArrayList<>();
        // Names of properties seen before a match are collected only for the error message when no
        // property matches.
        for (PropertyDescriptor d : Introspector.getBeanInfo(trigger.getClass()).getPropertyDescriptors()) {
            if (d.getName().equals(name)) {
                Object value;
                if (d.getPropertyType() == Properties.class) {
                    // Given as key=value pairs separated by commas.
                    Properties properties = new Properties();
                    // Each comma becomes a line break, so "a=1,b=2" loads keys a and b; a comma
                    // inside a value also splits it.
                    properties.load(new StringReader(text.replace(',', '\n')));
                    value = properties;
                } else {
                    PropertyEditor editor = PropertyEditorManager.findEditor(d.getPropertyType());
                    editor.setAsText(text);
                    value = editor.getValue();
                }
                d.getWriteMethod().invoke(trigger, value);
                return;
            }
            names.add(d.getName());
        }
        System.err.println("Unknown property \"" + name + "\"; the properties are: " + String.join(", ", names));
        System.exit(1);
    }

    private static void print(Object result) throws Exception {
        System.out.println("Fired: " + result.getClass().getName());
        // getFields covers public fields only, inherited ones included.
        for (Field field : result.getClass().getFields()) {
            Object value = field.get(result);
            // Any List field is read as JMS messages, each printed with its IDs, its text and
            // every string property.
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    Message m = (Message) item;
                    System.out.println("  message ID: " + m.getJMSMessageID() + ", correlation ID: " + m.getJMSCorrelationID());
                    System.out.println("    text: " + ((TextMessage) m).getText());
                    for (Object key : Collections.list(m.getPropertyNames())) {
                        System.out.println("    " + key + " = " + m.getStringProperty((String) key));
                    }
                }
            } else {
                System.out.println("  " + field.getName() + ": " + value);
            }
        }
    }
}
