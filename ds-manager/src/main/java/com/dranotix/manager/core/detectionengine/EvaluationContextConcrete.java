package com.dranotix.manager.core.detectionengine;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.pelsavio.ds.platform.objects.mt.TNSession;

/**
 * What a detection expression may ask the manager while it is evaluated for a computer: whether
 * an intrusion prevention rule or application type (by TBUID) is assigned to it. The network
 * module tells which element types those are.
 */
public class EvaluationContextConcrete
{
    private static volatile SecurityConfigurationElementAssignmentAction.ElementType ipsFilterType;
    private static volatile SecurityConfigurationElementAssignmentAction.ElementType applicationTypeType;

    /** The element type of intrusion prevention rules. */
    public static void registerForIpsFilterTBUID(SecurityConfigurationElementAssignmentAction.ElementType type)
    {
        ipsFilterType = type;
    }

    /** The element type of application types. */
    public static void registerForApplicationTypeTBUID(SecurityConfigurationElementAssignmentAction.ElementType type)
    {
        applicationTypeType = type;
    }

    private final HostExecutionContext hostCtx;
    private final HostConfigurationConcrete hostConfiguration;
    private final TNSession session;

    public EvaluationContextConcrete(HostExecutionContext hostCtx, HostConfigurationConcrete hostConfiguration, TNSession session)
    {
        this.hostCtx = hostCtx;
        this.hostConfiguration = hostConfiguration;
        this.session = session;
    }

    public HostExecutionContext getHostExecutionContext()
    {
        return hostCtx;
    }

    public HostConfigurationConcrete getHostConfiguration()
    {
        return hostConfiguration;
    }

    /** Whether the intrusion prevention rule is assigned to the computer (directly, by interface or by policy). */
    public boolean isIpsFilterAssigned(String tbuid) throws Exception
    {
        return isAssigned(ipsFilterType, tbuid);
    }

    /** Whether the application type is assigned to the computer. */
    public boolean isApplicationTypeAssigned(String tbuid) throws Exception
    {
        return isAssigned(applicationTypeType, tbuid);
    }

    /** Whether the element of the type with the TBUID is assigned to the computer; false when unknown. */
    public boolean isAssigned(SecurityConfigurationElementAssignmentAction.ElementType type, String tbuid) throws Exception
    {
        if (type == null || tbuid == null)
        {
            return false;
        }
        SecurityConfigurationElementAssignmentAction probe = new SecurityConfigurationElementAssignmentAction();
        probe.setElementType(type);
        probe.setTBUID(tbuid);
        SecurityConfigurationElementAssignmentDelegate delegate = SecurityConfigurationElementAssignmentActionImplementation.createDelegate(probe);
        if (delegate == null)
        {
            return false;
        }
        Integer id = delegate.init(hostCtx);
        return id != null
                        && delegate.isHostInRecommendedAssignmentState(id, hostCtx.getConfigurationHost(), hostCtx.getHostAssignmentInterface(), session);
    }
}
