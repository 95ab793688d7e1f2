package com.cydetia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Use to define and test rules<br>
 * Chk inline rule by rule by using tru, fals, nul and notNul.<br>
 * You may also do all checks at once(complex checks) by chaining first, next method and ultimately <br>
 * calling last which throws a ValidationException with all collected failure ids
 */
public class Chk{
	/**
	 * Checks that condition is true. Will throw ValidationException if condition is false
	 * @param failMsgId message id carried by the thrown ValidationException
	 */
	public static void tru(String failMsgId,boolean condition)throws ValidationException{
		// The condition is evaluated by the caller before the call, so any side effects or
		// exceptions from it happen even when the check passes.
		if(!condition){
			throw new ValidationException(failMsgId);
		}
	}
	
	/**
	 * Checks that object is not null. Will throw ValidationException if object is null
	 * @param failMsgId message id carried by the thrown ValidationException
	 */
	public static void notNul(String failMsgId,Object object)throws ValidationException{
		if(object==null){
			throw new ValidationException(failMsgId);
		}
	}
	
	
	/**
	 * Checks for nulls and throws provided runtimeexception
	 *  @param exception a runtime exception to throw
	 *  @param object at hand
	 */
	public static void notNul(RuntimeException exception,Object object){
		// The caller's exception instance is thrown as is, so its stack trace points to where it
		// was created, not to this check.
		if(object==null){
			throw exception;
		}
	}
	
	/**
	 * Checks that object is null. Will throw ValidationException if object is not null
	 * @param failMsgId message id carried by the thrown ValidationException
	 */
	public static void nul(String failMsgId,Object object)throws ValidationException{
		if(object!=null){
			throw new ValidationException(failMsgId);
		}
	}
	
	
	/**
	 * Checks that condition is false. Will throw ValidationException if condition is true
	 * @param failMsgId message id carried by the thrown ValidationException
	 */
	public static void fals(String failMsgId,boolean condition)throws ValidationException{
		if(condition){
			throw new ValidationException(failMsgId);
		}
	}
	
	/**
	 * Only first sets this list. A Chk built with the constructor has a null list, so next and
	 * last must be reached through first.
	 */
	private List<String> errs;
	
	/**
	 * Chainable complex rules evaluator. To evaluate multiple conditions use this method as start point.
	 * Will add failMsgId to the error list if rule is false
	 * @param failMsgId message id collected when the rule fails
	 */
	public static Chk first(String failMsgId,boolean condition){
		Chk chk=new Chk();
		chk.errs=new ArrayList<String>(5);
		if(!condition){
			chk.errs.add(failMsgId);
		}
		return chk;
	}
	
	/**
	 * Chainable complex rules evaluator. To evaluate multiple conditions use this method as repeating area.
	 * Will add failMsgId to the error list if rule is false
	 * @param failMsgId message id collected when the rule fails
	 */
	public Chk next(String failMsgId,boolean condition){
		if(!condition){
			errs.add(failMsgId);
		}
		return this;
	}
	
	/**
	 * Chainable complex rules evaluator. To evaluate multiple conditions use this method as end point.
	 * Will add failMsgId to the error list if rule is false.
	 * After that the error list will be thrown through ValidationException, if it is not empty
	 * @param failMsgId message id collected when the rule fails
	 */
	public void last(String failMsgId,boolean condition)throws ValidationException{
		if(!condition){
			errs.add(failMsgId);
		}
				
		// Failures from first, next and last are reported together, in call order. Nothing is
		// thrown before last, so a chain that never calls last reports nothing.
		if(errs.size()>0){
			// The collected list itself is handed over, so getMsgs returns this same list.
			throw new ValidationException(errs);
		}
	}
}
