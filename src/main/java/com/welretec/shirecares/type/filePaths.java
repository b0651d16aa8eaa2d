/*
 * Holds the program info, terms and conditions, contact and patient FAQ strings that
 * parseValidateMessage fills from the validate response. The values set there are never null,
 * since absent fields arrive as empty strings.
 */
package com.welretec.shirecares.type;

public class filePaths
{
	private String program_info;
	private String faq_patient;
	private String contact_us;
	private String terms_and_conditions;
	
	public void setProgramInfo(String program_info)
	{
		this.program_info = program_info;
	}
	
	public String getProgramInfo()
	{
		return program_info;
	}
	
	public void setFaqPatient(String faq_patient)
	{
		this.faq_patient = faq_patient;
	}
	
	public String getFaqPatient()
	{
		return faq_patient;
	}
	
	public void setContactUs(String contact_us)
	{
		this.contact_us = contact_us;
	}
	
	public String getContactUs()
	{
		return contact_us;
	}
	
	public void setTermsAndConditons(String terms_and_conditions)
	{
		this.terms_and_conditions = terms_and_conditions;
	}
	
	public String getTermsAndConditons()
	{
		return terms_and_conditions;
	}
}
