/*
 * Declares a trigger that polls a JMS queue, with settings for the queue name, polling delay,
 * connection factory, message selector and whether to fetch every waiting message. The nested
 * JmsTriggerResult carries the received messages and the time the result was created.
 */
package flux;

import flux.j2ee.J2eeAction;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Message;

public interface JmsTrigger extends Trigger, J2eeAction {

    public String getListeningQueueName();

    public String getPollingDelay();

    public String getConnectionFactory();

    public String getMessageSelector();

    public boolean isFetchAllMessages();

    public void setConnectionFactory(String connectionFactory);

    public void setFetchAllMessages(boolean fetchAllMessages);

    public void setListeningQueueName(String listeningQueueName);

    public void setMessageSelector(String messageSelector);

    public void setPollingDelay(String pollingDelay);

    public static class JmsTriggerResult implements Serializable, Cloneable {
        public List<Message> messages;
        public Date fetched;

        public JmsTriggerResult() {
            this(null);
        }

        public JmsTriggerResult(List<Message> msgs) {
            messages = msgs;
            // The fetch time is stamped once, at construction; addMessage does not update it.
            fetched = new Date();
        }

        public void addMessage(Message msg) {
            // The list is created on first add, so a result built with null still accepts
            // messages, and size reports 0 until then.
            if (messages == null) {
                messages = new LinkedList<Message>();
            }
            messages.add(msg);
        }

        public List<Message> getMessages() {
            return messages;
        }

        public Date getMessagesReceived() {
            return fetched;
        }

        public int size() {
            if (messages != null) {
                return messages.size();
            }
            return 0;
        }
    }
}
