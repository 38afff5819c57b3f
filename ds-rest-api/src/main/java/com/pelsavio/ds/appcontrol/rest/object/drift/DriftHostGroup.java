/*
 * Tree node for host groups in drift results, marshalled by JAXB with each node's children nested
 * inside it. Each node holds an id, name, type and count. addChild links a child under this node
 * and adds the child's count to this node and, through the parent links, to every ancestor. A
 * parent's count therefore includes its subtree's counts as they stood when linked. The parent
 * link is marked transient so it stays out of the XML.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class DriftHostGroup {

    public DriftHostGroup() {
    }

    public DriftHostGroup(int id) {
        this.id = id;
    }

    /**
     * Boxed overload; auto-unboxing makes a null id throw NullPointerException.
     */
    public DriftHostGroup(Integer hostGroupId) {
        this.id = hostGroupId;
    }

    private int id;
    private String name;
    private String type;
    private long count;
    /**
     * Starts empty; setChildren may replace it with null, which addChild repairs before adding.
     */
    private List<DriftHostGroup> children = new java.util.ArrayList<>();
    @XmlTransient
    private DriftHostGroup parent;

    @XmlElement(required = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(required = true)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlElement(required = true)
    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    @XmlElement(required = true)
    public List<DriftHostGroup> getChildren() {
        return children;
    }

    public void setChildren(List<DriftHostGroup> children) {
        this.children = children;
    }

    /**
     * Example: a child of count 3 added to a node of 5 whose parent is 10 leaves the node at 8 and
     * its parent at 13. A later setCount on the child does not reach the ancestors.
     */
    public void addChild(DriftHostGroup child) {
        if (children == null) {
            children = new java.util.ArrayList<>();
        }
        children.add(child);
        child.parent = this;
        addToCount(child.getCount());
    }

    /**
     * Recurses up the parent links, so each ancestor gains the same amount; setCount bypasses
     * this.
     */
    public void addToCount(long count) {
        this.count += count;
        if (parent != null) {
            parent.addToCount(count);
        }
    }

    /**
     * Overload for boxed counts; a null count changes nothing.
     */
    public void addToCount(Long count) {
        if (count == null) {
            return;
        }
        addToCount(count.longValue());
    }

    @XmlElement(required = true)
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
