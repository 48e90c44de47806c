/*
 * Builds the side-menu drawer and routes its button taps to the host activity. onCreateView
 * inflates the layout into the shared view field, and setupDrawerViews then chooses which rows
 * show from the "login" preferences. Each tap goes through selectItem, which passes the position
 * parsed from the view's tag to the host's NavigationDrawerCallbacks. The host must call setUp
 * with its DrawerLayout, and until then the drawer fields are null, so selectItem cannot close
 * anything. didChangeLoginStatus applies the same visibility rules again when the login state
 * changes, and currentPosition survives recreation through the saved-state bundle.
 */
package com.evratro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.AuthService;
import com.kakao.auth.network.response.AccessTokenInfoResponse;
import com.kakao.network.ErrorResult;
import com.kakao.util.helper.log.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseFragment {

    public static final List<String> PERMISSION = Arrays.asList(
            "email",
            "public_profile",
            "user_birthday"
    );
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Root of the inflated layout, also stored in the inherited view field that setupDrawerViews
     * and didChangeLoginStatus read.
     */
    private RelativeLayout drawerView;
    private DrawerLayout drawerLayout;
    /**
     * Host view found by id in setUp; it and drawerLayout stay null until setUp runs.
     */
    private View drawerContainer;
    private int currentPosition = 0;
    private boolean userLearnedDrawer;
    /**
     * True only when onCreate received a saved bundle.
     */
    private boolean fromSavedInstanceState;
    LoginButton facebookLoginButton;

    CallbackManager callbackManager;


    public NavigationDrawerFragment() {
    }

    /**
     * Records the position, closes the drawer once setUp has run, and then notifies the activity.
     * After onDetach clears callbacks, a tap only updates currentPosition.
     */
    private void selectItem(int position) {

        currentPosition = position;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
        if (callbacks != null) {
            callbacks.didSelectMenuWithPosition(position);
        }
    }

    /**
     * Requires the view field to be inflated first, which onCreateView does just before calling
     * this.
     */
    private void setupDrawerViews() {

        facebookLoginButton = (LoginButton) view.findViewById(R.id.sidemenu_logout_facebook);

        // Creating the tracker starts it; a Facebook logout selects menu position 99
        new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // Only a change from an existing token to none counts, so a fresh login or a token
                // refresh does nothing here.
                if(currentAccessToken == null && oldAccessToken != null) {
                    selectItem(99);
                    facebookLoginButton.setVisibility(View.GONE);
                }
            }
        };


        Button loginButton = (Button)view.findViewById(R.id.sidemenu_login_btn);
        SharedPreferences sp = getActivity().getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
        if(com.evratro.util.AppHelper.isLogin(getActivity())) {

            String loginName = "";

            // A name of zero or one character leaves the button text empty: "A" gives "", while
            // "Al" gives the formatted welcome string.
            if(sp.getString("name", "").length() > 1) {
                loginName = String.format(getResources().getString(R.string.welcome), sp.getString("name", ""));
            }

            String certification = sp.getString("email_certification", "");

            loginButton.setText(loginName);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // A missing user_type reads as "0". Types "0" and "2" show the plain logout button and
            // hide the Facebook one, and "1" does the reverse. Any other value leaves those rows
            // as the layout defines them.
            if(sp.getString("user_type", "0").equals("0")) {
                ((Button)view.findViewById(R.id.sidemenu_logout)).setVisibility(View.VISIBLE);
                this.facebookLoginButton.setVisibility(View.GONE);
                ((LinearLayout)view.findViewById(R.id.sidemenu_btn7_layout)).setVisibility(View.VISIBLE);

                // The email-certification row is changed only when the locale string is "ko".
                // Other certification values or locales leave it as it is.
                if(certification.equals("0") && getString(R.string.locale).equals("ko")) {
                    ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.VISIBLE);
                }
                else if(certification.equals("1") && getString(R.string.locale).equals("ko")) {
                    ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.GONE);
                }
            }
            else if(sp.getString("user_type", "0").equals("1")) { //페북 유저
                ((Button)view.findViewById(R.id.sidemenu_logout)).setVisibility(View.GONE);
                this.facebookLoginButton.setVisibility(View.VISIBLE);
                ((LinearLayout)view.findViewById(R.id.sidemenu_btn7_layout)).setVisibility(View.VISIBLE);

                if(certification.equals("0") && getString(R.string.locale).equals("ko")) {
                    ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.VISIBLE);
                }
                else if(certification.equals("1") && getString(R.string.locale).equals("ko")) {
                    ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.GONE);
                }
            }
            else if(sp.getString("user_type", "0").equals("2")) {
                ((Button)view.findViewById(R.id.sidemenu_logout)).setVisibility(View.VISIBLE);
                this.facebookLoginButton.setVisibility(View.GONE);
                ((LinearLayout)view.findViewById(R.id.sidemenu_btn7_layout)).setVisibility(View.VISIBLE);


                if(certification.equals("0") && getString(R.string.locale).equals("ko")) {
                    ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.VISIBLE);
                }
                else if(certification.equals("1") && getString(R.string.locale).equals("ko")) {
                    ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.GONE);
                }
            }
        }
        else {
            loginButton.setText(getActivity().getResources().getString(R.string.signup_login));
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            ((LinearLayout) view.findViewById(R.id.sidemenu_btn7_layout)).setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.sidemenu_logout)).setVisibility(View.GONE);
            this.facebookLoginButton.setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.GONE);
        }

        // Each menu entry carries its position in the view tag
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Every view given this listener must carry a numeric tag: a missing tag throws
                // NullPointerException and a non-numeric one throws NumberFormatException. Setting
                // this listener on the login button replaces the one set above, so that button
                // also routes through its tag.
                selectItem(Integer.parseInt(v.getTag().toString()));
            }
        };

        ((Button) view.findViewById(R.id.sidemenu_login_btn)).setOnClickListener(listener);
        ((Button) view.findViewById(R.id.sidemenu_btn0)).setOnClickListener(listener);
        ((Button) view.findViewById(R.id.sidemenu_btn1)).setOnClickListener(listener);
        ((Button) view.findViewById(R.id.sidemenu_btn2)).setOnClickListener(listener);
        ((Button) view.findViewById(R.id.sidemenu_btn3)).setOnClickListener(listener);
        ((Button) view.findViewById(R.id.sidemenu_btn4)).setOnClickListener(listener);
        ((Button) view.findViewById(R.id.sidemenu_btn5)).setOnClickListener(listener);
        ((Button) view.findViewById(R.id.sidemenu_btn6)).setOnClickListener(listener);
        ((Button) view.findViewById(R.id.sidemenu_logout)).setOnClickListener(listener);
        ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setOnClickListener(listener);

        ((Button) view.findViewById(R.id.sidemenu_btn7)).setOnClickListener(listener);

        ((Button) view.findViewById(R.id.sidemenu_login_btn)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
        ((Button) view.findViewById(R.id.sidemenu_btn0)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
        ((Button) view.findViewById(R.id.sidemenu_btn1)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
        ((Button) view.findViewById(R.id.sidemenu_btn2)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
        ((Button) view.findViewById(R.id.sidemenu_btn3)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
        ((Button) view.findViewById(R.id.sidemenu_btn4)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
        ((Button) view.findViewById(R.id.sidemenu_btn5)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
        ((Button) view.findViewById(R.id.sidemenu_btn6)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
        ((Button) view.findViewById(R.id.sidemenu_btn7)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
        ((Button) view.findViewById(R.id.sidemenu_logout)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
        ((TextView) view.findViewById(R.id.sidemenu_email_cert_tv)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
        ((TextView) view.findViewById(R.id.nav_my)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
        ((TextView) view.findViewById(R.id.nav_info)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
    }

    /**
     * Called only from onCreateOptionsMenu while the drawer is open.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBarCompat() {
        // The host activity must be an android.support.v7.app.AppCompatActivity, or this cast throws
        // ClassCastException.
        return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Asks the Kakao AuthService for the current token's details and only logs the result. A
     * closed session or a user who is not signed up produces no output, and nothing is stored.
     */
    private void fetchAccessTokenInfo() {
        AuthService.requestAccessTokenInfo(new ApiResponseCallback<AccessTokenInfoResponse>() {
            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                // nothing
            }

            @Override
            public void onNotSignedUp() {
                // nothing
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                Logger.e("failed to get access token info. msg=" + errorResult);
            }

            @Override
            public void onSuccess(AccessTokenInfoResponse accessTokenInfoResponse) {
                Logger.d("this access token is for userId=" + accessTokenInfoResponse.getUserId());
                long expiresInMilis = accessTokenInfoResponse.getExpiresInMillis();
                Logger.d("this access token expires after " + expiresInMilis + " milliseconds.");
            }
        });
    }
    public interface NavigationDrawerCallbacks {
        void didSelectMenuWithPosition(int position);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the framework never calls onCreateOptionsMenu or onOptionsItemSelected on
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is rethrown with a message naming the required interface, so the failure
            // shows at attach time instead of at the first tap.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized here because onCreate runs before onCreateView.
        // onCreateView inflates the LoginButton and starts the AccessTokenTracker, and both need
        // the SDK.
        FacebookSdk.sdkInitialize(getActivity());

        callbackManager = CallbackManager.Factory.create();
        // Read from the default preferences under "navigation_drawer_learned", defaulting to false
        // when the key is absent.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            // Same key as onSaveInstanceState, so a rotated or recreated fragment keeps its last
            // position.
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedInstanceState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu items and action-bar title are set only while the drawer is open, and
        // isDrawerOpen is false before setUp.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            setupActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        drawerView = (RelativeLayout)inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        view = drawerView;

        // The token lookup runs on every view creation, before the menu rows are configured.
        fetchAccessTokenInfo();
        setupDrawerViews();
        return drawerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference here means selectItem stops calling into the detached activity.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_example) {
            Toast.makeText(getActivity(), "Example action.", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has supplied the layout and container.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
    }

    /**
     * Requires setUp first; before that drawerLayout is null and this call throws.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerContainer);
    }

    /**
     * Same precondition as closeDrawer.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(drawerContainer);
    }

    /**
     * The fragmentId must identify a view inside the host activity's layout, because it is looked
     * up through getActivity().
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Runs after drawerLayout is assigned, so this initial selection both closes the drawer
        // and reaches the host's callback.
        selectItem(3000);

        // Hiding the action bar relies on the same AppCompatActivity cast as getActionBarCompat.
        getActionBarCompat().hide();

        if (!userLearnedDrawer && !fromSavedInstanceState) {
        }
    }

    /**
     * Re-applies the visibility rules of setupDrawerViews for the new state but keeps the click
     * listeners already set. It needs the view from onCreateView.
     */
    @Override
    public void didChangeLoginStatus(boolean status) {
        Button loginButton = (Button)view.findViewById(R.id.sidemenu_login_btn);

        if(status) {
            String loginName = "";
            SharedPreferences sp = getActivity().getSharedPreferences("login", Context.MODE_MULTI_PROCESS);

            // Same rule as in setupDrawerViews: the name must be longer than one character to show
            // the welcome text.
            if(sp.getString("name", "").length() > 1) {
                loginName = String.format(getResources().getString(R.string.welcome), sp.getString("name", ""));
            }

            String certification = sp.getString("email_certification", "");

            loginButton.setText(loginName);

            // Types "0" and "2" show the plain logout button, "1" shows the Facebook one, and
            // other values leave the rows unchanged.
            if(sp.getString("user_type", "0").equals("0")) {
                ((Button)view.findViewById(R.id.sidemenu_logout)).setVisibility(View.VISIBLE);
                this.facebookLoginButton.setVisibility(View.GONE);
                ((LinearLayout) view.findViewById(R.id.sidemenu_btn7_layout)).setVisibility(View.VISIBLE);

                if (certification.equals("0") && getString(R.string.locale).equals("ko")) {
                    ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.VISIBLE);
                } else if (certification.equals("1") && getString(R.string.locale).equals("ko")) {
                    ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.GONE);
                }
            }
            else if(sp.getString("user_type", "0").equals("1")) { //페북 유저
                    ((Button)view.findViewById(R.id.sidemenu_logout)).setVisibility(View.GONE);
                    this.facebookLoginButton.setVisibility(View.VISIBLE);
                    ((LinearLayout)view.findViewById(R.id.sidemenu_btn7_layout)).setVisibility(View.VISIBLE);

                    if(certification.equals("0") && getString(R.string.locale).equals("ko")) {
                        ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.VISIBLE);
                    }
                    else if(certification.equals("1") && getString(R.string.locale).equals("ko")) {
                        ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.GONE);
                    }
            }
            else if(sp.getString("user_type", "0").equals("2")) {
                ((LinearLayout)view.findViewById(R.id.sidemenu_btn7_layout)).setVisibility(View.VISIBLE);
                ((Button)view.findViewById(R.id.sidemenu_logout)).setVisibility(View.VISIBLE);
                this.facebookLoginButton.setVisibility(View.GONE);

                if(certification.equals("0") && getString(R.string.locale).equals("ko")) {
                    ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.VISIBLE);
                }
                else if(certification.equals("1") && getString(R.string.locale).equals("ko")) {
                    ((LinearLayout) view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.GONE);
                }
            }
        }
        else {
            // Logged out: every account-related row is hidden and the button shows the sign-up
            // text.
            loginButton.setText(getActivity().getResources().getString(R.string.signup_login));
            ((LinearLayout)view.findViewById(R.id.sidemenu_btn7_layout)).setVisibility(View.GONE);
            this.facebookLoginButton.setVisibility(View.GONE);
            ((Button)view.findViewById(R.id.sidemenu_logout)).setVisibility(View.GONE);
            ((LinearLayout)view.findViewById(R.id.sidemenu_email_cert)).setVisibility(View.GONE);
        }

        // The base class is told only after this fragment's views match the new state.
        super.didChangeLoginStatus(status);
    }
}
