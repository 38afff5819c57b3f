/*
 * Manages integrity rules and their metadata for source control: it gathers them into in-memory
 * lists, checks them, converts them for check-in and drives check-out and undo requests. The two
 * lists, filled by resetAndLoadFromDatabase, loadFromDatabase or loadList, are the shared state
 * that every later call reads. The scan method fills id-keyed maps and a per-rule message map,
 * which appendScanResults then prints. getUpdateRequestForSynchronization compares the server's
 * checked-in set with the lists and queues new or changed objects, which updateUpdateRequests
 * copies into requests. saveChanges writes an incoming group back to the database. The reset
 * method empties all of this state so one instance can serve another run.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.webservice.sourcecontrol.CheckOutRequest;
import com.dranotix.manager.core.webservice.sourcecontrol.LabObjectInformation;
import com.dranotix.manager.core.webservice.sourcecontrol.LabObjectInformationGroup;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControl;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControlGroup;
import com.dranotix.manager.core.webservice.sourcecontrol.UpdateRequest;
import com.dranotix.manager.core.webservice.util.SourceControlPlugin;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadata;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataPeer;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * This object does lab and lib check in, check out, and integrity scanning
 */
public class IntegritySourceControl extends SourceControlPlugin
{

    // Integrity Rules
    private List<IntegrityRule> integrityRuleList = new ArrayList<IntegrityRule>();
    /**
     * Metadata rows for the rules in integrityRuleList, kept as a separate flat list; each row
     * links to its rule only through its IntegrityRuleID.
     */
    private List<IntegrityRuleMetadata> integrityRuleMetadataList = new ArrayList<IntegrityRuleMetadata>();
    
    // For integrity validation
    private HashMap<Integer, IntegrityRule> integrityRuleMap = new HashMap<Integer, IntegrityRule>();
    /**
     * Both maps are keyed by IntegrityRuleID and are filled only by scan; the GDL map has no entry
     * for a rule whose GDL failed to parse, and the metadata check in scan then sees a null
     * document.
     */
    private HashMap<Integer, Document> integrityRuleGDLMap = new HashMap<Integer, Document>();
    
    /**
     * Findings recorded by warning and error during scan, one list per rule; a rule with no
     * findings has no key, so appendScanResults prints nothing for it. Keys are the rule objects
     * themselves, so lookups rely on IntegrityRule's equals and hashCode.
     */
    private HashMap<IntegrityRule, ArrayList<String>> integrityRuleMessages = new HashMap<IntegrityRule, ArrayList<String>>();
    
    /**
     * Server-side rules and metadata with no local match by TBUID, collected by
     * getUpdateRequestForSynchronization and passed on by updateUpdateRequests as the new-object
     * request.
     */
    private List<LabObjectInformation> newIntegrityRules = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> newIntegrityRuleMetadatas = new ArrayList<LabObjectInformation>();

    /**
     * A superset of the lists above: server objects that are either missing locally or whose
     * version string differs from the local copy; these form the main update request.
     */
    private List<LabObjectInformation> differentOrNewIntegrityRules = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> differentOrNewIntegrityRuleMetadatas = new ArrayList<LabObjectInformation>();
    
    
    
    /**
     * Registers this one instance for both persistent classes, so a caller can route either class
     * to the same lists. A fresh map is built on every call.
     */
    public Map<Class<? extends TNPersistentObject>, SourceControlPlugin> getClassMap()
    {
        Map<Class<? extends TNPersistentObject>, SourceControlPlugin> map = new HashMap<Class<? extends TNPersistentObject>, SourceControlPlugin>();
        map.put(IntegrityRule.class, this);
        map.put(IntegrityRuleMetadata.class, this);
        return map;
    }
    
    /**
     * Calls the base reset first and then empties every list and map this plugin holds.
     */
    @Override
    public void reset(ITenantInfoProvider tip)
    {
        super.reset(tip);
        //
        // Integrity Rules
        integrityRuleList.clear();
        integrityRuleMetadataList.clear();
        
        // For integrity validation
        integrityRuleMap.clear();
        integrityRuleGDLMap.clear();
        
        // Scan output and synchronization queues are cleared too; otherwise a second scan or sync
        // would add to entries left from the previous run.
        integrityRuleMessages.clear();
        newIntegrityRules.clear();
        newIntegrityRuleMetadatas.clear();
        differentOrNewIntegrityRules.clear();
        differentOrNewIntegrityRuleMetadatas.clear();
    }
    
    /**
     * Loads every rule and metadata row in the database without filtering, unlike
     * loadFromDatabase, which filters by check-out state.
     */
    public void resetAndLoadFromDatabase(TNSession s) throws SQLException
    {
        // Load the list of all in memory for integrity validation
        reset(s);
        // Assignment replaces the list objects instead of filling the cleared ones, so a list
        // handed out earlier by getAllLists no longer reflects this plugin's contents.
        integrityRuleList = IntegrityRulePeer.doSelect(new Criteria(),s);
        integrityRuleMetadataList = IntegrityRuleMetadataPeer.doSelect(new Criteria(),s);
    }
    
    /**
     * Adds rules of class c to the current lists, together with their metadata and the names of
     * the detection expressions they reference. A call for any other class does nothing, and so
     * does a call with an empty id list while all is false. Metadata rows are never selected on
     * their own here; they are added only alongside each accepted rule.
     */
    public void loadFromDatabase(
    		Class<? extends TNPersistentObject> c,
            List<Integer> ids,
            boolean all,
            List<CheckedOutObject> checkedOutObjects,
            Locale locale,
            Set<String> detectionExpressionNames,
            TNSession session) throws SQLException
    {
        if (c.equals(IntegrityRule.class) && (ids.size() > 0 || all))
        {
            Criteria crit = new Criteria();
            // With all true no WHERE clause is added, so every rule is selected; otherwise only
            // the given ids are selected, passed as an IN list.
            if (!all)
                crit.where("IntegrityRuleID", Where.IN, Types.INTEGER, ids.toArray());
            // Ordered by the Name column, so accepted rules are appended to integrityRuleList, and
            // later listed by appendObjectNames, in that order.
            crit.orderBy(IntegrityRule.getSchemaTableStatic().get("Name"), true);
            List<IntegrityRule> allIntegrityRules = IntegrityRulePeer.doSelect(crit, session);
            
            // Runs before the loop, which reads each rule's summary check-out and new flags; the
            // caller's checkedOutObjects list is passed in here.
            IntegrityRulePeer.populateSummaryFields(allIntegrityRules, checkedOutObjects, null, session);
            
            for (IntegrityRule integrityRule : allIntegrityRules)
            {
                // Only checked-out rules, or new ones when loading by id, are taken
                if (!integrityRule.isSummaryVersionControlCheckedOut() && (all || !integrityRule.isSummaryVersionControlNew()) || integrityRuleList.contains(integrityRule))
                {
                    // Because && binds tighter than ||, a rule is skipped when it is already in
                    // integrityRuleList, or when it is not checked out and either all is true or
                    // it is not new. Example: with all false, a rule that is new and not checked
                    // out has !new false, so the inner test fails and the rule is kept; the same
                    // rule with all true is skipped.
                    continue;
                }
                integrityRuleList.add(integrityRule);
                // totalObjects is not declared in this class; it counts only the rules accepted
                // here, not their metadata rows.
                totalObjects++;
                // Metadata is fetched per accepted rule, so a rule skipped as already present does
                // not add its metadata a second time.
                integrityRuleMetadataList.addAll(IntegrityRuleMetadataPeer.doSelectWhereIntegrityRuleID(integrityRule.getIntegrityRuleID(), session));
                // The set is owned by the caller and collects names across rules; a name repeated
                // in several rules is stored once.
                detectionExpressionNames.addAll(integrityRule.getReferencedDetectionExpressionNames(session));
            }
        }
    }

    /**
     * Appends objects the caller has already loaded, with no filtering or duplicate check. Each
     * element is cast to the type that c names, so an element of another type throws
     * ClassCastException. A class matching neither test adds nothing.
     */
    @SuppressWarnings("unchecked")
    public void loadList(Class<? extends TNPersistentObject> c, List<? extends TNPersistentObject> list)
    {
        if (c.equals(IntegrityRule.class))
        {
            for (TNPersistentObject o : list)
                integrityRuleList.add((IntegrityRule)o);
        }
        if (c.equals(IntegrityRuleMetadata.class))
        {
            for (TNPersistentObject o : list)
                integrityRuleMetadataList.add((IntegrityRuleMetadata)o);
        }
    }

    
    /**
     * Hands out the live list objects, the rule list first and the metadata list second. The
     * caller sees later additions to these lists, but not the new lists created by
     * resetAndLoadFromDatabase or cancelCheckOut.
     */
    public void getAllLists( List<List<? extends TNPersistentObject>> dataList)
    {
        dataList.add( integrityRuleList );
        dataList.add( integrityRuleMetadataList );
    }

    
    /**
     * Builds one line per list from its label, passed through formatString, and its current size;
     * for example, 3 loaded rules give the formatted label, ": 3" and a newline.
     */
    public List<String> getListSummaries()
    {
        List<String> list = new ArrayList<String>();
        list.add(this.formatString("Integrity Rules") + ": " + integrityRuleList.size() + "\n");
        list.add(this.formatString("Metadata") + ": " + integrityRuleMetadataList.size() + "\n");
        return list;
    }

    /**
     * Walks every loaded rule and fills the rule and GDL maps. When enableObjectScan is true, it
     * also records findings for authoritative rules through warning and error. A second pass then
     * checks each metadata row against its rule. The maps are filled even with object scanning
     * off, because the metadata pass needs them either way.
     */
    public void scan(StringBuilder builder, boolean enableObjectScan, ITenantInfoProvider contextOrSession)
    {
        for (IntegrityRule integrityRule : integrityRuleList)
        {
            integrityRuleMap.put(integrityRule.getIntegrityRuleID(), integrityRule);
            try
            {
                // Wrapping the stored GDL in one GDL element gives the parser a single root even
                // when the stored text has several top-level elements or is empty.
                integrityRuleGDLMap.put(integrityRule.getIntegrityRuleID(), StringUtilities.parseXmlFile("<GDL>" + integrityRule.getGDL() + "</GDL>", false));
            }
            catch (Exception ex)
            {
                // A parse failure is only a warning and leaves no GDL map entry, so the metadata
                // pass later skips this rule's metadata.
                warning(integrityRule,"Unable to load GDL: " + ex.getMessage());
            }

            // Non-authoritative rules still get map entries, but none of the checks below, and no
            // header line is appended to builder for them.
            if (enableObjectScan && integrityRule.isAuthoritative())
            {
                try
                {
                    // A validation failure is recorded as an error with its message localized to
                    // the tenant locale, and the remaining checks still run.
                    integrityRule.validate(contextOrSession);
                }
                catch (ValidationException ex)
                {
                    error(integrityRule,"Validation Exception: " + ex.getMessage(contextOrSession.getTenantInfo().getLocale()));
                }

                // Only the rule's full name goes to builder here, with no newline; the findings go
                // to integrityRuleMessages and are written later by appendScanResults.
                builder.append("Integrity Rule: " + integrityRule.getFullName());

                if (integrityRule.getDescription().length() == 0)
                    warning(integrityRule,"Missing Description (A description is recommended)");
                if (integrityRule.getDescription().toLowerCase().contains("todo"))
                    warning(integrityRule,"Description contains a todo");
                // Only a rule at version "0" is exempt from the identifier requirement. Example:
                // version "3" with an empty identifier is an error, while version "0" with no
                // identifier passes. A null version is not exempt.
                if (!"0".equals(integrityRule.getVersion()) && (integrityRule.getIdentifier() == null || integrityRule.getIdentifier().length() == 0))
                    error(integrityRule,"The identifier is missing");
                // The source is required for every authoritative rule whatever its version; null
                // and empty are treated alike.
                if (integrityRule.getSource() == null || integrityRule.getSource().length() == 0)
                    error(integrityRule,"The source is missing");

                // Check missing private comment
                String xml = integrityRule.getRuleXML(contextOrSession);
                // The rule XML is lowercased before the search, so a private comment opening
                // written in upper case also counts; only the opening is looked for.
                if (xml.toLowerCase().indexOf("<!--private") == -1)
                    warning(integrityRule,"Private comment missing");
                // Smart quotes in the name or description count as errors, not warnings, so they
                // raise the error count.
                if (StringUtilities.containsSmartQuotes(integrityRule.getName())) error(integrityRule,"Contains Smart Quotes in the Name");
                if (StringUtilities.containsSmartQuotes(integrityRule.getDescription())) error(integrityRule,"Contains Smart Quotes in the Description");
            }
        }

        // Runs over every metadata row whether or not enableObjectScan is set, and reads the maps
        // filled by the first loop, so it must come after that loop.
        for(IntegrityRuleMetadata integrityRuleMetadata: integrityRuleMetadataList)
        {
            Document document = integrityRuleGDLMap.get(integrityRuleMetadata.getIntegrityRuleID());
            // The owning rule is looked up in integrityRuleMap by the metadata's IntegrityRuleID,
            // so each metadata row is expected to belong to a rule that was in integrityRuleList
            // during the first loop.
            String rule = integrityRuleMap.get(integrityRuleMetadata.getIntegrityRuleID()).getRuleXML(contextOrSession);
             
            // We check if the metadata is user-editable
            // The GDL is contained in the rule
            // The rule references the metadata
            // The metadata is not in the use in any of the controls.
            if(document!= null && integrityRuleMetadata.getUserEditable() && 
                            rule.contains("metadata."+integrityRuleMetadata.getName()) &&
                            !GDLUtilities.inUseInGDL(document, integrityRuleMetadata.getName()) 
            )
            {
                // Example: editable metadata named port, rule XML containing metadata.port and a
                // parsed GDL with no control using port give this warning. If the GDL failed to
                // parse, document is null and no warning is raised.
                warning(integrityRuleMap.get(integrityRuleMetadata.getIntegrityRuleID()),"User editable metadata present without a control in the GDL and used in the rule code for: " + integrityRuleMetadata.getName() + " this may cause issues when saving since this will be saved as a blank value.");
            }
        }
    }

    /**
     * For each rule with findings, writes its full name, then one line per message in the order
     * raised, then two newlines. Rules appear in HashMap key order, not load order. This must run
     * after scan, which fills the messages.
     */
    public void appendScanResults(StringBuilder builder)
    {
        for (IntegrityRule o : integrityRuleMessages.keySet())
        {
            ArrayList<String> messages = integrityRuleMessages.get(o);
            builder.append("Integrity Rule: " + o.getFullName());
            builder.append("\n");
            for (String s : messages)
            {
                builder.append(s);
                builder.append("\n");
            }
            builder.append("\n");
            builder.append("\n");
        }
    }

    /**
     * Writes a localized heading, one rule name per line and then a blank line; with no rules
     * nothing at all is written, not even the heading.
     */
    public void appendObjectNames(StringBuilder builder, ITimeZoneAndLocaleProvider lp)
    {
        if (integrityRuleList.size() > 0)
        {
            // The resource bundle is fetched only when there is at least one rule to list.
            ResourceManager rm = ResourceManager.getInstance(lp.getLocale(), IntegrityPluginConstants.NAMESPACE);
            builder.append(rm.getString("checkInWizard.objectType.IntegrityRule") + "\n");
        }
        for (IntegrityRule integrityRule : integrityRuleList)
            builder.append(integrityRule.getName() + "\n");
        if (integrityRuleList.size() > 0)
            builder.append("\n");
    }

    /**
     * Converts the loaded rules and metadata into web-service objects on the group. Metadata
     * refers to its rule by database id, but the transfer object refers to it by TBUID, so an
     * id-to-TBUID map is built first.
     */
    public void updateSourceControlGroup(SourceControlGroup sourceControlGroup, TNSession s) throws SQLException
    {
        Map<Integer, String> integrityRuleIDtoTBUID = new HashMap<Integer, String>();

        // Every rule in the database is read, not just the loaded ones, so metadata can be mapped
        // even when its rule is outside integrityRuleList. Rules with an empty TBUID are left out,
        // and their metadata gets a null rule TBUID.
        for (IntegrityRule integrityRule : IntegrityRulePeer.doSelect(new Criteria(), s))
            if (integrityRule.getTBUID().length() > 0)
                integrityRuleIDtoTBUID.put(integrityRule.getIntegrityRuleID(), integrityRule.getTBUID());

        // With an empty list this setter is never called, so the group keeps whatever it already
        // held for that field.
        if (integrityRuleList.size() > 0)
        {
            com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRule[] scIntegrityRules = new com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRule[integrityRuleList.size()];
            int i = 0;
            for (IntegrityRule integrityRule : integrityRuleList)
            {
                com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRule scIntegrityRule = new com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRule();
                scIntegrityRule.setAlertByDefault(integrityRule.getAlertByDefault());
                scIntegrityRule.setConfidential(integrityRule.getConfidential());
                scIntegrityRule.setDescription(integrityRule.getDescription());
                scIntegrityRule.setGDL(integrityRule.getGDL());
                scIntegrityRule.setIdentifier(integrityRule.getIdentifier());
                // A null issued date is sent as 0, which saveIntegrityRule turns back into null;
                // any other date travels as epoch milliseconds.
                scIntegrityRule.setIssued(integrityRule.getIssued() != null ? integrityRule.getIssued().getTime() : 0);
                scIntegrityRule.setMinimumAgentVersion(integrityRule.getMinimumAgentVersion());
                scIntegrityRule.setMinimumManagerVersion(integrityRule.getMinimumManagerVersion());
                scIntegrityRule.setName(integrityRule.getName());
                scIntegrityRule.setRequiresConfiguration(integrityRule.getRequiresConfiguration());
                // The rule XML is read through the session, unlike the other fields, which are
                // plain getters.
                scIntegrityRule.setRuleXML(integrityRule.getRuleXML(s));
                scIntegrityRule.setSeverity(integrityRule.getSeverity());
                scIntegrityRule.setSource(integrityRule.getSource());
                scIntegrityRule.setTags(integrityRule.getTags());
                scIntegrityRule.setTBUID(integrityRule.getTBUID());
                scIntegrityRule.setType(integrityRule.getType());
                scIntegrityRule.setVersion(integrityRule.getVersion());
                scIntegrityRules[i++] = scIntegrityRule;
            }
            sourceControlGroup.setIntegrityRules(scIntegrityRules);
        }

        if (integrityRuleMetadataList.size() > 0)
        {
            com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRuleMetadata[] scIntegrityRuleMetadatas = new com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRuleMetadata[integrityRuleMetadataList.size()];
            int i = 0;
            for (IntegrityRuleMetadata integrityRuleMetadata : integrityRuleMetadataList)
            {
                com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRuleMetadata scIntegrityRuleMetadata = new com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRuleMetadata();
                // Resolves the owning rule through the map built above. For example, metadata for
                // rule id 12 whose rule has TBUID abc is sent with rule TBUID abc, so the
                // receiving side can relink it to its own id.
                scIntegrityRuleMetadata.setIntegrityRuleTBUID(integrityRuleIDtoTBUID.get(integrityRuleMetadata.getIntegrityRuleID()));
                scIntegrityRuleMetadata.setName(integrityRuleMetadata.getName());
                scIntegrityRuleMetadata.setTBUID(integrityRuleMetadata.getTBUID());
                scIntegrityRuleMetadata.setUserEditable(integrityRuleMetadata.getUserEditable());
                scIntegrityRuleMetadata.setValue(integrityRuleMetadata.getValue());
                scIntegrityRuleMetadata.setVersion(integrityRuleMetadata.getVersion());
                scIntegrityRuleMetadatas[i++] = scIntegrityRuleMetadata;
            }
            sourceControlGroup.setIntegrityRuleMetadatas(scIntegrityRuleMetadatas);
        }
    }

    /**
     * Clears the check-out record for each loaded rule by its TBUID; metadata rows get no record
     * of their own here.
     */
    public void markAsCheckedIn(TNSession s) throws SQLException
    {
        for (IntegrityRule integrityRule : integrityRuleList)
            CheckedOutObjectPeer.markObjectCheckedIn("IntegrityRule", integrityRule.getTBUID(), s);
    }
    

    /**
     * Sends one check-out request per loaded rule, reusing the same request object and overwriting
     * its class name and TBUID each time. Metadata is not sent as a separate request.
     */
    public void checkOut(SourceControl sourceControl, CheckOutRequest checkOutRequest, List<CheckedOutObject> checkedOutObjects, TNSession s)
        throws SQLException, RemoteException
    {
        for (IntegrityRule integrityRule : integrityRuleList)
        {
            checkOutRequest.setClassName("IntegrityRule");
            checkOutRequest.setTBUID(integrityRule.getTBUID());
            // The group the server returns is applied locally before the check-out record is
            // written. If either call throws, later rules in the list are not processed.
            SourceControlUtilities.applySourceControlGroup(sourceControl.checkOut(checkOutRequest), checkedOutObjects, false, s);
            CheckedOutObjectPeer.markObjectCheckedOut("IntegrityRule", integrityRule.getTBUID(), s);
        }
    }

    /**
     * Undoes the server check-out for each loaded rule and clears its local record, then rebuilds
     * the metadata list from the database for those same rules.
     */
    public void cancelCheckOut(SourceControl sourceControl, CheckOutRequest checkOutRequest, TNSession s) throws SQLException, RemoteException
    {
        for (IntegrityRule integrityRule : integrityRuleList)
        {
            checkOutRequest.setClassName("IntegrityRule");
            checkOutRequest.setTBUID(integrityRule.getTBUID());
            sourceControl.undoCheckOut(checkOutRequest);
            CheckedOutObjectPeer.markObjectCheckedIn("IntegrityRule", integrityRule.getTBUID(), s);
        }
        
        // Refresh the metadata list with the correct records from the database now that we have canceled the check out
        integrityRuleMetadataList = new ArrayList<IntegrityRuleMetadata>();
        
        for(IntegrityRule integrityRule: integrityRuleList)
        {
            integrityRuleMetadataList.addAll(IntegrityRuleMetadataPeer.doSelectWhereIntegrityRuleID(integrityRule.getIntegrityRuleID(),s));
        }
    }

    /**
     * Passes the whole metadata list to deleteVersionZero, which is not declared in this class;
     * rules are not passed.
     */
    public void deleteVersionZeroMetadata(TNSession s) throws Exception
    {
        deleteVersionZero(integrityRuleMetadataList, s);
    }

    /**
     * Lists every loaded rule and metadata row by class name and TBUID, each marked with version
     * "0". An empty list leaves that field of the request unset.
     */
    public void getCheckedInFor(UpdateRequest updateRequest)
    {
        if (integrityRuleList.size() > 0)
        {
            LabObjectInformation[] scIntegrityRules = new LabObjectInformation[integrityRuleList.size()];
            int i = 0;
            for (IntegrityRule integrityRule : integrityRuleList)
            {
                LabObjectInformation labObjectInformation = new LabObjectInformation();
                labObjectInformation.setClassName("IntegrityRule");
                labObjectInformation.setTBUID(integrityRule.getTBUID());
                labObjectInformation.setVersion("0");
                scIntegrityRules[i++] = labObjectInformation;
            }
            updateRequest.setIntegrityRules(scIntegrityRules);
        }

        if (integrityRuleMetadataList.size() > 0)
        {
            LabObjectInformation[] scIntegrityRuleMetadatas = new LabObjectInformation[integrityRuleMetadataList.size()];
            int i = 0;
            for (IntegrityRuleMetadata integrityRuleMetadata : integrityRuleMetadataList)
            {
                LabObjectInformation labObjectInformation = new LabObjectInformation();
                labObjectInformation.setClassName("IntegrityRuleMetadata");
                labObjectInformation.setTBUID(integrityRuleMetadata.getTBUID());
                labObjectInformation.setVersion("0");
                scIntegrityRuleMetadatas[i++] = labObjectInformation;
            }
            updateRequest.setIntegrityRuleMetadatas(scIntegrityRuleMetadatas);
        }
    }

    /**
     * Objects checked out locally are ignored. Objects missing locally are queued as new, and
     * objects whose version string differs are queued as different. Delete-set entries that match
     * a loaded object by TBUID are summarized, and they are deleted only when commitDeleteSet is
     * true. newSummary is not written here; updateNewSummary fills it.
     */
    @SuppressWarnings("static-access")
    public void getUpdateRequestForSynchronization(List<CheckedOutObject> checkedOutObjects,
        LabObjectInformationGroup checkedIn, LabObjectInformationGroup deleteSet, StringBuilder newSummary, StringBuilder updatedSummary,
        StringBuilder deletedSummary,boolean commitDeleteSet, TNSession s)
    {
        for (LabObjectInformation labObjectInformation : checkedIn.getIntegrityRules())
        {
            // A locally checked-out rule is skipped entirely, so nothing is queued for it and the
            // local copy stays as it is.
            if (!CheckedOutObjectPeer.isObjectCheckedOut("IntegrityRule", labObjectInformation.getTBUID(), checkedOutObjects))
            {
                boolean found = false;
                boolean different = false;
                for (IntegrityRule integrityRule : integrityRuleList)
                {
                    if (integrityRule.getTBUID().equals(labObjectInformation.getTBUID()))
                    {
                        found = true;
                        // Versions are compared as strings, for equality only. Example: local "2"
                        // and server "3" give an update line reading 2 -> 3 and mark the rule
                        // different.
                        if (!integrityRule.getVersion().equals(labObjectInformation.getVersion()))
                        {
                            different = true;
                            updatedSummary.append("Updated Integrity Rule: " + integrityRule.getName() + " (Version: " + integrityRule.getVersion() + " -> "
                                + labObjectInformation.getVersion() + ")\n");
                        }
                    }
                }
                // A new rule is queued twice: here in newIntegrityRules, and by the next test in
                // differentOrNewIntegrityRules.
                if (!found)
                    newIntegrityRules.add(labObjectInformation);
                if (!found || different)
                    differentOrNewIntegrityRules.add(labObjectInformation);
            }
        }
        // Unlike the loop above, delete entries are not filtered by check-out state.
        for (LabObjectInformation labObjectInformation : deleteSet.getIntegrityRules())
        {
            for (IntegrityRule integrityRule : integrityRuleList)
            {
                if (integrityRule.getTBUID().equals(labObjectInformation.getTBUID()))
                {
                    deletedSummary.append("Deleted Integrity Rule: " + integrityRule.getName() + " (Version: " + integrityRule.getVersion() + ")\n");

                    // Without commitDeleteSet only the summary line above is written, so deletions
                    // can be listed without changing the database.
                    if (commitDeleteSet)
                    {
                        try
                        {
                            integrityRule.deleteObjectAndAllReferences(integrityRule.getTBUID(), s);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }

        // Metadata follows the same new-or-different logic as rules, but writes no updated-summary
        // lines.
        for (LabObjectInformation labObjectInformation : checkedIn.getIntegrityRuleMetadatas())
        {
            if (!CheckedOutObjectPeer.isObjectCheckedOut("IntegrityRuleMetadata", labObjectInformation.getTBUID(), checkedOutObjects))
            {
                boolean found = false;
                boolean different = false;
                for (IntegrityRuleMetadata integrityRuleMetadata : integrityRuleMetadataList)
                {
                    if (integrityRuleMetadata.getTBUID().equals(labObjectInformation.getTBUID()))
                    {
                        found = true;
                        if (!integrityRuleMetadata.getVersion().equals(labObjectInformation.getVersion()))
                            different = true;
                    }
                }
                if (!found)
                    newIntegrityRuleMetadatas.add(labObjectInformation);
                if (!found || different)
                    differentOrNewIntegrityRuleMetadatas.add(labObjectInformation);
            }
        }
        // Matching metadata rows are deleted by TBUID only when commitDeleteSet is true, and no
        // deleted-summary line is written for them.
        for (LabObjectInformation labObjectInformation : deleteSet.getIntegrityRuleMetadatas())
        {
            for (IntegrityRuleMetadata integrityRuleMetadata : integrityRuleMetadataList)
            {
                if (integrityRuleMetadata.getTBUID().equals(labObjectInformation.getTBUID()))
                {
                    if (commitDeleteSet)
                    {
                        try
                        {
                            IntegrityRuleMetadataPeer.doDelete(new Where("TBUID", integrityRuleMetadata.getTBUID()), s);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the queues built by getUpdateRequestForSynchronization: updateRequest gets the
     * new-or-different objects, newUpdateRequest only the new ones. Called before any
     * synchronization, it sets empty arrays.
     */
    public void updateUpdateRequests(UpdateRequest updateRequest, UpdateRequest newUpdateRequest)
    {
        updateRequest.setIntegrityRules(differentOrNewIntegrityRules.toArray(new LabObjectInformation[0]));
        updateRequest.setIntegrityRuleMetadatas(differentOrNewIntegrityRuleMetadatas.toArray(new LabObjectInformation[0]));
        newUpdateRequest.setIntegrityRules(newIntegrityRules.toArray(new LabObjectInformation[0]));
        newUpdateRequest.setIntegrityRuleMetadatas(newIntegrityRuleMetadatas.toArray(new LabObjectInformation[0]));
    }

    /**
     * Appends one line per rule in the group with its name and version; metadata gets no line.
     */
    public void updateNewSummary(SourceControlGroup sourceControlGroup, StringBuilder newSummary)
    {
        for (com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRule o : sourceControlGroup.getIntegrityRules())
            newSummary.append("New Integrity Rule: " + o.getName() + " (Version: " + o.getVersion() + ")\n");
    }

    /**
     * Writes an incoming group to the database, skipping objects that are checked out locally.
     * Rules are saved before metadata so that the TBUID-to-id map also holds rules created in this
     * same call.
     */
    public void saveChanges(SourceControlGroup sourceControlGroup, List<CheckedOutObject> checkedOutObjects, TNSession s) throws SQLException
    {
        Map<String, Integer> integrityRuleTBUIDtoID = new HashMap<String, Integer>();

        // Seeded with every existing rule that has a TBUID, so metadata can still be linked to a
        // rule that is not in this group.
        for (IntegrityRule rule : IntegrityRulePeer.doSelect(new Criteria(), s))
            if (rule.getTBUID().length() > 0)
                integrityRuleTBUIDtoID.put(rule.getTBUID(), rule.getIntegrityRuleID());

        if (sourceControlGroup.getIntegrityRules() != null && sourceControlGroup.getIntegrityRules().length > 0)
        {
            for (com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRule ir : sourceControlGroup.getIntegrityRules())
            {
                if (!CheckedOutObjectPeer.isObjectCheckedOut("IntegrityRule", ir.getTBUID(), checkedOutObjects))
                {
                    IntegrityRule integrityRule = saveIntegrityRule(ir, s);
                    // The id is read from the saved rule object and put in the map, so the
                    // metadata loop below can link to a rule saved in this call.
                    integrityRuleTBUIDtoID.put(integrityRule.getTBUID(), integrityRule.getIntegrityRuleID());
                }
            }
        }

        if (sourceControlGroup.getIntegrityRuleMetadatas() != null && sourceControlGroup.getIntegrityRuleMetadatas().length > 0)
        {
            for (com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRuleMetadata irm : sourceControlGroup.getIntegrityRuleMetadatas())
                if (!CheckedOutObjectPeer.isObjectCheckedOut("IntegrityRuleMetadata", irm.getTBUID(), checkedOutObjects))
                    saveIntegrityRuleMetadata(irm, integrityRuleTBUIDtoID, s);
        }
    }

    /**
     * Updates the first row with the same TBUID, or creates a new one if none matches, copies
     * every field from the transfer object and saves it. Any further rows sharing that TBUID are
     * left untouched.
     */
    private static IntegrityRule saveIntegrityRule(com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRule ir, TNSession s)
        throws SQLException
    {
        List<IntegrityRule> matchingIntegrityRules = IntegrityRulePeer.doSelect(new Criteria().where("TBUID", ir.getTBUID()), s);
        IntegrityRule integrityRule = null;

        if (matchingIntegrityRules.size() > 0)
            integrityRule = matchingIntegrityRules.get(0);
        else
            integrityRule = new IntegrityRule();

        integrityRule.setAlertByDefault(ir.isAlertByDefault());
        integrityRule.setConfidential(ir.isConfidential());
        integrityRule.setRequiresConfiguration(ir.isRequiresConfiguration());
        integrityRule.setDescription(ir.getDescription());
        integrityRule.setGDL(ir.getGDL());
        integrityRule.setIdentifier(ir.getIdentifier());
        // An issued value of 0 or less means no date, matching updateSourceControlGroup, which
        // sends 0 for a null date.
        if (ir.getIssued() > 0)
            integrityRule.setIssued(new Date(ir.getIssued()));
        else
            integrityRule.setIssued(null);
        integrityRule.setMinimumAgentVersion(ir.getMinimumAgentVersion());
        integrityRule.setMinimumManagerVersion(ir.getMinimumManagerVersion());
        integrityRule.setName(ir.getName());
        // The rule XML is set through the session, matching the session-based getRuleXML used in
        // updateSourceControlGroup.
        integrityRule.setRuleXML(ir.getRuleXML(), s);
        integrityRule.setSeverity(ir.getSeverity());
        integrityRule.setSource(ir.getSource());
        integrityRule.setTags(ir.getTags());
        integrityRule.setTBUID(ir.getTBUID());
        integrityRule.setType(ir.getType());
        integrityRule.setVersion(ir.getVersion());

        integrityRule.save(s);

        return integrityRule;
    }

    /**
     * Uses the same find-or-create-by-TBUID approach as saveIntegrityRule. The owning rule is
     * resolved from its TBUID through the map, which turns the sender's reference into an id in
     * this database.
     */
    private static IntegrityRuleMetadata saveIntegrityRuleMetadata(com.dranotix.manager.core.webservice.sourcecontrol.IntegrityRuleMetadata irm,
        Map<String, Integer> integrityRuleTBUIDtoID, TNSession s) throws SQLException
    {
        List<IntegrityRuleMetadata> matchingIntegrityRuleMetadatas = IntegrityRuleMetadataPeer.doSelect(new Criteria().where(
            "TBUID", irm.getTBUID()), s);
        IntegrityRuleMetadata integrityRuleMetadata = null;

        if (matchingIntegrityRuleMetadatas.size() > 0)
            integrityRuleMetadata = matchingIntegrityRuleMetadatas.get(0);
        else
            integrityRuleMetadata = new IntegrityRuleMetadata();

        integrityRuleMetadata.setUserEditable(irm.isUserEditable());
        integrityRuleMetadata.setIntegrityRuleID(integrityRuleTBUIDtoID.get(irm.getIntegrityRuleTBUID()));
        integrityRuleMetadata.setName(irm.getName());
        integrityRuleMetadata.setTBUID(irm.getTBUID());
        integrityRuleMetadata.setValue(irm.getValue());
        integrityRuleMetadata.setVersion(irm.getVersion());

        integrityRuleMetadata.save(s);

        return integrityRuleMetadata;
    }

    /**
     * The prefixes pad WARNING and ERROR to the same width so report lines align; this raises a
     * warning counter that is not declared in this class.
     */
    private void warning(IntegrityRule o, String message)
    {
        message(o, "WARNING : " + message);
        warnings++;
    }

    private void error(IntegrityRule o, String message)
    {
        message(o, "ERROR   : " + message);
        errors++;
    }

    /**
     * Creates the rule's list on its first message and then appends, so a rule's messages keep the
     * order in which they were raised.
     */
    private void message(IntegrityRule o, String message)
    {
        if (!integrityRuleMessages.containsKey(o))
            integrityRuleMessages.put(o, new ArrayList<String>());
        ArrayList<String> s = integrityRuleMessages.get(o);
        s.add(message);
        integrityRuleMessages.put(o, s);
    }
}
