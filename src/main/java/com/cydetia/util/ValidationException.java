package com.cydetia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this Exception to throw when some domain level(business)rules are not met. Anything that is otherwise<br> 
 * known as validation occurs in application domain and can not be easily be pin pointed by generic techenical means. Hence this exception to handle
 * such occasions<br>
 */
public class ValidationException extends Exception {
	private List<String> msgs;

	/**
	 * The single message is both the exception message and the only entry of getMsgs.
	 */
	public ValidationException(String msg) {
		super(msg);
		this.msgs=new ArrayList<String>();
		msgs.add(msg);
	}

	public ValidationException(List<String> msgs) {
		super("Rule failure. Chk msgs");
		// The list is kept as given, so later changes to it show in getMsgs.
		this.msgs = msgs;
	}

	/**
	 * List of rule failure msgs.
	 */
	public List<String> getMsgs() {
		return msgs;
	}
}
