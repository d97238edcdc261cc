/*
 * Serializable, detached copy of a JMS text message that keeps only the message ID, correlation
 * ID, priority, timestamp, text body and String-valued properties, all in public fields. The
 * static makeActiveMQTextMessage methods build one from any provider Message through makeMessage,
 * which is how JmsTriggerImpl keeps received messages usable after its session closes. Header
 * values the copy does not keep are answered with fixed values, and typed property access and most
 * header setters throw UnsupportedOperationException. clone, equals and hashCode all work over the
 * same six kept fields.
 */
package prisato;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class TextMessageImpl implements TextMessage, Serializable, Cloneable {

    public String messageId;

    public int priority;

    public String correlationId;

    public String text;

    public long timestamp;

    /**
     * Holds only String values; the constructor replaces null with an empty map.
     */
    public Map<String, String> properties = null;

    /**
     * clearBody and the ID setters run before the map is created, and the new message starts with
     * empty text and empty IDs rather than nulls.
     */
    public TextMessageImpl() {
        try {
            clearBody();
            setJMSCorrelationID("");
            setJMSMessageID("");
        } catch (JMSException e) {
            e.printStackTrace();
        }

        properties = new HashMap<>();
    }

    public String getText() throws JMSException {
        return text;
    }

    public void setText(String s) throws JMSException {
        text = s;
    }

    public void acknowledge() throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void clearBody() throws JMSException {
        text = "";
    }

    public void clearProperties() throws JMSException {
        if (properties != null) {
            properties.clear();
        }
    }

    /**
     * Every typed getter and setter throws; only the String and Object property methods reach the
     * map.
     */
    public boolean getBooleanProperty(String s) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public byte getByteProperty(String s) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public double getDoubleProperty(String s) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public float getFloatProperty(String s) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public int getIntProperty(String s) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public String getJMSCorrelationID() throws JMSException {
        return correlationId;
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        // Null when the source message had no correlation ID.
        return correlationId == null ? null : correlationId.getBytes();
    }

    public int getJMSDeliveryMode() throws JMSException {
        // Always reports the persistent delivery mode, whatever the source message used.
        return DeliveryMode.PERSISTENT;
    }

    /**
     * No destination, reply-to or redelivery flag is kept; expiration 0 is the JMS value for a
     * message that never expires.
     */
    public Destination getJMSDestination() throws JMSException {
        return null;
    }

    public long getJMSExpiration() throws JMSException {
        return 0;
    }

    public String getJMSMessageID() throws JMSException {
        return messageId;
    }

    public int getJMSPriority() throws JMSException {
        return priority;
    }

    public boolean getJMSRedelivered() throws JMSException {
        return false;
    }

    public Destination getJMSReplyTo() throws JMSException {
        return null;
    }

    public long getJMSTimestamp() throws JMSException {
        return timestamp;
    }

    /**
     * Reports the simple interface name "TextMessage" whatever the source message's type was.
     */
    public String getJMSType() throws JMSException {
        return TextMessage.class.getSimpleName();
    }

    public long getLongProperty(String s) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public Object getObjectProperty(String name) throws JMSException {
        if (properties != null) {
            return properties.get(name);
        }
        return null;
    }

    /**
     * The enumeration walks the live key set, so adding or removing a property while enumerating
     * makes HashMap's iterator throw ConcurrentModificationException; null is returned only when
     * the map field is null.
     */
    public Enumeration<String> getPropertyNames() throws JMSException {
        if (properties != null) {
            return new Enumeration<String>() {

                private Iterator<String> iterator = properties.keySet().iterator();

                @Override
                public boolean hasMoreElements() {
                    return iterator.hasNext();
                }

                @Override
                public String nextElement() {
                    return iterator.next();
                }
            };
        }
        return null;
    }

    public short getShortProperty(String s) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public String getStringProperty(String name) throws JMSException {
        // A missing name yields null, as HashMap.get does.
        return properties.get(name);
    }

    public boolean propertyExists(String s) throws JMSException {
        return properties.containsKey(s);
    }

    public void setBooleanProperty(String s, boolean b) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setByteProperty(String s, byte b) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setDoubleProperty(String s, double v) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setFloatProperty(String s, float v) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setIntProperty(String s, int i) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setJMSCorrelationID(String s) throws JMSException {
        correlationId = s;
    }

    /**
     * Decodes with the platform default charset, the same one getJMSCorrelationIDAsBytes encodes
     * with, so a round trip returns the same string for characters that charset can encode.
     */
    public void setJMSCorrelationIDAsBytes(byte[] bytes) throws JMSException {
        correlationId = new String(bytes);
    }

    public void setJMSDeliveryMode(int i) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setJMSDestination(Destination destination) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setJMSExpiration(long l) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setJMSMessageID(String s) throws JMSException {
        messageId = s;
    }

    public void setJMSPriority(int i) throws JMSException {
        priority = i;
    }

    public void setJMSRedelivered(boolean b) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setJMSReplyTo(Destination destination) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setJMSTimestamp(long l) throws JMSException {
        timestamp = l;
    }

    public void setJMSType(String s) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setLongProperty(String s, long l) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    /**
     * Accepts only String values, the one type the map holds; any other value, including null,
     * throws.
     */
    public void setObjectProperty(String name, Object value) throws JMSException {
        if (value instanceof String) {
            properties.put(name, (String) value);
        } else {
            throw new UnsupportedOperationException("Not supported!");
        }
    }

    public void setShortProperty(String s, short i) throws JMSException {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setStringProperty(String name, String value) throws JMSException {
        properties.put(name, value);
    }

    /**
     * Chosen at compile time when the argument's static type is TextMessage, as in clone, and
     * reads the body directly.
     */
    public static TextMessage makeActiveMQTextMessage(final TextMessage message) throws JMSException {

        return makeMessage(message, message.getText());
    }

    /**
     * Used for any other static type: a TextMessage's body is copied, and every other kind gets an
     * empty body but keeps its IDs, priority, timestamp and properties.
     */
    public static Message makeActiveMQTextMessage(final Message message) throws JMSException {

        String body = "";
        if (message instanceof TextMessage) {
            body = ((TextMessage) message).getText();
        }

        return makeMessage(message, body);
    }

    /**
     * Copies the header fields this class keeps, then every property whose getStringProperty value
     * is non-null; a property whose string value is null is skipped and its name printed to
     * standard output.
     */
    private static TextMessage makeMessage(Message message, String body) throws JMSException {
        TextMessageImpl _msg = new TextMessageImpl();
        _msg.setJMSMessageID(message.getJMSMessageID());// make sure that message id is set for future goodies
        _msg.setJMSCorrelationID(message.getJMSCorrelationID());
        _msg.setText(body);
        _msg.setJMSPriority(message.getJMSPriority());
        _msg.setJMSTimestamp(message.getJMSTimestamp());

        Enumeration _keys = message.getPropertyNames();
        while (_keys.hasMoreElements()) {
            String _key = (String) _keys.nextElement();
            String _val = message.getStringProperty(_key);

            if (_val != null) {
                _msg.setStringProperty(_key, _val);
            } else {
                System.out.println("Skipping non-String Property '" + _key + "'.");
            }
        }

        return _msg;
    }

    /**
     * Builds a new instance through makeMessage, so the copy gets its own properties map while the
     * strings are shared; a JMSException while reading becomes CloneNotSupportedException.
     */
    public Object clone() throws CloneNotSupportedException {

        try {
            return makeActiveMQTextMessage(this);
        } catch (JMSException e) {
            throw new CloneNotSupportedException("Clone failed, root cause is " + e.getMessage());
        }
    }

    /**
     * Equality needs the same concrete class and equal values in all six kept fields, with null
     * matching only null.
     */
    public boolean equals(Object o) {

        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        final TextMessageImpl that = (TextMessageImpl) o;

        if (priority != that.priority) return false;
        if (timestamp != that.timestamp) return false;
        if (correlationId != null ? !correlationId.equals(that.correlationId) : that.correlationId != null)
            return false;
        if (messageId != null ? !messageId.equals(that.messageId) : that.messageId != null) return false;
        if (properties != null ? !properties.equals(that.properties) : that.properties != null) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;

        return true;
    }

    /**
     * A 31-multiplier hash over the same fields as equals. The long timestamp is folded by XOR of
     * its two halves: for a high half of 1 and a low half of 5, the int cast keeps 1 ^ 5 = 4.
     */
    public int hashCode() {
        int result;
        result = (messageId != null ? messageId.hashCode() : 0);
        result = 31 * result + priority;
        result = 31 * result + (correlationId != null ? correlationId.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (properties != null ? properties.hashCode() : 0);

        return result;
    }
}
