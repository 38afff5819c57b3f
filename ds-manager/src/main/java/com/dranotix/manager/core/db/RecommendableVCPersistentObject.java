package com.dranotix.manager.core.db;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.HostRecoMemQuery.IRecommendation;
import com.dranotix.manager.core.db.HostRecoMemQuery.Recommendation;
import com.dranotix.manager.core.db.HostRecoMemQuery.RecommendationSummary;
import com.dranotix.manager.core.db.general.EffectedIDs;
import com.dranotix.manager.core.util.HostRecommendationContainer;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A version controlled element that recommendation scans may assign to or unassign from computers
 * (intrusion prevention rules, application types, integrity and log inspection rules). Its
 * RecommendationsMode column says whether they may: -1 not yet known, 0 no detection rule
 * recommends it, 1 recommendations on, 2 ignored by the administrator, 3 disabled.
 */
public abstract class RecommendableVCPersistentObject extends VCPersistentObject
{
    private static final Log log = LogFactory.getLog(RecommendableVCPersistentObject.class);

    public static final String RECOMMENDATIONSMODE = "RecommendationsMode";

    public static final int RECOMMENDATIONS_MODE_UNKNOWN = -1;
    public static final int RECOMMENDATIONS_MODE_NOT_RECOMMENDABLE = 0;
    public static final int RECOMMENDATIONS_MODE_ON = 1;
    public static final int RECOMMENDATIONS_MODE_IGNORED = 2;
    public static final int RECOMMENDATIONS_MODE_DISABLED = 3;

    protected String summaryRecommendable = "";
    protected boolean summaryRecommendableOverride = false;
    protected String summaryRecommendationStatusIcon = "";
    protected String summaryRecommendationStatusIconTooltip = "";

    /**
     * Whether recommendation scans leave an element of the mode alone.
     */
    public static boolean isRecommendationsOff(int recommendationsMode)
    {
        return recommendationsMode == RECOMMENDATIONS_MODE_NOT_RECOMMENDABLE || recommendationsMode == RECOMMENDATIONS_MODE_IGNORED
            || recommendationsMode == RECOMMENDATIONS_MODE_DISABLED;
    }

    public int getRecommendationsMode()
    {
        Number mode = getPropertyAsNumber(RECOMMENDATIONSMODE);
        return mode == null ? RECOMMENDATIONS_MODE_UNKNOWN : mode.intValue();
    }

    public void setRecommendationsMode(int recommendationsMode)
    {
        setProperty(RECOMMENDATIONSMODE, Integer.valueOf(recommendationsMode));
    }

    /**
     * The administrator's choice: ignore recommendations, or follow them again.
     */
    public void setRecommendationsMode(boolean ignoreRecommendations)
    {
        if (ignoreRecommendations)
        {
            setRecommendationsMode(RECOMMENDATIONS_MODE_IGNORED);
        }
        else if (getRecommendationsMode() == RECOMMENDATIONS_MODE_IGNORED)
        {
            setRecommendationsMode(RECOMMENDATIONS_MODE_ON);
        }
    }

    public boolean isRecommendationsOff()
    {
        return isRecommendationsOff(getRecommendationsMode());
    }

    public boolean isIgnoreRecommendations()
    {
        return getRecommendationsMode() == RECOMMENDATIONS_MODE_IGNORED;
    }

    /**
     * Whether the administrator may choose to ignore the element's recommendations: not when no
     * detection rule can recommend it.
     */
    public boolean isRecommendationsIgnorable()
    {
        int mode = getRecommendationsMode();
        return mode != RECOMMENDATIONS_MODE_NOT_RECOMMENDABLE && mode != RECOMMENDATIONS_MODE_DISABLED;
    }

    public String getIgnoreRecommendationsString(Locale locale)
    {
        return (isIgnoreRecommendations() ? PlatformResources.YES : PlatformResources.NO).getString(locale);
    }

    /**
     * The element type of the element in recommendations; null when it has none of its own.
     */
    public SecurityConfigurationElementAssignmentAction.ElementType getElementType()
    {
        return null;
    }

    /**
     * Whether a recommendation scan may assign the element by itself (when auto-apply is on).
     */
    public boolean canAutoApplyDuringRecommendation()
    {
        return true;
    }

    /**
     * Deletes the element of the TBUID with its assignments and recommendations (only when commit)
     * and returns the policies and computers that had it.
     */
    public abstract EffectedIDs deleteObjectAndAllReferences(String tbuid, boolean commit, TNSession session) throws SQLException;

    /**
     * Fills the summary fields as they were at the date (audit history); a subclass that keeps
     * such fields overrides one of the two forms.
     */
    public void populateSummaryFieldsFromHistory(Date date, TNSession session) throws SQLException
    {
        populateSummaryFieldsFromHistory(date, session.getContext());
    }

    public void populateSummaryFieldsFromHistory(Date date, ILimitedContext context) throws SQLException
    {
    }

    public void populateSummaryFieldsForRecommendable(Locale locale)
    {
        summaryRecommendable = (isRecommendationsOff() ? PlatformResources.NO : PlatformResources.YES).getString(locale);
    }

    /**
     * The recommendation status icon of the element in the list of a computer or policy: the
     * assign icon when computers are recommended to get it, the clear icon when computers that
     * have it are recommended to lose it, none else (or when recommendations are off).
     */
    public void populateSummaryFieldsForRecommendations(HostRecommendationContainer container, ILimitedContext context)
    {
        summaryRecommendationStatusIcon = "";
        summaryRecommendationStatusIconTooltip = "";
        if (isRecommendationsOff() || container == null || container.getHostRecommendations() == null || getElementType() == null
            || getObjectID() == null || getObjectID().intValue() <= 0)
        {
            return;
        }
        Collection<? extends IRecommendation> recommendations = container.getHostRecommendations(getElementType(), getObjectID());
        if (recommendations == null || recommendations.isEmpty())
        {
            return;
        }
        Set<Integer> assign = new HashSet<Integer>();
        Set<Integer> unassign = new HashSet<Integer>();
        try (TNConnection connection = context.beginConnection())
        {
            for (IRecommendation recommendation : recommendations)
            {
                Set<Integer> target = recommendation.isAssign() ? assign : unassign;
                if (recommendation instanceof Recommendation)
                {
                    target.add(((Recommendation)recommendation).getHostID());
                }
                else if (recommendation instanceof RecommendationSummary)
                {
                    RecommendationSummary summary = (RecommendationSummary)recommendation;
                    summary.addHostIDs(summary.getHostIDs(), target, connection);
                }
            }
        }
        catch (SQLException e)
        {
            log.warn("Could not read the computers of the recommendations of " + getClass().getSimpleName() + " " + getObjectID(), e);
            return;
        }
        Locale locale = context.getLocale();
        Integer direct = container.getNumberOfHostsDirectlyAssignedToProfile();
        if (!assign.isEmpty())
        {
            summaryRecommendationStatusIcon = PlatformAssetPaths.ICON_RECOMMENDATION_ASSIGN.getEffectivePath();
            summaryRecommendationStatusIconTooltip = direct != null && direct.intValue() > 0
                ? new Resource(CoreNamespace.CNS, "all.recommend.securityProfile.recommendationStatus.assign").format(locale, assign.size(), direct)
                : new Resource(CoreNamespace.CNS, "all.recommend.host.recommendationStatus.assign").getString(locale);
        }
        else if (!unassign.isEmpty())
        {
            summaryRecommendationStatusIcon = PlatformAssetPaths.ICON_RECOMMENDATION_CLEAR.getEffectivePath();
            summaryRecommendationStatusIconTooltip = direct != null && direct.intValue() > 0
                ? new Resource(CoreNamespace.CNS, "all.recommend.securityProfile.recommendationStatus.unassign").format(locale, unassign.size(), direct)
                : new Resource(CoreNamespace.CNS, "all.recommend.host.recommendationStatus.unassign").getString(locale);
        }
    }

    /**
     * Whether computers are recommended to get the element (after populateSummaryFieldsForRecommendations).
     */
    public boolean isRecommended()
    {
        return PlatformAssetPaths.ICON_RECOMMENDATION_ASSIGN.getEffectivePath().equals(summaryRecommendationStatusIcon)
            || PlatformAssetPaths.ICON_RECOMMENDATION_ASSIGN_PARTIAL.getEffectivePath().equals(summaryRecommendationStatusIcon);
    }

    /**
     * Whether computers that have the element are recommended to lose it.
     */
    public boolean isRecommendedForRemoval()
    {
        return PlatformAssetPaths.ICON_RECOMMENDATION_CLEAR.getEffectivePath().equals(summaryRecommendationStatusIcon);
    }

    /**
     * Orders by recommendation status: recommended to assign, then to unassign, then none; then by
     * the status text.
     */
    public int compareRecommendation(RecommendableVCPersistentObject other)
    {
        int rank = Integer.compare(recommendationRank(), other.recommendationRank());
        if (rank != 0)
        {
            return rank;
        }
        return summaryRecommendationStatusIconTooltip.compareToIgnoreCase(other.summaryRecommendationStatusIconTooltip);
    }

    private int recommendationRank()
    {
        return isRecommended() ? 0 : isRecommendedForRemoval() ? 1 : 2;
    }

    public String getSummaryRecommendable()
    {
        return summaryRecommendable;
    }

    public boolean isSummaryRecommendableOverride()
    {
        return summaryRecommendableOverride;
    }

    public void setSummaryRecommendableOverride(boolean summaryRecommendableOverride)
    {
        this.summaryRecommendableOverride = summaryRecommendableOverride;
    }

    public String getSummaryRecommendationStatusIcon()
    {
        return summaryRecommendationStatusIcon;
    }

    public String getSummaryRecommendationStatusIconTooltip()
    {
        return summaryRecommendationStatusIconTooltip;
    }
}
