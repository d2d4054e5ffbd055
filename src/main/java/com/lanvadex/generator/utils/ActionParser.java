/*
 * Turns a whitespace-separated command script, read from a file or a string, into an array of
 * Action objects. Each entry point sets one tokenizer field and makes sure an action vector
 * exists. ParseActions then pulls tokens through GetNextToken, which reads from the
 * StreamTokenizer if one is set and otherwise from the StringTokenizer. Each command word,
 * compared case-insensitively, appends an operation to the current Action, while newAction starts
 * another and argument-taking commands read their arguments with further GetNextToken calls. When
 * parsing ends, the entry point copies the vector into an array and clears the per-parse fields,
 * so parse state lives only in instance fields.
 */
package com.lanvadex.generator.utils;

import com.lanvadex.generator.api.Action;
import com.lanvadex.generator.api.Button;
import com.lanvadex.generator.api.Color;
import com.lanvadex.generator.api.Context;
import com.lanvadex.generator.api.FillStyle;
import com.lanvadex.generator.api.GeneratorApiException;
import com.lanvadex.generator.api.LineStyle;
import com.lanvadex.generator.api.Matrix;
import com.lanvadex.generator.api.Rect;
import com.lanvadex.generator.api.Shape;
import com.lanvadex.generator.app.FlashEnvironment;
import com.lanvadex.generator.app.GenVector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses actions from a data file or a string and builds Action objects.
 */
public class ActionParser {
    GenVector mGenVector;
    Context mContext;
    Properties           mParams;
    /**
     * GetNextToken tries tokenizer before strTokenizer, so an entry point sets only one of them
     * before calling ParseActions.
     */
    StreamTokenizer      tokenizer = null;
    StringTokenizer      strTokenizer = null;
    /**
     * Collects the Actions of the parse in progress; it is set to null once a result array is
     * built, and each entry point recreates it when it is null.
     */
    Vector               actionVector = null;
    FlashEnvironment     mEnv = null;
    boolean              mVerbose = true;
    /**
     * Type of the most recent token from GetNextToken, using StreamTokenizer's TT_ constants even
     * for string input; ParseActions stops when it becomes TT_EOF.
     */
    int                  tokenType = 0;
    	
	/**
	 * Constructor.  We initialize our action vector.
	 */
	public ActionParser(FlashEnvironment env, boolean verbose) {
	    actionVector = new Vector(5,5);
	    mEnv = env;
	    mVerbose = verbose;
	}
	
	/**
	 * Parses actions from a string.
	 */
	 public Action[] ParseActionsFromString(String actions) {
 	    // Returns null only if no Action was collected; ParseActions adds a first Action before
 	    // reading any token, so even an empty string normally yields a one-element array.
 	    Action[] result = null;
   		
   		if (actionVector == null) {
   			actionVector = new Vector(5,5);
   		}
   		// The default StringTokenizer delimiters (space, tab, newline, carriage return, form feed)
   		// split the commands; GetNextToken joins tokens only for an open quote.
   		strTokenizer = new StringTokenizer(actions);
   		ParseActions();
   		
		// Copies the vector into the array in insertion order, so the implicit first Action sits
		// at index 0 and each later one follows in the order of its newAction.
		int size = actionVector.size();
	    if (size > 0) {
    		Action [] act = new Action[size];

    		int i = 0;
			for (Enumeration e = actionVector.elements(); e.hasMoreElements();) {
		  		act[i++] = (Action) e.nextElement();
		    }
	
  		    result = act;
    	}
    	actionVector = null;
    	strTokenizer = null;
    	
    	return result;
	}
	
	/**
	 * Parses actions from a file.
	 */
	public Action[] ParseActionsFromFile(String actionFile) {
	 	FileInputStream 	fileIO;
	    BufferedReader 		in;
	    Action[]            result = null;
	 	
   		if (actionVector == null) {
   			actionVector = new Vector(5,5);
   		}
   		try {
   	   	    // A missing file is logged and answered with null, unlike an empty file, which still
   	   	    // yields the initial Action.
   	   	    fileIO = new FileInputStream(actionFile);
   			in = new BufferedReader(new InputStreamReader(fileIO));
   			tokenizer = new StreamTokenizer(in);
   			tokenizer.ordinaryChar('.');
   			tokenizer.ordinaryChar('/');
   			// '/' and ':' belong to words, so an unquoted address comes back as one token.
   			tokenizer.wordChars('/', '/');
   			tokenizer.wordChars(':', ':');
   			// Digits, '.' and '-' start numeric tokens, which GetNextToken turns back into text.
   			tokenizer.parseNumbers();
   			ParseActions();
   			in.close();
        } catch (FileNotFoundException e) {
   			LogMessage("Failed to open data source: " + e);
            return null;
   		}catch (IOException e) {
	        LogMessage("Error getting token: " + e);
   			return null;
	    }
	    // Nulling the stream tokenizer stops a later string parse on this instance from reading
	    // it, because GetNextToken checks it first.
	    tokenizer = null;
	    
		int size = actionVector.size();
	    if (size > 0) {
    		Action [] act = new Action[size];

    		int i = 0;
			for (Enumeration e = actionVector.elements(); e.hasMoreElements();) {
		  		act[i++] = (Action) e.nextElement();
		    }
	
  		    result = act;
    	}
    	actionVector = null;
    	
    	return result;
	}
	
	/**
	 * 
	 * @return the tokenType.
	 */
	private int GetTokenType() {
	    return tokenType;
	}
	
	/**
	 * Gets the next token from buffer.
	 * @return the next token.
	 */
	private String GetNextToken() {
	  // Returns null at end of input and, on the stream path, after a read error; callers detect
	  // the end through GetTokenType rather than through the null.
	  String str = null;
	  
	  // the Streamtokenizer method
	  if (tokenizer != null) {
	      
	      	try {
 				tokenizer.nextToken();
 				// The type is recorded before the branch so that ParseActions can test for TT_EOF
 				// through GetTokenType after each read.
 				tokenType = tokenizer.ttype;
 				
 				if (tokenizer.ttype == tokenizer.TT_WORD) {
    				str = tokenizer.sval;
			    }else if( tokenizer.ttype == '"' || tokenizer.ttype == '\''){
			    	str = tokenizer.sval;
		 		} else if (tokenizer.ttype == tokenizer.TT_NUMBER) {
				 	// Whole numbers are returned without a fraction: 3.0 becomes "3" while 2.5
				 	// stays "2.5", so GotoFrame arguments survive Integer.parseInt.
				 	if ((int)tokenizer.nval == tokenizer.nval) {
				  		str = Integer.toString((int)tokenizer.nval);
				 	} else {
			  			str = Double.toString(tokenizer.nval);
		    		}
		 		} else if (tokenizer.ttype == tokenizer.TT_EOF) {
		  			LogMessage("EOF");
		 		} else {
    		  		// Any other single character is returned as a one-character string, so
    		  		// ParseActions treats it as an unknown command.
    		  		str = String.valueOf((char) tokenizer.ttype);
    		  		LogMessage("Unknown tokenizer type: " + tokenizer.ttype);
    			}
			} catch (IOException E) {
    			LogMessage("error getting token: " + E);
    		} 
	  } else if (strTokenizer != null) {
	      	try {
    	  		str = strTokenizer.nextToken();
    	  		// String input carries no type information, so every token found counts as a word.
    	  		tokenType = StreamTokenizer.TT_WORD;
    	  		// Example: for push "hello world" stop, the first token is "hello with an open
    	  		// quote. nextToken with the quote delimiter adds " world", and the whitespace call
    	  		// adds the closing quote, giving "hello world" with its quotes. That last call
    	  		// also restores the whitespace delimiters, because StringTokenizer keeps the last
    	  		// delimiter set for later calls. A lone quote of length 1 counts as open.
    	  		if (str.startsWith("\"") && (str.length() == 1 || !str.endsWith("\""))) {
    	  			// A quoted argument runs to its closing quote, spaces and all.
    	  			str = str + strTokenizer.nextToken("\"") + strTokenizer.nextToken(" \t\n\r\f");
    	  		}
    	  		if (str != null) {
    	  			// Strips one leading and one trailing quote, so "hello world" reaches the
    	  			// caller as hello world, while a plain word passes through unchanged.
    	  			if (str.startsWith("\"")) {
    	  				str = str.substring(1);
    	  			}
    	  			if (str.endsWith("\"")) {
    	  				str = str.substring(0, (str.length()-1));
    	  			}
    	  		}
		  	}catch (NoSuchElementException E) {
		  		// Running out of tokens, including inside an unterminated quote, is reported as
		  		// TT_EOF so that the ParseActions loop ends.
		  		tokenType = StreamTokenizer.TT_EOF;
  		  		LogMessage("EOF");
		    }
	  }
	  
	  return str;
	}

	/**
	 * Parses actions after a tokenizer has been set up.
	 */
	private void ParseActions() {
	    // Reads one command word per loop pass, lets its branch consume any arguments, then reads
	    // the next word; every command goes into the Action most recently added to actionVector.
	    Action				action;
 	    String              token, token2;
 	    int                 sendType;
    	
   		try {
 	  		// Create our first action
   			action = new Action();
    		actionVector.addElement(action);
			action.setTransitionState(4);
			token = GetNextToken();

			while (GetTokenType() != StreamTokenizer.TT_EOF) {
   				// Every comparison ignores case, so newaction and NEWACTION match as well; the
   				// first matching branch wins, so the order of the tests decides which branch a
   				// word reaches.
   				if (token.equalsIgnoreCase("newAction")) {
   					action = new Action();
   					actionVector.addElement(action);
					action.setTransitionState(4);
		   			LogMessage("New Action");
				} else if (token.equalsIgnoreCase("transition")) {
		   			token = GetNextToken();
		   			LogMessage("Transition: " + token);
					action.setTransitionState(DecodeTransition(token));
				}  else if (token.equalsIgnoreCase("push")) {
		   			token = GetNextToken();
		   			// A push at the end of input gets a null token and is only logged, not added.
		   			if (token != null) {
		   			    LogMessage("Push: " + token);
		   			    action.addPush(token);
		   			} else {
		   			    LogMessage("Push argument error");
		   			}
				} else if (token.equalsIgnoreCase("GotoFrame")) {
		   			token = GetNextToken();
		   			LogMessage("GotoFrame" + " " + token);
		   			// A missing or non-integer argument throws NumberFormatException, which ends
		   			// the whole parse in the catch below; the Actions already in the vector are
		   			// kept.
		   			action.addGotoFrame(Integer.parseInt(token));
				} else if (token.equalsIgnoreCase("GetURL")) {
		   			token = GetNextToken();
		   			// GetURL takes two arguments in order; each one is a separate token, so a
		   			// value containing spaces must be quoted.
		   			token2 = GetNextToken();
		   			LogMessage("GetURL" + ": " + token + ", " + token2);
		   			action.addGetURL(token, token2);
				} else if (token.equalsIgnoreCase("NextFrame")) {
		   			LogMessage("NextFrame");
		   			action.addNextFrame();
				} else if (token.equalsIgnoreCase("PrevFrame")) {
		   			LogMessage("PrevFrame");
		   			action.addPrevFrame();
				} else if (token.equalsIgnoreCase("Play")) {
		   			LogMessage("Play");
		   			action.addPlay();
				} else if (token.equalsIgnoreCase("Stop")) {
		   			LogMessage("Stop");
		   			action.addStop();
				} else if (token.equalsIgnoreCase("ToggleQuality")) {
		   			LogMessage("ToggleQuality");
		   			action.addToggleQuality();
				} else if (token.equalsIgnoreCase("StopSounds")) {
		   			LogMessage("StopSounds");
		   			action.addStopSounds();
				} else if (token.equalsIgnoreCase("WaitForFrame")) {
		   			token = GetNextToken();
		   			LogMessage("WaitForFrame" + " " + token);
		   			action.addWaitForFrame(Integer.parseInt(token));
				} else if (token.equalsIgnoreCase("TellTarget")) {
		   			token = GetNextToken();
		   			LogMessage("TellTarget" + " " + token);
		   			action.addTellTarget(token);
				} else if (token.equalsIgnoreCase("GotoLabel")) {
		   			token = GetNextToken();
		   			LogMessage("GotoLabel" + " " + token);
		   			action.addGotoLabel(token);
 				} else if (token.equalsIgnoreCase("Add")) {
		   			LogMessage("Add");
		   			action.addAdd();
				} else if (token.equalsIgnoreCase("Subtract")) {
		   			LogMessage("Subtract");
		   			action.addSubtract();
				} else if (token.equalsIgnoreCase("Multiply")) {
		   			LogMessage("Multiply");
		   			action.addMultiply();
				} else if (token.equalsIgnoreCase("Divide")) {
		   			LogMessage("Divide");
		   			action.addDivide();
				} else if (token.equalsIgnoreCase("Eq") ||
						   token.equalsIgnoreCase("Equals")) {
		   			LogMessage("Eq");
		   			action.addEq();
				} else if (token.equalsIgnoreCase("Less")) {
		   			LogMessage("Less");
		   			action.addLess();
				} else if (token.equalsIgnoreCase("And")) {
		   			LogMessage("And");
		   			action.addAnd();
				} else if (token.equalsIgnoreCase("Or")) {
		   			LogMessage("Or");
		   			action.addOr();
				} else if (token.equalsIgnoreCase("Not")) {
		   			LogMessage("Not");
		   			action.addNot();
				} else if (token.equalsIgnoreCase("StrEq") ||
						   token.equalsIgnoreCase("StrEquals") ||
						   token.equalsIgnoreCase("StringEq") ||
						   token.equalsIgnoreCase("StringEquals")) {
		   			LogMessage("StringEq");
		   			action.addStringEq();
				} else if (token.equalsIgnoreCase("StrLen") ||
						   token.equalsIgnoreCase("StrLength") ||
						   token.equalsIgnoreCase("StringLen") ||
						   token.equalsIgnoreCase("StringLength")) {
		   			LogMessage("StringLength");
		   			action.addStringLength();
				} else if (token.equalsIgnoreCase("StrAdd") ||
						   token.equalsIgnoreCase("StringAdd")) {
		   			LogMessage("StringAdd");
		   			action.addStringAdd();
				} else if (token.equalsIgnoreCase("StrExtract") ||
						   token.equalsIgnoreCase("StringExtract")) {
		   			LogMessage("StringExtract");
		   			action.addStringExtract();
				} else if (token.equalsIgnoreCase("Push")) {
	      			token = GetNextToken();
		   			LogMessage("Push " + token);
					action.addPush(token);
				} else if (token.equalsIgnoreCase("Pop")) {
		   			LogMessage("Pop");
					action.addPop();
				} else if (token.equalsIgnoreCase("ToInteger")) {
		   			LogMessage("ToInteger");
					action.addToInteger();
				} else if (token.equalsIgnoreCase("Jump")) {
		   			LogMessage("Jump");
					action.addJump();
				} else if (token.equalsIgnoreCase("EndJump")) {
		   			LogMessage("EndJump");
					action.addEndJump();
				} else if (token.equalsIgnoreCase("If")) {
		   			LogMessage("If");
					action.addIf();
				} else if (token.equalsIgnoreCase("EndIf")) {
		   			LogMessage("EndIf");
					action.addEndIf();
				} else if (token.equalsIgnoreCase("Call")) {
		   			LogMessage("Call");
					action.addCall();
				} else if (token.equalsIgnoreCase("GetVariable")) {
		   			LogMessage("GetVariable");
					action.addGetVariable();
				} else if (token.equalsIgnoreCase("SetVariable")) {
		   			LogMessage("SetVariable");
					action.addSetVariable();
				} else if (token.equalsIgnoreCase("GetURL2")) {
		   			token = GetNextToken();
	  	   			// Example: GetURL2 POST adds 130, GET adds 129, MOVIE or LOADMOVIE adds 0, and
	  	   			// NOSEND or any unknown word adds 128, with the unknown case also logged.
	  	   			sendType = 0;
		   			LogMessage("GetURL2: " + token);
		   			if (token.equalsIgnoreCase("GET")) {
		   			    sendType = 129;
		   			} else if (token.equalsIgnoreCase("POST")) {
		   			    sendType = 130;
		   			} else if (token.equalsIgnoreCase("MOVIE") ||
		   			           token.equalsIgnoreCase("LOADMOVIE")) {
		   			    sendType = 0;
	  	   			} else {
	  	   			    if (!token.equalsIgnoreCase("NOSEND")) {
		   			        LogMessage("Unrecognized send type.  Using NOSEND");
	  	   			    }
	  	   			    sendType = 128;
		   			}
		   			action.addGetURL2(sendType);
				} else if (token.equalsIgnoreCase("GotoFrame2")) {
		   			LogMessage("GotoFrame2");
					action.addGotoFrame2();
				} else if (token.equalsIgnoreCase("PushProperty") ||
						   token.equalsIgnoreCase("PushProp")) {
					// GetPropertyToken maps the property word to a number; an unknown word becomes
					// 1, the same as xposition.
					token = GetNextToken();
		   			action.addPushProperty(GetPropertyToken(token));
				} else if (token.equalsIgnoreCase("SetTarget2")) {
		   			LogMessage("SetTarget2");
				  	action.addSetTarget2();
				} else if (token.equalsIgnoreCase("GetProperty")) {
		   			LogMessage("GetProperty");
					action.addGetProperty();
				} else if (token.equalsIgnoreCase("SetProperty")) {
		   			LogMessage("SetProperty");
					action.addSetProperty();
				} else if (token.equalsIgnoreCase("CloneSprite")) {
		   			LogMessage("CloneSprite");
					action.addCloneSprite();
				} else if (token.equalsIgnoreCase("RemoveSprite")) {
		   			LogMessage("RemoveSprite");
					action.addRemoveSprite();
				} else if (token.equalsIgnoreCase("Trace")) {
		   			LogMessage("Trace");
					action.addTrace();
				} else if (token.equalsIgnoreCase("StartDrag")) {
		   			LogMessage("StartDrag");
					action.addStartDrag();
				} else if (token.equalsIgnoreCase("EndDrag")) {
		   			LogMessage("EndDrag");
					action.addEndDrag();
				} else if (token.equalsIgnoreCase("StringLess")) {
		   			LogMessage("StringLess");
					action.addStringLess();
				} else if (token.equalsIgnoreCase("WaitForFrame2")) {
		   			LogMessage("WaitForFrame2");
					action.addWaitForFrame2();
				
				} else if (token.equalsIgnoreCase("RandomNumber")) {
		   			LogMessage("RandomNumber");
					action.addRandomNumber();
				} else if (token.equalsIgnoreCase("MBStringLength")) {
		   			LogMessage("MBStringLength");
					action.addMBStringLength();
				} else if (token.equalsIgnoreCase("CharToAscii")) {
		   			LogMessage("CharToAscii");
					action.addCharToAscii();
				} else if (token.equalsIgnoreCase("AsciiToChar")) {
		   			LogMessage("AsciiToChar");
					action.addAsciiToChar();
				} else if (token.equalsIgnoreCase("GetTime")) {
		   			LogMessage("GetTime ");
					action.addGetTime();
				} else if (token.equalsIgnoreCase("MBStringExtract")) {
		   			LogMessage("MBStringExtract");
					action.addMBStringExtract();
				} else if (token.equalsIgnoreCase("MBCharToAscii")) {
		   			LogMessage("MBCharToAscii");
					action.addMBCharToAscii();
				} else if (token.equalsIgnoreCase("MBAsciiToChar")) {
		   			LogMessage("MBAsciiToChar");
					action.addMBAsciiToChar();
				} else {
		   			// An unknown word stops parsing at once; the Actions built so far stay in
		   			// actionVector, and the entry point still returns them.
		   			LogMessage("Unknown command: " + token);
		  			return;
   				}

				// next token
   				token = GetNextToken();
			}
		} catch (GeneratorApiException E) {
		    LogMessage("api exception: " + E);
		} catch (NumberFormatException E) {
    		LogMessage("Number format exception: " + E);
		}
	}

	/**
	 * Decode property token
	 */
	 private int GetPropertyToken(String token) {
	    // Maps a property name or its short alias to the codes 1 to 8 in the order tested; for
	    // example, rot gives 7. Unknown names are logged and fall back to 1.
	    int propertyToken = 1;
	    
	    if (token.equalsIgnoreCase("xposition") ||
	        token.equalsIgnoreCase("xpos")) {
	        return 1;
	    } else if (token.equalsIgnoreCase("yposition") ||
	               token.equalsIgnoreCase("ypos")) {
	        return 2;
	    } else if (token.equalsIgnoreCase("xscale")) {
	        return 3;
	    } else if (token.equalsIgnoreCase("yscale")) {
	        return 4;
	    } else if (token.equalsIgnoreCase("alpha")) {
	        return 5;
	    } else if (token.equalsIgnoreCase("visibility") ||
	               token.equalsIgnoreCase("vis")) {
	        return 6;
	    } else if (token.equalsIgnoreCase("rotation") ||
	               token.equalsIgnoreCase("rot")) {
	        return 7;
	    } else if (token.equalsIgnoreCase("name")) {
	        return 8;
	    } else {
	        LogMessage("Invalid property: " + token);
	    }
	    
	    return propertyToken;
	 }

	/**
	 * Decode the transition state.
	 */
	 private int DecodeTransition(String token) {
	    // Maps Enter, Down, Up and Exit to 1, 4, 64 and 272; any other word is logged and gives 4,
	    // the same as Down.
	    int transitionToken = 4;
	    
	    if (token.equalsIgnoreCase("Enter")) {
	        return 1;
	    } else if (token.equalsIgnoreCase("Down")) {
	        return 4;
	    } else if (token.equalsIgnoreCase("Up")) {
	        return 64;
	    }  else if (token.equalsIgnoreCase("Exit")) {
	        return 272;
	    } else {
	        LogMessage("InvalidTransition: " + token);
	    }
	    
	    return transitionToken;
	 }

	/**
	 * Build a button shape.
	 */
	 private Button BuildButton(Rect bounds) {
		Button				b = null;
	    Shape               up, down, enter, exit;
	    Matrix              m;
	  
	  	try {
	  		m = new Matrix();
	  		b = new Button(true);
			up = BuildShape(bounds, "red");
			down = BuildShape(bounds, "green");
			enter = BuildShape(bounds, "yellow");
			exit = BuildShape(bounds, "black");
			
			b.addShape(up, m, 1, 1);
			b.addShape(down, m, 2, 1);
			b.addShape(enter, m, 4, 1);
			b.addShape(exit, m, 8, 1);
	 	} catch (GeneratorApiException e) {
	      LogError("API Exception: " + e);
	 	}

		return b;
	 }
	
	/**
	 * Build a shape.
	 */
	 private Shape BuildShape(Rect bounds, String color) {
	    int                 x, y, xMax, yMax;
	    Shape               shape = null;
	    Color               c;
	    FillStyle           fStyle, fStyle2;
	    LineStyle           lStyle;

		try {
 	    	x = bounds.getXMin();
 	    	y = bounds.getYMin();
 	    	xMax = bounds.getXMax();
 	    	yMax = bounds.getYMax();
 	    	
		    shape = new Shape();
		    c = new Color();
		    c.setRGBValue(color);
		    fStyle = new FillStyle();
		    fStyle2 = new FillStyle();
		    fStyle.setColor(c);
			shape.setFillStyle(fStyle, fStyle2);
			lStyle = new LineStyle();
			c = new Color();
			c.setRGBValue("black");
			lStyle.setColor(c);
  
			shape.setLineStyle(lStyle);
			shape.moveTo(x, y);
			shape.lineTo(x, yMax);
			shape.lineTo(xMax, yMax);
			shape.lineTo(xMax, y);
			shape.lineTo(x, y);
	 	} catch (GeneratorApiException e) {
	      LogError("API Exception: " + e);
	 	}

		return shape;
	 }

	/**
	 * Log message when verbose, to the environment or the console.
	 * @param msg the message to log
	 */ 
	private void LogMessage(String msg) {
	    // With verbose off, all progress and warning messages are silent; only LogError still
	    // writes.
	    if (mVerbose) {
	        if (mEnv != null) {
		  		mEnv.logMessage(msg);
		  	} else {
		  		System.out.println("ActionParser Error: " + msg);
		  	}
		}
	}

	/**
	 * Log error to the environment or the console.
	 * @param err the error to log
	 */
	private void LogError(String err) {
        // Writes whatever the verbose setting is: to the environment log if an environment was
        // given, otherwise to standard output.
        if (mEnv != null) {
			mEnv.logMessage(err);
		} else {
			System.out.println("ActionParser Error: " + err);
		}
	}
}
