/*
 * Declares three callback interfaces for other classes to implement: one reports an action's
 * result code with a JSON payload, one signals that hotel price processing has ended, and one
 * reports app-wide changes such as login, location, view type and action bar clicks.
 */
package com.evratro.member;

import org.json.JSONObject;

public class MemberCallbacks {
  
  public interface ActionCallback
  {
    public void didFinishAction(int ok_or_fail, JSONObject data);
  }
  
  public interface HotelPriceCallback
  {
    public void didFinishProcessWithNoPriceHotelIds();
  }
  
  public interface AppStateListener
  {
      public void didChangeInfomationWithViewType(String viewType);
      public void didChanceBookingListStatus();

      public void didChangeLoginStatus(boolean isLogin);
      public void didFailedFindingLocationWithError(Error error);
      public void didChangeLocation();
      public void didClickActionBarButton(int index);
  }
  
}
