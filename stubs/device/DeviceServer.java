// Stand-in for the device's OPC UA server, for tests and tries: it serves, in namespace 1, a folder
// whose identifier is the device prefix, holding one variable PREFIX.Name per item "Name=value".
// Each line "Name=value" on standard input sets that item, or adds it; "Name=" gives it no value.
package device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;

public class DeviceServer extends ManagedNamespaceWithLifecycle {
    private final SubscriptionModel subscriptionModel;
    private final Map<String, UaVariableNode> items = new HashMap<>();
    private final String prefix;
    private final UaFolderNode folder;

    public DeviceServer(OpcUaServer server, String prefix) {
        super(server, server.getConfig().getApplicationUri());
        this.prefix = prefix;
        subscriptionModel = new SubscriptionModel(server, this);
        getLifecycleManager().addLifecycle(subscriptionModel);
        folder = new UaFolderNode(getNodeContext(), newNodeId(prefix), newQualifiedName(prefix), LocalizedText.english(prefix));
        getNodeManager().addNode(folder);
    }

    // Sets the item "Name=value", adding its variable when it is new.
    public void set(String item) {
        String name = item.substring(0, item.indexOf('='));
        String text = item.substring(item.indexOf('=') + 1);
        Object value = text.isEmpty() ? null : text;
        if (text.equals("true") || text.equals("false")) {
            value = Boolean.valueOf(text);
        } else {
            try {
                value = Double.valueOf(text);
            } catch (NumberFormatException e) {
                // not a number: stays text
            }
        }
        UaVariableNode node = items.get(name);
        if (node == null) {
            String id = prefix + "." + name;
            node = UaVariableNode.builder(getNodeContext()).setNodeId(newNodeId(id))
                    .setBrowseName(newQualifiedName(name)).setDisplayName(LocalizedText.english(name)).build();
            getNodeManager().addNode(node);
            folder.addOrganizes(node);
            items.put(name, node);
        }
        node.setValue(new DataValue(new Variant(value)));
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }

    // Arguments: port, device prefix, then the items as "Name=value".
    public static void main(String[] args) throws Exception {
        OpcUaServer server = new OpcUaServer(OpcUaServerConfig.builder()
                .setApplicationUri("urn:device").setProductUri("urn:device")
                .setEndpoints(Set.of(EndpointConfiguration.newBuilder().setBindPort(Integer.parseInt(args[0]))
                        .addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS).build()))
                .build());
        DeviceServer device = new DeviceServer(server, args[1]);
        device.startup();
        server.startup().get();
        for (int i = 2; i < args.length; i++) {
            device.set(args[i]);
        }
        System.out.println("Serving opc.tcp://localhost:" + args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            device.set(line);
        }
    }
}
