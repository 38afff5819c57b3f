/*
 * File, host, install-path, change-origin and digest properties; each XML value equals its
 * constant name.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlEnumValue;

public enum Property {

    @XmlEnumValue("FILE_NAME")
    FILE_NAME,

    @XmlEnumValue("HOST_NAME")
    HOST_NAME,

    @XmlEnumValue("INSTALL_PATH")
    INSTALL_PATH,

    @XmlEnumValue("CHANGE_BY_USER")
    CHANGE_BY_USER,

    @XmlEnumValue("CHANGE_BY_PROCESS")
    CHANGE_BY_PROCESS,

    /**
     * Digest algorithm names are spelled without hyphens, e.g. SHA256.
     */
    @XmlEnumValue("MD5")
    MD5,

    @XmlEnumValue("SHA1")
    SHA1,

    @XmlEnumValue("SHA256")
    SHA256;

}
