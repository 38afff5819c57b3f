/*
 * Loads a single entity and its attribute rows for a properties view, after checking that the user
 * may view the entity's host. processRequest reads the entity by id, checks access, selects the
 * Attribute2 rows whose EntityID matches, and attaches them to the entity. It then fills in
 * friendly values and summary fields. An AuthenticationException passes through unchanged, while
 * any other failure is logged and wrapped in a ModelException.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.Attribute2;
import com.pelsavio.ds.integrity.db.Attribute2Peer;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.EntityPeer;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider;
import com.pelsavio.ds.integrity.util.IntegrityUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

public class EntityPropertiesBean extends ScreenBean {

  private Long entityID = 0L;
  private Entity entity = null;
  private List<Attribute2> attributes = null;
  private String list = "";

  public static final int DIALOG_DEFAULT_WIDTH = 460;
  public static final int DIALOG_DEFAULT_HEIGHT = 540;

  public boolean processRequest() throws ModelException, AuthenticationException {


    entityID = getParameterAsLongObj("entityID");
    // The list parameter is not used here; it is only handed back to the view through getList.
    list = getParameterAsString("list");

    TNConnection connection = null;

    try {
      try {
        connection = context.beginConnection();

        entity = EntityPeer.retrieveByPK(entityID, connection);
        
        // The host check needs the loaded entity, so it comes after retrieveByPK and before any
        // attribute query.
        if (!canViewHost(entity.getHostID())) {
          throw new AuthenticationException("Invalid access, not allowed to view data for host id: " + entity.getHostID());
        }
        
        attributes = Attribute2Peer.doSelect(new Criteria(new Where("EntityID", entity.getEntityID())), connection);
        // The attributes are attached before friendly values and summary fields are computed, so
        // those steps can work on them.
        entity.setSummaryAttributeList(attributes);
        IntegrityUtilities.setFriendlyValues(entity, locale);
        entity.populateSummaryFields(rm, new IntegrityMonitoringNameProvider(connection), connection);

      } finally
      {
        // The inner finally closes the connection before either outer catch runs, so the
        // connection is already closed when an error is logged.
        this.context.close(connection);
      }
      return true;

    }
    catch(AuthenticationException ex)
    {
      // Rethrowing here keeps an access failure apart from ModelException; this catch must stay
      // ahead of the catch for Exception.
      throw ex;
    }
    catch(Exception ex)
    {
      this.log.error("Unable to load entity:", ex);
      throw new ModelException("Unable to load entity", ex);
    }


  }

  public Long getEntityID() {
    return entityID;
  }

  public String getList() {
    return list;
  }

  public Entity getEntity() {
    return entity;
  }

  public String getBackLabel() {
    // Produces, for example, "< " followed by the localized back text; getNextLabel puts its arrow
    // after the text instead.
    return "< " + PlatformResources.BUTTON_BACK.getString(locale);
  }
  public String getNextLabel() {
    return PlatformResources.BUTTON_NEXT.getString(locale) + " >";
  }

}
