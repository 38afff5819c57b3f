package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * A file the agent should fetch from its update sources and apply, named with its hash so the agent can
 * check what it got: {@code <PackageItem filename="..." hash="..." hashalg="SHA256" size="..." is="ruleset"/>}.
 */
public class PackageItem extends ProtocolObject {

    private String filename;
    private String hash;
    private String hashalg;
    private int size;
    private String is;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHashalg() {
        return hashalg;
    }

    public void setHashalg(String hashalg) {
        this.hashalg = hashalg;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * What the file is, such as "ruleset".
     */
    public String getIs() {
        return is;
    }

    public void setIs(String is) {
        this.is = is;
    }

    protected String getElementName() {
        return "PackageItem";
    }

    public void writeBean(XMLWriter xmlWriter) {
        xmlWriter.writeStartElement(getElementName());
        xmlWriter.writeAttributeString("filename", filename);
        xmlWriter.writeAttributeString("hash", hash);
        xmlWriter.writeAttributeString("hashalg", hashalg);
        xmlWriter.writeAttributeString("size", String.valueOf(size));
        if (is != null) {
            xmlWriter.writeAttributeString("is", is);
        }
        xmlWriter.writeEndElement();
    }
}
