/*
 * Builds a movie buffer from a template file. processTemplate checks the serial status, loads the
 * template into a Script and calls processScript. processScript parses each command line, looks up
 * its class by name and runs it with this object as the environment, then recurses into child
 * scripts. Commands report through the logError, logWarning and logMessage methods, which write
 * tab-indented lines into an in-memory buffer that getMessages returns, filtered by the logging
 * level. Per-run state (the current template, its directory, the embed string and the background
 * color) lives in fields, and the busy flag rejects a new processTemplate call while a template
 * run is in progress.
 */
package com.lanvadex.generator.app;

import com.lanvadex.generator.api.Buffer;
import com.lanvadex.generator.api.Color;
import com.lanvadex.generator.api.Context;
import com.lanvadex.generator.api.GeneratorApiException;
import com.lanvadex.generator.api.Matrix;
import com.lanvadex.generator.api.Rect;
import com.lanvadex.generator.api.Script;
import com.lanvadex.generator.api.Serial;
import com.lanvadex.generator.commands.SetEnvironment2Command;
import com.lanvadex.generator.commands.SetEnvironmentCommand;
import com.lanvadex.generator.platform.Mac;
import com.lanvadex.generator.utils.GenInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/*
 * FlashEnvironment keeps track of the template being processed
 * and collects the log output of the commands run on it
 */
public class FlashEnvironment extends Hashtable implements FlashCommandLog {
	
	/**
	 * Set only while processTemplate runs a non-.swf template and cleared after a successful
	 * write, so getTemplate returns null outside a run. processScript compares against it to
	 * decide whether a script shares the caller's context.
	 */
	private Script template;
	private File directory;
	private boolean previewMode;
	/**
	 * Threshold for the log methods: errors print above 0, warnings above 1 and messages above 2,
	 * so the default of 1 keeps errors only and 0 silences all logging.
	 */
	private int loggingLevel = 1;
	private String extFontLocation;
	private StringWriter strWriter;
	private PrintWriter logWriter;
	private Serial serial;
	/**
	 * Created lazily by findTemplateCommand and maps a command class name to its loaded Class;
	 * names that fail to load are never stored, so they are looked up and logged again each time.
	 */
	private Hashtable templateCommands;
	/**
	 * Guards processTemplate against re-entry, for example from a command that calls it during
	 * processing; it is reset on every return path of the template branch.
	 */
	private boolean busy;
	private Script defaultSymbolScript = null;
	private boolean defaultSymbolScriptLoaded = false;
	private byte[] expiredData = Expired.expiredData;
	private byte[] invalidData = Invalid.invalidData;
	private GenInfo genInfo = null;
	private String dataEncoding;
	private CacheManager cacheMgr;
	private FontCache fontCache = null;
	private MediaCache mediaCache = null;
	/**
	 * Static, so it is shared by all instances and holds the value from the most recently
	 * constructed environment that had a non-null serial.
	 */
	private static boolean limitedVersion = false;
	private String stringToEmbed = null;
    private Color bgColor = null;
	/**
	 * Depth of processScript recursion; processTemplate resets it to 0 before each run, and a
	 * depth of 50 stops further descent.
	 */
	private int nestingCount;
	
	public FlashEnvironment(int level,
				boolean preview,
				Serial serial,
				String extFontLoc,
				CacheManager cacheMgr) 
	{
		loggingLevel = level;
		extFontLocation = extFontLoc;
		previewMode = preview;
		this.serial = serial;
		this.cacheMgr = cacheMgr;
		strWriter = new StringWriter();
		logWriter = new PrintWriter(strWriter);
		// Needs cacheMgr assigned first, because createInternalCaches reads it to decide which
		// caches to build.
		createInternalCaches();
		busy = false;
		genInfo = null;
		if (serial != null)
			limitedVersion = serial.getLimited();
		dataEncoding = "System";	// default encoding is system specific
	}
	
	protected void finalize() throws Throwable
	{
		// Disposes any internal caches when the environment is collected; destroyInternalCaches
		// nulls each field, so a later call disposes nothing twice.
		destroyInternalCaches();
	}
    
    /**
     * Does nothing unless a cache manager exists and it asks for internal caches. Each internal
     * cache is built only when the manager has that cache but it is disabled, so the getters may
     * return null.
     */
    private void createInternalCaches()
    {
        // Create our own internal font cache and media cache when the cache manager's are disabled
        if (cacheMgr == null || !cacheMgr.useInternalCache())
            return;
            
        // If our cache manager's font cache is disabled, create our own
        if (cacheMgr.getFontCache() != null && cacheMgr.getFontCache().isCacheEnabled() == false)
        {
            // The internal cache size limit comes from the manager, so both kinds of cache are
            // sized in one place.
            long maxFontCacheSize = cacheMgr.getInternalFontCacheMaxSize();
            
            fontCache = new FontCache(maxFontCacheSize, 
                                  	  false,
                                  	  true,
                                  	  0L, 
                                  	  true,
                                  	  0,
                                  	  0,
                                  	  null);
        }
            
        // If our cache manager's media cache is disabled, create our own
        if (cacheMgr.getMediaCache() != null && cacheMgr.getMediaCache().isCacheEnabled() == false)
        {
            long maxMediaCacheSize = cacheMgr.getInternalMediaCacheMaxSize();
            
            mediaCache = new MediaCache(maxMediaCacheSize, 
                                  	  	false,
                                  	  	true,
                                  	  	0L, 
                                  	  	true,
                                  	  	0,
                                  	  	0,
                                  	  	null);
        }
    }
    
    private void destroyInternalCaches()
    {
        // Each cache is checked separately, because createInternalCaches may have built neither,
        // one or both.
        if (fontCache != null)
        {
            fontCache.dispose();
            fontCache = null;
        }
        
        if (mediaCache != null)
        {
            mediaCache.dispose();
            mediaCache = null;
        }
    }
    
    public FontCache getFontCache()
    {
        return fontCache;
    }
    
    public MediaCache getMediaCache()
    {
        return mediaCache;
    }
	
	public void setDefaultSymbolScript(Script script)
	{
		defaultSymbolScript = script;
	}
	
	public Script getDefaultSymbolScript()
	{
		return defaultSymbolScript;
	}
	
	/**
	 * Tries three locations in order: the path in the defaultSymbolFile property as given, then
	 * that name under installpath/bin, then DefaultSymbolFile.swt under installpath/bin. The
	 * result, or null if no regular file is found or loading fails, is both stored and returned.
	 */
	public Script loadDefaultSymbols()
	{
		File symbolFile = null;
		String symbolFileName = null;
		String tmpFileName = null;
		String pathSep;
		
		symbolFileName = System.getProperty("com.lanvadex.generator.defaultSymbolFile");

		if (symbolFileName != null)
			symbolFile = makeFile(symbolFileName);
		
		if (symbolFile == null)
		{
			String installPath = System.getProperty("com.lanvadex.generator.installpath");
			pathSep = System.getProperty("file.separator");
			if (installPath != null)
			{
				// The property name is retried under the install directory only when it was set,
				// so a relative name resolves against bin.
				if (symbolFileName != null)
				{
					tmpFileName = installPath + pathSep + "bin" + pathSep + symbolFileName;
					symbolFile = makeFile(tmpFileName);
				}
				if (symbolFile == null)
				{
					symbolFileName = "DefaultSymbolFile.swt";
					tmpFileName = installPath + pathSep + "bin" + pathSep + symbolFileName;
					symbolFile = makeFile(tmpFileName);
				}
			}
		}

		if (symbolFile == null || !symbolFile.exists() || !symbolFile.isFile())
		{
			defaultSymbolScript = null;
			return defaultSymbolScript;
		}
		else
		{
			defaultSymbolScript = new Script();
			try
			{
				// A load failure is swallowed and leaves the field null, so callers see the same
				// result as a missing file.
				defaultSymbolScript.setFile(symbolFile.getPath(), true);
			}
			catch (GeneratorApiException apie)
			{
				defaultSymbolScript = null;
			}
			return defaultSymbolScript;
		}
	}
	
	/**
	 * Returns the file only if it exists and is a regular file, otherwise null. When the platform
	 * Mac helper is present, the name is first converted with makeJavaPretty and, if that path is
	 * not a file, retried without its first character.
	 */
	private File makeFile(String name)
	{
		File file = null;
		File tmp = null;
		Mac mac = Mac.getMac();
		
		if (mac != null)
		{
			String prettyName = mac.makeJavaPretty(name);
			file = new File(prettyName);
			if (file == null || !file.exists() || !file.isFile())
				file = new File(prettyName.substring(1));
		}
		else
			file = new File(name);

		if (file == null)
			tmp = file;
		else if (file != null && file.exists() && file.isFile())
			tmp = file;
		else
			tmp = null;
		return tmp;
	}
	
	/**
	 * Resolves a command name to a Class through the shared cache and is synchronized so the lazy
	 * map creation and the put do not interleave. Any failure is logged through env with a
	 * localized prefix and yields null, which processScript treats as "skip this command".
	 */
	private synchronized Class findTemplateCommand(String name, FlashEnvironment env)
	{
		Class result = null; 
		if (templateCommands == null)
			templateCommands = new Hashtable();
		try {
			// maybe we've seen it before
			result = (Class)templateCommands.get(name);
			if (result == null)
			{
				result = Class.forName(name);
				templateCommands.put(name, result);
			}
		} catch (ClassNotFoundException notFound)	{
			ResourceBundle bundle = ResourceBundle.getBundle("com.lanvadex.generator.resources.ResourceData",Locale.getDefault());
			env.logError(bundle.getString("FlashCommand") + name + ": " + bundle.getString("TemplateNotFound"));
		} catch (ClassCastException cast)	{
			ResourceBundle bundle = ResourceBundle.getBundle("com.lanvadex.generator.resources.ResourceData",Locale.getDefault());
			env.logError(bundle.getString("FlashCommand") + name + ": " + bundle.getString("TemplateCast"));
		} catch (Exception e)	{
			ResourceBundle bundle = ResourceBundle.getBundle("com.lanvadex.generator.resources.ResourceData",Locale.getDefault());
			env.logError(bundle.getString("FlashCommand") + name + ": " + e.getMessage());
		}
		return result;
	}

	public boolean getPreviewMode() { return previewMode; }
	
	public void setDataEncoding(String enc) { dataEncoding = enc; }
	
	public String getDataEncoding() { return dataEncoding; }
	
	public Script getTemplate() { return template; }
	
	public File getDirectory()  { return directory; }
	
	public String getExternalFontLocation() { return extFontLocation; }
	
	public String getMessages() { return strWriter.toString(); }
	
	public PrintWriter getLogWriter()  { return logWriter; }
	
	public CacheManager getCacheManager() { return cacheMgr; }
	
	/**
	 * Runs every command line of script in order, then recurses into child scripts that are
	 * neither commands nor already processed, and finally applies the context to the script. The
	 * template itself uses the caller's context directly, while nested scripts get a fresh Context
	 * whose parent is the caller's, so their values layer over it and are released afterwards.
	 * Past 50 levels only an error is logged, but the script is still marked processed and the
	 * depth counter is restored.
	 */
	public void processScript(Script script, Context context) {
		nestingCount++;
		if (nestingCount < 50) {
			Context scriptContext = null;
			int a, count;
			if (script == template) {
				scriptContext = context;
			} else {
				scriptContext = new Context();
				scriptContext.setParent(context);
			}
			count = script.getCommandCount();
			// Local to this call, so each script, and each nested script, runs its first
			// SetEnvironment or SetEnvironment2 command and skips any later ones.
			boolean setEnvironmentSeen = false;
			for (a = 0; a < count; ++a) { 
				String commandLine = script.getCommandString(a);
				try {
					CommandProperties props = new CommandProperties();
					props.parseCommand(commandLine);
					Class commandClass = findTemplateCommand(props.getProperty("command"), this);
					GenericCommand command = null;
					if (commandClass != null) {
						// newInstance calls the no-argument constructor; a class that is not a
						// GenericCommand fails the cast with a ClassCastException, which the
						// RuntimeException handler below logs.
						command = (GenericCommand) commandClass.newInstance();
					}
					if (command != null)
					{
						// silly hack to ensure that environment only runs once
						if ( command instanceof SetEnvironmentCommand || command instanceof SetEnvironment2Command ) {
							if ( setEnvironmentSeen )
								continue;
							setEnvironmentSeen = true;
						}
                        
						command.doCommand(this, script, scriptContext, a, props);
					}
				} catch (IllegalAccessException ia) {
					// Each failure logs the command index and its raw line and moves on, so one
					// bad command does not stop the rest of the script.
					logError( getResString("CommandProcess") + a + ": "  + commandLine );
				} catch (InstantiationException ie) {
					logError( getResString("CommandProcess") + a + ": "  + commandLine );
				} catch (FlashCommandException ce) 	{
					logError( getResString("CommandProcess") + a + ": "  + commandLine );
				} catch (InvalidCommandException invalid) {
					logError( getResString("CommandProcess") + a + ": "  + commandLine );
				} catch (RuntimeException re) {
					// a class that is no command, or a command that fails unchecked
					logError( getResString("CommandProcess") + a + ": "  + commandLine );
				}
			}
			int scriptCount = script.getScriptCount();
			for (int b = 0; b < scriptCount; ++b) { 
				Script child = script.getScript(b);
				if (!child.getIsCommand() && !child.getIsProcessed()) {
					processScript(child, scriptContext);
				}
				// Every child is released after the loop visits it, including skipped ones.
				child.release();
			}
			script.applyContext(scriptContext);
			if (scriptContext != context)
				scriptContext.release();
		} else {
			logError(getResString("InfiniteLoop") );
		}
		script.setIsProcessed(true);
		nestingCount--;
	}
	
	/**
	 * Returns the bytes of the finished movie, or null on error, with details in the log. A path
	 * ending in .swf is read verbatim with no serial check. For other templates, the serial status
	 * selects the expiredData bytes (status 1), the invalidData bytes (status 2) or a full
	 * template run. A run adds the embed string and the background color after command processing
	 * and, for status 3, a logo, before writing the buffer.
	 */
	public Buffer processTemplate(File templateFile, Vector args) 
	{
		Buffer buffer = null;
		
		if (busy) 
		{
			logError( getResString("InvalidCall") );
			return null;
		}

		if ( templateFile.getAbsolutePath().endsWith(".swf") )	// ok, we're willing to load swf files
		{
			File inFile = templateFile;
			FileInputStream in = null;
			try 
			{
				in = new FileInputStream(inFile);
				buffer = new Buffer();
				// The array is sized by available(), and one read call fills it before the bytes
				// are copied into the buffer.
				byte[] data = new byte[in.available()];
				in.read(data);
				buffer.write(data);
			} catch (FileNotFoundException fnf) {
				logError(getResString("LoadTempError") + templateFile.getAbsolutePath());
				buffer = null;
			} catch (IOException e)	{
				logError("ummm... not good.");
				buffer = null;
			} catch (GeneratorApiException g) {
				logError("Error in writing buffer for " + templateFile.getAbsolutePath());
				buffer = null;
			}
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}

		} else {
			int serialStatus;
			// check serial number
			serialStatus = serial.flush(previewMode);
			// flush is still called in preview mode, but its result is overridden so that preview
			// always takes the normal processing branch.
			if (previewMode) 
				serialStatus = 0;
	
			if (serialStatus == 1)
			{
				logError(getResString("SerialExpired"));
				try
				{
					buffer = new Buffer();
					buffer.write(expiredData);
				}
				catch (GeneratorApiException g) {
					logError(getResString("MemWriteErr"));
					return null;
				}
			}
			else if (serialStatus == 2)
			{
				logError(getResString("SerialInvalid"));
				try
				{
					buffer = new Buffer();
					buffer.write(invalidData);
				}
				catch (GeneratorApiException g) {
					logError(getResString("MemWriteErr"));
					return null;
				}
			}
			else
			{
				// ok, take off and go processing templates now
				busy = true;

				Context context = new Context();
				// Each argument is expected to be a String[] of name then value; each pair is
				// seeded into the root context that the template commands see.
				Enumeration values = args.elements();
				while (values.hasMoreElements()) 
				{
					String[] pair = (String[])values.nextElement();
					context.setValue(pair[0], pair[1]);
				}

				if (templateFile.exists() && templateFile.isFile()) 
				{
					// Rebuilt from the absolute path so that getParent returns a directory even
					// for a bare relative file name.
					File templFile = new File(templateFile.getAbsolutePath());
					String dir = templFile.getParent();
					if (dir == null) // path error
					{
						logError(getResString("TempPathErr"));
						context.release();
						busy = false;
						return null;
					}

					directory = new File(dir);
					try
					{
						template = new Script();
						// The second argument is the negation of preview mode.
						template.setFile(templFile.getPath(), !previewMode);
						template.setSerial(serial);
					}
					catch (GeneratorApiException g) {
						logError(getResString("TempCreateErr"));
						context.release();
						busy = false;
						return null;
					}
					try
					{
						if (cacheMgr != null)						
							cacheMgr.loadExternalFonts(this, template);
					}
					catch (GeneratorApiException g) {
						// A font loading failure returns null without adding a log line here.
						context.release();
						busy = false;
						return null;
					}
					nestingCount = 0;
					processScript(template, context);
					
					// Embedding and the background color happen after all commands have run, so
					// they act on the final template.
					if ( stringToEmbed != null && stringToEmbed.length() > 0 ) {
						try {
							template.addTag(stringToEmbed, getDataEncoding());
						} catch (GeneratorApiException g) {
							logError( getResString("EmbedStringErr") );
						}
					}
                    
                    if (bgColor != null)
                        template.insertBackgroundColor(bgColor);
                        
					// stamp the logo onto the movie
					if (serialStatus == 3)	
					{
						try
						{
							// The logo is built as its own Script whose frames are extended to the
							// template's last frame, then placed once with the same matrix at
							// start and end.
							int bogoFrame = template.getLastFrame();
							Buffer buf = new Buffer();
							buf.write(Logo.logoData);
							Script bar = new Script();
							bar.setBuffer(buf);
							bar.insertFrames(0, bogoFrame);
							template.getWidth();
							template.getHeight();
							int botLogoW = bar.getWidth();
							int botLogoH = bar.getHeight();
							long seed = System.currentTimeMillis() / 100L;
							String strSeed = Long.toString(seed);
							// This is seed modulo 5 written with integer division. For example,
							// seed 1234567 gives 1234567 - 246913 * 5 = 2, which places the logo
							// at the bottom right.
							int select = (int)(seed - ((seed / 5L) * 5L));
							int xOff = 100, yOff = 100;
							int xPad = botLogoW / 2;
							int yPad = botLogoH / 2;
							Matrix mat = new Matrix();
	
							// Get the bounds of the SWF
							Rect swfBounds = template.getBounds();
							switch (select) {
								case 1: // upper right
									xOff = swfBounds.getXMax() - xPad;
									yOff = swfBounds.getYMin() + yPad;
									break;
								case 2: // bottom right
									xOff = swfBounds.getXMax() - xPad;
									yOff = swfBounds.getYMax() - yPad;
									break;
								case 3: // bottom left
									xOff = swfBounds.getXMin() + xPad;
									yOff = swfBounds.getYMax() - yPad;
									break;
								case 4: // center
									xOff = (swfBounds.getXMin() + swfBounds.getXMax()) >> 1;
									// The midpoint is moved by four half-widths, not one. For
									// bounds 0 to 11000 and a logo width of 2000, xPad is 1000,
									// the midpoint is 5500 and xOff becomes 1500.
									xOff = xOff - (4 * xPad);
									yOff = (swfBounds.getYMin() + swfBounds.getYMax()) >> 1;
									yOff = yOff - (4 * yPad);
									break;
								default: // upper left
									xOff = swfBounds.getXMin() + xPad;
									yOff = swfBounds.getYMin() + yPad;
									break;
							}
							float xScale = 1.0f, yScale = 1.0f;
							mat.setXOffset(xOff);
							mat.setYOffset(yOff);
							mat.setXScale(xScale);
							mat.setYScale(yScale);
							template.insertObject(	bar, 
													0, 
													0, 
													mat, 
													bogoFrame, 
													mat, 
													null, 
													strSeed );
							bar.release();
							mat.release();
							buf.release();
						}
						catch (GeneratorApiException ge) {
							logError(getResString("InsertMarkErr"));
							context.release();
							busy = false;
							return null;
						}
					}
					try
					{
						buffer = template.writeBuffer();
					}
					catch (GeneratorApiException g) {
						logError(getResString("MemWriteErr"));
						context.release();
						busy = false;
						return null;
					}

					// After a successful write, the template and directory fields are cleared so
					// that a later run starts from fresh state.
					template.release();
					template = null;
					directory = null;
					context.release();
				} 
				else 
				{
					logError(getResString("LoadTempError") + templateFile.getAbsolutePath());
					context.release();
					busy = false;
					return null;
				}
				busy = false;
			}
		}

		return buffer;
	}
	
	/**
	 * Created on first use and bound to this environment; later calls return the same instance.
	 */
	public GenInfo getGenInfo()	{
		if (genInfo == null)
		{
			genInfo = new GenInfo();
			genInfo.setEnvironment(this);
		}
		return genInfo;
	}
	
	public int logLevel() { return loggingLevel; }
	
	/**
	 * The localized text for key is looked up in the named bundle and followed by addition when it
	 * is not null. Only a level above 0 prints it, and the bundle is not loaded otherwise.
	 */
	public void logError(String bundleName, String key, String addition) {
		if (loggingLevel > 0) {
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName,Locale.getDefault());
			logWriter.println( "\t" + bundle.getString(key) + ((addition != null) ? addition : "") );
		}
	}

	public void logError(String message) {
		if (loggingLevel > 0) {
			logWriter.println( "\t" + message );
		}
	}

	public void logWarning(String bundleName, String key, String addition) {
		if (loggingLevel > 1) {
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName,Locale.getDefault());
			logWriter.println( "\t" + bundle.getString(key) + ((addition != null) ? addition : "") );
		}
	}
	
	public void logWarning(String message) {
		if (loggingLevel > 1) {
			logWriter.println( "\t" + message );
		}
	}
	
	public void logMessage(String bundleName, String key, String addition) {
		if (loggingLevel > 2) {
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName,Locale.getDefault());
			logWriter.println( "\t" + bundle.getString(key) + ((addition != null) ? addition : "") );
		}
	}
	
	public void logMessage(String message) {
		if (loggingLevel > 2) {
			logWriter.println( "\t" + message );
		}
	}
	
	/**
	 * Every call looks up the generator's main resource bundle for the default locale; a missing
	 * key throws MissingResourceException to the caller.
	 */
	public String getResString(String key) 
	{
		ResourceBundle bundle = ResourceBundle.getBundle("com.lanvadex.generator.resources.ResourceData",Locale.getDefault());
		return bundle.getString(key);
	}
	
	public static boolean isLimited() 
	{
		return limitedVersion;
	}
	
	/**
	 * The string is added as a tag to the template after processing, only when it is non-empty.
	 */
	public void setEmbeddedString(String str) 
	{
		stringToEmbed = str;
	}

    /**
     * A null or empty value clears the background color. A value that Color cannot parse is logged
     * and leaves the previous color in place.
     */
    public void setBackgroundColor(String value)
    {
    	if (value == null || value.length() == 0)
    	{
    		bgColor = null;
    		return;
    	}
    	
        try
        {
            Color color = new Color();
            color.setRGBValue(value);
            bgColor = color;
        }
        catch (GeneratorApiException g)
        {
            logError( getResString("BGColorErr") + value );
        }
    }
}
