/*
 * Static readers for JMS message properties that return null when the property is absent. The
 * primitive JMS getters can't express absence, so callers can treat null as "never set".
 */
package ru.prirario.commons.cluster.retry.jms;

import javax.jms.JMSException;
import javax.jms.Message;

public class JmsUtil {

    public static Integer getIntegerProperty(Message message, String property) throws JMSException {
        return message.propertyExists(property) ? message.getIntProperty(property) : null;
    }

    public static Long getLongProperty(Message message, String property) throws JMSException {
        return message.propertyExists(property) ? message.getLongProperty(property) : null;
    }

    public static String getProperty(Message message, String property) throws JMSException {
        return message.propertyExists(property) ? message.getStringProperty(property) : null;
    }
}
