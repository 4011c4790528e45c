// Stand-in for the InMobi SDK's targeting values.
package com.inmobi.commons;

public enum GenderType { MALE, FEMALE, UNKNOWN }
