/*
 * Inherits all of FileProvider's behavior unchanged and declares no members.
 */
package com.lorrolor;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
