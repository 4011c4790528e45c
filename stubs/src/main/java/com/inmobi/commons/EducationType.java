// Stand-in for the InMobi SDK's targeting values.
package com.inmobi.commons;

public enum EducationType { HIGHSCHOOLORLESS, COLLEGEORGRADUATE, POSTGRADUATEORABOVE, UNKNOWN }
