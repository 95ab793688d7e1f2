/*
 * Binds a fragment's buttons and text fields to action classes, found either by view id through
 * AppController or by a naming convention over the app's actions package, and runs those actions
 * as chains. setup, called from onViewCreated, first fills static tables shared by every instance,
 * namely R id names and action class names. It then maps this fragment's action suffixes to class
 * names, walks the view tree to collect views with named ids, and attaches click listeners. Each
 * click creates a fresh action and runs it through the private invokeAction loop. ActivityAction
 * instances are kept by request code for onActivityResult, and an optional periodic action is
 * started in onStart and onShow and cancelled in onHide.
 */
package com.landavik;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cydetia.util.CommonUtils;
import com.cydetia.util.MdlSerDes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class Fragmentx extends Fragment {


    private static String actionsPackage;
    private static List<String> actions;
    private static List<String> searchActions;
    private static Map<Integer, String> idNameMap;
    public String title;

    /**
     * Instantiates the class by its fully qualified name through its no-argument constructor. Any
     * failure, including one thrown by the action chain, is wrapped in a RuntimeException.
     */
    private void invokeAction(String actionClassName) {
        try {
            FBaseAction action = (FBaseAction) Class.forName(actionClassName).newInstance();
            invokeAction(action);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs a chain of actions. Each is handed this fragment and executed, and the chain goes on
     * only while the current action reports completed and names a next class. For example, A
     * completed with next "pkg.B" runs B, and B with no next ends the chain.
     */
    private void invokeAction(FBaseAction action) throws Exception {
        boolean ok = true;
        do {
            action.setFragmentx(this);
            action.executeAction();
            String nextAction = action.getNextAction();
            ok = action.completed && nextAction != null;
            if (ok) {
                action = (FBaseAction) Class.forName(nextAction).newInstance();
            }
        } while (ok);
    }

    @Override
    public void onStart() {
        super.onStart();
        // periodicActionClass is set in setup, which runs from onViewCreated before onStart.
        if (periodicActionClass != null) {
            AbstractInitStartup.startForeGroundPeriodicActions(periodicActionClass, this);
        }
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, @Nullable Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setup(view);
    }

    public void setup(View view) {
        try {
            // Static, so it is built once and shared by every fragment. It maps each final field's
            // int value in the app's R class to the field's name, which becomes the view's key.
            if (idNameMap == null) {
                idNameMap = new HashMap<>(200);
                for (Field f : AbstractMainActivity.appsR.getDeclaredFields()) {
                    if (Modifier.isFinal(f.getModifiers())) {
                        idNameMap.put(f.getInt(f), f.getName());
                    }
                }
            }
            if (actions == null) {
                // The package name is MdlSerDes.app plus "actions", and the class names in it are
                // loaded once for all fragments.
                actionsPackage = MdlSerDes.app + "actions";
                actions = CommonUtils.getClasses(actionsPackage, getContext());
            }
            String className = getClass().getSimpleName();
            // Matches simple class names that start with this fragment's simple class name.
            String regex = "\\b" + className + ".*";
            // Filled only on the first pass of each instance. Recursive calls for child groups
            // skip it once any action has matched.
            if (viewsController.size() == 0) {
                // Map each "<Fragment><Name>Action" class to its lower-cased <Name>
                for (int i = 0; i < actions.size(); i++) {
                    String action = actions.get(i);
                    if (action.substring(actionsPackage.length() + 1).matches(regex)) {
                        // Example: for fragment Login and class "pkg.actions.LoginSubmitAction",
                        // splitting on "Login" leaves "SubmitAction", and splitting on "Action"
                        // leaves "Submit", stored under "submit". A LoginShowAction becomes
                        // "show", which onShow runs.
                        String[] nameWords = action.split(className);
                        String[] actionNameWords = nameWords[1].split("Action");
                        String actionName = actionNameWords[0];
                        viewsController.put(actionName.toLowerCase(), action);
                    }
                }
                int viewId = getView().getId();
                // A periodic action is kept only when the view's activation mode is
                // ACTIVE_ON_APP_FOREGROUND.
                if (AppController.periodicActionActivateOn.get(viewId) != null) {
                    if (AppController.periodicActionActivateOn.get(viewId) == AppController.ACTIVE_ON_APP_FOREGROUND) {
                        periodicActionClass = AppController.getPeriodicAction(viewId);
                    }
                }
            }

            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View compView = vg.getChildAt(i);
                    // Buttons are TextViews too, so they are split off first. Any other child is
                    // walked recursively, and each such call reruns the binding loops below over
                    // everything collected so far.
                    // A view whose id is not in the app's R ids, such as a label without an id,
                    // has no name and is left unbound.
                    if ((compView instanceof TextView)) {
                        TextView tView = (TextView) compView;
                        if (tView instanceof Button) {
                            Button btn = (Button) compView;
                            if (idNameMap.containsKey(btn.getId())) {
                                btns.put(idNameMap.get(btn.getId()), btn);
                            }
                        } else {
                            String fname = idNameMap.get(tView.getId());
                            if (fname != null) {
                                txts.put(fname, tView);
                            }
                        }
                    } else {
                        setup(compView);
                    }
                }
            }
            for (String idx : btns.keySet()) {
                Button btn = btns.get(idx);
                // An action registered in AppController for the button's id wins. Otherwise the
                // convention class whose suffix equals the id name, ignoring case, is used, so a
                // button with id name submit runs LoginSubmitAction.
                final Class<? extends FBaseAction> registeredAction = AppController.getAction(btn.getId());
                final String action = viewsController.get(idx.toLowerCase());
                Class cls = registeredAction;
                if (registeredAction == null && action != null) {
                    cls = Class.forName(action);
                }
                if (cls != null) {
                    final Class finalCls = cls;
                    // Goes through the public invokeAction(Class), so ActivityActions are recorded
                    // for onActivityResult and errors go to the main activity's processException.
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            try {
                                invokeAction(finalCls);
                            } catch (Exception e) {
                                ((AbstractMainActivity) getActivity()).processException(e);
                            }
                        }
                    });
                }
            }
            for (final String idx : txts.keySet()) {
                TextView txt = txts.get(idx);
                // Only fields whose input type is exactly the date variation get the date
                // listener, and the cast assumes the view is an EditText.
                if (txt.getInputType() == (InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE)) {
                    txt.setOnClickListener(new DateClickListner((EditText) txt));
                }
                final Class<? extends FBaseAction> registeredAction = AppController.getAction(txt.getId());
                Class<?> viewAction = registeredAction;
                if (registeredAction == null) {
                    final String action = viewsController.get(idx.toLowerCase());
                    if (action != null) {
                        viewAction = Class.forName(action);
                    }
                }
                if (viewAction != null) {
                    // As for buttons, each click runs a fresh instance of the action, so no
                    // errors, messages or completed state carry over from an earlier click.
                    final Class<?> finalViewAction = viewAction;
                    // Setting a click listener replaces any earlier one, so an action bound here
                    // replaces the date listener set above. Unlike the button listener, this one
                    // does not record ActivityActions, and it rethrows errors as RuntimeException.
                    txt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            try {
                                invokeAction((FBaseAction) finalViewAction.newInstance());
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception xe) {
            throw new RuntimeException(xe);
        }


    }

    /**
     * Runs the fragment's "show" convention action, if one exists, and restarts the periodic
     * action.
     */
    public void onShow() {
        super.onResume();
        String action = viewsController.get("show");
        if (action != null) {
            invokeAction(action);
        }
        if (periodicActionClass != null) {
            AbstractInitStartup.startForeGroundPeriodicActions(periodicActionClass, this);

        }
    }

    public void onHide() {
        if (periodicActionClass != null) {
            AbstractInitStartup.cancelForeGroundPeriodicActions(periodicActionTimer);

        }

    }

    public Map<String, TextView> getTxts() {
        return txts;
    }

    /**
     * An ActivityAction is stored under its requestCode before it runs, replacing any earlier
     * action with the same code. Failures are passed to the main activity instead of being thrown.
     */
    public <T extends FBaseAction> void invokeAction(Class<T> actionClass) {
        try {
            FBaseAction action = actionClass.newInstance();
            if (action instanceof ActivityAction) {
                ActivityAction ac = (ActivityAction) action;
                activityActions.put(ac.requestCode, ac);
            }
            invokeAction(action);
        } catch (Exception e) {
            AbstractMainActivity.mainActivity.processException(e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A request code that was never registered gives null here, and the resulting
            // exception is rethrown wrapped in a RuntimeException.
            ActivityAction action = activityActions.get(requestCode);
            action.activitiesIntent = data;
            action.execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps the lower-cased name suffix to the fully qualified action class name.
     */
    private Map<String, String> viewsController = new HashMap<>();
    /**
     * Views are keyed by their R id field name, and the map returned by getTxts is this same
     * instance.
     */
    private Map<String, TextView> txts = new HashMap<>();
    private Map<String, Button> btns = new HashMap<>();
    private Map<Integer, ActivityAction> activityActions = new HashMap<>();
    private Class periodicActionClass;
    public Timer periodicActionTimer;
}
