package com.welretec.shirecares.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The Jackson factory and mapper that the request builders and response parsers share.
 */
public class JacksonJson {

	protected static final ObjectMapper objectMapper = new ObjectMapper();
	protected static final JsonFactory jsonFactory = objectMapper.getFactory();
}
