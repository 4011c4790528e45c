/*
 * Reads a JSON object of optional audience-targeting values and passes each recognised, non-blank
 * entry to the matching static InMobi setter. fromJSON flattens the JSON into a string map, and
 * setOptionalParams walks its keys. Enumerated values go through the get* helpers, which match
 * fixed names without regard to case and return null for anything else. Device-ID exclusions
 * arrive as a comma-separated list and are OR-ed into an int mask, and the date of birth is parsed
 * as yyyy-MM-dd. The only state shared between the methods is the log tag.
 */
package com.ixsafen;

import android.util.Log;

import com.inmobi.commons.EducationType;
import com.inmobi.commons.EthnicityType;
import com.inmobi.commons.GenderType;
import com.inmobi.commons.HasChildren;
import com.inmobi.commons.InMobi;
import com.inmobi.commons.MaritalStatus;
import com.inmobi.commons.SexualOrientation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiPluginExtra {

	/**
	 * Tag attached to every debug and info message written by this class.
	 */
	private static String TAG = "Prime31.InMobiPluginExtra";

	/**
	 * Keys are visited in HashMap order, so the order of the setter calls follows no fixed
	 * pattern. Keys that no branch names are ignored without any message.
	 */
	public static void setOptionalParams( String optionalInMobiParams )
	{
		Log.d( TAG, "setOptionalParams method called" );
		// A null result means the input was null, empty or not a valid JSON object; in that case
		// no setter is called.
		Map<String, String> hashMap = fromJSON( optionalInMobiParams );
		if( hashMap == null )
			return;

		for( String key : hashMap.keySet() )
		{
			// Each branch fires only when the current key matches and its value is non-null and
			// non-blank after trimming. The value passed on is the untrimmed text. An unrecognised
			// gender name reaches the setter as null.
			if( "gender".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setGender( getGenderType( hashMap.get( key ).toString() ) );

			// Integer.parseInt throws NumberFormatException for text such as "25.5" or " 30". The
			// exception leaves this method, so keys not yet visited are not applied.
			if( "income".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setIncome( Integer.parseInt( hashMap.get( key ).toString() ) );

			if( "areaCode".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setAreaCode( hashMap.get( key ).toString() );

			if( "interests".equals( key ) && !hashMap.get( key ).toString().trim().equals( "" ) && hashMap.get( key ) != null )
				InMobi.setInterests( hashMap.get( key ).toString() );

			if( "ethnicity".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setEthnicity( getEthnicityType( hashMap.get( key ).toString() ) );

			if( "education".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setEducation( getEducationType( hashMap.get( key ).toString() ) );

			if( "age".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setAge( Integer.parseInt( hashMap.get( key ).toString() ) );

			if( "language".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setLanguage( hashMap.get( key ).toString() );

			if( "maritalStatus".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setMaritalStatus( getMaritalStatus( hashMap.get( key ).toString() ) );

			if( "postalCode".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setPostalCode( hashMap.get( key ).toString() );

			if( "sexualOrientation".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setSexualOrientation( getSexualOrientation( hashMap.get( key ).toString() ) );

			if( "hasChildren".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
				InMobi.setHasChildren( getHasChildren( hashMap.get( key ).toString() ) );

			// The location is set only while the "city" key is being visited, and only if state
			// and country are also present and non-blank. For example,
			// {"city":"Pune","state":"MH"} sets no location.
			if( "city".equals( key ) && hashMap.get( "city" ) != null
					&& !hashMap.get( "city" ).toString().trim().equals( "" ) && hashMap.get( "state" ) != null
					&& !hashMap.get( "state" ).toString().trim().equals( "" ) && hashMap.get( "country" ) != null
					&& !hashMap.get( "country" ).toString().trim().equals( "" ) )
			{
				InMobi.setLocationWithCityStateCountry( hashMap.get( "city" ).toString(), hashMap.get( "state" ).toString(),
						hashMap.get( "country" ).toString() );
			}

			if( "education".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
			{
				InMobi.setEducation( getEducationType( hashMap.get( key ).toString() ) );
			}

			if( "deviceIdMasks".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
			{
				String value = hashMap.get( key );
				// For example, "EXCLUDE_ODIN1,EXCLUDE_UM5" becomes two names that getDeviceID ORs
				// into 2|8 = 10. Spaces are not trimmed, so " EXCLUDE_UM5" matches nothing and
				// adds 0.
				String[] deviceIdStringArray = value.split( "," );
				InMobi.setDeviceIDMask( getDeviceID( deviceIdStringArray ) );
			}
			if( "dob".equals( key ) && hashMap.get( key ) != null && !hashMap.get( key ).toString().trim().equals( "" ) )
			{
				// A date that fails to parse still calls the setter, with the Calendar returned by
				// getCalendarDate.
				InMobi.setDateOfBirth( getCalendarDate( hashMap.get( key ).toString() ) );
			}
		}
		return;
	}

	// Inmobi SDK helper methods
	private static GenderType getGenderType( String gendertype )
	{
		Log.d( TAG, "getGenderType method called" );
		// Matching ignores case, so "gender_male" also yields MALE. Any other text yields null.
		if( gendertype.equalsIgnoreCase( "GENDER_MALE" ) )
			return GenderType.MALE;
		if( gendertype.equalsIgnoreCase( "GENDER_FEMALE" ) )
			return GenderType.FEMALE;
		if( gendertype.equalsIgnoreCase( "GENDER_UNKNOWN" ) )
			return GenderType.UNKNOWN;

		return null;
	}

	private static Map<String, String> fromJSON( final String userInfoJSON )
	{
		Log.d( TAG, "fromJSON method called" );
		// Null and empty input are rejected before parsing, so JSONObject never sees them.
		if( userInfoJSON == null || userInfoJSON.length() == 0 )
		{ return null; }
		final Map<String, String> userInfoMap = new HashMap<String, String>();
		JSONObject jObject;
		try
		{
			jObject = new JSONObject( userInfoJSON );
		}
		catch( JSONException e )
		{
			Log.i( TAG, "failed to parse userInfoJSON: " + e.getMessage() );
			return null;
		}
		String key;
		String value;
		@SuppressWarnings("unchecked")
		final Iterator<String> iter = jObject.keys();
		while( iter.hasNext() )
		{
			key = iter.next();
			try
			{
				// getString turns non-string JSON values into text; for example, the number 30
				// becomes "30". A key that fails is logged and skipped, and the remaining keys are
				// still read.
				value = jObject.getString( key );
				userInfoMap.put( key, value );
			}
			catch( JSONException e )
			{
				Log.i( TAG, "failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage() );
			}
		}
		return userInfoMap;
	}

	private static HasChildren getHasChildren( String haschildren )
	{
		Log.d( TAG, "getHasChildren method called" );
		// Accepts only TRUE, FALSE or UNKNOWN, in any case. Text such as "yes" returns null.
		if( haschildren.equalsIgnoreCase( "TRUE" ) )
			return HasChildren.TRUE;
		if( haschildren.equalsIgnoreCase( "FALSE" ) )
			return HasChildren.FALSE;
		if( haschildren.equalsIgnoreCase( "UNKNOWN" ) )
			return HasChildren.UNKNOWN;

		return null;
	}

	private static SexualOrientation getSexualOrientation( String sexualOrientation )
	{
		Log.d( TAG, "getSexualOrientation method called" );
		// The full prefixed name is required; "GAY" without the SEXUAL_ORIENTATION_ prefix returns
		// null.
		if( sexualOrientation.equalsIgnoreCase( "SEXUAL_ORIENTATION_STRAIGHT" ) )
			return SexualOrientation.STRAIGHT;
		if( sexualOrientation.equalsIgnoreCase( "SEXUAL_ORIENTATION_BISEXUAL" ) )
			return SexualOrientation.BISEXUAL;
		if( sexualOrientation.equalsIgnoreCase( "SEXUAL_ORIENTATION_GAY" ) )
			return SexualOrientation.GAY;
		if( sexualOrientation.equalsIgnoreCase( "SEXUAL_ORIENTATION_UNKNOWN" ) )
			return SexualOrientation.UNKNOWN;

		return null;
	}

	private static EthnicityType getEthnicityType( String ethType )
	{
		Log.d( TAG, "getEthnicityType method called" );
		// Note the underscore in ETHNICITY_AFRICAN_AMERICAN; the constant it maps to,
		// AFRICANAMERICAN, has none.
		if( ethType.equalsIgnoreCase( "ETHNICITY_ASIAN" ) )
			return EthnicityType.ASIAN;
		if( ethType.equalsIgnoreCase( "ETHNICITY_HISPANIC" ) )
			return EthnicityType.HISPANIC;
		if( ethType.equalsIgnoreCase( "ETHNICITY_AFRICAN_AMERICAN" ) )
			return EthnicityType.AFRICANAMERICAN;
		if( ethType.equalsIgnoreCase( "ETHNICITY_CAUCASIAN" ) )
			return EthnicityType.CAUCASIAN;
		if( ethType.equalsIgnoreCase( "ETHNICITY_OTHER" ) )
			return EthnicityType.OTHER;
		if( ethType.equalsIgnoreCase( "ETHNICITY_UNKNOWN" ) )
			return EthnicityType.UNKNOWN;

		return null;
	}

	private static MaritalStatus getMaritalStatus( String maritalStatus )
	{
		Log.d( TAG, "getMaritalStatus method called" );
		// Five names are recognised; any other status returns null.
		if( maritalStatus.equalsIgnoreCase( "MARITAL_STATUS_SINGLE" ) )
			return MaritalStatus.SINGLE;
		if( maritalStatus.equalsIgnoreCase( "MARITAL_STATUS_ENGAGED" ) )
			return MaritalStatus.ENGAGED;
		if( maritalStatus.equalsIgnoreCase( "MARITAL_STATUS_RELATIONSHIP" ) )
			return MaritalStatus.RELATIONSHIP;
		if( maritalStatus.equalsIgnoreCase( "MARITAL_STATUS_DIVORCED" ) )
			return MaritalStatus.DIVORCED;
		if( maritalStatus.equalsIgnoreCase( "MARITAL_STATUS_UNKNOWN" ) )
			return MaritalStatus.UNKNOWN;

		return null;
	}

	/**
	 * Builds the mask by OR-ing the value of each element. Null elements are skipped and unknown
	 * names add 0, so an array with no recognised names gives 0. For example,
	 * ["EXCLUDE_FB_ATTR_ID","EXCLUDE_UM5"] gives 4|8 = 12.
	 */
	private static int getDeviceID( String[] device )
	{
		Log.d( TAG, "getDeviceID method called" );
		int maskID = 0;
		for( int i = 0; i < device.length; i++ )
		{
			if( device[i] == null )
			{
				continue;
			}
			else
			{
				maskID = maskID | getDeviceIdValue( device[i] );
			}
		}
		return maskID;
	}

	// bit flags combined into the mask passed to InMobi.setDeviceIDMask
	private static int getDeviceIdValue( String deviceIdName )
	{
		Log.d( TAG, "getDeviceIdValue method called" );
		// Each recognised name sets a different single bit (2, 4 or 8), so any combination can be
		// OR-ed without overlap. Bit 1 is never produced.
		if( deviceIdName.equalsIgnoreCase( "EXCLUDE_ODIN1" ) )
			return 2;
		if( deviceIdName.equalsIgnoreCase( "EXCLUDE_UM5" ) )
			return 8;
		if( deviceIdName.equalsIgnoreCase( "EXCLUDE_FB_ATTR_ID" ) )
			return 4;
		return 0;
	}

	private static EducationType getEducationType( String eduType )
	{
		Log.d( TAG, "getEducationType method called" );
		// Uses the same case-insensitive, null-on-unknown matching as the other enum helpers.
		if( eduType.equalsIgnoreCase( "EDUCATION_HIGHSCHOOLORLESS" ) )
			return EducationType.HIGHSCHOOLORLESS;
		if( eduType.equalsIgnoreCase( "EDUCATION_COLLEGEORGRADUATE" ) )
			return EducationType.COLLEGEORGRADUATE;
		if( eduType.equalsIgnoreCase( "EDUCATION_POSTGRADUATEORABOVE" ) )
			return EducationType.POSTGRADUATEORABOVE;
		if( eduType.equalsIgnoreCase( "EDUCATION_UNKNOWN" ) )
			return EducationType.UNKNOWN;

		return null;
	}

	private static Calendar getCalendarDate( String dob )
	{
		Log.d( TAG, "getCalendarDate method called" );
		// getInstance starts at the current time. If parsing fails, the stack trace is printed and
		// that current time is returned instead of a birth date.
		Calendar cal = Calendar.getInstance();
		// SimpleDateFormat is lenient by default, so "2001-13-01" rolls over to January 2002. Text
		// after a valid date prefix is ignored.
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd" );
		try
		{
			cal.setTime( format.parse( dob ) );
		}
		catch( ParseException e )
		{
			e.printStackTrace();
		}
		return cal;
	}
}
