/*
 * Subclass of the support FileProvider with no behaviour of its own.
 */
package com.obvotra.helpers;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
