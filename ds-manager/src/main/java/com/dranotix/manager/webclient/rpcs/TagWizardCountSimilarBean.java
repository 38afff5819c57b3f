/*
 * Counts how many cached objects are similar to a selection, using the property sets the caller
 * picked, and answers with one localized sentence inside a Message element that echoes the
 * caller's seq. A static per-guid registry of cancellation handles lets a newer request for the
 * same guid stop an older one that is still running. processRequest registers its handle through
 * starting, passes it into getMessage and on into the similar-count query, and finally removes it
 * only if it is still the registered one. All registry access goes through synchronized static
 * methods, because the map is a plain HashMap shared by every request thread.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.dranotix.manager.core.tagging.WizardUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.webclient.RPCBean;
import com.dranotix.manager.webclient.screens.AutoTagRulesBean;
import com.dranotix.manager.webclient.screens.TagWizardBean;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TagWizardCountSimilarBean extends RPCBean {
    /**
     * Upper bound handed to the similar-count query; when it is reached, the reported count
     * becomes exactly 1000 and the max message is used.
     */
    static final int MAX_COUNT = 1000;
    /**
     * Holds at most one handle per guid, always the one from the most recently started request.
     */
    static Map<String, CancellationHandel> cancellationHandels = new HashMap<String, CancellationHandel>();

    /*
     * A CancellationHandel implements a cancellation handel that can be used to
     * indicated that the querying should end.  NOTE: We're using this as a 
     * ICheckShutdown object, which means that the cancellation has to be done
     * as an update to the CancellationHandel, not a replacement as that will
     * prevent the cancellation from being processed.
     */
    public static class CancellationHandel implements ICheckShutdown {
        /**
         * Volatile, so a cancel made on another request's thread is seen by the query thread that
         * polls canContinue.
         */
        private volatile boolean canContinue = true;

        public void cancel() {
            canContinue = false;
        }

        public boolean canContinue() {
            return canContinue;
        }
    }

    /*
     * A new query is starting, so invoke an cancellations on any other
     * queries that may still be processing.
     */
    protected synchronized static void starting(String guid, CancellationHandel handel) {
        // The older handle is cancelled in place rather than only replaced in the map, because the
        // running query holds its own reference to it.
        CancellationHandel previousHandel = cancellationHandels.get(guid);
        if (previousHandel != null) {
            previousHandel.cancel();
        }
        cancellationHandels.put(guid, handel);
    }

    protected synchronized static void complete(String guid) {
        cancellationHandels.remove(guid);
    }

    /**
     * Identity check: if request A finishes after request B has started for the same guid, A's
     * call leaves B's entry in place.
     */
    private synchronized static void complete(String guid, CancellationHandel handel) {
        if (cancellationHandels.get(guid) == handel) {
            cancellationHandels.remove(guid);
        }
    }

    @Override
    public boolean processRequest() throws ModelException {
        String guid = getParameterAsString("guid");
        String seq = getParameterAsString("seq");

        CancellationHandel handel = new CancellationHandel();

        starting(guid, handel);

        XMLWriter xml = new XMLWriter(false);
        xml.writeStartElement("Message");
        xml.writeAttributeString("seq", seq);
        // The whole similar-count query runs synchronously here, before any output is written.
        xml.writeString(getMessage(guid, handel));
        xml.writeEndElement();

        try {
            response.getWriter().println(xml.toString());
        } catch (Exception ex) {
            throw new ModelException(ex);
        }
        // If writing the response throws, this line is skipped and the handle stays registered
        // until the next request for this guid replaces it.
        complete(guid, handel);

        return true;
    }

    /*
     * Check for similar objects
     */
    public String getMessage(String guid, CancellationHandel handel) {
        // type chooses both the property sets on offer and the customization used to name the
        // objects.
        int type = getParameterAsInt("type");
        int numberOfObjects = 0;
        int similarCount = 0;
        boolean max = false;

        try {
            // get property sets
            String propertySets = getParameterAsString("propertySets");

            // An empty selection returns the can't-calculate text without reading the cache.
            if (propertySets.length() == 0) {
                return rm.getString("all.tagging.cantCalculateSimilarProperties");
            }

            Set<String> selectedPropertySets = new HashSet<String>();
            // Duplicate keys collapse, and keys the type does not define match nothing in the loop
            // below.
            for (String s: propertySets.split(",")) {
                selectedPropertySets.add(s);
            }

            Set<SelectionUtilities.PropertySet> propertySetsSet = new HashSet<SelectionUtilities.PropertySet>();
            for (SelectionUtilities.PropertySet p: SelectionUtilities.getPropertySet(type)) {
                if (selectedPropertySets.contains(p.getKey())) {
                    propertySetsSet.add(p);
                }
            }

            // get similar objects
            Object o = Security.getCachedObject(context, guid + "." + "objects");
            // The object list is cached under guid + ".objects"; if it is absent or not a List,
            // the generic handler below logs it and returns the error text.
            if (o != null && o instanceof List) {
                @SuppressWarnings("unchecked")
                List<ITagableObject> objects = (List<ITagableObject>)o;
                numberOfObjects = objects.size();

                HostFilter hostFilter = TagWizardBean.getHostFilterFromPostback(this, context);
                // The handle lets the query stop early when a newer request cancels it, and
                // MAX_COUNT bounds how far it counts.
                similarCount = WizardUtilities.getSimilarCount(type, objects, propertySetsSet, hostFilter, context, handel, MAX_COUNT);
            } else {
                throw new Exception("Unable to get objects from the cache");
            }

        } catch (ValidationException ex) {
            return ex.getMessage(locale);
        } catch (WizardUtilities.SimilarCountMaxException ex) {
            // Reaching the cap is not treated as a failure: control falls through to formatting
            // with a count of 1000.
            max = true;
            similarCount = MAX_COUNT;
        } catch (WizardUtilities.SimilarCountCancelledException ex) {
            // A cancelled query yields an empty message.
            return "";
        } catch (Exception ex) {
            log.error("Unable to query similar count", ex);
            // A failure after cancellation is reported as empty text, like a clean cancel, rather
            // than as an error.
            if (!handel.canContinue()) {
                return "";
            }
            return rm.getString("all.tagging.cantCalculateSimilarError");
        }

        // Resource choice: the cap gives MAX, 0 gives NONE, 1 gives SINGLE, and any other count,
        // for example 5, keeps PLURAL.
        Resource message = PlatformResources.TAGGING_CALCULATED_SIMILAR_OBJECTS_PLURAL;

        if (max) {
            message = PlatformResources.TAGGING_CALCULATED_SIMILAR_OBJECTS_MAX;
        } else if(similarCount == 0) {
            message = PlatformResources.TAGGING_CALCULATED_SIMILAR_OBJECTS_NONE;
        } else if (similarCount == 1) {
            message = PlatformResources.TAGGING_CALCULATED_SIMILAR_OBJECTS_SINGLE;
        }
        
        AutoTagRulesBean.AutoTagRulesCustomization customization = AutoTagRulesBean.getCustomizationForType(type);

        if (customization == null) {
            log.error("Unable to find customization for type " + type);
            return rm.getString("all.tagging.cantCalculateSimilarError");
        }

        String objectSingular = customization.getObjectSingular().getString(locale);
        String objectPlural = customization.getObjectPlural().getString(locale);

        // Arguments are the count, the singular or plural noun, and the total. For example, 1
        // similar out of 12 formats {1, singular, 12}, and a capped result formats 1000 with the
        // plural noun.
        return message.format(locale, new Object[] {similarCount,
                                                    similarCount == 1 ? objectSingular : objectPlural ,
                                                    numberOfObjects });
    }

}
