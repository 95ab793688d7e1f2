package com.landavik;

import java.util.HashMap;
import java.util.Map;

/**
 * A controller class maintained for controlling view and business logic based
 * on configuration.
 */
public class AppController {

    /**
     * To be used with periodic action, passed in activation Map 
     * to execute action only when the application is in Active/Foreground
     */
    public static final int ACTIVE_ON_APP_FOREGROUND = 2;
    
    /**
     * To be used with periodic action, passed in activation Map 
     * to execute action.all the time through even if the application 
     * is only as service.
     */
    public static final int ACTIVE_ALWAYS = 1;

    /**
     * Keyed by view id; registering the same id again replaces the earlier class.
     */
    private static final Map<Integer, Class<FBaseAction>> actionMap = new HashMap();
    
    /**
     * These four maps share the actionId key and are always filled together by
     * registerPeriodicAction.
     */
    public static final Map<Integer, Class<FBaseAction>> periodicActionMap = new HashMap();
    public static final Map<Integer, Integer> periodicActionInterval = new HashMap();
    public static final Map<Integer, Integer> periodicActionActivateOn = new HashMap();
    public static final Map<Integer, MutableBool> periodicActionEnabled = new HashMap();


    /**
     * To register action or view click.
     * @param actionClassId R.id.X.
     * @param actionClass Action class.
     */
    public static void registerAction(int actionClassId, Class actionClass){
        actionMap.put(actionClassId, actionClass);
    }
    
    /**
     * To register perioic action.
     * @param actionId
     * @param action
     * @param intervalInMills
     * @param activateOn
     * @param enable 
     */
    public static void registerPeriodicAction(int actionId, Class action, int intervalInMills, int activateOn, MutableBool enable){
        // All four entries are written together so that a lookup by actionId finds a complete
        // entry.
        periodicActionMap.put(actionId, action);
        periodicActionInterval.put(actionId, intervalInMills);
        periodicActionActivateOn.put(actionId, activateOn);
        periodicActionEnabled.put(actionId, enable);
    }
    
    /**
     * To register enabled perioic action.
     * @param actionId
     * @param action
     * @param intervalInMills
     * @param activateOn
     */
    public static void registerPeriodicAction(int actionId, Class action, int intervalInMills, int activateOn){
        // Each registration gets its own enabled flag, starting true.
        registerPeriodicAction(actionId, action, intervalInMills, activateOn, new MutableBool(true));
    }
    
    /**
     * To get action class by corresponding id
     * @param id
     * @return 
     */
    public static Class<FBaseAction> getAction(Integer id){    
        // Returns null for an id that was never registered.
        return actionMap.get(id);
    }
    /**
     * To get action class by corresponding id
     * @param id
     * @return 
     */
    public static Class<FBaseAction> getPeriodicAction(Integer id){    
        return periodicActionMap.get(id);
    }
    
}
