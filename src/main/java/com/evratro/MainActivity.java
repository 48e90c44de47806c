/*
 * onCreate first fills AppCenter with the device id, app version and screen density, then wires
 * the side menu and push handling. A push tapped by the user reaches handlePush from both onCreate
 * and onNewIntent. Menu taps arrive through didSelectMenuWithPosition, which either swaps
 * MainFragment into the container, opens an activity or logs out. findLocationFromGPS runs a
 * single location lookup. Its listener and a timeout runnable share locationListener and handler,
 * and whichever fires first cancels the other.
 */
package com.evratro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.evratro.member.LoginView;
import com.evratro.member.ModifyMember;
import com.evratro.member.MyBookingList;
import com.evratro.member.MyLikedHotels;
import com.evratro.member.MyViewdHotels;
import com.evratro.servicecenter.ServiceCenter_Customer_Root;
import com.evratro.servicecenter.ServiceCenter_Setting;
import com.evratro.util.AppHelper;
import com.evratro.util.DisplayUtil;
import com.facebook.login.LoginManager;
import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The launcher: hosts MainFragment (home) and the side menu, and opens each menu item's screen.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
    /**
     * Sender id given to GCM register, used only when no registration id is stored.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Milliseconds, so a lookup that gets no fix within 15 seconds is reported as failed.
     */
    static final long LOCATION_TIMEOUT = 15000;

    NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Listener of the lookup in progress, or null when none is running; a new lookup removes the
     * previous one first.
     */
    LocationListener locationListener;
    /**
     * Built while the activity is created, so the timeout runs on the main thread, the same thread
     * the location callbacks use.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // App-wide values are filled in before MainFragment loads the main info.
        AppCenter appCenter = AppCenter.defaultCenter(this);
        appCenter.deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, appVersion keeps whatever value it already had.
            appCenter.appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        appCenter.dpi = displaymetrics.density;
        // The screen width divided by 320 dp, computed in float: a width of 1080 with dpi 3 gives
        // 1080 / 960 = 1.125.
        appCenter.extendedWidthRatio = DisplayUtil.getScreenWidth(this) / (320 * appCenter.dpi);

        setContentView(R.layout.activity_main);
        // The drawer fragment is declared in activity_main, so it can only be found after
        // setContentView.
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // The action bar is hidden: this button opens the side menu.
        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationDrawerFragment.openDrawer();
            }
        });

        registerPush();
        // Covers an app launched from a tapped push; pushes that arrive while the activity already
        // exists come through onNewIntent.
        handlePush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent the activity was first started
        // with.
        setIntent(intent);
        handlePush(intent);
    }

    /**
     * A tapped push (notification or GCM_Activity) brings its bundle under "extra": its text is shown.
     */
    void handlePush(Intent intent)
    {
        // Called for every intent, before the check for a message bundle.
        NotificationsManager.presentCardFromNotification(this);
        Bundle extra = intent.getBundleExtra("extra");
        // A push without a message shows nothing; a missing title falls back to the app name.
        if (extra == null || extra.getString("message") == null)
            return;
        try {
            String title = extra.getString("title");
            // Title and message are URL-decoded as UTF-8, so "Hello%20there+now" shows as "Hello
            // there now".
            new AlertDialog.Builder(this)
                    .setTitle(title == null ? getString(R.string.app_name) : URLDecoder.decode(title, "UTF-8"))
                    .setMessage(URLDecoder.decode(extra.getString("message"), "UTF-8"))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    void registerPush()
    {
        String registrationId = AppHelper.getRegistrationId(this);
        // A non-empty stored id is reused without contacting GCM.
        if (registrationId.length() > 0) {
            AppCenter.defaultCenter().deviceToken = registrationId;
            return;
        }
        final Context context = getApplicationContext();
        // register blocks on the network, so it runs in the background; onPostExecute then stores
        // the id on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regId) {
                // On failure nothing is stored and deviceToken is left unchanged, so the next
                // launch tries to register again.
                if (regId == null)
                    return;
                AppHelper.storeRegistrationId(context, regId);
                AppCenter.defaultCenter().deviceToken = regId;
            }
        }.execute();
    }

    @Override
    public void didSelectMenuWithPosition(int position)
    {
        Class<?> screen = null;
        switch (position) {
            // Position 3000 swaps the home fragment into the container and returns without
            // starting an activity.
            case 3000:
                MainFragment mainFragment = new MainFragment();
                mainFragment.parentViewID = R.id.container;
                getSupportFragmentManager().beginTransaction().replace(R.id.container, mainFragment).commit();
                return;
            case 0:
                // When the user is already logged in, position 0 opens nothing.
                if (!AppHelper.isLogin(this))
                    screen = LoginView.class;
                break;
            case 1: screen = MyBookingList.class; break;
            case 2: screen = MyLikedHotels.class; break;
            case 3: screen = MyViewdHotels.class; break;
            case 4: screen = Events.class; break;
            case 5: screen = ServiceCenter_Customer_Root.class; break;
            case 6: screen = ServiceCenter_Setting.class; break;
            case 7: screen = Sidemenu_bill.class; break;
            // Positions 8 and 10 both open the member edit screen.
            case 8:
            case 10: screen = ModifyMember.class; break;
            case 9:
                // user_type "1" logs out of Facebook and "2" logs out of Kakao; the default "0"
                // calls neither SDK. Every branch then falls through to case 99.
                String userType = getSharedPreferences("login", Context.MODE_MULTI_PROCESS).getString("user_type", "0");
                if (userType.equals("1"))
                    LoginManager.getInstance().logOut();
                else if (userType.equals("2"))
                    UserManagement.requestLogout(new LogoutResponseCallback() {
                        @Override
                        public void onCompleteLogout() {
                        }
                    });
            // Clears the stored login and tells observers the user is logged out, whether it was
            // reached directly or from case 9.
            case 99:
                AppHelper.clearLoginInfo(this);
                AppCenter.defaultCenter().notifyLoginStatusObservers(false);
                break;
        }
        // Positions without a screen, such as 0 when logged in, leave screen null and do nothing
        // here.
        if (screen != null)
            startActivity(new Intent(this, screen));
    }

    /**
     * Asks the location service for one fix, reported through AppCenter's observers.
     * False when no lookup was started (no permission or no provider); the user is told here.
     */
    public boolean findLocationFromGPS()
    {
        // Without permission, this only asks for it and returns; a later call starts the lookup
        // once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
            return false;
        }
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        String provider = null;
        // GPS is preferred, and the network provider is used only when GPS is off.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;
        else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            provider = LocationManager.NETWORK_PROVIDER;
        if (provider == null) {
            Toast.makeText(this, R.string.alert_gps, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        // Stops listening, clears the shared listener and reports failure through AppCenter's
        // observers.
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
                AppCenter.defaultCenter().notifyFailedFindingLocation();
            }
        };
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Removing the timeout first keeps a failure from being reported after a fix has
                // arrived.
                handler.removeCallbacks(timeout);
                locationManager.removeUpdates(this);
                locationListener = null;
                AppCenter.defaultCenter().lati = location.getLatitude();
                AppCenter.defaultCenter().longi = location.getLongitude();
                AppCenter.defaultCenter().notifyLocationChanged();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Callbacks on the main looper run on the same thread as the handler, so the fix and the
        // timeout never run at once.
        locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
        handler.postDelayed(timeout, LOCATION_TIMEOUT);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open side menu before it can leave the activity.
        if (navigationDrawerFragment.isDrawerOpen())
            navigationDrawerFragment.closeDrawer();
        else
            super.onBackPressed();
    }
}
