/*
 * Lists LogInspectionRule objects for JSON responses under the key "logInspectionRules";
 * withLogInspectionRule appends a rule and returns the list for chaining.
 */
package com.pelsavio.ds.api.base.loginspectionrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class LogInspectionRules extends APIArrayList<LogInspectionRule>{
    public LogInspectionRules withLogInspectionRule(LogInspectionRule logInspectionRule) {
        this.add(logInspectionRule);
        return this;
    }
    
    /**
     * Exposes the inherited objectList directly, so adding to it changes this collection.
     */
    @JsonProperty("logInspectionRules")
    public List<LogInspectionRule> list() {
        return this.objectList;
    }
}
