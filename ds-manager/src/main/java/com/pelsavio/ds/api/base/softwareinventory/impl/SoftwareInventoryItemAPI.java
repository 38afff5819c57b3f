/*
 * Serves the list, search and describe calls for the items of one software inventory. It reads
 * rows through AppControlInventoryItemPeer and converts each row into an InventoryItem. The
 * constructor maps filter names to columns for the inherited filtering, and listing is a search
 * with no filter. Each call reads the UserContext from a request attribute, holds one connection
 * only while reading, and converts rows after the connection closes.
 */
package com.pelsavio.ds.api.base.softwareinventory.impl;

import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.softwareinventory.contract.ISoftwareInventoryItemAPI;
import com.pelsavio.ds.api.base.softwareinventory.objects.InventoryItem;
import com.pelsavio.ds.api.base.softwareinventory.objects.InventoryItems;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryItem;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryItemPeer;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SoftwareInventoryItemAPI extends API<Long> implements ISoftwareInventoryItemAPI {

    public SoftwareInventoryItemAPI() {
        super(AppControlInventoryItem.getSchemaTableStatic());
        // Registers each filterable name with its database column, and each name is spelled like
        // the matching InventoryItem property; all but size are string columns.
        addStringSearchColumn("vendorName", AppControlInventoryItem.VENDORNAME.getName());
        addStringSearchColumn("productName", AppControlInventoryItem.PRODUCTNAME.getName());
        addStringSearchColumn("productVersion", AppControlInventoryItem.PRODUCTVERSION.getName());
        addStringSearchColumn("fileVersion", AppControlInventoryItem.FILEVERSION.getName());
        addStringSearchColumn("fileDescription", AppControlInventoryItem.FILEDESCRIPTION.getName());
        addStringSearchColumn("category", AppControlInventoryItem.CATEGORY.getName());
        addStringSearchColumn("sha256", AppControlInventoryItem.SHA256.getName());
        addStringSearchColumn("sha1", AppControlInventoryItem.SHA1.getName());
        addStringSearchColumn("md5", AppControlInventoryItem.MD5.getName());
        addStringSearchColumn("fileName", AppControlInventoryItem.FILENAME.getName());
        addStringSearchColumn("path", AppControlInventoryItem.PATH.getName());
        addNumericSearchColumn("size", AppControlInventoryItem.SIZE.getName());
    }

    @Override
    public InventoryItems listSoftwareInventoryItems(HttpServletRequest request, Long softwareInventoryID) throws Exception {
        // Passing null sends listing through the search path, so the inventory restriction and the
        // count attributes apply the same way.
        return searchSoftwareInventoryItems(request, softwareInventoryID, null);
    }

    @Override
    public InventoryItems searchSoftwareInventoryItems(HttpServletRequest request, Long softwareInventoryID,
            SearchFilter searchFilter) throws Exception {

        // If the attribute is absent, the cast yields null and beginConnection throws a
        // NullPointerException.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        List<AppControlInventoryItem> inventoryItems = new ArrayList<>();
        // The try-with-resources block closes the connection even when the select or the
        // post-filtering throws.
        try (TNConnection connection = context.beginConnection()) {
            // pull items
            Criteria criteria = getFilteredCriteria(searchFilter, context).and(
                    AppControlInventoryItem.INVENTORYMETADATAID.eq(softwareInventoryID));
            // The select uses the filter criteria ANDed with the inventory ID, so only rows of the
            // requested inventory come back.
            inventoryItems.addAll(AppControlInventoryItemPeer.doSelect(criteria, connection));
            // This count is taken before post-processing, so it can differ from ResponseItemCount:
            // if filterPostProcess keeps 25 of 40 rows, this is 40 and that is 25.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", inventoryItems.size());
            // filter items
            filterPostProcess(searchFilter, (List) inventoryItems);
        }

        // Whatever filterPostProcess leaves in the list is converted in order, one entry per row.
        InventoryItems responseList = new InventoryItems();
        for (AppControlInventoryItem inventoryItem : inventoryItems) {
            responseList.add(convert(inventoryItem));
        }
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    @Override
    public InventoryItem describeSoftwareInventoryItem(HttpServletRequest request, Long softwareInventoryID,
            Long inventoryItemID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        AppControlInventoryItem inventoryItem;
        try (TNConnection connection = context.beginConnection()) {
            // The primary key alone finds the item, and the check below ties it to the requested
            // inventory.
            inventoryItem = AppControlInventoryItemPeer.retrieveByPK(inventoryItemID, connection);
            // An item that belongs to another inventory is reported as not found. A null
            // softwareInventoryID equals nothing, so it also ends here.
            if (!inventoryItem.getInventoryMetadataID().equals(softwareInventoryID)) {
                throw new NotFoundException();
            }
        }
        return convert(inventoryItem);
    }

    /**
     * Sets all thirteen InventoryItem fields through the chaining with-methods; the row's
     * inventory metadata ID is not carried over.
     */
    private InventoryItem convert(AppControlInventoryItem inventoryItem) {
        return new InventoryItem()
                .withCategory(inventoryItem.getCategory())
                .withFileDescription(inventoryItem.getFileDescription())
                .withFileName(inventoryItem.getFileName())
                .withFileVersion(inventoryItem.getFileVersion())
                .withInventoryItemID(inventoryItem.getInventoryItemID())
                .withMD5(inventoryItem.getMd5())
                .withPath(inventoryItem.getPath())
                .withProductName(inventoryItem.getProductName())
                .withProductVersion(inventoryItem.getProductVersion())
                .withSHA1(inventoryItem.getSha1())
                .withSHA256(inventoryItem.getSha256())
                .withSize(inventoryItem.getSize())
                .withVendorName(inventoryItem.getVendorName());
    }

}
