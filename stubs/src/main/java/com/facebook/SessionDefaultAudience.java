// Stand-in for the Facebook SDK's audiences of published posts.
package com.facebook;

public enum SessionDefaultAudience { NONE, ONLY_ME, FRIENDS, EVERYONE }
