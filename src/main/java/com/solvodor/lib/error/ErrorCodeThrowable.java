/*
 * Wraps an integer error code in a Throwable. When no message is given, the message names the
 * matching static int constant from one of four SDK classes, found by reflection.
 */
package com.solvodor.lib.error;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVAPIs2;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * enhance Throwable with error code
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ErrorCodeThrowable extends Throwable {

	private int errorCode;

	public ErrorCodeThrowable(int code) {
		// Concatenating with an empty string leaves the parsed text unchanged, so the message is
		// either the constant description or the bare code.
		this(code, "" + parseErrorCode(code));
	}

	public ErrorCodeThrowable(int code, String msg) {
		super(msg);
		errorCode = code;
	}

	// The classes are tried in a fixed order and the first hit wins, so a code shared by two
	// classes reports the earlier class. A code that matches nothing, such as 7, yields the
	// message "7".
	private static String parseErrorCode(int code) {
		String errMsg = searchClass(IOTCAPIs.class, code);
		if (errMsg == null) {
			errMsg = searchClass(AVAPIs.class, code);
		}
		if (errMsg == null) {
			errMsg = searchClass(AVAPIs2.class, code);
		}
		if (errMsg == null) {
			errMsg = searchClass(RDTAPIs.class, code);
		}
		return errMsg == null ? ("" + code) : errMsg;
	}

	private static String searchClass(Class<?> apiClass, int code) {
		String errMsg = null;
		// Reflection returns declared fields in no fixed order, so if two constants share the
		// code, either name may be reported.
		for (Field field : apiClass.getDeclaredFields()) {
			field.setAccessible(true);
			Class clazz = field.getType();
			if (clazz == int.class) {
				if (Modifier.isStatic(field.getModifiers())) {
					try {
						if (field.getInt(null) == code) {
							String name = field.getName();
							errMsg = " " + apiClass.getSimpleName() + " : " + name + " (" + code + ")";
							break;
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return errMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
