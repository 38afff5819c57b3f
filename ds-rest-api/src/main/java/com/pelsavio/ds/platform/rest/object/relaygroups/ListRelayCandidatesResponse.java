/*
 * Holds RelayCandidate entries under the root ListRelayCandidatesResponse, plus a flag telling
 * whether more candidates exist beyond them. The candidate list starts empty. The list-taking
 * setters store the caller's list, and the varargs form stores a fixed-size Arrays.asList view.
 */
package com.pelsavio.ds.platform.rest.object.relaygroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListRelayCandidatesResponse")
public class ListRelayCandidatesResponse {

	private List<RelayCandidate> relayCandidates = new ArrayList<RelayCandidate>();

	/**
	 * Primitive, so it reads false until set. Its getter carries no XmlElement annotation, so it
	 * has no required marker, unlike the list.
	 */
	private boolean moreCandidates;

	public boolean getMoreCandidates() {
		return this.moreCandidates;
	}

	public void setMoreCandidates(boolean flag) {
		this.moreCandidates = flag;
	}

	public ListRelayCandidatesResponse withMoreCandidates(boolean flag) {
		this.moreCandidates = flag;

		return this;
	}

	@XmlElement(required = true)
	public List<RelayCandidate> getRelayCandidates() {
		return relayCandidates;
	}

	public void setRelayCandidates(List<RelayCandidate> relayCandidates) {
		this.relayCandidates = relayCandidates;
	}

	public ListRelayCandidatesResponse withRelayCandidates(List<RelayCandidate> relayCandidates) {
		this.relayCandidates = relayCandidates;

		return this;
	}

	/**
	 * With no arguments this stores an empty fixed-size list, not null.
	 */
	public ListRelayCandidatesResponse withRelayCandidates(RelayCandidate... relayCandidates) {
		this.relayCandidates = Arrays.asList(relayCandidates);

		return this;
	}

}
