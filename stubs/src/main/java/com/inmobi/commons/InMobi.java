// Stand-in for the InMobi SDK's settings: keeps the app id, the log level and every targeting
// value it is given, by name.
package com.inmobi.commons;

import android.content.Context;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class InMobi
{
	public enum LOG_LEVEL { NONE, DEBUG, VERBOSE }

	public static String appId;
	public static LOG_LEVEL logLevel = LOG_LEVEL.NONE;
	public static final Map<String, Object> targeting = new HashMap<String, Object>();

	public static void initialize( Context context, String appId ) { InMobi.appId = appId; }
	public static void setLogLevel( LOG_LEVEL level ) { logLevel = level; }
	public static void setGender( GenderType value ) { targeting.put( "gender", value ); }
	public static void setIncome( int value ) { targeting.put( "income", value ); }
	public static void setAreaCode( String value ) { targeting.put( "areaCode", value ); }
	public static void setInterests( String value ) { targeting.put( "interests", value ); }
	public static void setEthnicity( EthnicityType value ) { targeting.put( "ethnicity", value ); }
	public static void setEducation( EducationType value ) { targeting.put( "education", value ); }
	public static void setAge( int value ) { targeting.put( "age", value ); }
	public static void setLanguage( String value ) { targeting.put( "language", value ); }
	public static void setMaritalStatus( MaritalStatus value ) { targeting.put( "maritalStatus", value ); }
	public static void setPostalCode( String value ) { targeting.put( "postalCode", value ); }
	public static void setSexualOrientation( SexualOrientation value ) { targeting.put( "sexualOrientation", value ); }
	public static void setHasChildren( HasChildren value ) { targeting.put( "hasChildren", value ); }
	public static void setLocationWithCityStateCountry( String city, String state, String country ) { targeting.put( "location", city + "," + state + "," + country ); }
	public static void setDeviceIDMask( int mask ) { targeting.put( "deviceIdMask", mask ); }
	public static void setDateOfBirth( Calendar date ) { targeting.put( "dob", date ); }
}
