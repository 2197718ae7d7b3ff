/*
 * Declares an empty class with no members or behavior.
 */
package com.dormemex.privatecoach.test;

public class TestUtils {

}
