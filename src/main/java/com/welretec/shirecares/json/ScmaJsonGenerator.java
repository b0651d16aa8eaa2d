/*
 * Builds request bodies as JSON text, each method writing one flat object with fixed field names
 * and values taken from its arguments. Every method follows the same steps: create a generator
 * over a fresh StringWriter from the inherited jsonFactory, write the fields, close the generator
 * so buffered output reaches the writer, and return the writer's text. An IOException is only
 * printed, so the caller then gets whatever text had been written, which may be empty or an
 * unfinished object. Most methods also log the result under a debug tag.
 */
package com.welretec.shirecares.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;

public class  ScmaJsonGenerator extends JacksonJson{

	/**
	 * Fields are written in argument order, and a null argument becomes a JSON null value rather
	 * than a missing key, because writeStringField hands it to writeString.
	 */
	public static String getSearchUserJson(String firstName , String lastName,String dob,String caseId) {
		StringWriter stringWriter = new StringWriter();
		try {
			JsonGenerator jsonGenerator = jsonFactory
					.createJsonGenerator(stringWriter);
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("first_name", firstName);
			jsonGenerator.writeStringField("last_name", lastName);
			jsonGenerator.writeStringField("dob", dob);
			jsonGenerator.writeStringField("case_id", caseId);
			jsonGenerator.writeEndObject();
			// getOutputTarget returns the writer given to createJsonGenerator, so the cast and
			// reassignment leave stringWriter on the same object.
			stringWriter = (StringWriter) jsonGenerator.getOutputTarget();
			// Closing flushes the generator's buffer into the writer, which is why the text is
			// read only after this; a closed StringWriter still returns its content.
			jsonGenerator.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("Generated Json", stringWriter.toString());
		return stringWriter.toString();
	}

	public static String getEditUserJson(String phoneNumber,String email) {
		StringWriter stringWriter = new StringWriter();
		try {
			JsonGenerator jsonGenerator = jsonFactory
					.createJsonGenerator(stringWriter);
			jsonGenerator.writeStartObject();
			// The email goes under the key new_email while the phone number keeps a plain key, and
			// email is written first.
			jsonGenerator.writeStringField("new_email", email);
			jsonGenerator.writeStringField("phone_number", phoneNumber);
			jsonGenerator.writeEndObject();
			stringWriter = (StringWriter) jsonGenerator.getOutputTarget();
			jsonGenerator.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("Generated Json", stringWriter.toString());
		return stringWriter.toString();
	}

	public static String getchangePasscodeJson(String passcode) {
		StringWriter stringWriter = new StringWriter();
		try {
			JsonGenerator jsonGenerator = jsonFactory
					.createJsonGenerator(stringWriter);
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("new_passcode", passcode);
			jsonGenerator.writeEndObject();
			stringWriter = (StringWriter) jsonGenerator.getOutputTarget();
			jsonGenerator.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Unlike most methods here, the result is not logged, so the new passcode does not reach
		// the debug log.
		return stringWriter.toString();
	}

	public static String getforgotPasscodeJson(String userId) {
		StringWriter stringWriter = new StringWriter();
		try {
			JsonGenerator jsonGenerator = jsonFactory
					.createJsonGenerator(stringWriter);
			jsonGenerator.writeStartObject();
			// The body holds only the user id, written as null if the argument is null.
			jsonGenerator.writeStringField("user_id", userId);
			jsonGenerator.writeEndObject();
			stringWriter = (StringWriter) jsonGenerator.getOutputTarget();
			jsonGenerator.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("Generated Json", stringWriter.toString());
		return stringWriter.toString();
	}

	public static String createPasscodejson(String userId, String userPassCode, String email,
			String appVersion, String platform, String deviceType,
			String platformVersion, String deviceToken) 
	{
		StringWriter stringWriter = new StringWriter();	
		try 
		{
			JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(stringWriter);

			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("user_id", userId);
			jsonGenerator.writeStringField("passcode", userPassCode);
			jsonGenerator.writeStringField("email", email);
			jsonGenerator.writeStringField("app_version", appVersion);
			// The platform argument is written under device_platform; the other keys follow their
			// parameter names.
			jsonGenerator.writeStringField("device_platform", platform);
			jsonGenerator.writeStringField("device_type", deviceType);
			jsonGenerator.writeStringField("platform_version", platformVersion);
			jsonGenerator.writeStringField("device_token", deviceToken);
			jsonGenerator.writeEndObject();

			stringWriter = (StringWriter) jsonGenerator.getOutputTarget();			
			jsonGenerator.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}		
		// Like getchangePasscodeJson, the result is not logged, so the passcode and device token
		// stay out of the debug log.
		return stringWriter.toString();
	}
	
	public static String loginJson(String appVersion, String platform, String deviceType,
			String platformVersion, String deviceToken) 
	{
		StringWriter stringWriter = new StringWriter();	
		try 
		{
			JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(stringWriter);

			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("app_version", appVersion);
			jsonGenerator.writeStringField("device_platform", platform);
			jsonGenerator.writeStringField("device_type", deviceType);
			jsonGenerator.writeStringField("platform_version", platformVersion);
			jsonGenerator.writeStringField("device_token", deviceToken);
			// Both flags are always written as true; callers have no argument to change or omit
			// them.
			jsonGenerator.writeBooleanField("get_tracker_data", true);
			jsonGenerator.writeBooleanField("get_user_data", true);
			jsonGenerator.writeEndObject();

			stringWriter = (StringWriter) jsonGenerator.getOutputTarget();			
			jsonGenerator.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}		
		Log.d("Generated Json",stringWriter.toString());
		return stringWriter.toString();
	}
	
	public static String getSendApplicationEmailJson(String email, String link, String type,String language) {
		

		StringWriter writer = new StringWriter();
		try {
			JsonGenerator jsonGenerator = jsonFactory
					.createJsonGenerator(writer);

		
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("email", email);
			// link is left out entirely when null, while type and language are always written, as
			// JSON null if they are null.
			if(link != null){
				jsonGenerator.writeStringField("link", link);
			}
			jsonGenerator.writeStringField("type", type);
			jsonGenerator.writeStringField("language", language);
			jsonGenerator.writeEndObject();

			writer = (StringWriter) jsonGenerator.getOutputTarget();

			jsonGenerator.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Logs under the tag Validate JSON, unlike the Generated Json tag the other methods use.
		Log.d("Validate JSON", writer.toString());
		return writer.toString();
	}
	
	public static String createValidateJson(String appVersion, String platform, String deviceType,
			String platformVersion, String validationDate, String deviceToken) 
	{
		StringWriter stringWriter = new StringWriter();	
		try 
		{
			JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(stringWriter);
			jsonGenerator.writeStartObject();

			jsonGenerator.writeStringField("app_version", appVersion);
			jsonGenerator.writeStringField("device_platform", platform);
			jsonGenerator.writeStringField("device_type", deviceType);
			jsonGenerator.writeStringField("platform_version", platformVersion);
			jsonGenerator.writeStringField("date", validationDate);
			// device_token and registered_user are written only together: with a token the object
			// gains both, registered_user always as the string "0"; with a null token the object
			// ends after date.
			if (deviceToken != null) 
			{
				jsonGenerator.writeStringField("device_token", deviceToken);
				jsonGenerator.writeStringField("registered_user", "0");
			}

			jsonGenerator.writeEndObject();

			stringWriter = (StringWriter) jsonGenerator.getOutputTarget();

			jsonGenerator.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		Log.d("Generated Json", stringWriter.toString());
		return stringWriter.toString();
	}
	
	public static String createUnsubscribeJson(String deviceToken)
	{
		StringWriter stringWriter = new StringWriter();	
		try
		{	
			JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(stringWriter);
			jsonGenerator.writeStartObject();
			
			// The object has this single field, written as JSON null if the token is null.
			jsonGenerator.writeStringField("device_token", deviceToken);			

			jsonGenerator.writeEndObject();
			
			stringWriter = (StringWriter) jsonGenerator.getOutputTarget();
			jsonGenerator.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		Log.d("Generated Json", stringWriter.toString());
		return stringWriter.toString();
	}	
	
}
