package com.dranotix.commoncore.general.beanwriter;

import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * Writes beans into an XML writer through an introspector whose options the caller sets first.
 */
public class BeanWriter {

    private final XMLWriter writer;
    private final XMLIntrospector introspector = new XMLIntrospector();

    public BeanWriter(XMLWriter writer) {
        this.writer = writer;
    }

    public XMLIntrospector getXMLIntrospector() {
        return introspector;
    }
}
