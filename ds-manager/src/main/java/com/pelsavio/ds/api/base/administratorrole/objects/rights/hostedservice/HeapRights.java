/*
 * Wraps one nullable flag for viewing the heap. The setter and the chaining with-method both
 * assign it directly, and the getter returns it as stored, possibly null.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Heap right details.")
@JsonRootName("heapRights")
public class HeapRights {

    @ApiModelProperty("Right to view the heap.")
    private Boolean canViewHeap;

    public Boolean isCanViewHeap() {
        return canViewHeap;
    }

    public void setCanViewHeap(final Boolean canViewHeap) {
        this.canViewHeap = canViewHeap;
    }

    public HeapRights withCanViewHeap(final Boolean canViewHeap) {
        this.canViewHeap = canViewHeap;
        return this;
    }
}
