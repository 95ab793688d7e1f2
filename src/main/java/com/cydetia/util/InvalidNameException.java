/*
 * Unchecked message-only exception; model population throws it for unknown fields.
 */
package com.cydetia.util;

public class InvalidNameException extends RuntimeException{
	public InvalidNameException(String msg){
		super(msg);
	}
}
