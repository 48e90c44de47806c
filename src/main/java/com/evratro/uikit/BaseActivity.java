/*
 * Base activity that registers itself as an AppStateListener with AppCenter's default center in
 * onCreate and removes itself in onDestroy. The listener callbacks do nothing here, so subclasses
 * override only the events they need.
 */
package com.evratro.uikit;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evratro.AppCenter;
import com.evratro.member.MemberCallbacks;

public class BaseActivity extends FragmentActivity implements MemberCallbacks.AppStateListener{

    @Override
    public void didFailedFindingLocationWithError(Error error) {

    }

    @Override
    public void didChangeLoginStatus(boolean isLoggedin) {

    }

    @Override
    public void didChangeLocation() {

    }

    @Override
    public void didChangeInfomationWithViewType(String view_type) {

    }

    @Override
    public void didChanceBookingListStatus() {

    }

    @Override
    public void didClickActionBarButton(int p) {

    }

    /**
     * True for null, for an empty string, and for the literal four-character text "null".
     */
    public boolean isEmptyOrNull(String str){
    	if(str==null || str.length()==0 || str.equals("null") ){
    		return true;
    	}
    	return false;
    }

    @Override
    public void finish(){
        super.finish();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Registration is skipped when no default center exists yet, so this activity then gets no
        // state callbacks.
        if (AppCenter.defaultCenter() != null) {
            AppCenter.defaultCenter().registerObserver(this);
        }
    }

    @Override
    protected void onDestroy() {

        if (AppCenter.defaultCenter() != null) {
            // Removal comes before super.onDestroy and pairs with the registration in onCreate, so
            // the center stops calling back into a destroyed activity.
            AppCenter.defaultCenter().removeObserver(BaseActivity.this);
        }

        super.onDestroy();
	}
    @Override
    protected void onResume() {
        super.onResume();
    }
}
