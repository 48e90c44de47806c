/*
 * Declares an Activity subclass with no members, so it keeps default behaviour.
 */
package com.evratro;

import android.app.Activity;

public class GCM_Toast extends Activity{
}
