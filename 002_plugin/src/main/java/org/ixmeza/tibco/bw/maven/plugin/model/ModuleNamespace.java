/*
 * Shared JDOM namespace constants for the model classes' elements and attributes. The first two
 * have no prefix and act as default namespaces. TIBCO_BW_MOD_META_PROPS and
 * TIBCO_BW_MOD_META_PROPS_SCA share one URI, but only the second carries the sca prefix.
 */
package org.ixmeza.tibco.bw.maven.plugin.model;

import org.jdom2.Namespace;

public class ModuleNamespace {

    /**
     * ModuleProperty puts every element it builds into this unprefixed namespace.
     */
    public static final Namespace TIBCO_BW_MOD_PROPS = Namespace.getNamespace("http://www.tibco.com/xmlns/repo/types/2002");
    public static final Namespace TIBCO_BW_MOD_META_PROPS = Namespace.getNamespace("http://www.osoa.org/xmlns/sca/1.0");
    /**
     * Its prefix is what appears on the id attribute of metadata property elements.
     */
    public static final Namespace TIBCO_BW_MOD_META_PROPS_XMI = Namespace.getNamespace("xmi", "http://www.omg.org/XMI");
    public static final Namespace TIBCO_BW_MOD_META_PROPS_HTTPCONN = Namespace.getNamespace("httpconnector", "http://xsd.tns.tibco.com/bw/models/sharedresource/httpconnector");
    public static final Namespace TIBCO_BW_MOD_META_PROPS_PROP = Namespace.getNamespace("property", "http://ns.tibco.com/bw/property");
    public static final Namespace TIBCO_BW_MOD_META_PROPS_SCA = Namespace.getNamespace("sca", "http://www.osoa.org/xmlns/sca/1.0");
    public static final Namespace TIBCO_BW_MOD_META_PROPS_SCAEXT = Namespace.getNamespace("scaext", "http://xsd.tns.tibco.com/amf/models/sca/extensions");

}
