/*
 * Holds the signed-in user's identity, contact details, case ids and passcode flags, and ties the
 * user id to a subscribed flag. Setting a non-null id marks the user subscribed, while
 * subscribe(false) clears both the id and the passcode. The class is Serializable with a fixed
 * serialVersionUID.
 */
package com.welretec.shirecares.type;

import java.io.Serializable;

public class User implements Serializable
{
	private static final long serialVersionUID = -582623275950612858L;
	private String id;
	private String name;
	private String email;
	private String phoneNo;
	private String passcode;
	private String dob;
	/**
	 * Newline-separated case ids as joined by the JSON parsers, for example "A\nB".
	 */
	private String caseID;
	private boolean has_passcode;
	private boolean passwordChanged;

	private boolean subscribed = false;

	public boolean getHasPasscode()
	{
		return has_passcode;
	}
	
	public void setHadPasscode(boolean has_passcode)
	{
		this.has_passcode = has_passcode;
	}

	public boolean getPasswordChanged()
	{
		return passwordChanged;
	}

	public void setPasswordChanged(boolean passwordChanged)
	{
		this.passwordChanged = passwordChanged;
	}

	public String getUserId()
	{
		return id;
	}

	public void setUserId(String id)
	{
		this.id = id;
		
		// setUserId(null) skips subscribe, so the call made from subscribe(false) does not recurse
		// and leaves subscribed to be set by that caller.
		if(id != null)
			subscribe(true);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPhoneNo()
	{
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo)
	{
		this.phoneNo = phoneNo;
	}

	public String getPasscode()
	{
		return passcode;
	}

	public void setPasscode(String passcode)
	{
		this.passcode = passcode;
	}

	public String getDob()
	{
		return dob;
	}

	public void setDob(String dob)
	{
		this.dob = dob;
	}

	public String getCaseID()
	{
		return caseID;
	}
	
	public void setCaseID(String caseID)
	{
		this.caseID = caseID;
	}
	
	/**
	 * The negation unboxes the Boolean, so a null argument throws NullPointerException.
	 */
	public void subscribe(Boolean subscribe)
	{
		if (!subscribe)
		{
			setUserId(null);
			setPasscode(null);
		}

		this.subscribed = subscribe;
	}
	
	public boolean isSubscribed()
	{
		return subscribed;
	}
}
