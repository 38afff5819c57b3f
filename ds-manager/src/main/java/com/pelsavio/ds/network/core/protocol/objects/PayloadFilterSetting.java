/*
 * Holds payload-filter driver settings: a fragment timeout and a maximum IP fragment count, which
 * use -1 to mean unset, plus three boolean options with fixed defaults. It tells DriverSetting
 * which host setting enables the payload driver and which settings belong to it, adding the
 * virtual-interface DPI setting to the payload driver list.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;

import java.util.ArrayList;
import java.util.Arrays;

public class PayloadFilterSetting extends DriverSetting {

    /**
     * -1 is the unset marker for both numbers; hasTimeoutFragment and hasMaxIPFrag test for it, so
     * storing -1 through a setter makes the value read as unset again.
     */
    private long 	TimeoutFragment = -1;
    private int 	MaxIPFrag = -1;
    private boolean 	IpFragSendTimeExceeded = true;
    private boolean 	BypassUnconcernedMac = false;
    private boolean virtualInterfaceDPIEnabled = true;

    public PayloadFilterSetting() {

    }

    @Override
    protected IHostSettingInfo getDriverEnabledSetting() {
        return DeepPacketInspectionSettingEditable.payloadDriverEnabled;
    }

    @Override
    protected IHostSettingInfo[] getDriverSettings() {

        // Collect all the driver settings and the virtualInterface setting
        ArrayList<IHostSettingInfo> allSettingsList = new ArrayList<IHostSettingInfo>();
        // The payload driver settings keep their array order and the virtual-interface DPI setting
        // is appended after them; toArray with a zero-length array returns a new array of the
        // right size.
        allSettingsList.addAll(Arrays.asList(DeepPacketInspectionSettingEditable.payloadDriver));
        allSettingsList.add(DeepPacketInspectionSettingEditable.virtualInterfaceDPIEnabled);

        return allSettingsList.toArray(new IHostSettingInfo[0]);
    }

    public boolean getBypassUnconcernedMac() {
        return this.BypassUnconcernedMac;
    }

    public void setBypassUnconcernedMac(boolean value) {
        this.BypassUnconcernedMac = value;
    }

    public boolean getIpFragSendTimeExceeded() {
        return this.IpFragSendTimeExceeded;
    }

    public void setIpFragSendTimeExceeded(boolean value) {
        this.IpFragSendTimeExceeded = value;
    }

    public int getMaxIPFrag() {
        return this.MaxIPFrag;
    }

    public boolean hasMaxIPFrag() {
        return this.MaxIPFrag != -1;
    }

    public void setMaxIPFrag(int value) {
        this.MaxIPFrag = value;
    }

    public long getTimeoutFragment() {
        return this.TimeoutFragment;
    }

    public boolean hasTimeoutFragment() {
        return this.TimeoutFragment != -1;
    }

    public void setTimeoutFragment(long value) {
        this.TimeoutFragment = value;
    }


    public boolean getVirtualInterfaceDPIEnabled() {
        return this.virtualInterfaceDPIEnabled;
    }

    public void setVirtualInterfaceDPIEnabled(boolean value) {
        this.virtualInterfaceDPIEnabled = value;
    }
    
}
