/*
 * Reacts to lifecycle events of a Milo OPC UA subscription. Most events are only logged, and a
 * watchdog timeout asks for publishing again. A failed transfer rebuilds monitoring: a new
 * subscription is created, the children of the device node are browsed, and each child's Value is
 * monitored. Each value change is flattened into a one-key JSON message and sent through RabbitMQ.
 * Every handler reaches the OPC UA client through dataClient, so it must hold a live connection
 * when events arrive.
 */
package com.garrevan.client;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscriptionManager;
import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class SubscriptionListener implements UaSubscriptionManager.SubscriptionListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final DataClient dataClient;
    private final RabbitTemplate rabbitTemplate;
    /**
     * Together with routeKey, this fixes the destination of every message this listener sends.
     */
    private final String exchangeName;
    private final String routeKey;

    public SubscriptionListener(DataClient dataClient, RabbitTemplate rabbitTemplate, String exchangeName, String routeKey) {
        this.dataClient = dataClient;
        this.rabbitTemplate = rabbitTemplate;
        this.exchangeName = exchangeName;
        this.routeKey = routeKey;
    }

    @Override
    public void onKeepAlive(UaSubscription subscription, DateTime publishTime) {
    }

    @Override
    public void onStatusChanged(UaSubscription subscription, StatusCode status) {
        logger.info("onStatusChanged:{}", status);
    }

    /**
     * Only the message is logged; no recovery is attempted here.
     */
    @Override
    public void onPublishFailure(UaException exception) {
        logger.error(exception.getMessage());
    }

    @Override
    public void onNotificationDataLost(UaSubscription subscription) {
        logger.info("onNotificationDataLost");
    }

    @Override
    public void onSubscriptionWatchdogTimerElapsed(UaSubscription subscription) {
        // Milo sends no more publish requests after Bad_NoSubscription, which can leave the new
        // subscription made after a restart without any: ask for them again.
        dataClient.getClient().getSubscriptionManager().startPublishing();
    }

    @Override
    public void onSubscriptionTransferFailed(UaSubscription subscription, StatusCode statusCode) {
        logger.info("恢复连接");
        try {
            // The parameter is reassigned, so the rest of the method works on the new subscription
            // with a requested publishing interval of 1000 ms. A failure here escapes the callback
            // as a RuntimeException.
            subscription = dataClient.getClient().getSubscriptionManager().createSubscription(1000.0).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
        // The device prefix is used as a string identifier in namespace 1.
        NodeId nodeId = new NodeId(1, dataClient.getDeviceNodePrefix());
        List<MonitoredItemCreateRequest> requests = new ArrayList<>();
        List<? extends UaNode> nodes = null;
        try {
            nodes = dataClient.getClient().getAddressSpace().browseNodes(nodeId);
        } catch (UaException e) {
            throw new RuntimeException(e);
        }
        // The handle is taken before the skip check, so a skipped node still uses one: if the
        // third node is skipped, the handles become 1, 2, 4.
        AtomicInteger clientHandle = new AtomicInteger(1);
        for (UaNode node : nodes) {
            //自定义参数
            MonitoringParameters parameters = new MonitoringParameters(
                    Unsigned.uint(clientHandle.getAndIncrement()),
                    10.0,                               // samplingInterval
                    null,                               // filter, null = use the default
                    Unsigned.uint(10),                  // queueSize
                    true                                // discardOldest
            );
            if (node.getNodeId().getIdentifier().toString().equals("Project.141A016M01.Data.@ItemUpdatedTime")) {
                continue;
            }
            // The identifier is rewrapped as a string NodeId in namespace 1, whatever namespace
            // the browsed node had.
            ReadValueId readValueId = new ReadValueId(new NodeId(1, node.getNodeId().getIdentifier().toString()), AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE);
            MonitoredItemCreateRequest request = new MonitoredItemCreateRequest(readValueId, MonitoringMode.Reporting, parameters);
            requests.add(request);
        }
        try {
            // The callback attaches a value consumer to each created item, and get() blocks until
            // the server answers.
            subscription.createMonitoredItems(
                    TimestampsToReturn.Both,
                    requests, (item, id) -> item.setValueConsumer((item1, value) -> {
                        // A null value becomes the string "null".
                        String itemValue = String.valueOf(value.getValue().getValue());
                        String itemName = item1.getReadValueId().getNodeId().getIdentifier().toString();
                        // Keeps the text after the last dot, so "A.B.Temp" becomes "Temp"; a name
                        // with no dot is kept whole, because lastIndexOf returns -1.
                        itemName = itemName.substring(itemName.lastIndexOf(".") + 1);
                        if (itemValue.equals("true")) {
                            itemValue = "1";
                        } else if (itemValue.equals("false")) {
                            itemValue = "0";
                        }
                        // This check matches that last segment under any prefix, not only the
                        // exact node skipped during setup.
                        if (itemName.equals("@ItemUpdatedTime")) {
                            return;
                        }
                        // The message looks like {"Temp":"21.5","deviceNodePrefix":<prefix>};
                        // boolean values arrive as "1" or "0".
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(itemName, itemValue);
                        jsonObject.put("deviceNodePrefix", dataClient.getDeviceNodePrefix());
                        rabbitTemplate.convertAndSend(exchangeName, routeKey, jsonObject);
                    })).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
}
