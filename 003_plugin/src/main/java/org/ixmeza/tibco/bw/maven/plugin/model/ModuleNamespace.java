package org.ixmeza.tibco.bw.maven.plugin.model;

import org.jdom2.Namespace;

/**
 * TIBCO BW module properties XML namespace.
 */
public class ModuleNamespace {

    /**
     * TIBCO BusinessWorks module property XML namespace.
     */
    public static final Namespace TIBCO_BW_MOD_PROPS = Namespace.getNamespace("http://www.tibco.com/xmlns/repo/types/2002");
}
