package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.IMetadata;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.db.IFullName;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RulesViewerBean extends ScreenBean
{
  //*********************************
  // Rule Viewing Framework
  //*********************************
  public static abstract class RuleViewerObjectLookup
  {
    /**
     * Gets the full name of the object. This default implementation assumes the object
     * implements IFullName. If this is not the case, you should override this method 
     * in your implementation.
     * @param o - the object
     * @return the full name, or null if the object does not implement IFullName
     */
    public String getObjectFullName(VCPersistentObject o)
    {
      if (o instanceof IFullName) {
        return ((IFullName) o).getFullName();
      }
      return null;
    }

    /**
     * Gets the object of the given objectID.
     * @param objectID
     * @return
     */
    public abstract VCPersistentObject getObject(Integer objectID, TNConnection con)
        throws SQLException;

    /**
     * Gets the metadata of the object with the given objectID.
     * @param objectID
     * @return
     */
    public abstract List<? extends IMetadata> getMetadatas(Integer objectID, TNConnection con)
        throws SQLException;

    /**
     * Returns the rules for the given object.
     * @param objectID - the id of the object
     * @param o - the object instance itself
     * @param metadatas - a list of metadata for the object
     * @param context - The context in which we're looking.
     * @return The rules for the given object.
     * @throws Exception - if an error occured while generating the rules. This 
     *                     exception will be thrown back to the user as a ModelException
     */
    public abstract String getRules(Integer objectID, VCPersistentObject o, List<? extends IMetadata> metadatas,
        ILimitedContext context)
        throws Exception;

    /**
     * Returns the files for the given object.
     * @param objectID - the id of the object
     * @param o - the object instance itself
     * @param metadatas - a list of metadata for the object
     * @param context - The context in whihc we're looking.
     * @return The files for the given object, or null if no files exist.
     * @throws Exception - if an error occured while generating the files. This 
     *                     exception will be thrown back to the user as a ModelException
     */
    public String getFiles(Integer objectID, VCPersistentObject o, List<? extends IMetadata> metadatas,
        ILimitedContext context)
        throws Exception
    {
      return "";
    }
  }

  private static Map<String, RuleViewerObjectLookup> registeredHelpers = Collections
      .synchronizedMap(new HashMap<String, RuleViewerObjectLookup>());
  private static ThingsByNamespace<String> helpersByNamespace = new ThingsByNamespace<String>();

  public static void registerLookup(Namespace namespace, String objectType, RuleViewerObjectLookup lookup)
      throws IllegalArgumentException
  {
    synchronized (registeredHelpers) {
      if (registeredHelpers.containsKey(objectType)) {
        throw new IllegalArgumentException("An implementation for object type " + objectType
            + " is already registered.");
      }
      registeredHelpers.put(objectType, lookup);
      helpersByNamespace.addTo(namespace, objectType);
    }
  }

  public static void deregisterAllLookups(Namespace namespace)
  {
    synchronized (registeredHelpers) {
      for (String objectType : helpersByNamespace.getAllFrom(namespace)) {
        registeredHelpers.remove(objectType);
      }
      helpersByNamespace.removeAllFrom(namespace);
    }
  }

  public static RuleViewerObjectLookup getLookup(String objectType)
  {
    synchronized (registeredHelpers) {
      return registeredHelpers.get(objectType);
    }
  }

  //*********************************
  // Parameters
  //*********************************
  private Integer objectID;
  private String objectType;

  //*********************************
  // ScreenBean lifecycle methods
  //*********************************
  @Override
  public boolean processRequest()
      throws ModelException
  {
    objectID = this.getParameterAsInteger("objectID");
    objectType = getParameterAsString("objectType");

    if (objectID == null) {
      throw new ModelException("Missing parameter objectID");
    }
    if (objectType == null) {
      throw new ModelException("Missing parameter objectType");
    }

    RuleViewerObjectLookup lookup = getLookup(objectType);
    if (lookup == null) {
      throw new ModelException("Invalid value " + objectType + " for parameter objectType");
    }

    // load up the object in question
    TNConnection con = null;
    try {
      con = context.beginConnection();
      persistentObject = lookup.getObject(objectID, con);

      // also, load up the rules metadata
      objectMetadatas = lookup.getMetadatas(objectID, con);

      // ensure that objectMetadatas is a valid list.
      if (objectMetadatas == null) {
        objectMetadatas = new ArrayList<IMetadata>();
      }
    }
    catch (Exception ex) {
      log.error("Unable to load rules for " + objectType + ": ", ex);
      throw new ModelException("Unable to load rules for " + objectType, ex);
    }
    finally {
      context.close(con);
    }

    if (isPostback()) {
      try {
        // apply the posted metadata values to the loaded metadata
        for (IMetadata metadata : objectMetadatas) {
          if (!"__VALUE_NOT_FOUND__".equals(this.metadataValue(metadata.getName()))) {
            metadata.setValue(this.metadataValue(metadata.getName()));
          }
        }

        // render the rules.
        finalRules = lookup.getRules(objectID, persistentObject, objectMetadatas, context);
        finalFiles = lookup.getFiles(objectID, persistentObject, objectMetadatas, context);
      }
      catch (ValidationException ex) {
        log.error("Unable to parse payload filter: ", ex);
        setMessage(Severity.ERROR, ex.getMessage(locale));
      }
      catch (Exception ex) {
        log.error("Unable to parse payload filter:", ex);
        throw new ModelException("Unable to parse payload filter");
      }
    } else {
      onloadCustom("pull();");
      onloadCustom("delayedPost();");
      finalRules = rm.getString("all.oneMoment");
    }
    return true;
  }

  //*********************************
  // Rendered rules
  //*********************************
  private String finalRules = "";

  public String getFinalRules()
  {
    return finalRules;
  }

  private String finalFiles = "";

  public String getFinalFiles()
  {
    return finalFiles;
  }

  // gets the object id.
  public Integer getObjectID()
  {
    return objectID;
  }

  // gets the object type
  public String getObjectType()
  {
    return objectType;
  }

  // gets the title of the page
  @Override
  public String getTitle()
  {
    RuleViewerObjectLookup lookup = getLookup(objectType);
    String title = "";
    title = rm.format("rulesViewer.title", new Object[] { lookup.getObjectFullName(persistentObject) });
    return title;
  }

  //*********************************
  // Metadata
  //*********************************
  public String metadataValue(String name)
  {
    if (isPostback()) {
      return getParameterAsString("metadata_" + name);
    } else if (objectMetadatas != null) {
      for (IMetadata metadata : objectMetadatas) {
        if (metadata.getName().equals(name)) {
          return metadata.getValue();
        }
      }
    }

    return "";
  }

  // the object in question.
  private VCPersistentObject persistentObject = null;
  // metadata represents the values of the metadatas associated with the object and the rule
  private List<? extends IMetadata> objectMetadatas = null;

  public List getMetadatas()
  {
    return objectMetadatas;
  }

  //*********************************
  // Constants
  //*********************************
  /** the default width of a dialog when in a popup window */
  public static final int DIALOG_DEFAULT_WIDTH = 460;

  /** the default height of a dialog when in a popup window */
  public static final int DIALOG_DEFAULT_HEIGHT = 540;

}
