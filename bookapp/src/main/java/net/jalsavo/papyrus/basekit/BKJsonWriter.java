/*
 * Serialises a list, a map or any value to JSON text with one shared Jackson ObjectMapper. Each
 * method returns null instead of throwing when Jackson raises a JsonProcessingException.
 */
package net.jalsavo.papyrus.basekit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;

public class BKJsonWriter
{
	// JSON: List -> Text
	public static String stringWithArray(ArrayList<Object> array) {
		String result = null;
		try {
			result = sObjectMapper.writer().writeValueAsString(array);
		}
		catch (JsonProcessingException e) {
		}
		return result;
	}
	
	// JSON: Map -> Text
	public static String stringWithDict(HashMap<String,Object> dict) {
		String result = null;
		try {
			result = sObjectMapper.writer().writeValueAsString(dict);
		}
		catch (JsonProcessingException e) {
		}
		return result;
	}
	
	// JSON: Value -> Text
	public static String stringWithValue(Object value) {
		String result = null;
		try {
			result = sObjectMapper.writer().writeValueAsString(value);
		}
		catch (JsonProcessingException e) {
		}
		return result;
	}
	
	/**
	 * A single mapper with default settings is created once and used for all writes.
	 */
	private static ObjectMapper sObjectMapper = new ObjectMapper();
}
