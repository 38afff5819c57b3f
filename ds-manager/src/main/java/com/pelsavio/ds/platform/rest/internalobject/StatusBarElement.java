/*
 * Describes the status bar for XML output: warning and critical counts, the running jobs, a reload
 * delay and a timed-out flag. The four-value constructor fills the counts, jobs and delay and
 * leaves timedout false. The boolean constructor builds a placeholder with every count zero and an
 * empty jobs array, so its getters return no nulls.
 */
package com.pelsavio.ds.platform.rest.internalobject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "statusbar")
public class StatusBarElement {

    private Integer warnings;

    private Integer critical;

    private StatusBarJobElement[] jobs;

    private Integer reloadIn;

    /**
     * Defaults to false; only the boolean constructor or setTimedout change it.
     */
    private boolean timedout = false;

    public StatusBarElement() {

    }

    /**
     * Stores the array reference as given, so a caller that still holds the array can change the
     * jobs afterwards.
     */
    public StatusBarElement(Integer warnings, Integer critical,
            StatusBarJobElement[] statusBarJobElements, Integer reloadIn) {
        this.warnings = warnings;
        this.critical = critical;
        this.jobs = statusBarJobElements;
        this.reloadIn = reloadIn;
    }

    public StatusBarElement(boolean timedout) {
        this.warnings = 0;
        this.critical = 0;
        this.jobs = new StatusBarJobElement[0];
        this.reloadIn = 0;
        this.timedout = timedout;
    }

    @XmlElement
    public Integer getWarnings() {
        return warnings;
    }

    public void setWarnings(Integer warnings) {
        this.warnings = warnings;
    }

    @XmlElement
    public Integer getCritical() {
        return critical;
    }

    public void setCritical(Integer critical) {
        this.critical = critical;
    }

    @XmlElement
    public StatusBarJobElement[] getJobs() {
        return jobs;
    }

    public void setJobs(StatusBarJobElement[] jobs) {
        this.jobs = jobs;
    }

    @XmlElement
    public Integer getReloadIn() {
        return reloadIn;
    }

    public void setReloadIn(Integer reloadIn) {
        this.reloadIn = reloadIn;
    }

    @XmlElement
    public boolean isTimedout() {
        return timedout;
    }

    public void setTimedout(boolean timedout) {
        this.timedout = timedout;
    }

}
