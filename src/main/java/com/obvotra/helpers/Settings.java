/*
 * Holds one mutable static date pattern, with T and Z as quoted literals.
 */
package com.obvotra.helpers;

public class Settings
{
    public static String LOGIN_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
}
