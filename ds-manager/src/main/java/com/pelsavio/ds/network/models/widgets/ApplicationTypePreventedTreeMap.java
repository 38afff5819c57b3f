/*
 * Prevention-mode variant of the application type tree map, with its own image map name.
 */
package com.pelsavio.ds.network.models.widgets;

public class ApplicationTypePreventedTreeMap extends ApplicationTypeTreeMap
{
    public ApplicationTypePreventedTreeMap()
    {
        super(true);
        imageMapName = "applicationTypePreventedTreeMap";
    }    
}
