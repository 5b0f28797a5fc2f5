/*
 * Abstract JMS listener that runs a subclass operation for each message and, when it fails,
 * re-sends the message to its own queue with a growing REDELIVERY_COUNT and a broker scheduling
 * delay. Once the attempt limit is reached, it calls the onFinalFail hook and, if a fail queue is
 * set, forwards the message there. init builds the listener container from the injected connection
 * factory, start begins consuming, and stop destroys the container. A message whose body
 * implements IRedeliveryTO can override the attempt limit and the timeout formula set in the
 * constructor.
 */
package ru.prirario.commons.cluster.retry.jms;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

import ru.prirario.commons.cluster.retry.RetryService;

public abstract class RedeliveringMDP implements MessageListener, RetryService {
    private static final Logger logger = LoggerFactory.getLogger(RedeliveringMDP.class);

    /**
     * Message property names used to carry retry state between re-sends.
     */
    private static final String REDELIVERY_COUNT = "REDELIVERY_COUNT";
    private static final String FAIL_CAUSE = "FAIL_CAUSE";
    private static final String INIT_TIMESTAMP = "INIT_TIMESTAMP";

    /**
     * Optional injection, so this can be null unless setJmsTemplate supplies it; both sendObject
     * and the re-sends use it.
     */
    @Autowired(required = false)
    private JmsTemplate jmsTemplate;

    @Autowired(required = false)
    private CachingConnectionFactory jmsConnectionFactory;

    protected final String queueName;
    /**
     * Default attempt limit used when the payload doesn't give one; getMaxAttempts() unboxes it,
     * so it needs a value.
     */
    private final Integer maxAttempts;
    private final RedeliveredTimeoutFormula timeoutFormula;

    private String failQueueName;

    /**
     * Volatile so that isRunning sees start and stop calls made on other threads.
     */
    private volatile boolean started;

    private DefaultMessageListenerContainer listenerContainer;

    //--------------------------------------------------

    public RedeliveringMDP(String queueName, Integer maxAttempts, RedeliveredTimeoutFormula timeoutFormula) {
        this.queueName = queueName;
        this.maxAttempts = maxAttempts;
        this.timeoutFormula = timeoutFormula;
    }

    //--------------------------------------------------
    // Setup
    //--------------------------------------------------

    @PostConstruct
    public void init() {
        // Runs after injection so the connection factory is set; initialize prepares the container
        // but doesn't consume until start.
        listenerContainer = new DefaultMessageListenerContainer();
        listenerContainer.setConnectionFactory(jmsConnectionFactory);
        listenerContainer.setDestinationName(queueName);
        listenerContainer.setMessageListener(this);
        // Between one and five consumers, so onMessage and redeliveredOperation can run
        // concurrently on different messages.
        listenerContainer.setConcurrency("1-5");
        listenerContainer.initialize();
    }

    //--------------------------------------------------
    // Endpoints
    //--------------------------------------------------

    public void sendObject(final Serializable object) {
        // Wraps the object in an ObjectMessage and sends it to this listener's own queue.
        getJmsTemplate().send(getQueueName(), session -> session.createObjectMessage(object));
    }

    @Override
    public void onMessage(Message message) {
        try {
            logger.info("onMessage started");
            redeliveredOperation(message);
        } catch (Exception e) {
            // indexOfType searches the whole cause chain, so a wrapped RetryDeliveryException is
            // also treated as an expected retry and logged briefly.
            int indexOfType = ExceptionUtils.indexOfType(e, RetryDeliveryException.class);
            if (indexOfType != -1) {
                logger.info("Message will be redelivered later: {}", e.getMessage());
                logger.trace("Redelivery exception", e);
            } else {
                logger.error("Failed to process redelivered jms message", e);
            }

            // The exception is swallowed here, so onMessage returns normally and retrying happens
            // only through the re-send, not through the broker's own redelivery.
            attemptRedelivery(message, e);
        }
    }

    private void attemptRedelivery(Message message, Exception cause) {
        try {
            logger.info("attemptRedelivery started");
            Integer redeliveryCount = JmsUtil.getIntegerProperty(message, REDELIVERY_COUNT);

            // Если редайлов не было, то будет null, а нам нужно 0.
            if (null == redeliveryCount)
                redeliveryCount = 0;

            // The first delivery's JMS timestamp is carried forward, because each re-sent copy
            // gets a new timestamp of its own.
            Long initTimestamp = JmsUtil.getLongProperty(message, INIT_TIMESTAMP);
            // если INIT_TIMESTAMP пустой значит это перва попытка и инициализиреуем timestamp
            if (null == initTimestamp)
                initTimestamp = message.getJMSTimestamp();

            // clearProperties also wipes REDELIVERY_COUNT and INIT_TIMESTAMP, which is why both
            // are read before this line and the timestamp is written back right after it.
            message.clearProperties(); // Properties must be cleared to re-send it.
            //фиксируем время поступления первого сообщения в ответ, измеряем суммарное время жизни сообщения по ней
            message.setLongProperty(INIT_TIMESTAMP, initTimestamp);

            // These read the message body, not its properties, so clearing the properties doesn't
            // affect them.
            Integer maxAttempts = getMaxAttempts(message);
            RedeliveredTimeoutFormula timeoutFormula = getRedeliveredTimeoutFormula(message);

            logger.debug("Redelivery try {} of {} attempts", redeliveryCount, maxAttempts);

            // With a limit of 3, failures at counts 0, 1 and 2 re-send with counts 1, 2 and 3, and
            // the failure at count 3 takes the final branch, so the operation runs up to four
            // times.
            if (redeliveryCount < maxAttempts) {
                redeliveryCount++;
                message.setIntProperty(REDELIVERY_COUNT, redeliveryCount);
                // ActiveMQ's delayed-delivery property in milliseconds; with the multiply formula
                // and 1000, the delays are 1000, 2000 and 3000.
                message.setLongProperty("AMQ_SCHEDULED_DELAY", timeoutFormula.getTimeoutValue(redeliveryCount));
                logger.debug("Sending message: {}", message);
                jmsTemplate.convertAndSend(getQueueName(), message);

            } else {
                logger.warn("Finish {} retry operations. Will try to send fail messages if enabled.", maxAttempts);
                String error = errorDescription(cause);
                // The hook runs at the final failure whether or not a fail queue is set.
                onFinalFail(message, cause, error);
                // Если мы сюда попали, значит мы исчерпали все попытки повторной отправки, поэтому
                // сбрасываем сообщение в FAIL очередь, обновив счетчик отправок
                if (null != failQueueName) {
                    // Written again because clearProperties removed it; the fail queue sees the
                    // final count.
                    message.setIntProperty(REDELIVERY_COUNT, redeliveryCount);
                    if (null != error)
                        message.setStringProperty(FAIL_CAUSE, error);
                    jmsTemplate.convertAndSend(failQueueName, message);
                    logger.debug("Sent message {} to FAIL {} queue", message, failQueueName);
                }
            }
        } catch (JMSException e) {
            // Thrown out of the catch block in onMessage, so a JMS failure during the re-send
            // reaches the listener container.
            throw new RuntimeException(e);
        }
    }

    //--------------------------------------------------

    public int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * Any error while reading the body is logged, and the constructor default is used instead.
     */
    protected int getMaxAttempts(Message message) {
        if (message instanceof ObjectMessage) {
            ObjectMessage objectMessage = (ObjectMessage) message;
            try {
                if (null != objectMessage.getObject() && objectMessage.getObject() instanceof IRedeliveryTO) {

                    IRedeliveryTO iRedelivery = (IRedeliveryTO) objectMessage.getObject();
                    if (null != iRedelivery.getMaxAttempts()) {
                        return iRedelivery.getMaxAttempts();
                    }

                }
            } catch (Exception e) {
                logger.error("Error get max attempts: ", e);
            }
        }

        return maxAttempts;
    }

    /**
     * Same fallback rule as getMaxAttempts(Message): the payload's formula if present, otherwise
     * the constructor's.
     */
    protected RedeliveredTimeoutFormula getRedeliveredTimeoutFormula(Message message) {
        if (message instanceof ObjectMessage) {
            ObjectMessage objectMessage = (ObjectMessage) message;
            try {
                if (null != objectMessage.getObject() && objectMessage.getObject() instanceof IRedeliveryTO) {

                    IRedeliveryTO iRedelivery = (IRedeliveryTO) objectMessage.getObject();
                    if (null != iRedelivery.getRedeliveredTimeoutFormula()) {
                        return iRedelivery.getRedeliveredTimeoutFormula();
                    }

                }
            } catch (Exception e) {
                logger.error("Error get redelivery timeout formula: ", e);
            }
        }

        return timeoutFormula;
    }

    public String getFailQueueName() {
        return failQueueName;
    }

    public void setFailQueueName(String failQueueName) {
        this.failQueueName = failQueueName;
    }

    public String getQueueName() {
        return queueName;
    }

    //--------------------------------------------------

    public abstract void redeliveredOperation(Message message) throws Exception;

    protected void onFinalFail(Message message, Exception e, String errorDescription) {
        // Hook for subclasses; does nothing by default.
    }

    /**
     * May return null, and in that case the fail-queue copy gets no FAIL_CAUSE property.
     */
    protected String errorDescription(Exception e) {
        return e.getMessage();
    }

    public JmsTemplate getJmsTemplate() {
        return jmsTemplate;
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    //--------------------------------------------------
    // Lifecycle
    //--------------------------------------------------

    public void start() {
        listenerContainer.start();
        started = true;
    }

    @Override
    public void stop() {
        // Destroying the container shuts down its consumers rather than pausing them.
        listenerContainer.destroy();
        started = false;
    }

    public boolean isRunning() {
        return started;
    }
}
