/*
 * Fixed set of external API operations, each paired with a numeric code that getValue returns.
 */
package com.pelsavio.ds.xdr.provision.impl;

public enum XDRExternalAPIAction {
   REGISTER(0),
   UNREGISTER(1),
   UPDATE(2),
   DESCRIBE(3);
   
   private int value;

   private XDRExternalAPIAction(int value)  {
       this.value = value;
   }
   
   public int getValue() {
     return this.value;
   }
}
