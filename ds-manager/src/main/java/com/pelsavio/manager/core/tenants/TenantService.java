package com.pelsavio.manager.core.tenants;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The named values kept per tenant ({@link TenantProperty}). Names are looked up by pattern: an
 * exact name, or a prefix followed by "*" ("events.*").
 */
public class TenantService {

    /**
     * The tenant's properties whose names match the pattern, by name.
     */
    public Map<String, String> getTenantProperties(Integer tenantID, String namePattern, IT0Session t0Session) throws SQLException {
        Map<String, String> properties = new LinkedHashMap<>();
        for (TenantProperty property : select(tenantID, namePattern, t0Session)) {
            properties.put(property.getName(), property.getValue());
        }
        return properties;
    }

    /**
     * Sets one property of the tenant; a null value removes it.
     */
    public void setTenantProperty(Integer tenantID, String name, String value, IT0Session t0Session) throws SQLException {
        List<TenantProperty> existing = select(tenantID, name, t0Session);
        if (value == null) {
            deleteTenantProperties(tenantID, name, t0Session);
        } else if (existing.isEmpty()) {
            TenantProperty property = new TenantProperty();
            property.setTenantID(tenantID);
            property.setName(name);
            property.setValue(value);
            TenantPropertyPeer.doInsert(property, t0Session);
        } else {
            TenantProperty property = existing.get(0);
            property.setValue(value);
            TenantPropertyPeer.doUpdate(property, t0Session);
        }
    }

    /**
     * Removes the tenant's properties whose names match the pattern.
     */
    public void deleteTenantProperties(Integer tenantID, String namePattern, IT0Session t0Session) throws SQLException {
        TenantPropertyPeer.doDelete(where(tenantID, namePattern), t0Session);
    }

    /**
     * How many tenants have a property with this name and value, counting at most maxCount.
     */
    public int countTenantsWithProperty(String name, String value, int maxCount, IT0Session t0Session) throws SQLException {
        Criteria criteria = new Criteria(new Where(TenantProperty.NAME, Where.EQUAL, Types.Type.VARCHAR, name));
        criteria.and(new Where(TenantProperty.VALUE, Where.EQUAL, Types.Type.VARCHAR, value));
        return (int) TenantPropertyPeer.doSelect(criteria, t0Session).stream()
                .map(TenantProperty::getTenantID).distinct().limit(maxCount).count();
    }

    private List<TenantProperty> select(Integer tenantID, String namePattern, IT0Session t0Session) throws SQLException {
        return TenantPropertyPeer.doSelect(new Criteria(where(tenantID, namePattern)), t0Session);
    }

    private static Where where(Integer tenantID, String namePattern) {
        Where tenant = new Where(TenantProperty.TENANTID, Where.EQUAL, Types.Type.INTEGER, tenantID);
        Where name;
        if (namePattern.endsWith("*")) {
            String prefix = namePattern.substring(0, namePattern.length() - 1).replace("\\", "\\\\")
                    .replace("%", "\\%").replace("_", "\\_");
            name = new Where(TenantProperty.NAME, Where.LIKE, Types.Type.VARCHAR, prefix + "%");
        } else {
            name = new Where(TenantProperty.NAME, Where.EQUAL, Types.Type.VARCHAR, namePattern);
        }
        return new Where(tenant, Where.AND, name);
    }
}
