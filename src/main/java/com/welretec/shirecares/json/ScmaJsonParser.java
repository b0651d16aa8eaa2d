/*
 * Turns server JSON responses into app state. Each parse method reads the whole InputStream into a
 * Jackson tree with the inherited objectMapper. It then copies fields into the User, tracker, drug
 * and file-path objects held by ShireCaresApp, and the login and passcode-creation parsers also
 * store trackers and drugs through ShireCaresDbManager. Every field read goes through the three
 * getAs helpers, so a missing or mistyped field becomes an empty string, false or 0 rather than
 * null. Parse and I/O errors are printed and swallowed, not thrown.
 */
package com.welretec.shirecares.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.welretec.shirecares.Constants;
import com.welretec.shirecares.ShireCaresApp;
import com.welretec.shirecares.UserManager;
import com.welretec.shirecares.db.ShireCaresDbManager;
import com.welretec.shirecares.type.DrugDetails;
import com.welretec.shirecares.type.RefillDetails;
import com.welretec.shirecares.type.TrackerDetails;
import com.welretec.shirecares.type.User;
import com.welretec.shirecares.type.filePaths;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ScmaJsonParser extends JacksonJson
{

	/**
	 * Returns the integer user_found, or 0 when the body can't be read or parses to null. On
	 * success it first writes user_id and has_passcode into the app's User. Because getAsString
	 * yields at least an empty string, setUserId gets a non-null id here, which marks the User
	 * subscribed.
	 */
	public static int parseTrackerSearch(InputStream is, ShireCaresApp application)
	{
		JsonNode json = null;
		User user;
		try
		{
			json = objectMapper.readValue(is, JsonNode.class);
			if (json != null)
			{
				user = application.getuserDetails();
				user.setUserId(getAsString(json, "user_id"));
				user.setHadPasscode(getAsBoolean(json, "has_passcode"));
				
				return getAsInt(json, "user_found");
			}
		}
		catch (JsonParseException e)
		{
			// JsonParseException extends IOException, so this narrower catch has to stay before
			// the IOException one or the class won't compile.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Reads only the top-level status flag through getAsBoolean, so true, a nonzero number or the
	 * string "1" all give true. Any read failure leaves false.
	 */
	public static boolean parseStatusResponse(InputStream is)
	{
		boolean status = false;
		JsonNode json = null;
		try
		{
			json = objectMapper.readValue(is, JsonNode.class);
			status = getAsBoolean(json, "status");
			return status;
		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return status;
	}

	/**
	 * Returns the response status and stops before touching the User or the database when it is
	 * false. Otherwise it stores the phone number, rebuilds the tracker list and the drug-name
	 * map, and saves both through ShireCaresDbManager.
	 */
	public static boolean parseCreatePasscode(InputStream is, ShireCaresApp application)
	{
		boolean status = false;
		String caseID = "";
		JsonNode json = null;
		User user = null;
		TrackerDetails trackerDetails = null;
		RefillDetails refillDetails = null;
		ShireCaresDbManager sdb = new ShireCaresDbManager(application);
		ArrayList<TrackerDetails> trackerList = new ArrayList<TrackerDetails>();
		ArrayList<RefillDetails> refillsList;
		DrugDetails drugDetails;
		// Keys are lowercased drug names. Each tracked drug is first seeded with an empty value,
		// so a tracker for "Foo" with no matching drug_data row leaves "foo" -> "".
		HashMap<String, String> drugChemicalName =  new HashMap<String, String>();

		try
		{
			json = objectMapper.readValue(is, JsonNode.class);
			status = getAsBoolean(json, "status");
			if(status == false)
			{
				return status;
			}
			user = application.getuserDetails();
			
			user.setPhoneNo(getAsString(json, "phone_number"));
			
			JsonNode tracker_details = json.get("tracker_data");
			
			if(tracker_details != null)
			{
				Iterator<?> iterator = tracker_details.iterator();
				while (iterator.hasNext()) 
				{ 
					trackerDetails = new TrackerDetails();
					JsonNode trackerNode = (JsonNode)iterator.next();
					String case_id = getAsString(trackerNode, "case_id").toString();
					trackerDetails.setCaseID(case_id);
					// Each id is followed by a newline, so ids A and B build "A\nB\n"; the
					// trailing newline is cut after the loop.
					caseID += case_id +"\n";
				
					trackerDetails.setPhysicianName(getAsString(trackerNode, "physician_name").toString());
					trackerDetails.setDrugName(getAsString(trackerNode, "drug_name").toString());
					
					drugChemicalName.put(getAsString(trackerNode, "drug_name").toString().toLowerCase(), "");
					
					trackerDetails.setReason(getAsString(trackerNode, "reason").toString());
					
					// get returns null only for an absent key, so an absent date stays null. An
					// explicit JSON null or a number reaches getAsString and becomes an empty
					// string.
					if(trackerNode.get("approved_date") != null)
						trackerDetails.setApprovedDate(getAsString(trackerNode, "approved_date").toString());
					else
						trackerDetails.setApprovedDate(null);
					
					trackerDetails.setStatus(getAsInt(trackerNode, "status"));
					
					// The flag is only ever set to true here, so one approved tracker is enough
					// and a later non-approved tracker does not clear it.
					if(getAsInt(trackerNode, "status") == Constants.STATUS_APPROVED)
						application.isShowCaseProfileName = true;
						
					if(trackerNode.get("expiry_date") != null)
						trackerDetails.setExpiryDate(getAsString(trackerNode, "expiry_date").toString());
					else
						trackerDetails.setExpiryDate(null);
					
					JsonNode refills =  trackerNode.get("Refills");
					// A fresh list is made per tracker and left empty when Refills is absent, so
					// every parsed tracker gets a non-null refill list.
					refillsList =  new ArrayList<RefillDetails>();
					
					if (refills != null)
					{
						Iterator<?> refillIterator = refills.iterator();
						while (refillIterator.hasNext()) 
						{ 
							refillDetails = new RefillDetails();
							JsonNode refillNode = (JsonNode)refillIterator.next();
							refillDetails.setRefillNo(getAsInt(refillNode, "refill_no"));
							refillDetails.setRefillSentDate(getAsString(refillNode, "refill_sent_date").toString());
							refillsList.add(refillDetails);
						}
					}
						
					trackerDetails.setRefillsList(refillsList);
					
					trackerList.add(trackerDetails);
				}
				
				// strip the trailing separator
				if(caseID.length() > 0)
					user.setCaseID(caseID.substring(0, caseID.length()-1));
			}
			// This runs even when tracker_data is absent, in which case the app's trackers are
			// replaced with an empty list. addTrackerCase is called here without a preceding
			// deleteTracker.
			application.setTrackerDetails(trackerList);
			sdb.addTrackerCase(trackerList);
			
			JsonNode drugData = json.get("drug_data");
			
			if (drugData != null)
			{
				Iterator<?> iterator = drugData.iterator();
				while (iterator.hasNext()) 
				{ 
					JsonNode drugNode = (JsonNode)iterator.next();
					
					// A drug_data row overwrites the placeholder for the same lowercased name:
					// "Foo"/"X" turns "foo" -> "" into "foo" -> "X". Names not among the trackers
					// are added as new keys.
					drugChemicalName.put(getAsString(drugNode, "drug_name").toString().toLowerCase(), getAsString(drugNode, "drug_chemical_name").toString());
					
					Log.d("Values",getAsString(drugNode, "drug_name").toString() + " " + getAsString(drugNode, "drug_chemical_name").toString());
				}
			}

			// The new map replaces the one in the app's DrugDetails before that object is passed
			// to addDrug.
			drugDetails = application.getDrugDetails();
			drugDetails.setDrugChemicalName(drugChemicalName);
			
			sdb.addDrug(drugDetails);
			
			
		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return status;
	}
	
	/**
	 * Works like parseCreatePasscode but has no early return, so trackers and drugs are rebuilt
	 * and saved even when status is false. Dates here are always strings, empty when absent, never
	 * null. When user_data is present it overwrites name, email, phone and date of birth.
	 */
	public static boolean parseLoginResponse(InputStream is, ShireCaresApp application) throws ParseException
	{
		boolean status =  false;
		String caseID = "";
		JsonNode json = null;
		User user = null;
		TrackerDetails trackerDetails = null;
		RefillDetails refillDetails = null;
		ArrayList<TrackerDetails> trackerList = new ArrayList<TrackerDetails>();
		HashMap<String, String> drugChemicalName =  new HashMap<String, String>();
		ShireCaresDbManager sdb = new ShireCaresDbManager(application);
		ArrayList<RefillDetails> refillsList;
		DrugDetails drugDetails;
		
		user = application.getuserDetails();
		
		try
		{
			json = objectMapper.readValue(is, JsonNode.class);
			status = getAsBoolean(json, "status");
			
			JsonNode tracker_details = json.get("tracker_data");
			
			if(tracker_details != null)
			{
				Iterator<?> iterator = tracker_details.iterator();
				while (iterator.hasNext()) 
				{ 
					trackerDetails = new TrackerDetails();
					JsonNode trackerNode = (JsonNode)iterator.next();
					
					String case_id = getAsString(trackerNode, "case_id").toString();
					trackerDetails.setCaseID(case_id);
					// Each id is prefixed with a newline, so A and B build "\nA\nB", and
					// substring(1) after the loop drops just the first character.
					caseID += "\n" +case_id ;
					
					trackerDetails.setPhysicianName(getAsString(trackerNode, "physician_name").toString());
					trackerDetails.setDrugName(getAsString(trackerNode, "drug_name").toString());
					
					drugChemicalName.put(getAsString(trackerNode, "drug_name").toString().toLowerCase(), "");

					trackerDetails.setReason(getAsString(trackerNode, "reason").toString());
					trackerDetails.setApprovedDate(getAsString(trackerNode, "approved_date").toString());
					trackerDetails.setStatus(getAsInt(trackerNode, "status"));
					if(getAsInt(trackerNode, "status") == Constants.STATUS_APPROVED)
						application.isShowCaseProfileName = true;
					trackerDetails.setExpiryDate(getAsString(trackerNode, "expiry_date").toString());
					
					JsonNode refills =  trackerNode.get("Refills");
					refillsList =  new ArrayList<RefillDetails>();
					
					if (refills != null)
					{
						Iterator<?> refillIterator = refills.iterator();
						while (refillIterator.hasNext()) 
						{ 
							refillDetails = new RefillDetails();
							JsonNode refillNode = (JsonNode)refillIterator.next();
							refillDetails.setRefillNo(getAsInt(refillNode, "refill_no"));
							refillDetails.setRefillSentDate(getAsString(refillNode, "refill_sent_date").toString());
							refillsList.add(refillDetails);
						}
					}
						
					trackerDetails.setRefillsList(refillsList);
					
					trackerList.add(trackerDetails);
				}
				
				// strip the leading separator
				if(caseID.length() > 0)
					user.setCaseID(caseID.substring(1));
			}
			application.setTrackerDetails(trackerList);
			
			// deleteTracker is called before addTrackerCase here, an order parseCreatePasscode
			// does not have.
			sdb.deleteTracker();
			sdb.addTrackerCase(trackerList);
			
			JsonNode drugData = json.get("drug_data");
			
			
			if (drugData != null)
			{
				Iterator<?> iterator = drugData.iterator();
				while (iterator.hasNext()) 
				{ 
					JsonNode drugNode = (JsonNode)iterator.next();
					drugChemicalName.put(getAsString(drugNode, "drug_name").toString().toLowerCase(), getAsString(drugNode, "drug_chemical_name").toString());
					
					Log.d("Values",getAsString(drugNode, "drug_name").toString() + " " + getAsString(drugNode, "drug_chemical_name").toString());
				}
			}

			drugDetails = application.getDrugDetails();
			drugDetails.setDrugChemicalName(drugChemicalName);
			
			sdb.addDrug(drugDetails);
			
			JsonNode userData = json.get("user_data");
			
			if (userData != null) {
				user.setName(getAsString(userData, "name").toString());
				user.setEmail(getAsString(userData, "email").toString());
				user.setPhoneNo(getAsString(userData, "phone_number").toString());
				user.setDob(getAsString(userData, "date_of_birth").toString());
			}
			
		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * defaultVal comes back only when reading fails. A parsed body without the field, or with a
	 * non-text value in it, returns an empty string instead: {"n":5} for field n gives "".
	 */
	public static String parseSingleFieldJson(InputStream is, String field, String defaultVal)
	{
		String value = defaultVal;
		try
		{
			JsonNode json = objectMapper.readValue(is, JsonNode.class);
			value = getAsString(json, field);
		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * path never returns null; it gives a missing node for an absent key. textValue is null for
	 * anything but a JSON string, so numbers, booleans, objects and absent keys all yield "".
	 */
	public static String getAsString(JsonNode content, String key)
	{
		String result = content.path(key).textValue();

		return result == null ? "" : result;
	}

	/**
	 * True for the string "1" or anything asBoolean treats as true, such as true, "true" or a
	 * nonzero number. "1" and 1 both give true; "0", 0 and an absent key give false.
	 */
	public static boolean getAsBoolean(JsonNode content, String key)
	{
		String result = content.path(key).textValue();

		result = result == null ? "" : result;

		return result.equals("1") || content.path(key).asBoolean();
	}
	
	/**
	 * asInt parses numeric text, so "7" gives 7. It returns 0 for an absent key or non-numeric
	 * text, so zero can't be told apart from a missing field.
	 */
	public static int getAsInt(JsonNode content,String key)
	{
		return content.path(key).asInt();
	}
	
	/**
	 * Returns 2 if the body can't be read or parses to null, otherwise the status field, which is
	 * 0 when absent.
	 */
	public static int parseValidateMessage(InputStream is, ShireCaresApp application)
	{
		int status = 2;
		JsonNode json = null;
		try
		{
			json = objectMapper.readValue(is, JsonNode.class);
			if (json != null)
			{
				// The response date is stored as the synced date and the credentials are saved
				// before status is read or the file paths are filled.
				UserManager userManager = UserManager.getInstance();
				userManager.setsyncedDate(getAsString(json, "date"));
				userManager.saveOtherCredentials(application);
				
				status = getAsInt(json, "status");
				
				filePaths file = application.getFilePaths();
				file.setProgramInfo(getAsString(json, "program_info"));
				file.setTermsAndConditons(getAsString(json, "terms_and_condition"));
				file.setContactUs(getAsString(json, "contact_us"));
				
				// A missing faq object sets the patient FAQ to an empty string. A faq object
				// without patient gives the same result through getAsString.
				JsonNode faqPaths = json.get("faq");
				
				if(faqPaths != null)
				{
					file.setFaqPatient(getAsString(faqPaths, "patient"));
				}
				else
					file.setFaqPatient("");
			}
		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return status;
	}
	
}
