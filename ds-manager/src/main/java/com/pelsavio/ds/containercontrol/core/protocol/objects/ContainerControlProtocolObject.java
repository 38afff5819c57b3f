/*
 * Holds the container control policy: scan-rule settings, drift-prevention flags and three lists
 * of image entries for allow, detect and block. The flags are stored as booleans, but their
 * getters return 1 for true and 0 for false. The list setters ignore null, so each list is never
 * null and starts as an empty ArrayList. The getters return the live lists, so a caller that edits
 * one edits this object.
 */
package com.pelsavio.ds.containercontrol.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

import java.util.ArrayList;
import java.util.List;

public class ContainerControlProtocolObject extends ProtocolObject {

	// Scan Rule
	private int unscannedImageAction = 2;
	private boolean forceDigestOnly = false;
	private boolean blockPrivilegedContainer = false;
	
	// Drift Prevention
	private boolean blockImageImport = false;
	private boolean blockImageLoad = false;
	
	private List<ContainerControlAllowImageProtocolObject> allowImage = new ArrayList<>();
	private List<ContainerControlDetectImageProtocolObject> detectImage = new ArrayList<>();
	private List<ContainerControlBlockImageProtocolObject> blockImage = new ArrayList<>();

	public int getUnscannedImageAction() {
		return unscannedImageAction;
	}

	/**
	 * Any int is stored without a range check; until this is called the value stays at its initial
	 * 2.
	 */
	public void setUnscannedImageAction(int unscannedImageAction) {
		this.unscannedImageAction = unscannedImageAction;
	}

	/**
	 * Example: after setForceDigestOnly(true) this returns 1; an object left at its default
	 * returns 0.
	 */
	public int getForceDigestOnly() {
		return forceDigestOnly ? 1:0;
	}

	public void setForceDigestOnly(boolean forceDigestOnly) {
		this.forceDigestOnly = forceDigestOnly;
	}

	public int getBlockPrivilegedContainer() {
		return blockPrivilegedContainer ? 1:0;
	}

	public void setBlockPrivilegedContainer(boolean blockPrivilegedContainer) {
		this.blockPrivilegedContainer = blockPrivilegedContainer;
	}

	public int getBlockImageImport() {
		return blockImageImport ? 1:0;
	}

	public void setBlockImageImport(boolean blockImageImport) {
		this.blockImageImport = blockImageImport;
	}

	public int getBlockImageLoad() {
		return blockImageLoad ? 1:0;
	}

	public void setBlockImageLoad(boolean blockImageLoad) {
		this.blockImageLoad = blockImageLoad;
	}

	public List<ContainerControlAllowImageProtocolObject> getAllowImage() {
		return allowImage;
	}

	/**
	 * A null argument keeps the current list, for example the initial empty one, instead of
	 * clearing it; a non-null list is stored as given, not copied.
	 */
	public void setAllowImage(List<ContainerControlAllowImageProtocolObject> allowImage) {
		if (allowImage == null) {
			return;
		}
		this.allowImage = allowImage;
	}

	public List<ContainerControlDetectImageProtocolObject> getDetectImage() {
		return detectImage;
	}

	/**
	 * Same null rule as setAllowImage: null leaves the existing detect list in place.
	 */
	public void setDetectImage(List<ContainerControlDetectImageProtocolObject> detectImage) {
		if (detectImage == null) {
			return;
		}
		this.detectImage = detectImage;
	}

	public List<ContainerControlBlockImageProtocolObject> getBlockImage() {
		return blockImage;
	}

	/**
	 * Null is ignored here too, so getBlockImage never returns null.
	 */
	public void setBlockImage(List<ContainerControlBlockImageProtocolObject> blockImage) {
		if (blockImage == null) {
			return;
		}
		this.blockImage = blockImage;
	}

}
