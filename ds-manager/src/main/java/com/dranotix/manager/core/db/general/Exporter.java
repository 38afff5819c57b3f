package com.dranotix.manager.core.db.general;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.util.List;

/**
 * Exports objects as the import wizard reads them back: an Export document whose "ClassNames"
 * element holds each object's XML (PersistentObject.toXML, with its ID).
 */
public final class Exporter
{
    public static final String ROOT = "Export";
    public static final String VERSION = "1";

    private Exporter()
    {
    }

    /**
     * The objects of the class as an export document (UTF-8).
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static byte[] exportToXML(Class clazz, List<? extends PersistentObject> objects, TNSession session)
        throws Exception
    {
        return export(clazz.getSimpleName(), null, objects, session);
    }

    /**
     * All policies, as the example policies of the given type name.
     */
    public static byte[] exportExampleSecurityProfilesToXML(String typeName, TNSession session)
        throws Exception
    {
        List<SecurityProfile> profiles = SecurityProfilePeer.doSelect(new Criteria(), session);
        return export(SecurityProfile.class.getSimpleName(), typeName, profiles, session);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static byte[] export(String className, String typeName, List<? extends PersistentObject> objects, TNSession session)
        throws Exception
    {
        XMLWriter writer = new XMLWriter();
        writer.writeStartElement(ROOT);
        writer.writeAttributeString("version", VERSION);
        if (typeName != null)
        {
            writer.writeAttributeString("type", typeName);
        }
        writer.writeStartElement(className + "s");
        for (PersistentObject object : objects)
        {
            object.toXML(writer, true, false, session);
        }
        writer.writeEndElement();
        writer.writeEndElement();
        return writer.getUTF8XML();
    }
}
