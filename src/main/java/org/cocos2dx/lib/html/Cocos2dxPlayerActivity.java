package org.cocos2dx.lib.html;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Instrumentation;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.secrethq.ads.commonAd.AdCodeTable;
import com.secrethq.utils.PTConfig;

import java.io.ByteArrayInputStream;

import org.cocos2dx.lib.Cocos2dxBaseActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cocos2dxPlayerActivity extends Cocos2dxBaseActivity {

    /**
     * Drag offsets for the left pad (dX, dY) and the right pad (dXr, dYr), captured on
     * ACTION_DOWN.
     */
    float dX;
    float dY;
    float dXr;
    float dYr;

    WebView mWebView;

    /**
     * These hold the code(s) and action of the last key touch. keyCode2 is 0 unless the code was
     * packed.
     */
    int keyCode;
    int keyCode2;
    int keyAction;

    /**
     * A code of 0 means unassigned. The button is hidden and nothing is dispatched for it.
     */
    int key_up_code = 0;
    int key_down_code = 0;
    int key_left_code = 0;
    int key_right_code = 0;
    int key_a_code = 0;
    int key_b_code = 0;
    int key_c_code = 0;
    int key_x_code = 0;
    int key_y_code = 0;
    int key_z_code = 0;

    String key_up_name = "U";
    String key_down_name = "D";
    String key_left_name = "L";
    String key_right_name = "R";
    String key_a_name = "A";
    String key_b_name = "B";
    String key_c_name = "C";
    String key_x_name = "X";
    String key_y_name = "Y";
    String key_z_name = "Z";

    LinearLayout keyboard_left = null;
    LinearLayout keyboard_right = null;
    Button menu_move_left = null;
    Button menu_move_right = null;
    Button menu_mini_left = null;
    Button menu_mini_right = null;
    Button menu_setting_left = null;
    String startFrom = null;

    private String adServers[] = {
            "doubleclick.net", // Doubleclick
            "googlesyndication.com", // GoogleAds pages
            "adservice.google.com", // Google Ad Service
            "lagged.com", // Ads
            "google-analytics.com", // GoogleAnalytics
            "googleapis.com"
    };

    private final Handler waitAdCodeTableHandler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            startFrom = bundle.getString("startFrom");
        }

        //Full Screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideStatusBar();

        // The layout must be set before the init calls below, because they look up views in it.
        setContentView(R.layout.activity_main);
        initStat();

        // The web view is created later, by the polling task, so initKey runs first and the key
        // fields are already parsed when the view's height is decided.
        initWebView();
        initKey();
        initToolbar();

        // Fullscreen ads and auto fire are added only when isUnderCensor returns false.
        if (!PTConfig.isUnderCensor(this)) {

            addFullscreenAd();
            addAutoFire();
        }
    }

    private void hideStatusBar() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void initToolbar() {
        ImageView menu_home = (ImageView) findViewById(R.id.menu_home);
        // Returns false, so the touch is not consumed and every touch event, not only the first,
        // calls showMoreActivity.
        menu_home.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motion) {
                showMoreActivity();
                return false;
            }
        });
    }

    /**
     * Matches a host anywhere in the URL text, so a query string that contains one of the hosts
     * also matches. A null URL, which is what is passed below Lollipop, never matches.
     */
    private Boolean isAdURL(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        if (adServers == null || adServers.length < 1) {
            return false;
        }

        for (int i = 0; i < adServers.length; i++) {
            String adServerHost = adServers[i];
            if (url.indexOf(adServerHost) != -1) {
                return true;
            }
        }

        return false;
    }

    protected void initWebView() {
        waitAdCodeTableHandler.postDelayed(waitAdCodeTableTask, 10);
    }

    // Polls the ad code table until it has loaded or failed, then creates the web view
    Runnable waitAdCodeTableTask = new Runnable() {
        public void run() {
            if (AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.LOAD_SUCCESS) {

                // Clears any repost still queued, so initWebViewAfterAdCodeTableReady runs once.
                waitAdCodeTableHandler.removeCallbacks(waitAdCodeTableTask);
                initWebViewAfterAdCodeTableReady();

            } else if ((AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.NOT_LOADED) ||
                    (AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.LOADING)) {
                waitAdCodeTableHandler.postDelayed(this, 500);

            } else if (AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.LOAD_ERROR) {
                // The game does not need the ad code table, so it still shows when it fails.
                initWebViewAfterAdCodeTableReady();
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewAfterAdCodeTableReady() {
        mWebView = new WebView(this);

        mWebView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse ret;
                String url = null;

                // WebResourceRequest.getUrl exists only from Lollipop on. Below that, url stays
                // null and the request passes through.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl().toString();
                }

                if (isAdURL(url)) {

                    // A matched request gets an empty text/plain body in place of the real
                    // response.
                    ByteArrayInputStream byteStream = new ByteArrayInputStream("".getBytes());
                    ret = new WebResourceResponse("text/plain", "utf-8", byteStream);
                } else {
                    ret = super.shouldInterceptRequest(view, request);
                }

                return ret;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        RelativeLayout base = (RelativeLayout) findViewById(R.id.base);
        // When the gamepad is shown, the web view takes only half the screen height, leaving room
        // below for the keys.
        int height = getScreenHeight();
        if (isNeedKey()) {
            height = height / 2;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);

        // Pushes the web view below the banner ad area.
        layoutParams.topMargin = getBannerAdHeight();

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        base.addView(mWebView, layoutParams);

        loadHtml();
    }

    private void loadHtml() {
        String url = "https://html5.GameDistribution.com/27cea06579c3421486b6ee3719232d2e/";

        mWebView.loadUrl(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mWebView) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        waitAdCodeTableHandler.removeCallbacks(waitAdCodeTableTask);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mWebView) {
            mWebView.onResume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press shows a dialog and is consumed here, so its key up does not finish the
        // activity before the dialog is answered.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (shouldShowRateUs()) {
                showRateUsDialog();
            } else {
                // When getAliveCount is above 1, showMoreActivity is called before the exit
                // dialog.
                if (getAliveCount() > 1) {
                    showMoreActivity();
                    showExitDialog();
                } else {
                    showExitDialog();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initKey() {
        keyboard_left = (LinearLayout) findViewById(R.id.leftkeyboard_joystick);
        // The keyboards start with 0 in both key tags.
        keyboard_left.setTag(R.string.tag_key_0, 0);
        keyboard_left.setTag(R.string.tag_key_1, 0);

        keyboard_right = (LinearLayout) findViewById(R.id.rightkeyboard);
        keyboard_right.setTag(R.string.tag_key_0, 0);
        keyboard_right.setTag(R.string.tag_key_1, 0);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        RelativeLayout.LayoutParams p =
                (RelativeLayout.LayoutParams) keyboard_right.getLayoutParams();
        // Places the right pad flush with the right screen edge.
        p.leftMargin = screenWidth - getGamePadWidth();
        keyboard_right.setLayoutParams(p);

        if (isNeedKey()) {
            keyboard_left.setVisibility(View.VISIBLE);
            keyboard_right.setVisibility(View.VISIBLE);
            keyboard_left.bringToFront();
            keyboard_right.bringToFront();
            assignButtons();
        } else {
            keyboard_left.setVisibility(View.GONE);
            keyboard_right.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true whenever the resource is a valid JSON object, even one with no usable keys. It
     * also fills the key_* fields as a side effect, so calling it again re-parses the same values.
     */
    private boolean isNeedKey() {
        boolean ret = false;
        String game_keycode = readKeyCode();
        Log.d("Gnu", "keycode=" + game_keycode);

        if (game_keycode != null) {
            try {
                parseKeyCodeJson(game_keycode);
                ret = true;
            } catch (JSONException e) {
                ret = false;
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Converts 192 dp to pixels. For example, at 480 dpi this gives 192 * 480 / 160 = 576.
     */
    private int getGamePadWidth() {
        int px = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (null != metrics) {
            int dpi = metrics.densityDpi;
            px = Math.round(192 * dpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        }
        return px;
    }

    /**
     * Converts 240 dp to pixels, but only in portrait, where height is at least width. Otherwise
     * it returns 0. For example, at 320 dpi this gives 480.
     */
    private int getGamePadHeight() {
        int px = 0;

        if (keyboard_left == null && keyboard_left.getVisibility() != View.VISIBLE) {
            return 0;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (null != metrics) {
            if (metrics.heightPixels >= metrics.widthPixels) {
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int dpi = metrics.densityDpi;
                px = Math.round(240 * dpi / (float) DisplayMetrics.DENSITY_DEFAULT);
            }
        }
        return px;
    }

    private String readKeyCode() {
        return getResources().getString(R.string.game_keycode);
    }

    /**
     * Each entry is an array of [code, label], such as "A": [62, "Jump"]. A missing, null or
     * malformed entry keeps the defaults of code 0 and a one-letter label. If the code parses but
     * the label does not, the code is still kept. Only a malformed top-level object throws.
     */
    private void parseKeyCodeJson(String game_keycode_json) throws JSONException {
        JSONObject jo = new JSONObject(game_keycode_json);
        JSONArray jokey;

        if (!jo.isNull("U")) {
            try {
                jokey = jo.getJSONArray("U");
                key_up_code = jokey.getInt(0);
                key_up_name = jokey.getString(1);
            } catch (JSONException e) {
            }
        }
        if (!jo.isNull("D")) {
            try {
                jokey = jo.getJSONArray("D");
                key_down_code = jokey.getInt(0);
                key_down_name = jokey.getString(1);
            } catch (JSONException e) {
            }
        }
        if (!jo.isNull("L")) {
            try {
                jokey = jo.getJSONArray("L");
                key_left_code = jokey.getInt(0);
                key_left_name = jokey.getString(1);
            } catch (JSONException e) {
            }
        }
        if (!jo.isNull("R")) {
            try {
                jokey = jo.getJSONArray("R");
                key_right_code = jokey.getInt(0);
                key_right_name = jokey.getString(1);
            } catch (JSONException e) {
            }
        }

        if (!jo.isNull("A")) {
            try {
                jokey = jo.getJSONArray("A");
                key_a_code = jokey.getInt(0);
                key_a_name = jokey.getString(1);
            } catch (JSONException e) {
            }
        }

        if (!jo.isNull("B")) {
            try {
                jokey = jo.getJSONArray("B");
                key_b_code = jokey.getInt(0);
                key_b_name = jokey.getString(1);
            } catch (JSONException e) {
            }
        }
        if (!jo.isNull("C")) {
            try {
                jokey = jo.getJSONArray("C");
                key_c_code = jokey.getInt(0);
                key_c_name = jokey.getString(1);
            } catch (JSONException e) {
            }
        }

        if (!jo.isNull("X")) {
            try {
                jokey = jo.getJSONArray("X");
                key_x_code = jokey.getInt(0);
                key_x_name = jokey.getString(1);
            } catch (JSONException e) {
            }
        }
        if (!jo.isNull("Y")) {
            try {
                jokey = jo.getJSONArray("Y");
                key_y_code = jokey.getInt(0);
                key_y_name = jokey.getString(1);
            } catch (JSONException e) {
            }
        }
        if (!jo.isNull("Z")) {
            try {
                jokey = jo.getJSONArray("Z");
                key_z_code = jokey.getInt(0);
                key_z_name = jokey.getString(1);
            } catch (JSONException e) {
            }
        }
    }

    private void assignButtons() {
        // A pad whose codes are all 0 is hidden, even though isNeedKey returned true.
        if ((key_up_code == 0) && (key_down_code == 0) && (key_left_code == 0) && (key_right_code
                == 0)) {
            keyboard_left.setVisibility(View.GONE);
        }

        if ((key_a_code == 0) && (key_b_code == 0) && (key_c_code == 0) && (key_x_code == 0) && (
                key_y_code == 0) && (key_z_code == 0)) {
            keyboard_right.setVisibility(View.GONE);
        }

        menu_move_left = (Button) findViewById(R.id.menu_move_left);
        menu_move_left.setOnTouchListener(dragleftkeyboardOnTouchListener);
        menu_move_left.setTag(keyboard_left);
        menu_move_left.setTag(R.string.tag_key_0, 0);
        menu_move_left.setTag(R.string.tag_key_1, 0);

        menu_move_right = (Button) findViewById(R.id.menu_move_right);
        menu_move_right.setOnTouchListener(dragrightkeyboardOnTouchListener);
        menu_move_right.setTag(keyboard_right);
        menu_move_right.setTag(R.string.tag_key_0, 0);
        menu_move_right.setTag(R.string.tag_key_1, 0);

        menu_mini_left = (Button) findViewById(R.id.menu_mini_left);
        menu_mini_left.setOnTouchListener(keyOnTouchListener);
        menu_mini_left.setTag(keyboard_left);
        menu_mini_left.setTag(R.string.tag_key_0, 0);
        menu_mini_left.setTag(R.string.tag_key_1, 0);

        menu_mini_right = (Button) findViewById(R.id.menu_mini_right);
        menu_mini_right.setOnTouchListener(keyOnTouchListener);
        menu_mini_right.setTag(keyboard_right);
        menu_mini_right.setTag(R.string.tag_key_0, 0);
        menu_mini_right.setTag(R.string.tag_key_1, 0);

        menu_setting_left = (Button) findViewById(R.id.menu_setting_left);
        menu_setting_left.setOnTouchListener(keyOnTouchListener);
        menu_setting_left.setTag(keyboard_left);
        menu_setting_left.setTag(R.string.tag_key_0, 0);
        menu_setting_left.setTag(R.string.tag_key_1, 0);

        Button buttona = (Button) findViewById(R.id.buttona);
        setButtonKeyCode(buttona, keyboard_left, key_a_code, key_a_name);

        Button buttonb = (Button) findViewById(R.id.buttonb);
        setButtonKeyCode(buttonb, keyboard_left, key_b_code, key_b_name);

        Button buttonc = (Button) findViewById(R.id.buttonc);
        setButtonKeyCode(buttonc, keyboard_left, key_c_code, key_c_name);

        Button buttonx = (Button) findViewById(R.id.buttonx);
        setButtonKeyCode(buttonx, keyboard_left, key_x_code, key_x_name);

        Button buttony = (Button) findViewById(R.id.buttony);
        setButtonKeyCode(buttony, keyboard_left, key_y_code, key_y_name);

        Button buttonz = (Button) findViewById(R.id.buttonz);
        setButtonKeyCode(buttonz, keyboard_left, key_z_code, key_z_name);

        Cocos2dxJoystickView joystickView =
                (Cocos2dxJoystickView) keyboard_left.findViewById(R.id.joystick);
        joystickView.setOnJoystickMoveListener(onJoystickMoveListener);
    }

    /**
     * 0 means centred, with no direction key held.
     */
    int joypad_last_direction = 0;

    Cocos2dxJoystickView.OnJoystickMoveListener onJoystickMoveListener =
            new Cocos2dxJoystickView.OnJoystickMoveListener() {

                @Override
                public void onValueChanged(int action, int angle, int power, int direction) {

                    if (action == MotionEvent.ACTION_UP) {
                        sendKeyEventForJoystick(joypad_last_direction, 0);
                        joypad_last_direction = 0;
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        sendKeyEventForJoystick(0, direction);
                        joypad_last_direction = direction;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (direction != joypad_last_direction) {
                            sendKeyEventForJoystick(joypad_last_direction, direction);
                            joypad_last_direction = direction;
                        }
                    }
                }
            };

    /**
     * Only the cardinal directions 1, 3, 5 and 7 map to a key, and sendKeyEventForJoystick only
     * ever passes these. Diagonals are sent as two cardinal keys. A code of 0 means the key is
     * unassigned, so no event is sent.
     */
    private void sendKeyEventForDirection(int direction, int keyAction) {
        int keyCode = 0;
        switch (direction) {
            case 0:
                break;
            case 1:
                keyCode = key_right_code;
                break;
            case 2:
                break;
            case 3:
                keyCode = key_up_code;
                break;
            case 4:
                break;
            case 5:
                keyCode = key_left_code;
                break;
            case 6:
                break;
            case 7:
                keyCode = key_down_code;
                break;
            case 8:
                break;
            default:
                break;
        }

        if (keyCode != 0 && null != mWebView) {
            mWebView.dispatchKeyEvent(new KeyEvent(keyAction, keyCode));
        }
    }

    /**
     * Each set lists which of up, down, left and right are held, in that index order. Joystick
     * direction 0 is centred, 1 is right, and the values go counter-clockwise in 45-degree steps
     * up to 8, down-right.
     */
    int[] direction_key_set_clear = {0, 0, 0, 0};
    int[] direction_key_set_up = {1, 0, 0, 0};
    int[] direction_key_set_up_right = {1, 0, 0, 1};
    int[] direction_key_set_right = {0, 0, 0, 1};
    int[] direction_key_set_up_left = {1, 0, 1, 0};
    int[] direction_key_set_left = {0, 0, 1, 0};
    int[] direction_key_set_down = {0, 1, 0, 0};
    int[] direction_key_set_down_left = {0, 1, 1, 0};
    int[] direction_key_set_down_right = {0, 1, 0, 1};

    /**
     * Sends only the differences between the two direction sets: +1 presses a key and -1 releases
     * it. For example, moving from 2 (up-right, {1,0,0,1}) to 3 (up, {1,0,0,0}) releases right
     * only, so up stays held without a repeat. Unknown directions count as centred.
     */
    private void sendKeyEventForJoystick(int from_direction, int to_direction) {
        int[] from_direction_key_set;
        int[] to_direction_key_set;

        switch (from_direction) {
            case 0:
                from_direction_key_set = direction_key_set_clear;
                break;
            case 1:
                from_direction_key_set = direction_key_set_right;
                break;
            case 2:
                from_direction_key_set = direction_key_set_up_right;
                break;
            case 3:
                from_direction_key_set = direction_key_set_up;
                break;
            case 4:
                from_direction_key_set = direction_key_set_up_left;
                break;
            case 5:
                from_direction_key_set = direction_key_set_left;
                break;
            case 6:
                from_direction_key_set = direction_key_set_down_left;
                break;
            case 7:
                from_direction_key_set = direction_key_set_down;
                break;
            case 8:
                from_direction_key_set = direction_key_set_down_right;
                break;
            default:
                from_direction_key_set = direction_key_set_clear;
                break;
        }
        switch (to_direction) {
            case 0:
                to_direction_key_set = direction_key_set_clear;
                break;
            case 1:
                to_direction_key_set = direction_key_set_right;
                break;
            case 2:
                to_direction_key_set = direction_key_set_up_right;
                break;
            case 3:
                to_direction_key_set = direction_key_set_up;
                break;
            case 4:
                to_direction_key_set = direction_key_set_up_left;
                break;
            case 5:
                to_direction_key_set = direction_key_set_left;
                break;
            case 6:
                to_direction_key_set = direction_key_set_down_left;
                break;
            case 7:
                to_direction_key_set = direction_key_set_down;
                break;
            case 8:
                to_direction_key_set = direction_key_set_down_right;
                break;
            default:
                to_direction_key_set = direction_key_set_clear;
                break;
        }

        int diff = 0;

        diff = to_direction_key_set[0] - from_direction_key_set[0];
        if (diff == 1) {
            sendKeyEventForDirection(3, KeyEvent.ACTION_DOWN);
        }
        if (diff == -1) {
            sendKeyEventForDirection(3, KeyEvent.ACTION_UP);
        }

        diff = to_direction_key_set[1] - from_direction_key_set[1];
        if (diff == 1) {
            sendKeyEventForDirection(7, KeyEvent.ACTION_DOWN);
        }
        if (diff == -1) {
            sendKeyEventForDirection(7, KeyEvent.ACTION_UP);
        }

        diff = to_direction_key_set[2] - from_direction_key_set[2];
        if (diff == 1) {
            sendKeyEventForDirection(5, KeyEvent.ACTION_DOWN);
        }
        if (diff == -1) {
            sendKeyEventForDirection(5, KeyEvent.ACTION_UP);
        }

        diff = to_direction_key_set[3] - from_direction_key_set[3];
        if (diff == 1) {
            sendKeyEventForDirection(1, KeyEvent.ACTION_DOWN);
        }
        if (diff == -1) {
            sendKeyEventForDirection(1, KeyEvent.ACTION_UP);
        }
    }

    private void setButtonKeyCode(Button button, LinearLayout keyboard, int key_code,
            String key_name) {
        button.setOnTouchListener(keyOnTouchListener);
        button.setTag(keyboard);

        // Codes above 1000 pack two key codes: the thousands and the remainder
        int key_code_0;
        int key_code_1;
        if (key_code > 1000) {
            key_code_0 = key_code / 1000;
            key_code_1 = key_code % 1000;
        } else {
            key_code_0 = key_code;
            key_code_1 = 0;
        }
        button.setTag(R.string.tag_key_0, key_code_0);
        button.setTag(R.string.tag_key_1, key_code_1);

        button.setText(key_name);

        if (key_code == 0) {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * The minimized state of this activity's pads. Each press toggles it.
     */
    private boolean minimizeLeftKeyboard = false;
    private boolean minimizeRightKeyboard = false;

    View.OnTouchListener dragleftkeyboardOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motion) {
            boolean ret = false;
            if (view.getId() == R.id.menu_move_left) {
                final LinearLayout keyboard = keyboard_left;
                int action = motion.getAction();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenHeight = dm.heightPixels - 50;
                final RelativeLayout.LayoutParams p =
                        (RelativeLayout.LayoutParams) keyboard.getLayoutParams();
                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        // Stores the offset between the current margin and the finger, so the pad
                        // does not jump to the finger on the first move. For example, with
                        // leftMargin 100 and a touch at rawX 130, dX is -30, and moving to 200
                        // sets leftMargin to 170.
                        dX = p.leftMargin - motion.getRawX();
                        // The vertical position is a bottom margin, measured from 50 px above the
                        // screen height.
                        dY = p.bottomMargin - (screenHeight - motion.getRawY());
                        ret = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float destX = motion.getRawX() + dX;
                        float destY = (screenHeight - motion.getRawY()) + dY;

                        p.leftMargin = (int) destX;
                        p.bottomMargin = (int) destY;
                        keyboard.setLayoutParams(p);
                        ret = true;
                        break;
                    default:
                        ret = false;
                        break;
                }
            }
            return ret;
        }
    };

    View.OnTouchListener dragrightkeyboardOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motion) {
            boolean ret = false;
            if (view.getId() == R.id.menu_move_right) {
                final LinearLayout keyboard = keyboard_right;
                int action = motion.getAction();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenHeight = dm.heightPixels - 50;
                final RelativeLayout.LayoutParams p =
                        (RelativeLayout.LayoutParams) keyboard.getLayoutParams();
                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        // Uses separate offsets from the left pad, so the two drags do not
                        // overwrite each other.
                        dXr = p.leftMargin - motion.getRawX();
                        dYr = p.bottomMargin - (screenHeight - motion.getRawY());
                        ret = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float destX = motion.getRawX() + dXr;
                        float destY = (screenHeight - motion.getRawY()) + dYr;

                        p.leftMargin = (int) destX;
                        p.bottomMargin = (int) destY;
                        keyboard.setLayoutParams(p);
                        ret = true;
                        break;
                    default:
                        ret = false;
                        break;
                }
            }
            return ret;
        }
    };

    Instrumentation mInst = new Instrumentation();
    View.OnTouchListener keyOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motion) {
            // Every view given this listener must carry integer tags under tag_key_0 and
            // tag_key_1, or parsing the tag fails; setButtonKeyCode and assignButtons set them,
            // and the menu buttons get 0 so they dispatch no key events.
            keyCode = Integer.parseInt(view.getTag(R.string.tag_key_0).toString());
            keyCode2 = Integer.parseInt(view.getTag(R.string.tag_key_1).toString());
            if (motion.getActionMasked() == MotionEvent.ACTION_DOWN) {
                keyAction = KeyEvent.ACTION_DOWN;
                if (view == menu_move_left || view == menu_move_right) {
                    View keyboard = (View) view.getTag();
                    keyboard.setTag(R.string.tag_key_0, (int) motion.getRawX());
                    keyboard.setTag(R.string.tag_key_1, (int) motion.getRawY());
                    keyboard.setTag(R.string.tag_key_2, keyboard.getTop());
                    keyboard.setTag(R.string.tag_key_3, keyboard.getBottom());
                    keyboard.setTag(R.string.tag_key_4, keyboard.getLeft());
                    keyboard.setTag(R.string.tag_key_5, keyboard.getRight());
                }
                if (view == menu_mini_left) {
                    minimizeLeftKeyboard = !minimizeLeftKeyboard;
                    // Minimizing the left pad hides only the joystick, not the menu buttons.
                    View leftkeyboardBottom = findViewById(R.id.joystick);
                    if (minimizeLeftKeyboard) {
                        if (null != leftkeyboardBottom) {
                            leftkeyboardBottom.setVisibility(View.GONE);
                        }
                    } else {
                        if (null != leftkeyboardBottom) {
                            leftkeyboardBottom.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (view == menu_mini_right) {
                    minimizeRightKeyboard = !minimizeRightKeyboard;
                    View rightkeyboardBottom = findViewById(R.id.rightkeyboardbottom);
                    if (minimizeRightKeyboard) {
                        if (null != rightkeyboardBottom) {
                            rightkeyboardBottom.setVisibility(View.GONE);
                        }
                    } else {
                        if (null != rightkeyboardBottom) {
                            rightkeyboardBottom.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (view == menu_setting_left) {

                }

            } else if (motion.getActionMasked() == MotionEvent.ACTION_UP
                    || motion.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                keyAction = KeyEvent.ACTION_UP;
            } else if (motion.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (view == menu_move_left || view == menu_move_right) {
                    View keyboard = (View) view.getTag();

                    int last_x = Integer.parseInt(keyboard.getTag(R.string.tag_key_0).toString());
                    int last_y = Integer.parseInt(keyboard.getTag(R.string.tag_key_1).toString());

                    int last_top = Integer.parseInt(keyboard.getTag(R.string.tag_key_2).toString());
                    int last_bottom = Integer.parseInt(keyboard.getTag(R.string.tag_key_3).toString());
                    int last_left = Integer.parseInt(keyboard.getTag(R.string.tag_key_4).toString());
                    int last_right = Integer.parseInt(keyboard.getTag(R.string.tag_key_5).toString());
                    int nowX = (int) motion.getRawX();
                    int nowY = (int) motion.getRawY();
                    int moveX = nowX - last_x;
                    int moveY = nowY - last_y;
                    int top = last_top + moveY;
                    int bottom = last_bottom + moveY;
                    int left = last_left + moveX;
                    int right = last_right + moveX;

                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int screenWidth = dm.widthPixels;
                    int screenHeight = dm.heightPixels;
                    // Lets at most 80% of the pad leave the screen sideways or downward, and never
                    // lets it go above the top. For example, with a width of 300, left is never
                    // below -240.
                    if (left < 0 - (int) (keyboard.getWidth() * 0.8f)) {
                        left = 0 - (int) (keyboard.getWidth() * 0.8f);
                        right = left + keyboard.getWidth();
                    }
                    if (right > (int) (keyboard.getWidth() * 0.8f) + screenWidth) {
                        right = screenWidth + (int) (keyboard.getWidth() * 0.8f);
                        left = right - keyboard.getWidth();
                    }

                    if (top < 0) {
                        top = 0;
                        bottom = top + keyboard.getHeight();
                    }

                    if (bottom > (int) (keyboard.getHeight() * 0.8f) + screenHeight) {
                        bottom = screenHeight + (int) (keyboard.getHeight() * 0.8f);
                        top = bottom - keyboard.getHeight();
                    }

                    // This sets the position directly instead of through layout params, and the
                    // new position is stored in the tags as the base for the next move.
                    keyboard.layout(left, top, right, bottom);

                    keyboard.setTag(R.string.tag_key_0, (int) motion.getRawX());
                    keyboard.setTag(R.string.tag_key_1, (int) motion.getRawY());
                    keyboard.setTag(R.string.tag_key_2, top);
                    keyboard.setTag(R.string.tag_key_3, bottom);
                    keyboard.setTag(R.string.tag_key_4, left);
                    keyboard.setTag(R.string.tag_key_5, right);
                    // Returning here means moves never dispatch key events.
                    return false;
                } else {
                    return false;
                }
            }

            if (keyCode != 0 && null != mWebView) {
                mWebView.dispatchKeyEvent(new KeyEvent(keyAction, keyCode));
            }
            if (keyCode2 != 0 && null != mWebView) {
                mWebView.dispatchKeyEvent(new KeyEvent(keyAction, keyCode2));
            }
            return false;
        }
    };
}
