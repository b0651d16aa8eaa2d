/*
 * Holds one refill's number and sent date, read from an element of a tracker's Refills array. The
 * number is 0 when the server omits it.
 */
package com.welretec.shirecares.type;

public class RefillDetails
{
	private int refill_no;
	private String refill_sent_date;
	  
	public int getRefillNo()
	{
		return refill_no;
	}
	
	public void setRefillNo(int refill_no)
	{
		this.refill_no = refill_no;
	}
	
	public String getRefillSentDate()
	{
		return refill_sent_date;
	}
	
	public void setRefillSentDate(String refill_sent_date)
	{
		this.refill_sent_date = refill_sent_date;
	}
	
}
