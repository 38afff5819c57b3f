package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's answer to an inventory fetch: the items of this page and the HTTP status, 200 when
 * the scan has no more items and 206 when more are waiting.
 */
public class FetchInventoryResponse extends Response {

    private List<InventoryItem> inventoryItems = new ArrayList<InventoryItem>();

    private int responseCode;

    public List<InventoryItem> getInventoryItems() {
        return inventoryItems;
    }

    public void setInventoryItems(List<InventoryItem> inventoryItems) {
        this.inventoryItems = inventoryItems;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
