/*
 * Empty settings type implementing ISettings, with no fields or methods.
 */
package com.pelsavio.ds.api.base.setting.objects;

public class SystemSettings implements ISettings {

}
