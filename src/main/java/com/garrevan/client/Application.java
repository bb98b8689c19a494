package com.garrevan.client;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;

public class Application {
    // Arguments: OPC UA endpoint URL, device node prefix, RabbitMQ host, exchange, routing key.
    public static void main(String[] args) throws Exception {
        // Connects and blocks until done, so a failed connection ends main before any RabbitMQ
        // connection is made.
        DataClient dataClient = new DataClient(args[0], args[1]);
        RabbitTemplate rabbitTemplate = new RabbitTemplate(new CachingConnectionFactory(args[2]));
        // Bodies go out as JSON; the test compares each body with a JSON object string.
        rabbitTemplate.setMessageConverter(new Jackson2JsonMessageConverter());
        SubscriptionListener listener = new SubscriptionListener(dataClient, rabbitTemplate, args[3], args[4]);
        dataClient.getClient().getSubscriptionManager().addSubscriptionListener(listener);
        // The listener makes the first subscription too; this thread then keeps the program running.
        listener.onSubscriptionTransferFailed(null, null);
        Thread.sleep(Long.MAX_VALUE);
    }
}
