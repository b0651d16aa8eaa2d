/*
 * Holds one tracker case parsed from tracker_data: case id, physician, drug, reason, integer
 * status, dates and its refills. Dates stay as server strings. They are null when
 * parseCreatePasscode finds them absent and empty when parseLoginResponse does.
 */
package com.welretec.shirecares.type;

import java.util.ArrayList;

public class TrackerDetails
{
	private String case_id;
	private String physician_name;
	private String drug_name;
	private String approved_date;
	private String expiry_date;
	private String reason;
	/**
	 * The parsers compare this against Constants.STATUS_APPROVED; it is 0 when the server omits
	 * it.
	 */
	private int status;
	/**
	 * Holds one RefillDetails per element of the tracker's Refills array; the parsers set an empty
	 * list when there are none.
	 */
	private ArrayList<RefillDetails> refill_details;
	
	public ArrayList<RefillDetails> getRefillsList()
	{
		return refill_details;
	}
	
	public void setRefillsList(ArrayList<RefillDetails> refill_details)
	{
		this.refill_details = refill_details;
	}
	
	public String getCaseID()
	{
		return case_id;
	}
	
	public void setCaseID(String case_id)
	{
		this.case_id = case_id;
	}

	public String getPhysicianName()
	{
		return physician_name;
	}
	
	public void setPhysicianName(String physician_name)
	{
		this.physician_name = physician_name;
	}
	
	public String getDrugName()
	{
		return drug_name;
	}
	
	public void setDrugName(String drug_name)
	{
		this.drug_name = drug_name;
	}
	
	public String getReason()
	{
		return reason;
	}
	
	public void setReason(String reason)
	{
		this.reason = reason;
	}
	public String getApprovedDate()
	{
		return approved_date;
	}
	
	public void setApprovedDate(String approved_date)
	{
		this.approved_date = approved_date;
	}

	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public String getExpiryDate()
	{
		return expiry_date;
	}
	
	public void setExpiryDate(String expiry_date)
	{
		this.expiry_date = expiry_date;
	}

	
}
