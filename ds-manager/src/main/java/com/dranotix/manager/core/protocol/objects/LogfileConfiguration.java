package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * How the agent keeps one of its logs: the size of a log file, how many files it keeps, and how it caches
 * repeated entries (times in milliseconds).
 */
public class LogfileConfiguration extends ProtocolObject {

    private int size;
    private int keep;
    private int ignoreIpsId;
    private int cacheSize;
    private int cacheLifetime;
    private int cacheStaletime;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getKeep() {
        return keep;
    }

    public void setKeep(int keep) {
        this.keep = keep;
    }

    /**
     * The id of an IP list whose addresses are not logged; 0 for none.
     */
    public int getIgnoreIpsId() {
        return ignoreIpsId;
    }

    public void setIgnoreIpsId(int ignoreIpsId) {
        this.ignoreIpsId = ignoreIpsId;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public int getCacheLifetime() {
        return cacheLifetime;
    }

    public void setCacheLifetime(int cacheLifetime) {
        this.cacheLifetime = cacheLifetime;
    }

    public int getCacheStaletime() {
        return cacheStaletime;
    }

    public void setCacheStaletime(int cacheStaletime) {
        this.cacheStaletime = cacheStaletime;
    }

    public void writeBean(XMLWriter xmlWriter) {
        xmlWriter.writeStartElement("LogfileConfiguration");
        xmlWriter.writeAttributeString("size", String.valueOf(size));
        xmlWriter.writeAttributeString("keep", String.valueOf(keep));
        xmlWriter.writeAttributeString("ignoreIpsId", String.valueOf(ignoreIpsId));
        xmlWriter.writeAttributeString("cacheSize", String.valueOf(cacheSize));
        xmlWriter.writeAttributeString("cacheLifetime", String.valueOf(cacheLifetime));
        xmlWriter.writeAttributeString("cacheStaletime", String.valueOf(cacheStaletime));
        xmlWriter.writeEndElement();
    }
}
