/*
 * Runs the main screen: a four-tab pager of call-log fragments (all, incoming, outgoing,
 * important), a navigation drawer, and a selection toolbar. Toolbar buttons and back presses call
 * static methods on the fragment class for the current page index, 0 to 3. The pager adapter's
 * getItem uses the same index order. Shared state lives in static fields here and in AppState:
 * selectionMode, the per-tab panels, and the toolbar layout. Preferences isAgree, askpin and
 * startCallService control the agreement dialog, the PIN redirect and the header switch.
 */
package ph.eltaria.recording.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;

import ph.eltaria.recording.AppState;
import ph.eltaria.recording.MyApplication;
import ph.eltaria.recording.R;
import ph.eltaria.recording.RatePrompt;
import ph.eltaria.recording.Recording;
import ph.eltaria.recording.logs.ImportantLogsFragment;
import ph.eltaria.recording.logs.IncomingLogsFragment;
import ph.eltaria.recording.logs.LogsFragment;
import ph.eltaria.recording.logs.OutgoingLogsFragment;
import ph.eltaria.recording.materialtabs.SlidingTabLayout;
import ph.eltaria.recording.materialtabs.TabPagerAdapter;
import ph.eltaria.recording.materialtabs.TabType;
import ph.eltaria.recording.widget.MobTextView;
import ph.eltaria.recording.widget.SwitchButton;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        ViewPager.OnPageChangeListener {

    private ViewPager pager;
    /**
     * Shared by all instances; set through setBackHandler and cleared by clearBackHandler.
     */
    protected static BackHandler backHandler;
    /**
     * Assigned to the activity itself in onCreate; hideActivePanel uses it to load its animations.
     */
    public static Context appContext;
    private TabsAdapter pagerAdapter;
    public static void clearBackHandler() {
        backHandler = null;
    }
    Toolbar toolbar;
    SlidingTabLayout tabs;
    SwitchButton serviceSwitch;
    MobTextView stateText;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    MyApplication app;

    /**
     * Static so that hideTools and showTools can be called without an instance. It is assigned in
     * onCreate, so those helpers must not run before that.
     */
    static LinearLayout toolsLayout;
    ImageView backButton, deleteButton, importantButton,
            selectAllButton;

    public static void hideTools() {
        toolsLayout.setVisibility(View.GONE);
    }

    public static void showTools() {
        toolsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Agreeing stores isAgree true, so onCreate skips the dialog on later launches. Disagreeing
     * stores false and finishes the activity. From Lollipop on, the dialog uses the app's alert
     * style.
     */
    private void showAgreeDialog() {
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("Are You Agree?")
                .setMessage("Our call recorder may not work on your device for the technical reason, so don't give a negative ratings. You can contact us on:contact@mail.example \nThank You!")
                .setPositiveButton("I,Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // commit writes synchronously, so the choice is saved before the dialog
                        // closes.
                        prefsEditor.putBoolean("isAgree",true).commit();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("No,Disagree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefsEditor.putBoolean("isAgree",false).commit();
                        dialogInterface.dismiss();
                        MainActivity.this.finish();
                    }
                })
                .create()
                .show();
    }
    public static Context getAppContext(){
        return appContext;
    }
    @Override
    public void onPageSelected(int position) {
        // Asks the pager adapter to refresh its pages each time a tab becomes selected.
        pager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Called repeatedly while a swipe is in progress. Each call hides the toolbar, clears the
     * current tab's selection and ends selection mode, so a selection never carries over to
     * another tab. Tabs 0 and 1 use clearSelection; tabs 2 and 3 use deselectAll.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                  int positionOffsetPixels) {
        MainActivity.hideTools();
        switch (pager.getCurrentItem()) {
            case 0:
                LogsFragment.clearSelection();
                break;
            case 1:
                IncomingLogsFragment.clearSelection();
                break;
            case 2:
                OutgoingLogsFragment.deselectAll();
                break;
            case 3:
                ImportantLogsFragment.deselectAll();
                break;

        }
        AppState.selectionMode = false;
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    public interface BackHandler {
        void handleBack();
    }

    public void setBackHandler(BackHandler backHandler) {
        MainActivity.backHandler = backHandler;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The share text carries a store link built from this app's package name.
                String shareBodyText = "Install "+getString(R.string.app_name)+"\nAnd record your important calls with our App! from https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en \n Share with your Friends! \n Thank You!";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Application");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                startActivity(Intent.createChooser(sharingIntent, "Share Application"));
                break;
            case R.id.more:
                openMoreApps();
                break;
            case R.id.setting:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
            case R.id.feedback:
                openStorePage(getPackageName());
                break;
            case R.id.recyclebin:
                startActivity(new Intent(MainActivity.this, RecycleBinList.class));
                break;
            case R.id.ignorelist:
                startActivity(new Intent(MainActivity.this, IgnoreContactActivity.class));
                break;
        }
        // The drawer closes after any item, matched or not, and returning true marks the item as
        // handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Tries the market scheme first. If no app handles it, ActivityNotFoundException falls back to
     * the web store page for the same package.
     */
    void openStorePage(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + packageName + "&hl=en"));
            startActivity(intent);
        }
    }

    /**
     * True during the short window after a first back press, when a second press exits.
     */
    boolean exitPending = false;


    /**
     * Back is handled in a fixed order: close an open drawer, then hide the current tab's visible
     * panel, then leave selection mode. Only if none of these applies does the double-press exit
     * run. A first press sets exitPending and shows a snackbar; a second press within 1500 ms
     * calls super and finishes.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!hideActivePanel()) {
                if (AppState.selectionMode) {
                    switch (pager.getCurrentItem()) {
                        case 0:
                            LogsFragment.clearSelection();
                            AppState.selectionMode = false;
                            break;
                        case 1:
                            IncomingLogsFragment.clearSelection();
                            AppState.selectionMode = false;
                            break;
                        case 2:
                            OutgoingLogsFragment.deselectAll();
                            AppState.selectionMode = false;
                            break;
                        case 3:
                            ImportantLogsFragment.deselectAll();
                            AppState.selectionMode = false;
                            break;
                    }
                    MainActivity.hideTools();
                } else {
                    if (exitPending) {
                        super.onBackPressed();
                    } else {
                        exitPending = true;
                        Snackbar.make(findViewById(R.id.main),
                                "BACK twice to exit", Snackbar.LENGTH_SHORT)
                                .show();
                        // The Handler is created on the UI thread, so the reset runs there and
                        // cannot race with onBackPressed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exitPending = false;
                            }
                        }, 1500);

                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.selectall:
                switch (pager.getCurrentItem()) {
                    case 0:
                        LogsFragment.selectAll();
                        break;
                    case 1:
                        IncomingLogsFragment.markAllSelected();
                        break;
                    case 2:
                        OutgoingLogsFragment.selectAll();
                        break;
                    case 3:
                        ImportantLogsFragment.selectAll();
                        break;
                }
                break;
            case R.id.makeimportant:
                switch (pager.getCurrentItem()) {
                    case 0:
                        LogsFragment.markSelectedImportant();
                        break;
                    case 1:
                        IncomingLogsFragment.markSelectedImportant();
                        break;
                    case 2:
                        OutgoingLogsFragment.markSelectedImportant();
                        break;
                    case 3:
                        ImportantLogsFragment.markSelectedImportant();
                        break;
                }
                break;
            case R.id.deleteselected:
                switch (pager.getCurrentItem()) {
                    case 0:
                        LogsFragment.deleteSelected();
                        break;
                    case 1:
                        IncomingLogsFragment.deleteRecords();
                        break;
                    case 2:
                        OutgoingLogsFragment.deleteSelected();
                        break;
                    case 3:
                        ImportantLogsFragment.deleteSelected();
                        break;
                }
                // Only deletion hides the toolbar and ends selection mode. Select-all and
                // mark-important leave the selection open.
                MainActivity.hideTools();
                AppState.selectionMode = false;
                break;
            case R.id.share_all:
                ArrayList<Recording> records = null;
                switch (pager.getCurrentItem()) {
                    case 0:
                        records = LogsFragment.getSelectedRecords();
                        break;
                    case 1:
                        records = IncomingLogsFragment.getSelectedRecords();
                        break;
                    case 2:
                        records = OutgoingLogsFragment.getSelectedRecords();
                        break;
                    case 3:
                        records = ImportantLogsFragment.getSelectedRecords();
                        break;
                }
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                sharingIntent.setType("audio/*");
                ArrayList<Uri> files = new ArrayList<Uri>();
                for (Recording record : records) {
                    Uri uri = FileProvider.getUriForFile(this, AppState.FILE_PROVIDER, new File(record.getFilePath()));
                    files.add(uri);
                }
                sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(sharingIntent, "Share Audio File"));
                break;
        }
    }

    /**
     * Maps each pager position to a title, an icon and a fragment. The titles and icons arrays are
     * indexed by position and must grow together, because getCount returns 0 when their lengths
     * differ. With 4 titles and 4 icons there are 4 pages.
     */
    public class TabsAdapter extends TabPagerAdapter {
        private Context context;

        public TabsAdapter(
                FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        private String[] titles = {"All", "INCOMMING", "OUTGOING", "IMPORTANT"};

        private int icons[] = {R.drawable.tab_all_ic, R.drawable.tab_incoming_ic, R.drawable.tab_outgoing_ic, R.drawable.tab_fav_ic};

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * Positions follow the same order as the switches in MainActivity: 0 all, 1 incoming, 2
         * outgoing, 3 important. The null return is reached only for a position beyond 3, which
         * getCount does not allow.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return LogsFragment.newInstance(position);
                case 1:
                    return IncomingLogsFragment.newInstance(position);
                case 2:
                    return OutgoingLogsFragment.newInstance(position);
                case 3:
                    return ImportantLogsFragment.newInstance(position);
            }
            return null;
        }

        @Override
        public Drawable getIcon(int position) {
            return context.getResources().getDrawable(icons[position]);
        }

        @Override
        public String getTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length == icons.length ? icons.length : 0;
        }
    }



    /**
     * Sets up the rate prompt, ads and preferences, and may show the agreement dialog or redirect
     * to the PIN screen. It then wires the toolbar buttons, the tabbed pager, the drawer and the
     * service switch in its header.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);

        RatePrompt.init(new RatePrompt.Config(1, 2));
        // Only a negative answer has an effect: it calls stopShowing on the prompt.
        RatePrompt.setListener(new RatePrompt.Listener() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {
                RatePrompt.stopShowing(MainActivity.this);
            }

            @Override
            public void onCancel() {

            }
        });
        RatePrompt.onStart(this);

        app = (MyApplication) getApplication();
        app.initAds();
        app.loadAd();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();


        // The agreement dialog shows on every launch until the user has agreed once.
        if(!prefs.getBoolean("isAgree", false)){
            showAgreeDialog();
        }

        // Set before anything below can reach hideActivePanel, which reads it through
        // getAppContext.
        MainActivity.appContext=MainActivity.this;

        MobileAds.initialize(this, getResources().getString(R.string.appid));
        // When askpin is on, the PIN screen is launched and this activity finishes. An intent
        // carrying the isOpen extra set to true skips this check.
        if (prefs.getBoolean("askpin", false) && !getIntent().getBooleanExtra("isOpen", false)) {
            startActivity(new Intent(this, PinActivity.class));
            this.finish();
        }
        toolsLayout = (LinearLayout) findViewById(R.id.lay_tools);
        backButton = (ImageView) findViewById(R.id.back);
        deleteButton = (ImageView) findViewById(R.id.deleteselected);
        importantButton = (ImageView) findViewById(R.id.makeimportant);
        selectAllButton = (ImageView) findViewById(R.id.selectall);

        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        importantButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        findViewById(R.id.share_all).setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);

        pagerAdapter = new TabsAdapter(getSupportFragmentManager(), MainActivity.this);
        pager.setAdapter(pagerAdapter);
        tabs.setTextSize(10);
        tabs.setDistributeEvenly(true);
        tabs.setTabType(TabType.TEXT_ICON);
        tabs.setSelectedIndicatorColors(getResources().getColor(
                android.R.color.white));
        tabs.setActionBar(getSupportActionBar());
        tabs.setViewPager(pager);
        // Registered after setViewPager, so this activity receives the pager's page-change
        // callbacks through the tab strip.
        tabs.setOnPageChangeListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerLayout = navigationView.getHeaderView(0);
        stateText = (MobTextView) headerLayout.findViewById(R.id.txtState);
        serviceSwitch = (SwitchButton) headerLayout.findViewById(R.id.sw_startstop);
        // The header label reflects the stored startCallService value, with Disabled as the
        // default.
        if (prefs.getBoolean("startCallService", false)) {
            stateText.setText("Enabled");
        } else {
            stateText.setText("Disabled");
        }
        // Each toggle saves startCallService and broadcasts the ph.eltaria.service action so a
        // receiver can react to the new value. It then updates the header label.
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                prefsEditor.putBoolean("startCallService", checked).commit();
                sendBroadcast(new Intent("ph.eltaria.service"));
                stateText.setText(checked ? "Enabled" : "Disabled");
            }
        });
        RatePrompt.showIfNeeded(MainActivity.this);
    }

    @Override
    protected void onResume() {
        // Resynced on every resume, so the switch shows the stored value even if it changed while
        // the activity was in the background.
        serviceSwitch.setChecked(prefs.getBoolean("startCallService", false));
        super.onResume();
    }

    /**
     * Returns true only if the current tab's AppState panel was visible; it is then hidden with
     * the slide-down animation. Returning false lets onBackPressed move on to its next step.
     */
    public boolean hideActivePanel() {
        switch (pager.getCurrentItem()) {
            case 0:
                if (AppState.allPanel.getVisibility() == View.VISIBLE) {
                    AppState.allPanel.startAnimation(AnimationUtils.loadAnimation(getAppContext(), R.anim.slid_down));
                    AppState.allPanel.setVisibility(View.GONE);
                    return true;
                } else {
                    return false;
                }
            case 1:
                if (AppState.incomingPanel.getVisibility() == View.VISIBLE) {
                    AppState.incomingPanel.startAnimation(AnimationUtils.loadAnimation(getAppContext(), R.anim.slid_down));
                    AppState.incomingPanel.setVisibility(View.GONE);
                    return true;
                } else {
                    return false;
                }
            case 2:
                if (AppState.outgoingPanel.getVisibility() == View.VISIBLE) {
                    AppState.outgoingPanel.startAnimation(AnimationUtils.loadAnimation(getAppContext(), R.anim.slid_down));
                    AppState.outgoingPanel.setVisibility(View.GONE);
                    return true;
                } else {
                    return false;
                }
            case 3:
                if (AppState.importantPanel.getVisibility() == View.VISIBLE) {
                    AppState.importantPanel.startAnimation(AnimationUtils.loadAnimation(getAppContext(), R.anim.slid_down));
                    AppState.importantPanel.setVisibility(View.GONE);
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }

    /**
     * Opens a store search by publisher. If no app handles the market scheme, it shows a toast
     * instead of crashing.
     */
    public void openMoreApps() {
        Uri uri = Uri
                .parse("market://search?q=pub:Sample Developer");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed",
                    Toast.LENGTH_LONG).show();
        }
    }

}
