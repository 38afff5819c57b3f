package com.dranotix.persistence1;
import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.utils.exceptions.ImportDocumentUpdateException;
import com.pelsavio.ds.utils.exceptions.ImportException;
import com.pelsavio.ds.utils.exceptions.ImportInsertException;
import com.pelsavio.ds.utils.exceptions.ImportSingleObjectException;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.ds.utils.io.ImportDocument;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Stream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PersistentPeer {
	private static final Log log = LogFactory.getLog(PersistentPeer.class);
	
	/**
	 * All deferred statements run in order on one connection with a DDL timeout. Each one gets
	 * start and end notifications.
	 */
	protected static void doDeferredTableUpdates(List<String> updateQueries, SchemaManager.SchemaManagerNotificationHandler notifHandler, IContext context) throws SQLException {
		log.info("Updating multiple tables using previously pre-defined list of statements");
		DBInstance dbInst = Persistence1Interface.getDBInstance(context.getTenantInfo().getDatabaseType());
		List<String> alterTableSqlStatements = dbInst.alterTableStatementsDeferredForSchema(updateQueries, context);
		if (!alterTableSqlStatements.isEmpty()) { 
			try (ITNConnection conn = context.beginConnection(new ConnectionParameters().withTimeoutType(ConnectionParameters.TimeoutType.DDL))) {
			    for (String updQuery : alterTableSqlStatements) {
			    	doNotifStart(notifHandler, updQuery, context.getTenantInfo().getID());
			    	log.info("doDeferredTableUpdates query:\n" + updQuery);
			    	try (Statement stmt = conn.getConnection().createStatement()) {
			    		stmt.execute(updQuery);
		            	doNotifEndOk(notifHandler, updQuery, context.getTenantInfo().getID());
		            } catch (SQLException sqlex) {
			            log.error("doDeferredTableUpdates ERROR", sqlex);
		            	doNotifEndError(notifHandler, updQuery, context.getTenantInfo().getID(), sqlex);
			            throw sqlex;
			        }
			        log.info("doDeferredTableUpdates END");
			     }
			}
		}
	}
	
	/**
	 *  Update the database table using the passed UPDATE TABLE Queries.
	 *  
	 */
	protected static void doUpdateTable(List<String> updateQueries, SchemaManager.SchemaManagerNotificationHandler notifHandler, IDBSession session) throws SQLException {
		for (String updQuery : updateQueries) {
			if (log.isDebugEnabled()) {
				log.debug("doUpdateTable\n" + updQuery);
			}
        	doNotifStart(notifHandler, updQuery, session.getTenantInfo().getID());
        	try (Statement stmt = session.getPersistenceInstance().getStatement(session.getConnection())){
		    	stmt.executeUpdate(updQuery);
		    	doNotifEndOk(notifHandler, updQuery, session.getTenantInfo().getID());
		    	// Warnings are read only after success has been notified, so they never turn a
		    	// query into a failure.
		    	SQLWarning warning = stmt.getWarnings();
		    	while (warning != null) {
		    		// SQLSTATE 02000 is the standard "no data" condition, such as an update
		    		// matching no rows. It is logged at debug rather than as a warning.
		    		if ("02000".equals(warning.getSQLState())) {
		    			log.debug("doUpdateTable - warn 2000 generated, not warning, query was: " + updQuery, warning);
		    		} else {
		    			log.warn("doUpdateTable - query was: " + updQuery, warning);
		    		}
		    		warning = warning.getNextWarning();
		    	}
			} catch (SQLException sqlex) {
				if (log.isDebugEnabled()) {
					log.debug("doUpdateTable query failed: " + updQuery);
				}
				doNotifEndError(notifHandler, updQuery, session.getTenantInfo().getID(), sqlex);
				throw new SQLException("doUpdateTable query failed: " + updQuery, sqlex);
			}
	    }
	}
	
	public static void doExecuteQuery(String query, IDBSession session) throws SQLException {
	  if (log.isDebugEnabled()) {
		log.debug("doExecuteQuery\n" + query);
	  }
	  try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query)) {
	      ps.execute();
	  }
	}
	
    public static void doExecuteDBValidationQuery(IDBSession session) throws SQLException {
        // this checks if database connection is alive
        session.getConnection();
        doExecuteQuery(session.getPersistenceInstance().getDBInstance().getValidationQuery(), session);
    }


    public static <T extends PersistentObject<S>, S extends IDBSession> void mergeFromXML(Class<T> c, Document importXmlDoc, ImportDocument importDocument, 
    		Properties overrides, Map<String, Set<String>> foreignKeyMap, ImportEventListener importEventListener, S session)
    		throws Exception {
    	T importedObject = null;
    	T dbObject;
    	
    	String objectId = "";
    	
    	// A throwaway instance is created only to read the schema. The primary key is then cast to
    	// a numeric column, so this path expects a numeric key.
    	SchemaColumn<?>[] columns = ((T)c.newInstance()).getSchemaTable().getSchemaColumns();
    	SchemaColumn<?> primaryColumn = PersistentPeer.getPrimaryKeySchemaColumn(columns);
    	SchemaColumn<? extends Number> numberPkCol = (SchemaColumn<? extends Number>)primaryColumn;
    	
    	
    	Number oldId = null;
    	Number newId = null;

    	NodeList nodelist = importDocument.selectElementsWithTagName(c.getSimpleName());
        
    	importDocument.checkConsistency(nodelist, "//" + c.getSimpleName());

        int nodeListLength = nodelist.getLength();

        for (int i = 0 ; i < nodeListLength; i++) {
        	Element elem = (Element)nodelist.item(i);
            try {
            	// DOM getAttribute returns an empty string for a missing attribute. If it throws
            	// instead, objectId keeps the previous element's value for error messages.
            	objectId = elem.getAttribute("id");
            } catch (Exception e) {
            	
            }
            importedObject = null;
            try {
            	importedObject = (T)c.newInstance();
        		importedObject.fromXML(elem, overrides);
            } catch (Exception e) {
            	// ImportException subtypes raised by fromXML pass through unchanged. Anything else
            	// is wrapped with the class name and element id.
            	if (e instanceof ImportException) {
            		throw e;
            	} else {
            		throw new ImportSingleObjectException(e, new Object[]{c.getSimpleName(), objectId});
            	}
            }
            dbObject = null;
            oldId = null;
            newId = null;
            
        	// bridges marked doNotLookForMatch skip the lookup of a matching database object
            if (importedObject.isBridge() && "true".equals(elem.getAttribute("doNotLookForMatch"))) {
                if (log.isDebugEnabled()) {
                    log.debug("Bridge object has doNotLookForMatch set.");
                }
            } else {
            	try {
            		// The id from the document is captured before the match replaces it, so
            		// references to the old id can be rewritten.
            		oldId = importedObject.getProperty(numberPkCol);
            		dbObject = findImportObjectMatch(importedObject, session);
            	} catch (Exception e) {
            		throw new ImportInsertException(e, new Object[]{c.getSimpleName(), objectId});
            	}
            	try {
	                if (dbObject != null) {
	                    newId = dbObject.getProperty(numberPkCol);
	                    importedObject.setProperty(primaryColumn.getName(), newId);
	                    // If oldId is null, equals is false and the document is still rewritten.
	                    // Number types must match for equals, so an Integer and a Long with the
	                    // same value count as different.
	                    if (!newId.equals(oldId)) {
	                    	updateDocument(importXmlDoc, importDocument, foreignKeyMap.get(primaryColumn.getName()), oldId, newId, c);
	                    }
	                    
	                } else {
	                	// Without a database match, the document is only updated to mark bridges
	                	// for this id.
	                	updateDocumentToMarkBridges(importDocument, oldId, c);
	                }
            	} catch (Exception e) {
            		throw new ImportDocumentUpdateException(e, new Object[]{c.getSimpleName(), objectId});
            	}
            }
            // Without a listener, or when the callback returns false, the element is matched but
            // nothing is written to the database.
            if (importEventListener != null) {
            	if (importEventListener.importMergeCallback(c, importedObject, dbObject, elem, newId, importXmlDoc, importDocument, session)) {
                	doSingleObjectImportOperation(c, 
            				foreignKeyMap,
            				primaryColumn,
            				columns,
            				importedObject,
            				elem,
            				importXmlDoc,
            				importDocument,
            				importEventListener,
            				session);
            	}
            }
        }
    }
    
    
    public static <T extends PersistentObject<S>, S extends IDBSession> void toXML(Class<T> c, Collection<T> items, XMLWriter xmlWriter, S con) {
    	toXML(c, items, xmlWriter, false, con);
    }
    
    public static <T extends PersistentObject<S>, S extends IDBSession> void toXML(Class<T> c, Collection<T> items, XMLWriter xmlWriter, boolean includeLimited, S con) {
    	toXML(c, items.stream(), xmlWriter, includeLimited, con);
    }
    
    public static <T extends PersistentObject<S>, S extends IDBSession> void toXML(Class<T> c, Stream<T> items, XMLWriter xmlWriter, boolean includeLimited, S con) {
    	// A null stream writes nothing, not even the wrapper. An empty stream still writes an
    	// empty wrapper element.
    	if (items == null) {
    		log.info("No entries to write for " + c);
    	} else {
    		// The wrapper element is the class name plus "s", for example Rule becomes Rules.
    		xmlWriter.writeStartElement(c.getSimpleName() + "s");
    		items.forEach(ps->{ ps.toXML(xmlWriter, true, includeLimited, con);});
    		xmlWriter.writeEndElement();
    	}
    }	
	
	
	public static <T extends PersistentObject<S>, S extends IDBSession> void exportToRawCSV(Class<T> clazz, Stream<T> itemStream,
			CsvWriter csvWriter, boolean includeLimited, S con)
			throws IOException, IllegalAccessException, InstantiationException, RuntimeException {
		if (itemStream == null) {
			log.info("No entries to write for " + clazz);
		} else {
			// The header is written even for an empty stream. Its columns come from
			// getExportableColumns with the same flags each row uses, so the two must stay in
			// step.
			writeCSVHeader(clazz, csvWriter, includeLimited);
			itemStream.forEach(item -> {
				try {
					item.toRawCSV(csvWriter, true, includeLimited, con);
				} catch (IOException ioexception) {
					throw new RuntimeException("Unable to continue writing " + clazz.getSimpleName() + " to CSV.",
							ioexception);
				}
			});
		}
	}

	private static <T extends PersistentObject<S>, S extends IDBSession> void writeCSVHeader(Class<T> clazz,
			CsvWriter csvWriter, boolean includeLimited)
			throws IOException, IllegalAccessException, InstantiationException {
		List<SchemaColumn<?>> columns = clazz.newInstance().getExportableColumns(true, includeLimited);
		String[] columnNames = columns.stream().map(column -> column.getName()).toArray(String[]::new);
		csvWriter.writeLine(columnNames);
	}	
   
	public static <T extends PersistentObject<?>> void createInsertStatements(Collection<T> items, PrintWriter writer, DBInstance dbInstance) {    	
    	Iterator<T> itr = items.iterator();
    	
    	while (itr.hasNext()) {
    		T ps = itr.next();
    		ps.createInsertStatements(writer, dbInstance);    		
    		// Flushing after every item means output written so far reaches the writer even if a
    		// later item throws.
    		writer.flush();
    	}
    }
    
    public static <T extends PersistentObject<S>, S extends IDBSession> void fromXML(Class<T> c, Document importXmlDoc, ImportDocument importDocument, Properties overrides, 
    		Map<String, Set<String>> foreignKeyMap, ImportEventListener importEventListener, S session)
    		throws Exception {
    	T importedObject = null;
    	String objectId = "";
    	
    	SchemaColumn<?>[] columns = ((T)c.newInstance()).getSchemaTable().getSchemaColumns();
    	SchemaColumn<?> primaryColumn = PersistentPeer.getPrimaryKeySchemaColumn(columns);

    	NodeList nodelist = importDocument.selectElementsWithTagName(c.getSimpleName());
   	
    	importDocument.checkConsistency(nodelist, "//" + c.getSimpleName());

        int nodeListLength = nodelist.getLength();
        for (int i = 0 ; i < nodeListLength; i++) {
        	Element elem = (Element)nodelist.item(i);
            try {
            	objectId = elem.getAttribute("id");
            } catch (Exception e) {
            	
            }
            importedObject = null;
            try {
            	importedObject = (T)c.newInstance();
        		importedObject.fromXML(elem, overrides);
            } catch (Exception e) {
           		throw new ImportSingleObjectException(e, new Object[]{c.getSimpleName(), objectId});
            }
            if (importEventListener != null) {
            	Number id = null;
            	try {
            		// NumberFormat is locale-dependent and parses only a leading number, so
            		// "12abc" gives 12. If parsing fails, the listener gets a null id.
            		id = NumberFormat.getInstance().parse(objectId);
            	} catch (Exception e) {
            		
            	}
                if (importEventListener.preImportCallback(c, importedObject, elem, id, importXmlDoc, importDocument, session)) {
                	doSingleObjectImportOperation(c, 
            				foreignKeyMap,
            				primaryColumn,
            				columns,
            				importedObject,
            				elem,
            				importXmlDoc,
            				importDocument,
            				importEventListener,
            				session);
                }
            }
        }        
    }
    

	public static <T extends PersistentObject<S>, S extends IDBSession> void fromXML(Class<T> c, Document importXmlDoc, 
    		ImportDocument importDocument, ResourceBundle overrides, Map<String, Set<String>> foreignKeyMap, ImportEventListener importEventListener, S session)
			throws Exception {
    	T importedObject = null;
    	T poInstance;
    	String objectId = "";
    	
    	poInstance = (T) c.newInstance();
    	SchemaColumn<?>[] columns = poInstance.getSchemaTable().getSchemaColumns();
    	SchemaColumn<?> primaryColumn = PersistentPeer.getPrimaryKeySchemaColumn(columns);

    	NodeList nodelist = importDocument.selectElementsWithTagName(c.getSimpleName());
   	
    	importDocument.checkConsistency(nodelist, "//" + c.getSimpleName());

    	// check if there exist any self referencing columns,
    	// if so make sure we process the parent records first
    	// before the children
    	String selfReferencingColumn = PersistentPeer.getSelfReferencingColumn(poInstance, primaryColumn);
    	if (selfReferencingColumn != null) {
    		// Parents are moved ahead of their children so that any id rewrite made in the
    		// document when a parent is inserted is already in place before the child element is
    		// parsed in a later pass of the loop.
    		nodelist = new NodeListWrapper(getSelfReferencingListInSaveImportOrder(nodelist, selfReferencingColumn));
    	}
    	
        int nodeListLength = nodelist.getLength();
        for (int i = 0 ; i < nodeListLength; i++) {
        	Element elem = (Element)nodelist.item(i);
            try {
            	objectId = elem.getAttribute("id");
            } catch (Exception e) {
            	
            }
            importedObject = null;
            try {
            	importedObject = (T)c.newInstance();
        		importedObject.fromXML(elem, overrides);
            } catch (Exception e) {
           		throw new ImportSingleObjectException(e, new Object[]{c.getSimpleName(), objectId});
            }
            if (importEventListener != null) {
            	Integer id = null;
            	try {
            		// Unlike the Properties overload, parsing is strict here: any non-integer id
            		// gives null.
            		id = Integer.parseInt(objectId);
            	} catch (Exception e) {
            		
            	}
                if (importEventListener.preImportCallback(c, importedObject, elem, id, importXmlDoc, importDocument, session)) {
                	doSingleObjectImportOperation(c, 
            				foreignKeyMap,
            				primaryColumn,
            				columns,
            				importedObject,
            				elem,
            				importXmlDoc,
            				importDocument,
            				importEventListener,
            				session);
                }
            }
        }
	}
	
    /**
     * Take the given node list and reorder it into an element list that is
     * ordered by parent / child relationship.  So roots are returned first
     * and parents are returned before their children are.
     */
    private static List<Element> getSelfReferencingListInSaveImportOrder(NodeList nodelist, String selfReferencingColumn) {
    	// Parents always come before their children in the result. The order among separate roots
    	// and among siblings follows HashMap and HashSet iteration, so it is not the document
    	// order.
    	List<Element> returnList = new ArrayList<Element>();
    	
    	if (selfReferencingColumn == null) {
    		return returnList;
    	}
    	
    	// convert the nodeList into a map keyed by the ID of a TreeNode
    	Map<String, TreeNode> idToTreeNodes = new HashMap<String, TreeNode>();
    	
    	int nodeListLength = nodelist.getLength();
    	for (int i = 0 ; i < nodeListLength; i++) {
    		Element elem = (Element) nodelist.item(i);
    		String objectId = elem.getAttribute("id");
    		// A node may already exist as a placeholder created when an earlier element named this
    		// id as its parent. Here it gets its element.
    		TreeNode currentNode = idToTreeNodes.get(objectId);
    		if (currentNode == null) {
    			currentNode = new TreeNode();
    			idToTreeNodes.put(objectId, currentNode);
    		}
    		currentNode.setElement(elem);
  
    		// Get the self referencing value, if it is not null or empty
    		// then create it if it doesn't already exist
    		String selfReferenceValue = null;
    		// This searches all descendants with that tag, and only the first non-empty value is
    		// used as the parent id.
    		NodeList columns = elem.getElementsByTagName(selfReferencingColumn);
    		for (int j = 0; j < columns.getLength(); j++) {
    			Element column = (Element) columns.item(j);
    			String value = column.getTextContent();
    			// if the value is not null or empty then it is the value we want to use
    			if ((value != null) && (value.length() > 0)) {
    				selfReferenceValue = value;
    				break;
    			}
    		}
    		if (selfReferenceValue != null) {
    			TreeNode parent = idToTreeNodes.get(selfReferenceValue);
    			// The parent may not have been seen yet. A placeholder without an element is
    			// created so later children and the parent itself attach to the same node.
    			if (parent==null) {
    				parent = new TreeNode();
    				idToTreeNodes.put(selfReferenceValue, parent);
    			}
    			parent.addChild(currentNode);
    			currentNode.setParent(parent);
    		}    		
    	}
    	
    	// Now build the list of elements from the tree of nodes that we just built
    	for (TreeNode node : idToTreeNodes.values()) {
    		// Only process the roots of the trees, we will process the
    		// children underneath them
    		if (node.getParent() == null) {
    			returnList.add(node.getElement());
    			for (TreeNode child : node.getChildrenDepthFirst()) {
    				returnList.add(child.getElement());
    			}
    		}
    	}
    	
    	
    	// Parents referenced but not present in the document have no element;
    	// drop every null entry they leave in the list.
    	returnList.removeIf(element -> element == null);
    	
    	return returnList;
    }
    
    
    /**
     * A wrapper for a list of nodes so that we can return a list that matches a nodelist
     * interface.
     */
    private static class NodeListWrapper implements NodeList {
    	private List<Element> elements;
    	
    	/**
    	 * The list is kept by reference, not copied.
    	 */
    	NodeListWrapper(List<Element> elements) {
    		this.elements = elements;
    	}
    	
    	public Node item(int index) {
    		return elements.get(index);
    	}
    	
    	public int getLength() {
    		return elements.size();
    	}
    }

    
    /**
     * Helper class used for ordering the elements in an element list based on parent/child
     * relationships.
     */
    private static class TreeNode {
    	private Element element;
    	private Set<TreeNode> children = new HashSet<TreeNode>();
    	TreeNode parent = null;
    	
    	TreeNode() {
    		
    	}
    	
    	void addChild(TreeNode child) {
    		children.add(child);
    	}
    	void setParent(TreeNode p) {
    		parent = p;
    	}
    	TreeNode getParent() {
    		return parent;
    	}
    	void setElement(Element e) {
    		element = e;
    	}
    	Element getElement() {
    		return element;
    	}
    	
    	/**
    	 * Returns a list of the child nodes represented as a depth first list
    	 * so that parents are returned in the list first and then their children
    	 * after, etc.
    	 */
    	LinkedList<TreeNode> getChildrenDepthFirst() {
    		// Pre-order: each child is followed by its whole subtree. For a chain A, B, C under a
    		// root the result is A, B, C.
    		LinkedList<TreeNode> returnList = new LinkedList<TreeNode>();
    		for (TreeNode child : children) {
    			returnList.add(child);
    			returnList.addAll(child.getChildrenDepthFirst());
    		}
    		return returnList;
    	}
    }
    
  
    private static <T extends PersistentObject<S>, S extends IDBSession> void doSingleObjectImportOperation(Class<T> c, 
    		Map<String, Set<String>> foreignKeyMap,
    		SchemaColumn<?> primaryColumn,
    		SchemaColumn<?>[] columns,
    		T importObject, Element elem, Document importXmlDoc, ImportDocument importDocument, ImportEventListener importEventListener, S session) throws Exception {
		String operation = elem.getAttribute("operation");

		SchemaColumn<? extends Number> numberPkCol = (SchemaColumn<? extends Number>) primaryColumn;
		// A missing or empty operation attribute means add. Any value other than add, update or
		// delete is silently ignored.
		if (operation == null || operation.length() == 0) {
			operation = "add";
		}
		
    	Number objectId = null;
		if ("add".equals(operation)) {
	    	Number oldId = null;
	    	Number newId = null;
	    	if (importObject.isBridge()) {
	    		// objectId is read before the insert so the error message reports the id from the
	    		// document.
	    		objectId = importObject.getProperty(numberPkCol);
	    		if (log.isDebugEnabled()) {
	   				log.debug("Adding bridge object");
	            }
				try {
	               	oldId = importObject.getProperty(numberPkCol);
	           		doUniqueBridgeInsert(importObject, session);
	           		newId = importObject.getProperty(numberPkCol);
	    		} catch (Exception e) {
	    			String id = (objectId == null) ? "0" : objectId.toString();
	    			throw new ImportInsertException(e, new Object[]{c.getSimpleName(), id});
	       		}
			} else {
	            if (log.isDebugEnabled()) {
	                log.debug("Adding persistent object");
	            }
	            try {
	               	oldId = importObject.getProperty(numberPkCol);
	            	doUniquelyNamedInsert(importObject, true, session);
	            	newId = importObject.getProperty(numberPkCol);
	            	importEventListener.postImportInsertCallback(importObject, session);
	            } catch (Exception e) {
	            	String id = (oldId == null) ? "0" : oldId.toString();
	            	throw new ImportInsertException(e, new Object[]{c.getSimpleName(), id});
	            }
	    	}
	    	try {
	    		// if id == 0 then there was no mapping for this look since the object
	    		// being added is new when we get here
	            if ((oldId != null) && (0 != oldId.intValue()) && !newId.equals(oldId)) {
	            	updateDocument(importXmlDoc, importDocument, foreignKeyMap.get(primaryColumn.getName()), oldId, newId, c);
	            }
			} catch (Exception e) {
				String id = (oldId == null) ? "NA" : oldId.toString();
	    		throw new ImportDocumentUpdateException(e, new Object[]{c.getSimpleName(), id});
			}
			objectId = newId;
		} else if ("update".equals(operation)) {
			// Bridge updates return early, so postImportUpdateCallback is never called for them.
			if (importObject.isBridge()) {
				if (log.isDebugEnabled()) {
					log.debug("Update of bridge objects not supported from the peer");
				}
				return;
			}
			try {
				T dbObject = (T)c.newInstance();
				objectId = importObject.getProperty(numberPkCol);
				PersistentPeer.retrieveByPKNumeric(dbObject, objectId, session);
	       		for (SchemaColumn<?> column : columns) {
	    			// Only fully exportable non-key columns are copied over. Every other column
	    			// keeps its current database value.
	    			if (!column.isPrimaryKey() && SchemaColumn.FULLY.equals(column.getExportable())) {
	    				dbObject.setProperty(column.getName(), importObject.getProperty(column.getName()));
	    			}
	    		}
	       		// Unique names are recomputed before saving, so saved names may differ from the
	       		// imported ones.
	       		PersistentPeer.updateUniqueNamesForObject(dbObject, false, session);
	       		dbObject.save(session);
	       		importEventListener.postImportUpdateCallback(dbObject, session);
			} catch (Exception e) {
				String id = (objectId == null) ? "NA" : objectId.toString();
				throw new ImportInsertException(e,  new Object[]{c.getSimpleName(), id});
			}
		} else if ("delete".equals(operation)) {
			if (log.isDebugEnabled()) {
				log.debug("Delete operation not supported from the peer");
			}
		}
	}
}
