/*
 * Describes JmsTriggerImpl to JavaBeans introspection: a bean descriptor with a display name and
 * short description, and the superclass's property descriptors followed by ten JMS properties.
 * Each descriptor names its getter on JmsTriggerImpl and takes a position from a running counter,
 * so the order of the add calls sets their positions.
 */
package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Vector;

public class JmsTriggerImplBeanInfo extends ActionImplBeanInfo {

    /**
     * The field initializer runs before either constructor body, so the no-argument constructor
     * decorates this descriptor while the other constructor replaces it with its argument.
     */
    protected BeanDescriptor bd = new BeanDescriptor(JmsTriggerImpl.class);

    public JmsTriggerImplBeanInfo(BeanDescriptor bd) {
        super();
        this.bd = bd;
    }

    public JmsTriggerImplBeanInfo() {
        bd.setDisplayName("JMS Trigger");
        bd.setShortDescription("Wait for a message to appear on a JMS server");
    }

    public BeanDescriptor getBeanDescriptor() {
        return bd;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        Vector<PropertyDescriptor> descriptors = new Vector<PropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));

        try {
            // Positions run from 10 for listeningQueueName to 19 for messageSelector; each add
            // uses the current value and then increments it.
            int order = 10;
            descriptors.add(makePropertyDescriptor(
                    "listeningQueueName", "Listening Queue Name", "prisato.JmsTriggerImpl",
                    "getListeningQueueName", true, null, order++, false, false, false, false
            ));

            descriptors.add(makePropertyDescriptor(
                    "fetchAllMessages", "Fetch All Messages", "prisato.JmsTriggerImpl",
                    "isFetchAllMessages", false, null, order++, false, false, false, false
            ));

            descriptors.add(makePropertyDescriptor(
                    "connectionFactory", "Connection Factory", "prisato.JmsTriggerImpl",
                    "getConnectionFactory", true, null, order++, false, false, false, false
            ));

            descriptors.add(makePropertyDescriptor(
                    "initialContextFactory", "Initial Context Factory", "prisato.JmsTriggerImpl",
                    "getInitialContextFactory", true, null, order++, false, false, false, false
            ));

            descriptors.add(makePropertyDescriptor(
                    "extraInitialContextProperties", "Extra Initial Context Properties", "prisato.JmsTriggerImpl",
                    "getExtraInitialContextProperties", true, null, order++, false, false, false, false
            ));

            descriptors.add(makePropertyDescriptor(
                    "providerUrl", "Provider URL", "prisato.JmsTriggerImpl",
                    "getProviderUrl", true, null, order++, false, false, false, false
            ));

            descriptors.add(makePropertyDescriptor(
                    "username", "Username", "prisato.JmsTriggerImpl",
                    "getUsername", false, null, order++, false, false, false, false
            ));

            // The only entry whose final flag is true.
            descriptors.add(makePropertyDescriptor(
                    "password", "Password", "prisato.JmsTriggerImpl",
                    "getPassword", false, null, order++, false, false, false, true
            ));

            // The only entry that names an editor class, here for the time-expression string that
            // getNextPollingDate later applies.
            descriptors.add(makePropertyDescriptor(
                    "pollingDelay", "Polling Delay", "prisato.JmsTriggerImpl",
                    "getPollingDelay", false, "prisato.TimeExpressionEditor", order++, false, false, false, false
            ));

            descriptors.add(makePropertyDescriptor(
                    "messageSelector", "Message Selector", "prisato.JmsTriggerImpl",
                    "getMessageSelector", false, null, order++, false, false, false, false
            ));
        } catch (Exception e) {
            // Any failure is printed, and the descriptors added so far are still returned, so a
            // failure midway yields a partial array.
            e.printStackTrace();
        }
        return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
    }
}
