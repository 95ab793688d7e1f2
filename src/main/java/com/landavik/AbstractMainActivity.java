/*
 * Runs the app's single-activity shell. Screens are fragments held in static maps by tag and shown
 * one at a time in one container, with a static back stack. The static setup must run before
 * onCreate, which builds the configured AbstractInitStartup and runs its preSetup and setup.
 * navigate hides the current screen, optionally pushes it for onBackPressed, and adds or reshows
 * the target; onPause stops the tracked foreground timers. Messages and errors appear in Snackbars
 * pinned to the top of the fragment container.
 */
package com.landavik;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.cydetia.util.CommonUtils;
import com.cydetia.util.MdlSerDes;
import com.cydetia.util.ValidationException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The AbstractMainActivity class is the parent class that runs the whole application after successful initialization.
 * It manages the navigation between the UIs and the display of messages and errors.
 */
public abstract class AbstractMainActivity extends AppCompatActivity {
    /**
     * Keyed by the tag a UI was navigated under, which is not always its class name. Being static,
     * it outlives any single activity instance.
     */
    private static Map<String, Fragmentx> createdUIs = new HashMap<>();
    private static Fragmentx currentUI;
    /**
     * UIs to return to, most recent on top; a UI is pushed only by backable navigations.
     */
    private static Stack<Fragmentx> navigationHistory = new Stack<>();
    private static int fragmentContainerId;
    private static Class<? extends AbstractInitStartup> startupServiceInitializer;
    private static boolean appVisible = false;

    public static String app = "";
    public static PackageInfo packageInfo;
    public static Class appsR;
    public static Class buildConfig;

    /**
     * Process-wide key-value store, used for example to pass a search selection to the next
     * screen.
     */
    private static final Map appContext = new HashMap<>();
    private static Snackbar notificationMsg;
    private static Snackbar notificationErr;
    /**
     * Set by the five-argument setup; the seven-argument setup forwards whatever is already stored
     * here.
     */
    public static AbstractMainActivity mainActivity;
        
    /**
     * Stores the app configuration. BuildConfig is loaded as app + ".app.BuildConfig", so app
     * "com.example" needs com.example.app.BuildConfig; without it this throws.
     */
    public static void setup(String app, AbstractMainActivity appsMainActivity, int fragmentContainerId, Class<? extends AbstractInitStartup> startupServiceInitializer, Class appsRClass){
        AbstractMainActivity.app = app;
        MdlSerDes.setApplication(app);
        AbstractMainActivity.fragmentContainerId = fragmentContainerId;
        AbstractMainActivity.startupServiceInitializer = startupServiceInitializer;
        AbstractMainActivity.appsR = appsRClass;
        mainActivity = appsMainActivity;
        try{
            buildConfig = Class.forName(app+".app.BuildConfig");
        }catch(ClassNotFoundException e){
            throw new RuntimeException("No BuildConfig class is defined in "+app+".app");
        }
    }

    /**
     * Registers the app, opens the database file app + ".db" at dbVersion, then delegates using
     * the stored mainActivity. Any exception is printed and swallowed, so the steps after a
     * failing one are skipped silently.
     */
    public static void setup(String app, int dbVersion, int fragmentContainerId, Class<? extends AbstractInitStartup> startupServiceInitializer, Class appsRClass, Context context, Class<? extends AbstractRegistration> appsRegistration){
        try{
            MdlSerDes.setApplication(app);
            // The AbstractRegistration constructor calls registerActions and registerSearchUIs, so
            // constructing it performs the registration.
            appsRegistration.newInstance();
            NPersistence.setup(new SQLiteHelper(context, app+".db", dbVersion));
            setup(app, mainActivity, fragmentContainerId, startupServiceInitializer, appsRClass);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passing null makes the next showMsgs or showErrs build a fresh top bar.
     */
    public static void setNotificationViews(Snackbar msgView, Snackbar errView) {
        notificationMsg = msgView;
        notificationErr = errView;
    }

    public static Class<? extends AbstractInitStartup> getStartupServiceInitializer() {
        return startupServiceInitializer;
    }

    public static Fragmentx getCurrentUI(){
        return currentUI;
    }

    public static Object removeFromAppContext(String key){
        return appContext.remove(key);
    }
    
    public static Object getFromAppContext(String key){
        return appContext.get(key);
    }

    public static void putToAppContext(String key, Object value){
        appContext.put(key, value);
    }
    
    /**
     * onShow runs before currentUI is updated, so during it getCurrentUI still returns the
     * previous screen. A null title keeps the fragment's existing title.
     */
    private void showUI(Fragmentx uif, String title) {
        uif.onShow();
        currentUI = uif;
        if (title != null) {
            uif.title = title;
        }
        // The action bar title is element 0 of U.getAppMemUsage(), a space, then the screen title.
        this.setTitle(U.getAppMemUsage()[0] + " " + currentUI.title);        
    }

    public static boolean isAppVisible() {
        return appVisible;
    }

    /**
     * Joins the values in map iteration order, one per line: values Saved then Synced give
     * "Saved\nSynced". An empty map sets empty text and never calls show. It is synchronized on
     * the class, together with showErrs.
     */
    public static synchronized void showMsgs(Map<String, String> msgs) {
        if (notificationMsg == null) {
            notificationMsg = createNotificationView();
        }
        StringBuilder message = new StringBuilder();
        int i = 0;
        for (String s : msgs.values()) {
            if (i > 0) {
                message.append("\n");
            }
            message.append(s);
            i++;
        }
        notificationMsg.setText(message.toString());

        for (int i2 = 0; i2 < i; i2++) {
            notificationMsg.show();
        }
    }

    /**
     * Same joining as showMsgs, but into its own error Snackbar.
     */
    public static synchronized void showErrs(Map<String, String> errs){
        if (notificationErr == null) {
            notificationErr = createNotificationView();
        }
        StringBuilder error = new StringBuilder();
        int i = 0;
        for (String s : errs.values()) {
            if (i > 0) {
                error.append("\n");
            }
            error.append(s);
            i++;
        }
        notificationErr.setText(error.toString());

        for (int i2 = 0; i2 < i; i2++) {
            notificationErr.show();
        }
    }

    //Notification view that is displayed at the top of the fragment container
    private static Snackbar createNotificationView() {
        // Needs mainActivity set and its container view present. The layout-params cast expects
        // the Snackbar to sit in a CoordinatorLayout and otherwise throws ClassCastException.
        Snackbar snack = Snackbar.make(mainActivity.findViewById(fragmentContainerId), "", BaseTransientBottomBar.LENGTH_SHORT);
        final View snackbarView = snack.getView();
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
        // Moves the bar from its default bottom position to the top.
        layoutParams.gravity = Gravity.TOP;
        snackbarView.setLayoutParams(layoutParams);
        return snack;
    }

    /**
     * Looks up by simple class name, so it only finds UIs that were navigated under their default
     * name.
     */
    public Fragment getUI(Class uiClazz) {
        return createdUIs.get(uiClazz.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The static setup must have stored the class before the activity is created;
            // otherwise newInstance on null throws, and the exception is rethrown unchecked.
            AbstractInitStartup startupServiceInitializer = this.startupServiceInitializer.newInstance();
            startupServiceInitializer.preSetup(getBaseContext());
            startupServiceInitializer.setup(getIntent());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public void init(int layoutId){
        setContentView(layoutId);
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getApplicationContext();
        try {
            // Any failure here skips the remaining steps and leaves FBaseAction.appInitialized
            // unset; the exception is only printed.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            CommonUtils.lvbt();
            AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            ServiceToKeepPeriodicActionsAlive.setupAlarmToInitiateService(alarmMgr, this);
            FBaseAction.appInitialized = true;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public <T extends Fragment> void navigate(Class<T> uic, String uiName, boolean backable, String title){
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            // Set before the fragment is created because AbstractSearchUI.onCreateView reads
            // currentUITag to pick the parameters registered for this tag.
            AbstractSearchUI.lastUITag = AbstractSearchUI.currentUITag;
            AbstractSearchUI.currentUITag = uiName;

            Fragmentx uif;
            // After recreation the stored UI may belong to an old FragmentManager; inManager swaps
            // in the restored instance.
            currentUI = inManager(currentUI, fm);
            if (currentUI != null) {
                fragmentTransaction = fragmentTransaction.hide(currentUI);
                currentUI.onHide();
                if (backable == true) {
                    navigationHistory.push(currentUI);
                }
            }

            uif = inManager(createdUIs.get(uiName), fm);
            if (uif == null) {
                // commit followed by executePendingTransactions applies the add synchronously, so
                // findFragmentByTag returns the new fragment on the next line.
                fragmentTransaction.add(fragmentContainerId, uic, null, uiName).commit();
                fm.executePendingTransactions();
                uif = (Fragmentx) fm.findFragmentByTag(uiName);
                createdUIs.put(uiName, uif);
                showUI(uif, title);
            } else {
                // Stored again in case inManager replaced it with a restored instance.
                createdUIs.put(uiName, uif);
                fragmentTransaction.show(uif).commit();
                showUI(uif, title);
            }
            // Cleared after the switch, so a non-backable navigation leaves nothing to go back to.
            if (backable == false) {
                navigationHistory.clear();
            }
        } catch (Exception e) {
            // Any failure, including a fragment that is not a Fragmentx, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The UI itself, or, once the activity has been recreated, the one that the new fragment
     * manager restored under the same tag (null if it restored none).
     */
    private static Fragmentx inManager(Fragmentx ui, FragmentManager fm) {
        return ui == null || ui.getFragmentManager() == fm ? ui : (Fragmentx) fm.findFragmentByTag(ui.getTag());
    }

    public <T extends Fragment> void navigate(Class<T> uic, String uiName, boolean backable){
        navigate(uic, uiName, backable, null);
    }

    public <T extends Fragment> void navigate(Class<T> uic, String uiName){
        navigate(uic, uiName, true, null);
    }
    
    public <T extends Fragment> void navigate(Class<T> uic) {
        navigate(uic, uic.getSimpleName());
    }

    public <T extends Fragment> void navigateNoBack(Class<T> uic) {
        navigate(uic, uic.getSimpleName(), false, null);
    }

    public <T extends Fragment> void navigate(String uiName){
        Class<T> uiClazz = null;
        try{
            // uiName must be a fully qualified class name, and it also becomes the fragment tag.
            uiClazz = (Class<T>) Class.forName(uiName);
            navigate(uiClazz, uiName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to navigate. Invalid UI name:"+uiName);
        }
    }

    /**
     * With an empty history nothing happens: super is never called, so Back does not close the
     * activity.
     */
    @Override
    public final void onBackPressed() {
        //Depends on the navigation stack size
        if(!navigationHistory.isEmpty()){
            Fragmentx previousUI = navigationHistory.pop();
            // UIs can share one class under different tags, so each is reopened under its own
            // tag. navigate pushes the UI left behind, which going back must not keep.
            navigate(previousUI.getClass(), previousUI.getTag());
            navigationHistory.pop();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.lvbt();
        if(!appVisible){
            appVisible=true;
        }
    }

    /**
     * The top bars are bound to this activity's views, so a recreated activity makes its own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setNotificationViews(null, null);
    }

    /**
     * Per instance, so each new activity ignores its own first pause.
     */
    private boolean firstOnPause = true;

    @Override
    public void onPause(){
        super.onPause();
        // Leaving the foreground stops every tracked foreground timer; the always-active timers
        // keep running.
        if (appVisible && !firstOnPause) {
            appVisible = false;
            AbstractInitStartup.cancelForeGroundPeriodicActions();
        }
        firstOnPause = false;
    }

    /**
     * Turns an exception into user-facing text according to its type and shows it in the error
     * bar. Using the message as key removes duplicate messages.
     */
    public void processException(Exception e){
        Map<String, String> errors = new HashMap();
        if (e instanceof SQLiteConstraintException) {
            e.printStackTrace();
            errors.put("dbConstraint", e.getMessage());
        } else if (e instanceof ValidationException) {
            List<String> errs = ((ValidationException) e).getMsgs();
            if (errs.size() > 0) {
                for (String err : errs) {
                    errors.put(err, err);
                }
            } else {
                errors.put(e.getMessage(), e.getMessage());
            }
        } else if (e.getCause() instanceof SocketTimeoutException | e.getCause() instanceof ConnectException | e.getCause() instanceof UnknownHostException) {
            errors.put("Unable_to_connect", "Unable to connect. Please check your internet connection.");
        } else if (e instanceof GeneralException) {
            // Shows its own alert and adds nothing, so showErrs receives an empty map.
            U.alertFatalError(e.getMessage(), mainActivity);
        } else if (e instanceof SecurityException) {
            Log.e("error", Log.getStackTraceString(e));
            errors.put(e.getMessage(), e.getMessage());
        }else{
            Log.e("error", Log.getStackTraceString(e));            
            e.printStackTrace();
            errors.put("fatalError", "Fatal error has occurred conduct the application vendor");
        }
        showErrs(errors);
    }
}
