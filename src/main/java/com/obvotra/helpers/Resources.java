/*
 * Holds two public integer constants, named for a file picker and a buy request.
 */
package com.obvotra.helpers;

public class Resources
{
    public static final int FILE_PICKER = 201;
    public static final int BUY_REQUEST = 1001;
}
