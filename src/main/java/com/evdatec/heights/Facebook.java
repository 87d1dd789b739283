/*
 * Declares an empty public class named Facebook with no members.
 */
package com.evdatec.heights;

public class Facebook {
}
