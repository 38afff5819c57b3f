/*
 * Holds the address part of a filter rule as three separate groups: IP, port and MAC. Each group
 * is chosen by an integer type code and also has a negate flag and an optional list id. Most
 * values pair with a has-flag that the setter raises and the matching delete method lowers.
 * validate checks the groups in order, IP then port then MAC, and throws on the first group that
 * fails.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.util.ValidationUtilities;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

public class AddressInfo extends ProtocolObject 
{
	/**
	 * Type codes default to 0. validate passes 0 through the same utility check as any other code,
	 * so an unset type is judged like any explicit value.
	 */
	private int m_ipType = 0;
	private boolean m_has_ipType;
	private String m_ip;
	private boolean m_has_ip;
	private String m_ipMask;
	private boolean m_has_ipMask;
	private String m_ipFrom;
	private boolean m_has_ipFrom;
	private String m_ipTo;
	private boolean m_has_ipTo;
	private int m_ipListId;
	private boolean m_has_ipListId;
	private boolean m_ipNot = false;
	private boolean m_has_ipNot;
	private int m_portType = 0;
	private boolean m_has_portType;
	/**
	 * Unlike most fields, ports and MAC have no presence flag. setPorts and setMac only store the
	 * value, and there is no has or delete method for them.
	 */
	private String m_ports;
	private int m_portListId;
	private boolean m_has_portListId;
	private boolean m_portNot = false;
	private boolean m_has_portNot;
	private int m_macType = 0;
	private boolean m_has_macType;
	private String m_mac;
	private int m_macListId;
	private boolean m_has_macListId;
	private boolean m_macNot = false;
	private boolean m_has_macNot;

	/**
	 * Each delete method only lowers the presence flag. The stored value stays, and the getter
	 * still returns it.
	 */
	public void deleteIpListId(){
		m_has_ipListId= false;
	}
	
	public void deleteIp(){
		m_has_ip= false;
	}
	
	public void deleteIpMask(){
		m_has_ipMask= false;
	}
	
	public void deleteIpFrom(){
		m_has_ipFrom= false;
	}
	
	public void deleteIpTo(){
		m_has_ipTo= false;
	}
	
	public void deleteIpNot(){
		m_has_ipNot= false;
	}
	
	public void deleteIpType(){
		m_has_ipType= false;
	}
	
	public void deletePortListId(){
		m_has_portListId= false;
	}
	
	public void deletePortNot(){
		m_has_portNot= false;
	}

	public void deletePortType(){
		m_has_portType= false;
	}
	
	public void deleteMacListId(){
		m_has_macListId= false;
	}
	
	public void deleteMacNot(){
		m_has_macNot= false;
	}
	
	public void deleteMacType(){
		m_has_macType= false;
	}
	
	public String getIp(){
		return m_ip;
	}
	
	public String getIpFrom(){
		return m_ipFrom;
	}
	
	public int getIpListId(){
		return m_ipListId;
	}
	
	public String getIpMask(){
		return m_ipMask;
	}	
	
	public boolean getIpNot(){
		return m_ipNot;
	}
	
	public String getIpTo(){
		return m_ipTo;
	}
	
	public int getIpType(){
		return m_ipType;
	}	
	
	public String getPorts(){
		return m_ports;
	}
	
	public int getPortListId(){
		return m_portListId;
	}
	
	public boolean getPortNot(){
		return m_portNot;
	}
	
	public int getPortType(){
		return m_portType;	
	}

	public String getMac(){
		return m_mac;
	}
	
	public int getMacListId(){
		return m_macListId;
	}
	
	public boolean getMacNot(){
		return m_macNot;
	}
	
	public int getMacType(){
		return m_macType;	
	}

	public boolean hasIpListId(){
		return m_has_ipListId;
	}
	
	public boolean hasIp(){
		return m_has_ip;
	}
	
	public boolean hasIpMask(){
		return m_has_ipMask;
	}
	
	public boolean hasIpFrom(){
		return m_has_ipFrom;
	}
	
	public boolean hasIpTo(){
		return m_has_ipTo;
	}
	
	public boolean hasIpNot(){
		return m_has_ipNot;
	}
	
	public boolean hasIpType(){
		return m_has_ipType;
	}
	
	public boolean hasPortListId(){
		return m_has_portListId;
	}
	
	public boolean hasPortNot(){
		return m_has_portNot;
	}
	
	public boolean hasPortType(){
		return m_has_portType;
	}
	
	public boolean hasMacListId(){
		return m_has_macListId;
	}
	
	public boolean hasMacNot(){
		return m_has_macNot;
	}

	public boolean hasMacType(){
		return m_has_macType;
	}
	
	public void setIp(String ip){
		m_ip= ip;
		m_has_ip= true;
	}
	
	public void setIpFrom(String ipFrom){
		m_ipFrom= ipFrom;
		m_has_ipFrom= true;
	}
	
	public void setIpListId(int ipListId){
		m_ipListId= ipListId;
		m_has_ipListId= true;
	}
	
	public void setIpMask(String ipMask){
		m_ipMask= ipMask;
		m_has_ipMask= true;
	}
	
	public void setIpNot(boolean ipNot){
		m_ipNot= ipNot;
		m_has_ipNot= true;
	}
	
	public void setIpTo(String ipTo){
		m_ipTo= ipTo;
		m_has_ipTo= true;
	}	
	
	public void setIpType(int ipType){
		m_ipType= ipType;
		m_has_ipType= true;
	}
	
	public void setPorts(String ports){
		m_ports= ports;
	}
	
	public void setPortListId(int portListId){
		m_portListId= portListId;
		m_has_portListId= true;
	}
	
	public void setPortNot(boolean portNot){
		m_portNot= portNot;
		m_has_portNot= true;
	}
	
	public void setPortType(int portType){
		m_portType= portType;
		m_has_portType= true;
	}
	
	public void setMac(String mac){
		m_mac= mac;
	}
	
	public void setMacListId(int macListId){
		m_macListId= macListId;
		m_has_macListId= true;
	}
	
	public void setMacNot(boolean macNot){
		m_macNot= macNot;
		m_has_macNot= true;
	}
	
	public void setMacType(int macType){
		m_macType= macType;
		m_has_macType= true;
	}

	/**
	 * Reads the raw values and ignores the has-flags. A deleted field is still checked if its type
	 * code requires it.
	 */
	public void validate() throws ProtocolValidationException {

		// The packet-filter utility decides which IP type codes are allowed. An accepted code
		// other than 1, 2 or 4 gets no address content check at all.
		if(!NetworkValidationUtilities.isValidPacketFilterIPType(getIpType())){
			
			throw new ProtocolValidationException("AddressInfo.validate() - invalid IP Type : " + m_ipType);			
		}
		else if(getIpType()== 1)
		{
			// Type 1 needs a single address together with a mask. Both must pass, or the same
			// invalid-IP error is thrown.
			if(!ValidationUtilities.isValidIP(getIp(), true, true) 
					|| !ValidationUtilities.isValidIPMask(getIpMask()) ){
				
				throw new ProtocolValidationException("AddressInfo.validate() - invalid IP : " + m_ip);			
			}
		}
		else if(getIpType()== 2)
		{
			// Type 2 is a from/to pair. Both ends are checked with the same arguments, and either
			// one failing rejects the object.
			if(!ValidationUtilities.isValidIP(getIpFrom(), false, true) 
					||	!ValidationUtilities.isValidIP(getIpTo(), false, true)){
				
				throw new ProtocolValidationException("AddressInfo.validate() - invalid IP : " + m_ip);			
			}
		}
		else if(getIpType()== 4)
		{
			// Type 4 checks only the single address, without any mask, and uses different
			// arguments from type 1.
			if(!ValidationUtilities.isValidIP(getIp(), false, true)){
				
				throw new ProtocolValidationException("AddressInfo.validate() - invalid IP : " + m_ip);			
			}
		}
		
		// validate PortType & PortList
		if(!NetworkValidationUtilities.isValidPacketFilterPortType(getPortType())){
			
			throw new ProtocolValidationException("AddressInfo.validate() - invalid Port type : " + m_portType);			
		}
		else if(getPortType()== 1)
		{
			// Port type 1 is the only port code whose content is checked. String.valueOf turns a
			// null ports value into the text "null", so an unset list is handed to the checker
			// instead of raising a NullPointerException.
			if(!ValidationUtilities.isValidPortList(String.valueOf(getPorts()), false)){
				
				throw new ProtocolValidationException("AddressInfo.validate() - invalid Ports : " + m_ports);			
			}
		}		
		
		// validate MACType & MAC
		if(!NetworkValidationUtilities.isValidPacketFilterMACType(getMacType())){
			
			throw new ProtocolValidationException("AddressInfo.validate() - invalid MAC type : " + m_macType);			
		}
		else if(getMacType()== 1)
		{
			// As with ports, only MAC type 1 has its content checked, and a null MAC reaches the
			// checker as the text "null".
			if(!ValidationUtilities.isValidMAC(String.valueOf(getMac()))){
				
				throw new ProtocolValidationException("AddressInfo.validate() - invalid Mac : " + m_mac);			
			}
		}
	}
}
