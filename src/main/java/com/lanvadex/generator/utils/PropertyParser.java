/*
 * Reads named parameters from a Properties set, expands each raw value through the context's
 * apply, and returns it as a string, int or float, falling back to the caller's default when it is
 * missing or unparsable. Every getter records its outcome in the shared succeeded flag, which
 * callers read through Suceeded right after the call. ParamEquals, GetIntParam and GetFloatParam
 * build on GetStringParam and check that flag. Missing names are sent to the environment's error
 * log only after SetErrorLog(true).
 */
package com.lanvadex.generator.utils;

import com.lanvadex.generator.api.Context;
import com.lanvadex.generator.app.FlashEnvironment;

import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class PropertyParser {
	Properties	params;
	FlashEnvironment env;
	Context context;
	String			classDataName;
	boolean			succeeded;
	boolean			logErrors;

	public PropertyParser (String className, FlashEnvironment theEnv, Context theContext, Properties theParams) {
		env = theEnv;
		context = theContext;
		params = theParams;
		// For className "Foo" this gives "FooData", used both as the log tag and as the
		// ResourceBundle base name.
		classDataName = className.concat("Data");
		logErrors = false;
	}

	public boolean Suceeded () {
		return succeeded;
	}

	public void SetErrorLog (boolean errors) {
		logErrors = errors;
	}
	
	public FlashEnvironment GetEnvironment () {
		return env;
	}

	public String GetStringParam (String option) {
		String	 	Result = null;	// parm value
		String			parmValue;		// raw value of the parm
		
		parmValue = params.getProperty(option, null);
		if (parmValue == null) {
			succeeded = false;
			LogError("InvalidParamName", option);
		} else {
			Result = context.apply(parmValue);
			succeeded = true;
		}
	              
		return Result;
	}
	
	public String GetStringParam (String option, String defaultValue) {
		String	 	Result;	// parm value
		String			parmValue;		// raw value of the parm
		
		Result = null;
		parmValue = params.getProperty(option, null);
		if (parmValue == null) {
			succeeded = false;
			LogError("InvalidParamName", option);
			Result = defaultValue;
		} else {
			Result = context.apply(parmValue);
			succeeded = true;
		}
	              
		return Result;
	}

	public boolean HasParam (String option) {
		String	 	parmValue;		// raw value of the parm
		
		parmValue = params.getProperty(option, null);
		// Unlike GetStringParam, this neither logs nor changes succeeded, and it treats an empty
		// value as absent.
		return (parmValue != null) && !parmValue.equals("");
	}
	
	public boolean ParamEquals (String option, String value) {
		String	 	parmValue;		// applied value of the parm
		
		parmValue = GetStringParam(option);
		if (!succeeded)
			return false;
		
		// value is a bundle key, not literal text; the looked-up string is compared to the applied
		// parameter without regard to case.
		return parmValue.equalsIgnoreCase(GetResourceString(value));
	}

	public int GetIntParam (String option, int defaultValue) {
		int	 		Result;	// parm value
		String		parmValue;		// applied value of the parm
		
		Result = defaultValue;

		parmValue = GetStringParam(option);
		if (!succeeded)
			return Result;
		
		try {
			// "12" yields 12, but "1.5" throws, so defaultValue is returned with succeeded false
			// and nothing is logged.
			Result = Integer.valueOf(parmValue).intValue();
		} catch (java.lang.NumberFormatException e) {
			succeeded = false;
		}
              
		return Result;
	}
	
	public boolean ParamEquals (String option, int value) {
		int			intParmValue;		// int val
		
		// The default 0 never matters, because a missing or unparsable parameter leaves succeeded
		// false and the method returns false, even when value is 0.
		intParmValue = GetIntParam(option, 0);
		if (!succeeded)
			return false;
		
		return intParmValue == value;
	}
	
	public float GetFloatParam (String option, float defaultValue) {
		float	 		Result;	// parm value
		String			parmValue;		// applied value of the parm
		
		Result = defaultValue;
		parmValue = GetStringParam(option);
		if (!succeeded)
			return Result;
		
		try {
			Result = Float.valueOf(parmValue).floatValue();
		} catch (java.lang.NumberFormatException e) {
			succeeded = false;
		}
	              
		return Result;
	}

	public void LogError (String key, String data) {
		if (logErrors)
			env.logError(classDataName, key, data);
	}

	public String GetResourceString(String key) {
		ResourceBundle ErrBundle = ResourceBundle.getBundle(classDataName, Locale.getDefault());
		return ErrBundle.getString(key);
	}
}
