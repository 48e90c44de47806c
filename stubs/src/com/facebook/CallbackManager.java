// Stand-in for the Facebook SDK (sign-in service): CallbackManager. The stand-in's LoginButton signs
// in without another activity, so no activity result belongs to the manager.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
