/*
 * Maps the sort column names that the REST API accepts to the database columns they stand for.
 * Mappings are filled through put and read through convertToDatabaseColumn. An unknown name is
 * rejected with a localized bad-request error that lists every accepted API name, so callers need
 * not check sort input themselves.
 */
package com.pelsavio.ds.platform.rest;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortBys
{
    /**
     * Keys are API names and values are database names; a second put for the same API name
     * replaces the earlier mapping.
     */
    private Map<String, String> map = new HashMap<String,String>();
    
    public void put (String apiColumn, String databaseColumn)
    {
        map.put(apiColumn, databaseColumn);
    }
    
    public String convertToDatabaseColumn(UserContext context, String apiColumn)
    {
        // Uses containsKey rather than a null result from get, so an API name explicitly mapped to
        // null returns null instead of being rejected.
        if (map.containsKey(apiColumn))
        {
            return map.get(apiColumn);
        }
        else
        {
            ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);

            throw new javax.ws.rs.BadRequestException(rm.format("error.restAPI.invalidArguments.validArgumentList", new Object[]{getValidColumns()}));
        }
    }
    
    /**
     * Builds the list shown in the error message. A null key, which HashMap allows, is left out,
     * and the order follows HashMap iteration, so it is not fixed.
     */
    private List<String> getValidColumns()
    {
        List<String> validColumns = new ArrayList<String> ();
        
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            if (entry.getKey() != null)
            {
                validColumns.add(entry.getKey());
            }
        }
        
        return validColumns;
    }
}
