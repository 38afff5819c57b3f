/*
 * Detected-mode variant of the application type tree map, with its own image map name.
 */
package com.pelsavio.ds.network.models.widgets;

public class ApplicationTypeDetectedTreeMap extends ApplicationTypeTreeMap
{
    public ApplicationTypeDetectedTreeMap()
    {
        super(false);
        imageMapName = "applicationTypeDetectedTreeMap";
    }    
}
