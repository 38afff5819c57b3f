/*
 * Interface with no methods, implemented by the empty ComputerSettings, DefaultPolicySettings,
 * PolicySettings and SystemSettings types.
 */
package com.pelsavio.ds.api.base.setting.objects;

public interface ISettings {
}
