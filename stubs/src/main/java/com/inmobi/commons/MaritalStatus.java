// Stand-in for the InMobi SDK's targeting values.
package com.inmobi.commons;

public enum MaritalStatus { SINGLE, ENGAGED, RELATIONSHIP, DIVORCED, UNKNOWN }
