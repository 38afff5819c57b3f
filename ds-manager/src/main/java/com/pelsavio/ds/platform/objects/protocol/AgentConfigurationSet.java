package com.pelsavio.ds.platform.objects.protocol;

import com.dranotix.commoncore.general.beanwriter.XMLIntrospector;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A module's part of the agent configuration: attributes, elements and lists at the top, the
 * module's features (on or off), and its log configuration.
 */
public class AgentConfigurationSet {
    private final ConfigurationSet topLevelSet = new ConfigurationSet();
    private final ConfigurationSet feature = new ConfigurationSet();
    private ConfigurationSet logConfiguration;

    public ConfigurationSet getTopLevelSet() {
        return topLevelSet;
    }

    /**
     * @return the set the module's feature elements go into
     */
    public ConfigurationSet getFeature() {
        return feature;
    }

    public ConfigurationSet getLogConfiguration() {
        return logConfiguration;
    }

    public void setLogConfiguration(ConfigurationSet logConfiguration) {
        this.logConfiguration = logConfiguration;
    }

    public void addAttribute(String name, Object value) {
        topLevelSet.addAttribute(name, value);
    }

    public void addElement(ConfigurationElement element) {
        topLevelSet.elements.add(element);
    }

    /**
     * Adds the objects to the top-level list of their class, which is made when there is none.
     */
    public void extendInnerList(Class<?> type, Collection<?> objects) {
        for (ConfigurationInnerList l : topLevelSet.innerLists) {
            if (type.equals(l.getType())) {
                @SuppressWarnings("unchecked")
                Collection<Object> existing = (Collection<Object>) l.getObjects();
                existing.addAll(objects);
                return;
            }
        }
        topLevelSet.innerLists.add(new ConfigurationInnerList(type, new ArrayList<Object>(objects)));
    }

    /**
     * Writes the top-level content into the current element, followed by the Features and
     * LogConfiguration elements when they have content.
     */
    public void writeContent(XMLWriter xmlWriter, XMLIntrospector introspector) throws IOException {
        topLevelSet.writeContent(xmlWriter, introspector);
        if (!feature.isEmpty()) {
            feature.write(xmlWriter, introspector, "Features");
        }
        if (logConfiguration != null && !logConfiguration.isEmpty()) {
            logConfiguration.write(xmlWriter, introspector, "LogConfiguration");
        }
    }
}
