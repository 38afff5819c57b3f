package com.dranotix.manager.core.db;

/**
 * A security element that the assignment lists of a computer or policy show with a check box:
 * the list puts the box's HTML in (setControlCheck) and its state ("1" checked, "0" not).
 */
public interface IAssignable
{
    Integer getObjectID();

    String getControlCheck();

    void setControlCheck(String controlCheck);

    String getControlChecked();

    void setControlChecked(String controlChecked);

    boolean isAssigned();

    boolean isRecommended();

    boolean isRecommendedForRemoval();
}
