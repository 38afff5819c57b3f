/*
 * Describes one connection type: a required name, a direction, a protocol number, an ICMP type
 * pair and an AddressInfo for the address side. Integer fields carry set/delete presence flags,
 * while engine and virtual port name count as present only when non-empty. validate checks the
 * name first, then the AddressInfo, then direction, protocol and the ICMP pair, and stops at the
 * first failure.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.util.ValidationUtilities;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

public class ConnectionType extends ProtocolObject 
{
	private int m_id;
	private boolean m_has_id;
	private String m_name;
	private int m_direction;
	private boolean m_has_direction;
	private int m_protocol;
	private boolean m_has_protocol;
	/**
	 * Starts as null. setAddressInfo must be called before validate, which calls into this object
	 * without a null check.
	 */
	private AddressInfo m_addressInfo;
	private int m_icmpType1;
	private boolean m_has_icmpType1;
	private int m_icmpType2;
	private boolean m_has_icmpType2;
	private String m_engine;
	private String m_virtualPortName;

	public void deleteId(){
		m_has_id= false;
	}
	
	public void deleteDirection(){
		m_has_direction= false;
	}
	
	public void deleteProtocol(){
		m_has_protocol= false;
	}
	
	public void deleteIcmpType1(){
		m_has_icmpType1= false;
	}
	
	public void deleteIcmpType2(){
		m_has_icmpType2= false;
	}
	
	public AddressInfo getAddressInfo(){
		return m_addressInfo;
	}
	
	public int getId(){
		return m_id;
	}
	
	public String getName(){
		return m_name;
	}

	public String getEngine(){
		return m_engine;
	}

	public String getVirtualPortName(){
		return m_virtualPortName;
	}
	
	public int getDirection(){
		return m_direction;
	}
	
	public int getProtocol(){
		return m_protocol;
	}
	
	public int getIcmpType1(){
		return m_icmpType1;
	}
	
	public int getIcmpType2(){
		return m_icmpType2;
	}	
	
	public boolean hasId(){
		return m_has_id;
	}
	
	public boolean hasDirection(){
		return m_has_direction;
	}

	/**
	 * Presence here comes from the content, not a flag: null and "" both count as absent.
	 */
	public boolean hasEngine(){
		return m_engine!= null && m_engine.length()> 0;
	}

	public boolean hasProtocol(){
		return m_has_protocol;
	}
	
	public boolean hasIcmpType1(){
		return m_has_icmpType1;
	}
	
	public boolean hasIcmpType2(){
		return m_has_icmpType2;
	}
	
	public boolean hasVirtualPortName()
    {
		return m_virtualPortName!= null && m_virtualPortName.length()> 0;
	}	
	
	public void setAddressInfo(AddressInfo addressInfo
	)
	{
		m_addressInfo        = addressInfo;
	}
	
	public void setId(int id){
		m_id= id;
		m_has_id= true;
	}
	
	public void setName(String name){
		m_name= name;
	}

	public void setEngine(String engine){
		m_engine= engine;
	}
	
	public void setVirtualPortName(String virtualPortName){
		m_virtualPortName= virtualPortName;
	}

	public void setDirection(int direction){
		m_direction= direction;
		m_has_direction= true;
	}
	
	public void setProtocol(int protocol){
		m_protocol= protocol;
		m_has_protocol= true;
	}
	
	public void setIcmpType1(int icmpType1){
		m_icmpType1= icmpType1;
		m_has_icmpType1= true;
	}
	
	public void setIcmpType2(int icmpType2){
		m_icmpType2= icmpType2;
		m_has_icmpType2= true;
	}
	
	/**
	 * Uses the raw field values whatever their presence flags say, so a never-set int field is
	 * checked as 0.
	 */
	public void validate() throws ProtocolValidationException 
	{
		// validate ConnectionType Name
		if(getName()== null || getName().trim().length()== 0){
			
			throw new ProtocolValidationException("ConnectionType.validate() - connection type name can not be blank.");			
		}
		else{
					
			// The address block is validated before direction. An address error is therefore
			// reported even when direction or protocol are also wrong.
			getAddressInfo().validate();
			
			// validate direction
			if(!NetworkValidationUtilities.isValidConnectionTypeDirection(m_direction)){
					
				throw new ProtocolValidationException("ConnectionType.validate() - invalid direction : " + m_direction);			
			}
			else
			{			
				// validate Protocol
				if(!ValidationUtilities.isValidProtocolNumber(m_protocol) &&
					!ValidationUtilities.isValidDoubleProtocolNumber(m_protocol)){
					
					// Reached only when the number fails both the single and the double protocol
					// checks; passing either one is enough.
					throw new ProtocolValidationException("ConnectionType.validate() - invalid protocol number : " + m_protocol);			
				}
				
				// validate ICMP types
				if(!NetworkValidationUtilities.isValidConnectionTypeICMPFlags(m_icmpType1, m_icmpType2))
				{
					// The two ICMP types are checked together as a pair, so whether one value is
					// accepted can depend on the other.
					throw new ProtocolValidationException("ConnectionType.validate() - invalid icmp type pair : " + m_icmpType1 + ", " + m_icmpType2);						
				}		
			}
		}
	}
}
