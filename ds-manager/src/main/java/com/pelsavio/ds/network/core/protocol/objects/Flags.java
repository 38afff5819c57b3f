/*
 * Describes the flag part of a filter rule: either TCP flags or an ICMP/ICMPv6 type and code,
 * chosen by a type constant. It also has an any-flags switch and a negate flag. setType rejects
 * unknown types at once, and validate checks that the fields the chosen type needs are present or
 * acceptable.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

public class Flags extends ProtocolObject {
	public static final int FLAGS_TYPE_TCP		= 0;
	public static final int FLAGS_TYPE_ICMP		= 1;
	public static final int FLAGS_TYPE_ICMPV6	= 2;
		
	private boolean m_anyFlags;
	private boolean m_has_anyFlags;
	/**
	 * Defaults to 0, which equals FLAGS_TYPE_TCP, so an object whose type was never set validates
	 * as TCP.
	 */
	private int m_type;
	private boolean m_has_type;
	private int m_tcpFlags;
	private boolean m_has_tcpFlags;
	private boolean m_not= false;
	private boolean m_has_not;
	private int m_icmpType;
	private boolean m_has_icmpType;
	private int m_icmpCode;
	private boolean m_has_icmpCode;

	public void deleteAnyFlags(){
		m_has_anyFlags= false;
	}
	
	public void deleteType(){
		m_has_type= false;
	}
	
	public void deleteIcmpCode(){
		m_has_icmpCode= false;
	}
	
	public void deleteIcmpType(){
		m_has_icmpType= false;
	}
	
	public void deleteNot(){
		m_has_not= false;
	}
	
	public void deleteTcpFlags(){
		m_has_tcpFlags= false;
	}
	
	public boolean getAnyFlags(){
		return m_anyFlags;
	}
	
	public int getType(){
		return m_type;
	}
	
	public int getIcmpCode(){
		return m_icmpCode;
	}
	
	public int getIcmpType(){
		return m_icmpType;
	}	
	public boolean getNot(){
		return m_not;
	}
	
	public int getTcpFlags(){
		return m_tcpFlags;
	}

	public boolean hasAnyFlags(){
		return m_has_anyFlags;
	}
	
	public boolean hasType(){
		return m_has_type;
	}
	
	public boolean hasIcmpCode(){
		return m_has_icmpCode;
	}
	
	public boolean hasIcmpType(){
		return m_has_icmpType;
	}
	
	public boolean hasNot(){
		return m_has_not;
	}

	public boolean hasTcpFlags(){
		return m_has_tcpFlags;
	}
	
	public void setAnyFlags(boolean anyFlags){
		m_anyFlags= anyFlags;
		m_has_anyFlags= true;
	}
	
	/**
	 * Throws IllegalArgumentException for anything but the three constants. The previous type and
	 * its flag are then left unchanged.
	 */
	public void setType(int flagsType)
	{
		if(flagsType != FLAGS_TYPE_TCP && flagsType != FLAGS_TYPE_ICMP && flagsType != FLAGS_TYPE_ICMPV6)
			throw new IllegalArgumentException("Invalid flags type.");
		
		m_type= flagsType;
		m_has_type= true;
	}
	
	public void setIcmpCode(int icmpCode){
		m_icmpCode= icmpCode;
		m_has_icmpCode= true;
	}
	
	public void setIcmpType(int icmpType){
		m_icmpType= icmpType;
		m_has_icmpType= true;
	}
	
	public void setNot(boolean not){
		m_not= not;
		m_has_not= true;
	}
	
	public void setTcpFlags(int tcpFlags){
		m_tcpFlags= tcpFlags;
		m_has_tcpFlags= true;
	}
	
	
	
	
	
	
	
	
	public void validate() throws ProtocolValidationException 
	{		
		// validate the flags
		if(m_type== FLAGS_TYPE_TCP)
		{
			// Either anyFlags or a set TCP value is enough. The test uses the presence flag, so
			// tcpFlags set to 0 still passes.
			if(!m_anyFlags && !m_has_tcpFlags)
				throw new ProtocolValidationException("Flags.validate() - TCP flags not set.");			
		}
		else if(m_type== FLAGS_TYPE_ICMP)
		{
			// When anyFlags is true, the ICMP type and code are not checked at all. Otherwise they
			// are validated as a pair from their raw values, whatever their presence flags say.
			if(!m_anyFlags)
			{
				if(!NetworkValidationUtilities.isValidPacketFilterICMPFlags(getIcmpType(), getIcmpCode()))	
					throw new ProtocolValidationException("Flags.validate() - invalid ICMP flags");			
			}
		}
		else if(m_type== FLAGS_TYPE_ICMPV6)
		{
			if(!m_anyFlags)
			{
				// ICMPv6 uses the same pair check as ICMP; only the error message differs.
				if(!NetworkValidationUtilities.isValidPacketFilterICMPFlags(getIcmpType(), getIcmpCode()))	
					throw new ProtocolValidationException("Flags.validate() - invalid ICMPV6 flags");			
			}			
		}
		else
		{
			// Any type value outside the three constants ends up here.
			throw new ProtocolValidationException("Flags.validate() - Unknown flags type.");			
		}
	}
}
