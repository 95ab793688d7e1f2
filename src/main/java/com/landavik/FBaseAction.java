/*
 * Base of the UI actions. A fragment is attached with setFragmentx, which calls init to read the
 * fragment's text fields into view models keyed by the model part of each field name.
 * executeAction then runs the stages in startExeSequence, which subclasses may replace. The stages
 * read and change those models, along with the enable, focus, message and error state, and
 * updateView copies the model values back into the same fields. Collected errors and messages are
 * shown at the end, and completed is set.
 */
package com.landavik;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.googlecode.openbeans.IntrospectionException;
import com.googlecode.openbeans.PropertyDescriptor;
import com.cydetia.util.CommonUtils;
import com.cydetia.util.MdlSerDes;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;


/**
 * Lifecycle of a function class.
 */
public abstract class FBaseAction {

    /**
     * Static, so it is shared by all actions; getContext returns this value, not the fragment's
     * context.
     */
    public static Context context = null;
    /**
     * While this is false, executeAction skips the stages without any error.
     */
    public static boolean appInitialized = false;
    
    /**
     * To return elapsed time log.
     */
    public static final String TAG_ELAPSED = "ELAPSED";

    static {
        // Set once when the class loads, so every MdlSerDes name split and join done by actions
        // uses this separator.
        MdlSerDes.setSeparator(MdlSerDes.Separator.UNDERSOCRE);
    }

    private Fragmentx fragmentx;

    /**
     * Filled by init with each bound field's sentence-case name and its text, and then turned into
     * model objects.
     */
    private Map<String, Object> uiNameValMap = new HashMap();

    private boolean resetUI;
    
    private String nextAction;
    
    private String nextFocus; 
    
    /**
     * Maps a view name to its enabled state; a later enable or disable for the same name replaces
     * the earlier one.
     */
    private Map<String, Boolean> enableMap;
    
    /**
     * Linked maps show entries in the order they were added; a repeated id replaces the earlier
     * text but keeps its place.
     */
    public LinkedHashMap<String, String> messages;
    
    public LinkedHashMap<String, String> errors;
    
    private Map<String, TextView> txts;
    /**
     * Holds only the fields whose names split into a model and a property; updateView writes back
     * to these.
     */
    private Map<String, TextView> accessedUIFields = new LinkedHashMap();
    
    private Map<String, View> propUpdatables = new HashMap();
    
    /**
     * Model name to object, as built by MdlSerDes.mapToObjs; null until init runs.
     */
    private Map<String, Object> models; 

    private boolean updateComplexViews = false;
 
    private SearchUIModel searchUIModel;
        
    public long actionStartTime = 0;
    
    public boolean completed = false;
    
    public FBaseAction() {
        enableMap = new HashMap();
        messages = new LinkedHashMap();
        errors = new LinkedHashMap();
    }

    /**
     * Enables or disables each view named in enableMap, then moves the focus to nextFocus, if set.
     * Names are the R id names that Fragmentx keys its fields and buttons by.
     */
    void enableUIElements() throws Exception {
        for (Map.Entry<String, Boolean> entry : enableMap.entrySet()) {
            findUIElement(entry.getKey()).setEnabled(entry.getValue());
        }
        if (nextFocus != null) {
            findUIElement(nextFocus).requestFocus();
        }
    }

    /**
     * Looks the name up as a static int field of the app's R.id class by reflection; an unknown
     * name throws NoSuchFieldException.
     */
    private View findUIElement(String idName) throws Exception {
        return getView().findViewById(AbstractMainActivity.appsR.getField(idName).getInt(null));
    }
    
    /**
     * Execution of the action begins from this method.
     */
    public void executeAction() {
        try {
            actionStartTime = System.nanoTime();
            // When this is false no stage runs, yet the finally block still logs a time.
            if(appInitialized){
                startExeSequence();
            }
        } catch (Exception ex) {
            AbstractMainActivity.mainActivity.processException(ex);
        }
        finally{
            // Async actions finish later and log their own time, so this log covers only
            // synchronous actions.
            if(!AsyncBackgroundAction.class.isAssignableFrom(this.getClass())) {
                long endTime = System.nanoTime();
                long timeElapsed = CommonUtils.delayInMs(actionStartTime, endTime);
                Log.i(TAG_ELAPSED, ":" + timeElapsed + " ms for " + this.getClass().getSimpleName());
            }
        }
    }

    /**
     * Common execution stages with exception control.
     * @throws Exception  
     */
    public void startExeSequence() throws Exception {
        // The stages run in this order on the calling thread; an exception at any stage skips the
        // rest, so no errors or messages are shown and completed stays false.
        preExecute();
        execute();
        postExecute();
        updateView();
        enableUIElements();
        if(errors.size() > 0)        
            AbstractMainActivity.showErrs(errors);
        if(messages.size() > 0)
            AbstractMainActivity.showMsgs(messages);
        completed = true;
    }
    
    /**
     * Preparation stage for execution.
     * Pre Processing interface.
     */
    public void preExecute(){}
    
    /**
     * Main body of the action.
     * @throws Exception 
     */
    public abstract void execute() throws Exception;

    /**
     * Post processing stage.
     * @throws Exception 
     */
    public void postExecute() throws Exception{}  
    

    /**
     * Writes the view model values back to the bound UI fields, unless the
     * UI is to be reset.
     */
    public void updateView() throws Exception {
        // With resetUI set, the bound fields keep whatever text they already have.
        if(isResetUI())
            return;
        Method method = null;
        String model = null;
        String prop = null;
        Object viewModel = null;
        try {
            for (String fullName : accessedUIFields.keySet()) {
                // compo[0] names the model and compo[1] names the property.
                String[] compo = MdlSerDes.breakFormattedName(fullName);
                model = compo[0];
                prop = compo[1];

                if (prop == null) {
                    throw new NoSuchElementException("Field: " + prop + " does not exist in " + model);
                }

                viewModel = models.get(model);

                Object returned = null;
                String textVal = null;
                Date dateVal = null;
                // When no model exists under the model part, the value is looked up by the full
                // sentence-case name, as a value held directly in models.
                if(viewModel == null) { //Tied direct with viewModel
                    Object value = models.get(MdlSerDes.toSentenceCase(fullName));
                    if(value == null){
                        
                    } else 
                        if (value instanceof BigDecimal) {
                        textVal = value.toString();

                    }else if (value instanceof Boolean) {
                        // Boolean values are shown as blank text
                    }else if (value instanceof Date) {
                        dateVal = (Date) value;
                    } else {
                        textVal = value.toString();
                    }
                }
                else {
                    // Reads the property through its JavaBeans getter. A String or Date result is
                    // kept as it is, and any other result is shown with toString, or as blank when
                    // null.
                    method = new PropertyDescriptor(prop, viewModel.getClass()).getReadMethod();
                    if (method.getReturnType().equals(String.class)) {
                        textVal = (String) method.invoke(viewModel);
                    } else if (method.getReturnType().equals(Date.class)) {
                        dateVal = (Date) method.invoke(viewModel);
                    } else {
                        returned = method.invoke(viewModel);
                        textVal = returned == null ? "" : returned.toString();
                    }
                }
                TextView tv = accessedUIFields.get(fullName);

                if (textVal != null) {
                    tv.setText(textVal);
                } else if (dateVal != null) {
                    // Dates use U.dateToISOString, the same format DateClickListner writes.
                    tv.setText(U.dateToISOString(dateVal));
                } else {
                    tv.setText("");
                }
            }            
            // Lists are refreshed only after enableComplexViewUpdates(true) and only on an
            // AbstractSearchUI fragment.
            if(updateComplexViews && searchUIModel != null){
                searchUIModel.notifyDataSetChanged();
            }
        } catch (IntrospectionException introspectionException) {         
            // A missing getter is reported as a binding error that names the property and the
            // model class; other introspection errors are rethrown as they are.
            if(introspectionException.getMessage().contains("Method not found:")){
                throw new InvalidPropertiesFormatException("Invalid binding of ui component " + prop + " to model " + viewModel.getClass().getSimpleName());
            }else
                throw introspectionException;
        }
    }

    /**
     * Initiates the common process required for all the {@link View}.
     * @throws IllegalArgumentException
     */
    public void init() throws IllegalArgumentException {
        txts = getFragmentx().getTxts();


        for (String fullName : txts.keySet()) {
            TextView view = txts.get(fullName);

            // The name is sentence-cased before it is split, and names without a property part are
            // not bound.
            String[] compo = MdlSerDes.breakFormattedName(MdlSerDes.toSentenceCase(fullName));

            if(compo.length > 1) {
                accessedUIFields.put(fullName, view);

                Object uiVal = view.getText();
                if (view instanceof EditText) {
                    EditText inputUI = (EditText) view;

                    // Only these exact input types match, a decimal number field or a plain number
                    // field; a null text becomes zero so the toString below has a value.
                    if (inputUI.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
                        if (uiVal == null) {
                            uiVal = BigDecimal.ZERO;
                        }
                    } else if (inputUI.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                        if (uiVal == null) {
                            uiVal = 0;
                        }
                    }
                }
                // Every value is stored as a string, so mapToObjs receives text for each field.
                uiNameValMap.put(MdlSerDes.toSentenceCase(fullName), uiVal.toString());
            }
        }

        models = MdlSerDes.mapToObjs(uiNameValMap);

        Fragmentx fragmentx = getFragmentx();
        // Only search screens supply a SearchUIModel; on other screens it stays null and complex
        // view updates do nothing.
        if(fragmentx instanceof AbstractSearchUI) {
            searchUIModel = ((AbstractSearchUI) fragmentx).searchUIModel;
        }
    }

    /**
     * Replaces the view model registered under the given class name.
     * 
     * @param className
     * @param updatedReference
     */
    public void updateViewModel(String className, Object updatedReference) {
        // Only replaces a model created by init; any other name throws, so no model can be added
        // after init.
        if(models.containsKey(className)){
            models.put(className, updatedReference);
        } else
            throw new NoSuchElementException(className + " is not found in this view");
    }

    /**
     * Takes effect only when enableUIElements runs after the stages.
     */
    public void enable(String uiElement) {
        enableMap.put(uiElement, true);
    }

    public void disable(String uiElement) {
        enableMap.put(uiElement, false);
    }

    public String getNextFocus() {
        return nextFocus;
    }

    /**
     * A view id name that enableUIElements focuses after the stages.
     */
    public void setNextFocus(String nextFocus) {
        this.nextFocus = nextFocus;
    }

    public String getNextAction() {
        return nextAction;
    }
    
    /**
     * Must be a fully qualified FBaseAction subclass name, because the async finish loads it with
     * Class.forName.
     */
    public void setNextAction(String fullActionName) {
        this.nextAction = fullActionName;
    }

    public boolean isResetUI() {
        return resetUI;
    }

    /**
     * When this is true, updateView writes nothing back to the fields.
     */
    public void setResetUI(boolean resetFields) {
        this.resetUI = resetFields;
    }
    
    public Fragmentx getFragmentx() {
        return fragmentx;
    }

    /**
     * Runs init at once, so the fragment's text fields must already exist when this is called.
     */
    public void setFragmentx(Fragmentx uiPanel) throws Exception{
        this.fragmentx = uiPanel;
        init();
    }

    public Object getViewModel(String modelName) {
        return models.get(modelName);
    }
    
    public void addMessage(String i18nId, String msg){
        messages.put(i18nId, msg);
    }
    
    public void addError(String i18nId, String error){
        errors.put(i18nId, error);
    }
    
    public View getView() {
        return fragmentx.getView();
    }
    
    public AbstractMainActivity getActivity() {
        return (AbstractMainActivity) fragmentx.getActivity();
    }
    
    public Context getContext() {
        return context;
    }
    
    /**
     * For heavy complex view total/partial view update it is recommended to
     * enable this flag 
     * @param updateComplexViews 
     */
    public void enableComplexViewUpdates(boolean updateComplexViews) {
        // Only has an effect in updateView and only when a SearchUIModel was found in init.
        this.updateComplexViews = updateComplexViews;
    }
    
}
