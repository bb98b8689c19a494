/*
 * Holds one OPC UA client, connected when constructed, together with the device node prefix it was
 * given.
 */
package com.garrevan.client;

import java.util.concurrent.ExecutionException;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.UaException;

public class DataClient {
    private final OpcUaClient client;
    private final String deviceNodePrefix;

    public DataClient(String url, String deviceNodePrefix) throws UaException, InterruptedException, ExecutionException {
        this.client = OpcUaClient.create(url);
        this.deviceNodePrefix = deviceNodePrefix;
        // get() blocks until the connection is made, so a failed connect throws ExecutionException
        // from the constructor.
        client.connect().get();
    }

    public OpcUaClient getClient() {
        return client;
    }

    public String getDeviceNodePrefix() {
        return deviceNodePrefix;
    }
}
