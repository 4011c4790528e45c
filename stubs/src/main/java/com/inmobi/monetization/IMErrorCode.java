// Stand-in for the InMobi SDK's request errors.
package com.inmobi.monetization;

public enum IMErrorCode { INVALID_REQUEST, INTERNAL_ERROR, NO_FILL, NETWORK_ERROR, DO_NOTHING }
