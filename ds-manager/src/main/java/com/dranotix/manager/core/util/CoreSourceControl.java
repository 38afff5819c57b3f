/*
 * Handles detection rules, detection expressions and port lists for source control: it collects
 * the objects to act on, validates and reports on them, and converts them to and from the
 * web-service types. It also drives check-out, cancelled check-out, check-in marking and
 * synchronization with the lab. The three object lists are the shared state:
 * resetAndLoadFromDatabase, loadFromDatabase or loadList fill them, and the other operations read
 * them. reset clears these lists together with the scan messages and the synchronization lists.
 * scan fills messages for appendScanResults, and getUpdateRequestForSynchronization fills the new
 * and different-or-new lists, which updateUpdateRequests then copies into requests.
 */
package com.dranotix.manager.core.util;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.DetectionExpression;
import com.dranotix.manager.core.db.DetectionExpressionPeer;
import com.dranotix.manager.core.db.DetectionRule;
import com.dranotix.manager.core.db.DetectionRulePeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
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
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The core's part of editor mode: detection rules, the detection expressions they evaluate and
 * port lists. None of them has metadata.
 */
public class CoreSourceControl extends SourceControlPlugin
{
    /**
     * The objects this plug-in acts on. resetAndLoadFromDatabase replaces these lists,
     * loadFromDatabase and loadList append to them, and reset empties them.
     */
    private List<DetectionRule> detectionRuleList = new ArrayList<DetectionRule>();
    private List<DetectionExpression> detectionExpressionList = new ArrayList<DetectionExpression>();
    private List<PortList> portListList = new ArrayList<PortList>();

    /** Filled through warning and error, read by appendScanResults; in the order raised. */
    private Map<TNPersistentObject, List<String>> messages = new LinkedHashMap<TNPersistentObject, List<String>>();

    /** Filled by getUpdateRequestForSynchronization, read by updateUpdateRequests; each new one is also in its different-or-new list. */
    private List<LabObjectInformation> newDetectionRules = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> newDetectionExpressions = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> newPortLists = new ArrayList<LabObjectInformation>();
    /**
     * Lab entries that are absent locally or whose version differs, per kind. These are what
     * updateUpdateRequests asks the lab for.
     */
    private List<LabObjectInformation> differentOrNewDetectionRules = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> differentOrNewDetectionExpressions = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> differentOrNewPortLists = new ArrayList<LabObjectInformation>();

    /**
     * Maps all three handled classes to this same instance, so dispatch by class reaches this
     * plug-in for each of them. A fresh map is built on every call.
     */
    public Map<Class<? extends TNPersistentObject>, SourceControlPlugin> getClassMap()
    {
        Map<Class<? extends TNPersistentObject>, SourceControlPlugin> map = new HashMap<Class<? extends TNPersistentObject>, SourceControlPlugin>();
        map.put(DetectionRule.class, this);
        map.put(DetectionExpression.class, this);
        map.put(PortList.class, this);
        return map;
    }

    @Override
    public void reset(ITenantInfoProvider tip)
    {
        // The superclass state is reset first. Then every list owned here is emptied, so one
        // instance can serve another run without leftovers from the last one.
        super.reset(tip);
        detectionRuleList.clear();
        detectionExpressionList.clear();
        portListList.clear();
        messages.clear();
        newDetectionRules.clear();
        newDetectionExpressions.clear();
        newPortLists.clear();
        differentOrNewDetectionRules.clear();
        differentOrNewDetectionExpressions.clear();
        differentOrNewPortLists.clear();
    }

    /**
     * The session is passed to reset as the tenant-info provider, which the method signature
     * requires TNSession to be.
     */
    public void resetAndLoadFromDatabase(TNSession s) throws SQLException
    {
        reset(s);
        // An empty Criteria selects every row. The lists end up holding all objects in the
        // database, whatever their check-out state.
        detectionRuleList = DetectionRulePeer.doSelect(new Criteria(), s);
        detectionExpressionList = DetectionExpressionPeer.doSelect(new Criteria(), s);
        portListList = PortListPeer.doSelect(new Criteria(), s);
    }

    /**
     * Takes the checked-out objects, and the new ones when IDs were asked for. A rule's detection
     * expression is queued in the cascaded object map; expressions are also taken by the names
     * that the modules' rules collected.
     */
    public void loadFromDatabase(Class<? extends TNPersistentObject> c, List<Integer> ids, boolean all,
            List<CheckedOutObject> checkedOutObjects, Locale locale, Set<String> detectionExpressionNames, TNSession s)
        throws SQLException
    {
        // Expression IDs of the rules taken below are added to this map, not loaded here.
        Map<Class<? extends TNPersistentObject>, List<Integer>> objectMap = getCascadedObjectMap(s);
        // Runs only for explicit IDs or for all. An empty ID list with all false takes no rules.
        if (c.equals(DetectionRule.class) && (ids.size() > 0 || all))
        {
            Criteria crit = new Criteria();
            // With all set there is no ID filter. Every rule is read, and the loop below keeps
            // only the checked-out ones.
            if (!all)
            {
                crit.where("DetectionRuleID", Where.IN, Types.INTEGER, ids.toArray());
            }
            // Ascending by name, so the lists, and everything built from them, come out sorted by
            // name.
            crit.orderBy(DetectionRule.getSchemaTableStatic().get("Name"), true);
            List<DetectionRule> allDetectionRules = DetectionRulePeer.doSelect(crit, s);
            // Sets the checked-out and new summary flags from checkedOutObjects. The loop below
            // tests those flags, so this call must come first.
            DetectionRulePeer.populateSummaryFields(allDetectionRules, locale, checkedOutObjects);
            for (DetectionRule detectionRule : allDetectionRules)
            {
                // A checked-out rule is always taken, and a new one only when specific IDs were
                // asked for. For example, a new rule that is not checked out is skipped when all
                // is set, but taken when its ID is listed. contains keeps repeated calls from
                // adding the same rule twice.
                if ((detectionRule.isSummaryVersionControlCheckedOut() || (!all && detectionRule.isSummaryVersionControlNew())) && !detectionRuleList.contains(detectionRule))
                {
                    detectionRuleList.add(detectionRule);
                    // A null expression ID means the rule has no expression, so nothing is queued
                    // for it.
                    if (detectionRule.getDetectionExpressionID() != null)
                    {
                        objectMap.computeIfAbsent(DetectionExpression.class, k -> new ArrayList<Integer>()).add(detectionRule.getDetectionExpressionID());
                    }
                    // Inherited counter, raised once per object actually added.
                    totalObjects++;
                }
            }
        }
        // Expressions are also taken when only names were collected, even with an empty ID list.
        if (c.equals(DetectionExpression.class) && (ids.size() > 0 || all || !detectionExpressionNames.isEmpty()))
        {
            Criteria crit = new Criteria();
            if (!all)
            {
                // IDs take precedence: when both IDs and names are present, the names are ignored.
                if (ids.size() > 0)
                {
                    crit.where("DetectionExpressionID", Where.IN, Types.INTEGER, ids.toArray());
                }
                else
                {
                    crit.where("Name", Where.IN, Types.VARCHAR, detectionExpressionNames.toArray());
                }
            }
            crit.orderBy(DetectionExpression.getSchemaTableStatic().get("Name"), true);
            List<DetectionExpression> allDetectionExpressions = DetectionExpressionPeer.doSelect(crit, s);
            DetectionExpressionPeer.populateSummaryFields(allDetectionExpressions, locale, checkedOutObjects);
            for (DetectionExpression detectionExpression : allDetectionExpressions)
            {
                if ((detectionExpression.isSummaryVersionControlCheckedOut() || (!all && detectionExpression.isSummaryVersionControlNew())) && !detectionExpressionList.contains(detectionExpression))
                {
                    detectionExpressionList.add(detectionExpression);
                    totalObjects++;
                }
            }
        }
        if (c.equals(PortList.class) && (ids.size() > 0 || all))
        {
            Criteria crit = new Criteria();
            if (!all)
            {
                crit.where("PortListID", Where.IN, Types.INTEGER, ids.toArray());
            }
            crit.orderBy(PortList.getSchemaTableStatic().get("Name"), true);
            List<PortList> allPortLists = PortListPeer.doSelect(crit, s);
            PortListPeer.populateSummaryFields(allPortLists, locale, checkedOutObjects);
            for (PortList portList : allPortLists)
            {
                String version = portList.getVersion();
                // Port lists are judged new from their version, not from a summary flag. A null,
                // "" or "0" version counts as new, so version "3" does not.
                boolean isNew = version == null || version.isEmpty() || "0".equals(version);
                if ((portList.isSummaryVersionControlCheckedOut() || (!all && isNew)) && !portListList.contains(portList))
                {
                    portListList.add(portList);
                    totalObjects++;
                }
            }
        }
    }

    /**
     * Appends with a cast and none of loadFromDatabase's filtering or duplicate check. An element
     * of another class makes the cast throw ClassCastException.
     */
    protected void loadList(Class<? extends TNPersistentObject> c, List<? extends TNPersistentObject> list)
    {
        if (c.equals(DetectionRule.class))
        {
            for (TNPersistentObject o : list)
                detectionRuleList.add((DetectionRule) o);
        }
        if (c.equals(DetectionExpression.class))
        {
            for (TNPersistentObject o : list)
                detectionExpressionList.add((DetectionExpression) o);
        }
        if (c.equals(PortList.class))
        {
            for (TNPersistentObject o : list)
                portListList.add((PortList) o);
        }
    }

    /**
     * Adds the live lists in the order rules, expressions, port lists. Changes made through
     * dataList therefore change this plug-in's lists.
     */
    public void getAllLists(List<List<? extends TNPersistentObject>> dataList)
    {
        dataList.add(detectionRuleList);
        dataList.add(detectionExpressionList);
        dataList.add(portListList);
    }

    /**
     * One line per kind, giving the number of objects currently held.
     */
    public List<String> getListSummaries()
    {
        List<String> list = new ArrayList<String>();
        list.add(formatString("Detection Rules") + ": " + detectionRuleList.size() + "\n");
        list.add(formatString("Detection Expressions") + ": " + detectionExpressionList.size() + "\n");
        list.add(formatString("Port Lists") + ": " + portListList.size() + "\n");
        return list;
    }

    public void scan(StringBuilder builder, boolean enableObjectScan, ITenantInfoProvider contextOrSession)
    {
        // With object scanning off, nothing is validated and no messages are recorded.
        if (!enableObjectScan)
        {
            return;
        }
        // Validation messages use the tenant's locale, not a per-user one.
        Locale defaultLocale = contextOrSession.getTenantInfo().getLocale();
        for (DetectionRule detectionRule : detectionRuleList)
        {
            // Only authoritative rules are checked; the rest are skipped without any message.
            if (!detectionRule.isAuthoritative())
            {
                continue;
            }
            try
            {
                detectionRule.validate();
            }
            catch (ValidationException ex)
            {
                // A validation failure is recorded as an error, and the remaining checks on the
                // same rule still run.
                error(detectionRule, "Validation Exception: " + ex.getMessage(defaultLocale));
            }
            builder.append("Detection Rule: " + detectionRule.getName());
            if (detectionRule.getDescription().length() == 0)
                warning(detectionRule, "Missing Description (A description is recommended)");
            if (detectionRule.getDescription().toLowerCase().contains("todo"))
                warning(detectionRule, "Description contains a todo");
            if (StringUtilities.containsSmartQuotes(detectionRule.getName()))
                error(detectionRule, "Contains Smart Quotes in the Name");
            if (StringUtilities.containsSmartQuotes(detectionRule.getDescription()))
                error(detectionRule, "Contains Smart Quotes in the Description");
        }
        for (DetectionExpression detectionExpression : detectionExpressionList)
        {
            if (!detectionExpression.isAuthoritative())
            {
                continue;
            }
            try
            {
                detectionExpression.validate();
            }
            catch (ValidationException ex)
            {
                error(detectionExpression, "Validation Exception: " + ex.getMessage(defaultLocale));
            }
            builder.append("Detection Expression: " + detectionExpression.getName());
            if (StringUtilities.containsSmartQuotes(detectionExpression.getName()))
                error(detectionExpression, "Contains Smart Quotes in the Name");
        }
        // Port lists have no authoritative check and get validation only.
        for (PortList portList : portListList)
        {
            try
            {
                portList.validate();
            }
            catch (ValidationException ex)
            {
                error(portList, "Validation Exception: " + ex.getMessage(defaultLocale));
            }
            builder.append("Port List: " + portList.getName());
        }
    }

    public void appendScanResults(StringBuilder builder)
    {
        // messages is a LinkedHashMap, so objects appear in the order of their first message, each
        // followed by all its lines and two blank lines.
        for (Map.Entry<TNPersistentObject, List<String>> entry : messages.entrySet())
        {
            builder.append(label(entry.getKey()) + ": " + entry.getKey().getPropertyAsString("Name"));
            builder.append("\n");
            for (String s : entry.getValue())
            {
                builder.append(s);
                builder.append("\n");
            }
            builder.append("\n");
            builder.append("\n");
        }
    }

    /** A heading is written only for a kind that has objects, then one name per line. */
    public void appendObjectNames(StringBuilder builder, ITimeZoneAndLocaleProvider lp)
    {
        // The headings come from the core namespace's resources in the provider's locale, under
        // keys "checkInWizard.objectType." plus the class name.
        ResourceManager rm = ResourceManager.getInstance(lp.getLocale(), CoreNamespace.CNS);
        appendNames(builder, rm, "DetectionRule", detectionRuleList);
        appendNames(builder, rm, "DetectionExpression", detectionExpressionList);
        appendNames(builder, rm, "PortList", portListList);
    }

    private static void appendNames(StringBuilder builder, ResourceManager rm, String className, List<? extends TNPersistentObject> list)
    {
        // An empty kind gets no heading at all.
        if (list.isEmpty())
        {
            return;
        }
        builder.append(rm.getString("checkInWizard.objectType." + className) + "\n");
        for (TNPersistentObject o : list)
        {
            builder.append(o.getPropertyAsString("Name") + "\n");
        }
        builder.append("\n");
    }

    /** A rule's expression goes by its TBUID ("" for none), looked up among every expression in the database. */
    public void updateSourceControlGroup(SourceControlGroup sourceControlGroup, TNSession session) throws SQLException
    {
        // Built from every expression in the database, not only those held here, so a rule can
        // reference an expression that is not in this check-in. Expressions with an empty TBUID
        // are left out, and a lookup of their ID gives null.
        Map<Integer, String> detectionExpressionIDtoTBUID = new HashMap<Integer, String>();
        for (DetectionExpression detectionExpression : DetectionExpressionPeer.doSelect(new Criteria(), session))
            if (detectionExpression.getTBUID().length() > 0)
                detectionExpressionIDtoTBUID.put(detectionExpression.getDetectionExpressionID(), detectionExpression.getTBUID());
        // Each array is set only when its kind has objects. Otherwise the group's field is left
        // untouched.
        if (detectionRuleList.size() > 0)
        {
            com.dranotix.manager.core.webservice.sourcecontrol.DetectionRule[] scDetectionRules = new com.dranotix.manager.core.webservice.sourcecontrol.DetectionRule[detectionRuleList.size()];
            int i = 0;
            for (DetectionRule detectionRule : detectionRuleList)
            {
                com.dranotix.manager.core.webservice.sourcecontrol.DetectionRule scDetectionRule = new com.dranotix.manager.core.webservice.sourcecontrol.DetectionRule();
                scDetectionRule.setTBUID(detectionRule.getTBUID());
                scDetectionRule.setVersion(detectionRule.getVersion());
                scDetectionRule.setName(detectionRule.getName());
                scDetectionRule.setDescription(detectionRule.getDescription());
                scDetectionRule.setDetectionRuleXML(detectionRule.getDetectionRuleXML());
                // A rule without an expression gets "", and an ID missing from the map gives null.
                scDetectionRule.setDetectionExpressionTBUID(detectionRule.getDetectionExpressionID() != null ? detectionExpressionIDtoTBUID.get(detectionRule.getDetectionExpressionID()) : "");
                scDetectionRule.setDisabled(detectionRule.isDisabled());
                scDetectionRule.setMinimumManagerVersion(detectionRule.getMinimumManagerVersion());
                scDetectionRules[i++] = scDetectionRule;
            }
            sourceControlGroup.setDetectionRules(scDetectionRules);
        }
        if (detectionExpressionList.size() > 0)
        {
            com.dranotix.manager.core.webservice.sourcecontrol.DetectionExpression[] scDetectionExpressions = new com.dranotix.manager.core.webservice.sourcecontrol.DetectionExpression[detectionExpressionList.size()];
            int i = 0;
            for (DetectionExpression detectionExpression : detectionExpressionList)
            {
                com.dranotix.manager.core.webservice.sourcecontrol.DetectionExpression scDetectionExpression = new com.dranotix.manager.core.webservice.sourcecontrol.DetectionExpression();
                scDetectionExpression.setTBUID(detectionExpression.getTBUID());
                scDetectionExpression.setVersion(detectionExpression.getVersion());
                scDetectionExpression.setName(detectionExpression.getName());
                scDetectionExpression.setDescription(detectionExpression.getDescription());
                scDetectionExpression.setDetectionExpressionXML(detectionExpression.getDetectionExpressionXML());
                scDetectionExpression.setMinimumManagerVersion(detectionExpression.getMinimumManagerVersion());
                scDetectionExpressions[i++] = scDetectionExpression;
            }
            sourceControlGroup.setDetectionExpressions(scDetectionExpressions);
        }
        if (portListList.size() > 0)
        {
            com.dranotix.manager.core.webservice.sourcecontrol.PortList[] scPortLists = new com.dranotix.manager.core.webservice.sourcecontrol.PortList[portListList.size()];
            int i = 0;
            for (PortList portList : portListList)
            {
                com.dranotix.manager.core.webservice.sourcecontrol.PortList scPortList = new com.dranotix.manager.core.webservice.sourcecontrol.PortList();
                scPortList.setTBUID(portList.getTBUID());
                scPortList.setVersion(portList.getVersion());
                scPortList.setName(portList.getName());
                scPortList.setDescription(portList.getDescription());
                scPortList.setItems(portList.getItems());
                scPortLists[i++] = scPortList;
            }
            sourceControlGroup.setPortLists(scPortLists);
        }
    }

    /**
     * Marks check-in locally by class name and TBUID, without calling the lab.
     */
    public void markAsCheckedIn(TNSession s) throws SQLException
    {
        for (DetectionRule detectionRule : detectionRuleList)
            CheckedOutObjectPeer.markObjectCheckedIn("DetectionRule", detectionRule.getTBUID(), s);
        for (DetectionExpression detectionExpression : detectionExpressionList)
            CheckedOutObjectPeer.markObjectCheckedIn("DetectionExpression", detectionExpression.getTBUID(), s);
        for (PortList portList : portListList)
            CheckedOutObjectPeer.markObjectCheckedIn("PortList", portList.getTBUID(), s);
    }

    /**
     * Each object is checked out by class name and TBUID; the group the lab returns is applied
     * before the object is marked checked out.
     */
    public void checkOut(SourceControl sourceControl, CheckOutRequest checkOutRequest, List<CheckedOutObject> checkedOutObjects, TNSession s)
        throws SQLException, RemoteException
    {
        for (DetectionRule detectionRule : detectionRuleList)
            checkOut("DetectionRule", detectionRule.getTBUID(), sourceControl, checkOutRequest, checkedOutObjects, s);
        for (DetectionExpression detectionExpression : detectionExpressionList)
            checkOut("DetectionExpression", detectionExpression.getTBUID(), sourceControl, checkOutRequest, checkedOutObjects, s);
        for (PortList portList : portListList)
            checkOut("PortList", portList.getTBUID(), sourceControl, checkOutRequest, checkedOutObjects, s);
    }

    private static void checkOut(String className, String tbuid, SourceControl sourceControl, CheckOutRequest checkOutRequest,
            List<CheckedOutObject> checkedOutObjects, TNSession s) throws SQLException, RemoteException
    {
        // The caller's request object is reused and overwritten for each object. It holds the last
        // object's class and TBUID afterwards.
        checkOutRequest.setClassName(className);
        checkOutRequest.setTBUID(tbuid);
        // The lab's returned group is applied before the local mark. If applying throws, this
        // object and the ones after it are not marked checked out.
        SourceControlUtilities.applySourceControlGroup(sourceControl.checkOut(checkOutRequest), checkedOutObjects, false, s);
        CheckedOutObjectPeer.markObjectCheckedOut(className, tbuid, s);
    }

    public void cancelCheckOut(SourceControl sourceControl, CheckOutRequest checkOutRequest, TNSession s) throws SQLException, RemoteException
    {
        for (DetectionRule detectionRule : detectionRuleList)
            cancelCheckOut("DetectionRule", detectionRule.getTBUID(), sourceControl, checkOutRequest, s);
        for (DetectionExpression detectionExpression : detectionExpressionList)
            cancelCheckOut("DetectionExpression", detectionExpression.getTBUID(), sourceControl, checkOutRequest, s);
        for (PortList portList : portListList)
            cancelCheckOut("PortList", portList.getTBUID(), sourceControl, checkOutRequest, s);
    }

    private static void cancelCheckOut(String className, String tbuid, SourceControl sourceControl, CheckOutRequest checkOutRequest, TNSession s)
        throws SQLException, RemoteException
    {
        checkOutRequest.setClassName(className);
        checkOutRequest.setTBUID(tbuid);
        // The lab is told first. If that call throws, this object stays marked checked out locally
        // and the remaining objects are not processed.
        sourceControl.undoCheckOut(checkOutRequest);
        CheckedOutObjectPeer.markObjectCheckedIn(className, tbuid, s);
    }

    /** The core's objects have no metadata rows. */
    public void deleteVersionZeroMetadata(TNSession s) throws Exception
    {
    }

    /** Every object is asked for with version "0", whatever its local version. */
    public void getCheckedInFor(UpdateRequest updateRequest)
    {
        // Only kinds that have objects are set on the request.
        if (detectionRuleList.size() > 0)
            updateRequest.setDetectionRules(labObjectInformations("DetectionRule", detectionRuleList));
        if (detectionExpressionList.size() > 0)
            updateRequest.setDetectionExpressions(labObjectInformations("DetectionExpression", detectionExpressionList));
        if (portListList.size() > 0)
            updateRequest.setPortLists(labObjectInformations("PortList", portListList));
    }

    private static LabObjectInformation[] labObjectInformations(String className, List<? extends TNPersistentObject> list)
    {
        LabObjectInformation[] labObjectInformations = new LabObjectInformation[list.size()];
        int i = 0;
        for (TNPersistentObject o : list)
        {
            LabObjectInformation labObjectInformation = new LabObjectInformation();
            labObjectInformation.setClassName(className);
            // Read by property name, so one helper serves all three classes.
            labObjectInformation.setTBUID(o.getPropertyAsString("TBUID"));
            labObjectInformation.setVersion("0");
            labObjectInformations[i++] = labObjectInformation;
        }
        return labObjectInformations;
    }

    public void getUpdateRequestForSynchronization(List<CheckedOutObject> checkedOutObjects, LabObjectInformationGroup checkedIn,
            LabObjectInformationGroup deleteSet, StringBuilder newSummary, StringBuilder updatedSummary, StringBuilder deletedSummary,
            boolean commitDeleteSet, TNSession session)
    {
        // Each kind has its own new and different-or-new lists. These lists are appended to, not
        // cleared, so repeated calls without reset accumulate entries.
        compare("DetectionRule", "Detection Rule", detectionRuleList, checkedIn.getDetectionRules(), deleteSet.getDetectionRules(), newDetectionRules,
                differentOrNewDetectionRules, checkedOutObjects, updatedSummary, deletedSummary, commitDeleteSet, session);
        compare("DetectionExpression", "Detection Expression", detectionExpressionList, checkedIn.getDetectionExpressions(), deleteSet.getDetectionExpressions(),
                newDetectionExpressions, differentOrNewDetectionExpressions, checkedOutObjects, updatedSummary, deletedSummary, commitDeleteSet, session);
        compare("PortList", "Port List", portListList, checkedIn.getPortLists(), deleteSet.getPortLists(), newPortLists,
                differentOrNewPortLists, checkedOutObjects, updatedSummary, deletedSummary, commitDeleteSet, session);
    }

    /**
     * Objects checked out here are left out. One absent here goes into both lists, one whose
     * version differs only into the different-or-new list. The deleted summary is written either
     * way; rows are deleted only with commitDeleteSet.
     */
    private static void compare(String className, String label, List<? extends TNPersistentObject> list, LabObjectInformation[] checkedIn,
            LabObjectInformation[] deleteSet, List<LabObjectInformation> newObjects, List<LabObjectInformation> differentOrNewObjects,
            List<CheckedOutObject> checkedOutObjects, StringBuilder updatedSummary, StringBuilder deletedSummary, boolean commitDeleteSet, TNSession s)
    {
        for (LabObjectInformation labObjectInformation : checkedIn)
        {
            // Objects checked out here are kept as they are locally, so the lab's copy is neither
            // requested nor reported.
            if (!CheckedOutObjectPeer.isObjectCheckedOut(className, labObjectInformation.getTBUID(), checkedOutObjects))
            {
                boolean found = false;
                boolean different = false;
                // The local list is searched linearly for every lab entry.
                for (TNPersistentObject o : list)
                {
                    if (labObjectInformation.getTBUID().equals(o.getPropertyAsString("TBUID")))
                    {
                        found = true;
                        // Versions are compared as plain strings, so "2" and "02" count as
                        // different. For example, local "3" and lab "4" add "(Version: 3 -> 4)" to
                        // the updated summary.
                        if (!labObjectInformation.getVersion().equals(o.getPropertyAsString("Version")))
                        {
                            different = true;
                            updatedSummary.append("Updated " + label + ": " + o.getPropertyAsString("Name") + " (Version: " + o.getPropertyAsString("Version") + " -> "
                                + labObjectInformation.getVersion() + ")\n");
                        }
                    }
                }
                // Absent locally: the entry goes into both lists, because a new object is also one
                // that must be fetched.
                if (!found)
                    newObjects.add(labObjectInformation);
                if (!found || different)
                    differentOrNewObjects.add(labObjectInformation);
            }
        }
        // Delete-set entries are matched only against the objects held here. An entry with no
        // local match is neither reported nor deleted.
        for (LabObjectInformation labObjectInformation : deleteSet)
        {
            for (TNPersistentObject o : list)
            {
                if (labObjectInformation.getTBUID().equals(o.getPropertyAsString("TBUID")))
                {
                    deletedSummary.append("Deleted " + label + ": " + o.getPropertyAsString("Name") + " (Version: " + o.getPropertyAsString("Version") + ")\n");
                    // Without commitDeleteSet the summary still lists the object, but no row is
                    // removed.
                    if (commitDeleteSet)
                    {
                        try
                        {
                            o.delete(s);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }
    }

    /** The lists must have been filled by getUpdateRequestForSynchronization. */
    public void updateUpdateRequests(UpdateRequest updateRequest, UpdateRequest newUpdateRequest)
    {
        // These arrays are always replaced, with empty arrays when nothing was found, unlike
        // getCheckedInFor, which skips empty kinds.
        updateRequest.setDetectionRules(differentOrNewDetectionRules.toArray(new LabObjectInformation[0]));
        updateRequest.setDetectionExpressions(differentOrNewDetectionExpressions.toArray(new LabObjectInformation[0]));
        updateRequest.setPortLists(differentOrNewPortLists.toArray(new LabObjectInformation[0]));
        // The second request carries only the objects that are absent locally.
        newUpdateRequest.setDetectionRules(newDetectionRules.toArray(new LabObjectInformation[0]));
        newUpdateRequest.setDetectionExpressions(newDetectionExpressions.toArray(new LabObjectInformation[0]));
        newUpdateRequest.setPortLists(newPortLists.toArray(new LabObjectInformation[0]));
    }

    public void updateNewSummary(SourceControlGroup sourceControlGroup, StringBuilder newSummary)
    {
        // One "New ..." line per object in the received group, with its name and version.
        for (com.dranotix.manager.core.webservice.sourcecontrol.DetectionRule o : sourceControlGroup.getDetectionRules())
            newSummary.append("New Detection Rule: " + o.getName() + " (Version: " + o.getVersion() + ")\n");
        for (com.dranotix.manager.core.webservice.sourcecontrol.DetectionExpression o : sourceControlGroup.getDetectionExpressions())
            newSummary.append("New Detection Expression: " + o.getName() + " (Version: " + o.getVersion() + ")\n");
        for (com.dranotix.manager.core.webservice.sourcecontrol.PortList o : sourceControlGroup.getPortLists())
            newSummary.append("New Port List: " + o.getName() + " (Version: " + o.getVersion() + ")\n");
    }

    /**
     * Each object updates the first row with its TBUID, or becomes a new row. Expressions are saved
     * before rules, so a rule resolves an expression that arrives in the same group; an unknown
     * expression TBUID leaves the rule without one.
     */
    public void saveChanges(SourceControlGroup sourceControlGroup, List<CheckedOutObject> checkedOutObjects, TNSession session)
        throws SQLException
    {
        // Port lists have no references to other kinds, so they are saved first and on their own.
        for (com.dranotix.manager.core.webservice.sourcecontrol.PortList p : sourceControlGroup.getPortLists())
        {
            if (!CheckedOutObjectPeer.isObjectCheckedOut("PortList", p.getTBUID(), checkedOutObjects))
            {
                // A lookup by TBUID. When several rows share it, the first returned is updated and
                // the others are left as they are.
                List<PortList> matching = PortListPeer.doSelect(new Criteria().where("TBUID", p.getTBUID()), session);
                // With no match, a new row is created and saved.
                PortList portList = matching.size() > 0 ? matching.get(0) : new PortList();
                portList.setTBUID(p.getTBUID());
                portList.setVersion(p.getVersion());
                portList.setName(p.getName());
                portList.setDescription(p.getDescription());
                portList.setItems(p.getItems());
                portList.save(session);
            }
        }
        // Built from every existing expression with a non-empty TBUID. A rule whose expression
        // TBUID is "" therefore ends up with no expression.
        Map<String, Integer> detectionExpressionTBUIDtoID = new HashMap<String, Integer>();
        for (DetectionExpression detectionExpression : DetectionExpressionPeer.doSelect(new Criteria(), session))
            if (detectionExpression.getTBUID().length() > 0)
                detectionExpressionTBUIDtoID.put(detectionExpression.getTBUID(), detectionExpression.getDetectionExpressionID());
        for (com.dranotix.manager.core.webservice.sourcecontrol.DetectionExpression p : sourceControlGroup.getDetectionExpressions())
        {
            if (!CheckedOutObjectPeer.isObjectCheckedOut("DetectionExpression", p.getTBUID(), checkedOutObjects))
            {
                List<DetectionExpression> matching = DetectionExpressionPeer.doSelect(new Criteria().where("TBUID", p.getTBUID()), session);
                DetectionExpression detectionExpression = matching.size() > 0 ? matching.get(0) : new DetectionExpression();
                detectionExpression.setTBUID(p.getTBUID());
                detectionExpression.setVersion(p.getVersion());
                detectionExpression.setName(p.getName());
                detectionExpression.setDescription(p.getDescription());
                detectionExpression.setDetectionExpressionXML(p.getDetectionExpressionXML());
                detectionExpression.setMinimumManagerVersion(p.getMinimumManagerVersion());
                detectionExpression.save(session);
                // The saved expression's ID is added so that rules later in this call resolve it.
                // This relies on save having assigned the ID.
                detectionExpressionTBUIDtoID.put(detectionExpression.getTBUID(), detectionExpression.getDetectionExpressionID());
            }
        }
        // Rules come last because they need the expression map completed above.
        for (com.dranotix.manager.core.webservice.sourcecontrol.DetectionRule p : sourceControlGroup.getDetectionRules())
        {
            if (!CheckedOutObjectPeer.isObjectCheckedOut("DetectionRule", p.getTBUID(), checkedOutObjects))
            {
                List<DetectionRule> matching = DetectionRulePeer.doSelect(new Criteria().where("TBUID", p.getTBUID()), session);
                DetectionRule detectionRule = matching.size() > 0 ? matching.get(0) : new DetectionRule();
                detectionRule.setTBUID(p.getTBUID());
                detectionRule.setVersion(p.getVersion());
                detectionRule.setName(p.getName());
                detectionRule.setDescription(p.getDescription());
                detectionRule.setDetectionRuleXML(p.getDetectionRuleXML());
                detectionRule.setDetectionExpressionID(detectionExpressionTBUIDtoID.get(p.getDetectionExpressionTBUID()));
                detectionRule.setDisabled(p.isDisabled());
                detectionRule.setMinimumManagerVersion(p.getMinimumManagerVersion());
                detectionRule.save(session);
            }
        }
    }

    /**
     * Anything that is not a rule or an expression is labelled "Port List".
     */
    private static String label(TNPersistentObject o)
    {
        if (o instanceof DetectionRule)
            return "Detection Rule";
        if (o instanceof DetectionExpression)
            return "Detection Expression";
        return "Port List";
    }

    private void warning(TNPersistentObject o, String message)
    {
        // Both prefixes are ten characters wide, so warnings and errors line up in
        // appendScanResults. An object's first message creates its entry.
        messages.computeIfAbsent(o, k -> new ArrayList<String>()).add("WARNING : " + message);
        // Inherited counter, raised once per warning line.
        warnings++;
    }

    private void error(TNPersistentObject o, String message)
    {
        messages.computeIfAbsent(o, k -> new ArrayList<String>()).add("ERROR   : " + message);
        // Inherited counter, raised once per error line.
        errors++;
    }
}
