/*
 * Turns an export document into a merge document for the import wizard, then stores the objects of
 * the import document the wizard sends back. Both passes work only on the classes
 * getAllImportableObjects yields, matching an element's tag name against the simple class name.
 * For the merge document, each element is read into a fresh object with the overrides applied and
 * compared by its naming column with stored rows; when only the name collides, the element's XML
 * is renamed. The import clears each object's primary key, saves it and records old to new IDs per
 * table, so elements later in the document have their foreign keys moved to the new rows. All of
 * it is committed in one transaction at the end.
 */
package com.dranotix.manager.core.db.general;

import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.manager.core.db.AllPersistentObjects;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentObjectFactory;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.utils.io.ImportDocument;

import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports exported objects (Exporter). First the merge document: each object of the export as
 * an ImportItem ("add", or "ignoreDuplicate" when the same object is stored already; an added
 * object whose name is taken gets a free one), holding the object's XML in an ImportObject; the
 * wizard shows it and converts it to the import document: the objects with their operation.
 * Then the import: the objects are stored (with new IDs; references between imported objects
 * are carried over to the new IDs).
 */
public class XMLImporter
{
    private static final Log log = LogFactory.getLog(XMLImporter.class);

    public static final String MERGE_ROOT = "ImportMerge";
    public static final String IMPORT_ITEM = "ImportItem";
    public static final String IMPORT_OBJECT = "ImportObject";
    /**
     * The wizard's items carry one of these values in their "operation" attribute; importFromXML
     * stores only elements whose operation is OPERATION_ADD, so an ignoreDuplicate element is
     * passed over.
     */
    public static final String OPERATION_ADD = "add";
    public static final String OPERATION_IGNORE_DUPLICATE = "ignoreDuplicate";

    /**
     * A new object of each class that can be imported: the tables of the manager and its
     * plug-ins whose rows have a name (the objects administrators export).
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List<PersistentObject> getAllImportableObjects()
    {
        List<PersistentObject> importable = new ArrayList<PersistentObject>();
        for (Class clazz : AllPersistentObjects.getAllPersistentObjects())
        {
            // Abstract classes have no instance to build, so they are skipped before
            // PersistentObjectFactory is asked for one.
            if (Modifier.isAbstract(clazz.getModifiers()))
            {
                continue;
            }
            try
            {
                PersistentObject prototype = PersistentObjectFactory.uncheckedNewPO(clazz);
                // The naming column is required because the duplicate check and the renaming both
                // query by it; a class without one, or whose prototype reports isBridge, is left
                // out.
                if (prototype.getNamingColumn() != null && !prototype.isBridge())
                {
                    importable.add(prototype);
                }
            }
            catch (RuntimeException e)
            {
                // A class whose prototype cannot be built only drops out of the list, logged at
                // debug level, so one failing class does not stop the others from being offered.
                log.debug("Not importable: " + clazz.getName(), e);
            }
        }
        return importable;
    }

    private static Map<String, Class<? extends PersistentObject>> importableClasses()
    {
        // Maps the simple class name, which element tag names are matched against, to the class;
        // two classes with the same simple name keep only the one seen last. As a HashMap, its
        // iteration order, and with it the order of classes in the merge document, is unspecified.
        Map<String, Class<? extends PersistentObject>> classes = new HashMap<String, Class<? extends PersistentObject>>();
        for (PersistentObject prototype : getAllImportableObjects())
        {
            classes.put(prototype.getClass().getSimpleName(), prototype.getClass());
        }
        return classes;
    }

    /**
     * The merge document of the export (see the class comment).
     *
     * @param overrides values that replace the exported ones (by column name)
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public String generateImportMergeDoc(Class forClass, Document document, ImportDocument importDocument, Properties overrides, Progress progress,
        UserContext context)
        throws Exception
    {
        Document merge = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = merge.createElement(MERGE_ROOT);
        merge.appendChild(root);
        Element exportRoot = document.getDocumentElement();
        // The export root's attributes (such as the version and type Exporter writes) are copied
        // onto the merge root so they survive the round trip through the wizard.
        for (int i = 0; i < exportRoot.getAttributes().getLength(); i++)
        {
            Node attribute = exportRoot.getAttributes().item(i);
            root.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        Map<String, Class<? extends PersistentObject>> classes = importableClasses();
        // The transaction serves only the selects of the duplicate and name checks; it is closed
        // without a commit.
        try (TNTransaction transaction = context.beginTransaction())
        {
            for (Map.Entry<String, Class<? extends PersistentObject>> entry : classes.entrySet())
            {
                NodeList elements = importDocument.selectElementsWithTagName(entry.getKey());
                for (int i = 0; i < elements.getLength(); i++)
                {
                    Element element = (Element)elements.item(i);
                    // A new object per element, filled with the overrides applied, so the
                    // duplicate check compares the values that would actually be imported rather
                    // than the raw exported ones.
                    PersistentObject imported = PersistentObjectFactory.uncheckedNewPO(entry.getValue());
                    imported.fromXML(element, overrides);
                    // The duplicate check runs on the original name; only when it fails is the
                    // object an addition and possibly renamed, so an exact copy already stored
                    // keeps its name and is marked ignoreDuplicate.
                    String operation = existingDuplicate(imported, transaction) ? OPERATION_IGNORE_DUPLICATE : OPERATION_ADD;
                    if (OPERATION_ADD.equals(operation))
                    {
                        // The rename edits the exported element itself, before it is copied by
                        // importNode below, so the merge document carries the free name; the
                        // object built here keeps the old one.
                        renameIfTaken(imported, element, importDocument, transaction);
                    }
                    Element item = merge.createElement(IMPORT_ITEM);
                    item.setAttribute("operation", operation);
                    item.setAttribute("type", entry.getKey());
                    Element holder = merge.createElement(IMPORT_OBJECT);
                    // The element belongs to the export document, so it is deep-copied with
                    // importNode before it can be appended to the merge document.
                    holder.appendChild(merge.importNode(element, true));
                    item.appendChild(holder);
                    root.appendChild(item);
                }
                // Progress is reported once per class, after all its elements, with the class name
                // as the message; a null progress is allowed.
                if (progress != null)
                {
                    progress.setMessage(entry.getKey());
                }
            }
        }
        return toString(merge);
    }

    /**
     * Whether an object of the same name (or vendor ID) with the same exported values is stored.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static boolean existingDuplicate(PersistentObject imported, TNTransaction transaction)
        throws Exception
    {
        // Every stored row with the same naming value is a candidate; one row that isObjectMatch
        // accepts is enough to call the object a duplicate, and no candidate means it will be
        // added.
        for (Object row : (List)PersistentPeer.doSelect(imported.getClass(), sameName(imported), transaction))
        {
            if (((PersistentReadableObject)row).isObjectMatch(imported, false))
            {
                return true;
            }
        }
        return false;
    }

    private static Criteria sameName(PersistentObject<?> object)
    {
        SchemaColumn<?> naming = object.getNamingColumn();
        Object name = object.getProperty(naming.getName());
        // A null name is queried as the empty string, so an object without a name is compared with
        // stored rows whose name is empty.
        return new Criteria(new Where(naming.getName(), name == null ? "" : name.toString()));
    }

    /**
     * Gives an object to add a name no stored object has ("name_2", "name_3", ...).
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void renameIfTaken(PersistentObject imported, Element element, ImportDocument importDocument, TNTransaction transaction)
        throws Exception
    {
        SchemaColumn<?> naming = imported.getNamingColumn();
        Object value = imported.getProperty(naming.getName());
        String base = value == null ? "" : value.toString();
        String name = base;
        // Tries the name as it is, then base_2, base_3 and so on until no stored row of the class
        // has it; with "Web" and "Web_2" stored, the loop stops at "Web_3". Only the name is
        // compared here, not the other values.
        for (int n = 2; !PersistentPeer.doSelect(imported.getClass(), new Criteria(new Where(naming.getName(), name)), transaction).isEmpty(); n++)
        {
            name = base + "_" + n;
        }
        // Nothing is written back when the original name was free.
        if (!name.equals(base))
        {
            NodeList nameElements = element.getElementsByTagName(naming.getName());
            if (nameElements.getLength() > 0)
            {
                // elementValueUpdated is told of the new name while the element still holds the
                // old text, and only then is the text replaced; only the first element named after
                // the naming column is changed.
                importDocument.elementValueUpdated((Element)nameElements.item(0), name);
                nameElements.item(0).setTextContent(name);
            }
        }
    }

    /**
     * Stores the objects of the import document (its elements of importable classes whose
     * operation is "add"), in one transaction.
     *
     * @param audit record a system event for each object stored
     * @return the problems, one a line ("" when every object was stored)
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public String importFromXML(Class forClass, Document importXmlDoc, ImportDocument importDocument, ResourceBundle overrides, boolean audit,
        UserContext context)
        throws Exception
    {
        StringBuilder report = new StringBuilder();
        Map<String, Class<? extends PersistentObject>> classes = importableClasses();
        // Per table name, the exported ID (as a string) of each object stored so far, mapped to
        // the ID it got on saving; remapReferences reads it to redirect later references.
        Map<String, Map<String, Object>> newIDs = new HashMap<String, Map<String, Object>>();
        List<PersistentObject> stored = new ArrayList<PersistentObject>();
        try (TNTransaction transaction = context.beginTransaction())
        {
            // Only the direct children of the root are read, in document order, which is also the
            // order in which new IDs become available for remapping.
            NodeList children = importXmlDoc.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                if (!(children.item(i) instanceof Element))
                {
                    continue;
                }
                Element element = (Element)children.item(i);
                Class<? extends PersistentObject> clazz = classes.get(element.getTagName());
                // Tags that name no importable class, and any operation other than "add", are
                // passed over without a report line.
                if (clazz == null || !OPERATION_ADD.equals(element.getAttribute("operation")))
                {
                    continue;
                }
                PersistentObject object = PersistentObjectFactory.uncheckedNewPO(clazz);
                try
                {
                    // The null is cast to Properties so that the Properties overload of fromXML is
                    // the one called.
                    if (overrides == null)
                    {
                        object.fromXML(element, (Properties)null);
                    }
                    else
                    {
                        object.fromXML(element, overrides);
                    }
                    SchemaColumn<?> key = object.getPrimaryKeySchemaColumn();
                    // The exported ID is read before the key is cleared below, because it is
                    // needed afterwards as the lookup key for references to this object.
                    Object oldID = key == null ? null : object.getProperty(key.getName());
                    // References are remapped before saving so the stored row already points at
                    // the new IDs; an object can only be redirected to objects whose elements came
                    // earlier in the document.
                    remapReferences(object, newIDs);
                    if (key != null)
                    {
                        // Clearing the key and marking the object new makes save store it as a new
                        // row with its own ID instead of writing over the row of the exported ID.
                        object.setProperty(key.getName(), null);
                    }
                    object.setNew(true);
                    object.save(transaction);
                    if (key != null && oldID != null)
                    {
                        Map<String, Object> ids = newIDs.get(object.getSchemaTable().getTableName());
                        if (ids == null)
                        {
                            ids = new HashMap<String, Object>();
                            newIDs.put(object.getSchemaTable().getTableName(), ids);
                        }
                        // Example: an object exported with ID 12 and saved as 57 adds "12" to 57
                        // under its table name, so a later object whose foreign column for that
                        // table holds 12 is saved with 57.
                        ids.put(oldID.toString(), object.getProperty(key.getName()));
                    }
                    stored.add(object);
                }
                catch (Exception e)
                {
                    // A failure of one element is logged and added to the report, and the loop
                    // goes on, so the objects that did save are still committed with the rest.
                    log.warn("Could not import " + element.getTagName(), e);
                    // Each report line is the tag name and the exception's message, or the
                    // exception's toString when it has no message.
                    report.append(element.getTagName()).append(": ").append(e.getMessage() == null ? e.toString() : e.getMessage()).append('\n');
                }
            }
            // Auditing runs after all saves, and only for objects that were stored and implement
            // ITNAuditable.
            if (audit)
            {
                for (PersistentObject object : stored)
                {
                    if (object instanceof ITNAuditable)
                    {
                        ((ITNAuditable)object).auditCreated(transaction);
                    }
                }
            }
            // The single commit covers every saved object; an exception outside the per-element
            // catch, such as one from auditing, leaves the method before this line.
            transaction.commit();
        }
        return report.toString();
    }

    /**
     * Points the object's references to objects imported before it at their new IDs.
     */
    private static void remapReferences(PersistentObject<?> object, Map<String, Map<String, Object>> newIDs)
    {
        for (SchemaColumn<?> column : object.getSchemaTable().getSchemaColumns())
        {
            String foreignTable = column.getForeignTableName();
            Object value = object.getProperty(column.getName());
            // Columns without a foreign table, null values and the primary key itself are left
            // alone.
            if (foreignTable == null || value == null || column.isPrimaryKey())
            {
                continue;
            }
            Map<String, Object> ids = newIDs.get(foreignTable);
            // A value with no entry, such as a reference to a row that was not part of the import,
            // keeps its exported ID.
            if (ids != null && ids.containsKey(value.toString()))
            {
                object.setProperty(column.getName(), ids.get(value.toString()));
            }
        }
    }

    private static String toString(Document document)
        throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Indentation is turned off so no whitespace text nodes are added to the serialized merge
        // document.
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
