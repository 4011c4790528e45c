// Stand-in for the InMobi SDK's targeting values.
package com.inmobi.commons;

public enum EthnicityType { ASIAN, HISPANIC, AFRICANAMERICAN, CAUCASIAN, OTHER, UNKNOWN }
