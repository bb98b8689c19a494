package com.garrevan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

class ApplicationTest {
    private static final String PREFIX = "Project.141A016M01.Data";

    @Test
    void forwardsValuesAndSubscribesAgainAfterTheServerRestarts() throws Exception {
        CachingConnectionFactory factory = new CachingConnectionFactory("localhost");
        RabbitAdmin admin = new RabbitAdmin(factory);
        // Exclusive but not auto-deleted: each receive below starts and cancels a consumer.
        String queue = admin.declareQueue(new Queue("ApplicationTest", false, true, false));
        // Binds with routing key test.device, the same key passed to Application, so each message
        // it publishes to amq.topic lands in this queue.
        admin.declareBinding(new Binding(queue, Binding.DestinationType.QUEUE, "amq.topic", "test.device", null));
        RabbitTemplate rabbitTemplate = new RabbitTemplate(factory);
        Process device = startDevice("Temp=21.5", "Run=true", "@ItemUpdatedTime=now");
        Thread application = new Thread(() -> {
            try {
                Application.main(new String[]{"opc.tcp://localhost:48400", PREFIX, "localhost", "amq.topic", "test.device"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon, the thread's endless sleep in main cannot keep the JVM alive after the test
        // ends.
        application.setDaemon(true);
        application.start();
        // Only Temp and Run are expected from the first device, with true forwarded as "1".
        assertEquals(Set.of(message("Temp", "21.5"), message("Run", "1")), receive(rabbitTemplate, queue, 2));

        device.destroy();
        // Waiting for exit frees port 48400 before the second device binds it under the same
        // prefix.
        device.waitFor();
        device = startDevice("Temp=18.5", "Run=false", "Speed=");
        // The item with no value is expected as the text "null", and false as "0".
        assertEquals(Set.of(message("Temp", "18.5"), message("Run", "0"), message("Speed", "null")), receive(rabbitTemplate, queue, 3));
        // The listener hands Milo's thread back once it has subscribed again.
        assertTrue(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("onSubscriptionTransferFailed")));
        device.destroy();
    }

    private static Process startDevice(String... items) throws Exception {
        // Runs the same java binary and classpath as the test, so device.DeviceServer is found;
        // the port and PREFIX come before the items.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "device.DeviceServer", "48400", PREFIX));
        command.addAll(List.of(items));
        Process device = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The stand-in prints its first line once it serves all its items.
        new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
        return device;
    }

    private static String message(String name, String value) {
        // Builds the exact JSON text, with the item field before deviceNodePrefix; any other key
        // order or spacing fails the string comparison.
        return "{\"" + name + "\":\"" + value + "\",\"deviceNodePrefix\":\"" + PREFIX + "\"}";
    }

    private static Set<String> receive(RabbitTemplate rabbitTemplate, String queue, int count) {
        Set<String> messages = new HashSet<>();
        for (int i = 0; i < count; i++) {
            // Each receive waits up to 60 seconds, and RabbitTemplate returns null on timeout, so
            // a missing message ends in a NullPointerException; a repeated message is kept only
            // once in the set.
            messages.add(new String(rabbitTemplate.receive(queue, 60000).getBody()));
        }
        return messages;
    }
}
