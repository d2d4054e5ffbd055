/*
 * Supplies the default English text for the generator's command line, servlet, template
 * processing, SQL, image writers and statistics output, as a ListResourceBundle. Each private
 * constant holds one message, and the static ResourceTable pairs a lookup key with each constant.
 * ResourceBundle calls getContents to build its key-to-value map, so callers fetch text by key,
 * for example getString("NothingToDo"), rather than through the constants. Many messages end in a
 * colon and a space so the caller can append the offending flag, file name or value, while others
 * are complete sentences. Asking for a key that is not in the table makes ResourceBundle lookups
 * throw MissingResourceException.
 */
package com.lanvadex.generator.resources;

import java.util.ListResourceBundle;

/**
 * Declared final, so no subclass can replace getContents. Because the class name carries no locale
 * suffix, it is the base bundle that ResourceBundle falls back to for its family name.
 */
public final class ResourceData extends ListResourceBundle
{
	/**
	 * Returns the shared static array itself, not a copy. ListResourceBundle expects every row to
	 * be a two-element pair of a String key and its value, and each pair below follows that form.
	 */
	public Object[][] getContents()
	{
		// ResourceTable is declared further down, but as a static field it is initialized when the
		// class loads, so it is already filled before any instance can reach this line.
		return ResourceTable;
	}
	// start static definitions
	private static final String strVersion = "2.2.0g1";
	/**
	 * There are two edition labels under separate keys, Build and DevBuild. Nothing in this class
	 * chooses between them, so the caller decides which one to show.
	 */
	private static final String strBuild = "Enterprise Edition";
	private static final String strDevBuild = "Developer Edition";
	private static final String strBuildDate = "February 9, 2001";	
	private static final String strCopyright = "Copyright (C) Macromedia, Inc. 1995-2001. All rights reserved.";
	private static final String strTitle = "Macromedia Generator Version";
	/**
	 * This is the short one-line hint stored under Usage. It points the user to the -help flag,
	 * whose full text is the VerboseUsage entry below.
	 */
	private static final String strUsage = "usage information: generate -help";
	/**
	 * The concatenated literals form one compile-time constant that uses \n line breaks. Each flag
	 * sits in a field after four spaces of indent and is padded so its description starts at the
	 * same column. For example, "-pngBitDepth <8|24|32>" is 22 characters, and two spaces bring it
	 * to that column. Long descriptions continue on lines indented to the same column.
	 */
	private static final String strVerboseUsage = "\nUsage: generate [options] <filename.swt>\n\n"
		+ "Options:\n"
		+ "    -help                   displays usage text\n"
		+ "    -swf <filename.swf>     output a Flash movie\n"
		+ "    -gif <filename.gif>     output a GIF movie\n"
		+ "    -png <filename.png>     output a PNG image\n"
		+ "    -qtm <filename.mov>     output a Quicktime 4.0 movie\n"
		+ "    -jpg <filename.jpg>     output a JPEG image\n"
		+ "    -txt <filename.txt>     output text within the movie\n"
		+ "    -smap <filename.map>    output a server-side image map\n"
		+ "    -cmap <filename.map>    output a client-side image map\n"
		+ "    -cmapname <name>        set client-side image map tag name\n"
		+ "    -xwin32 <filename.exe>  output a Win32 projector\n"
		+ "    -xmacppc <filename.hqx> output a Mac PPC projector\n"
		+ "    -debug <1|2|3>          specifies the debug log level\n"
		+ "    -log <filename.txt>     specifies the debug log file\n"
		+ "    -param <name> <value>   specifies a named parameter\n"
		+ "    -pngBitDepth <8|24|32>  specifies the bit depth with a PNG \n"
		+ "                            image should be rendered\n"
		+ "    -defaultsize <w> <h>    specifies the default width and height\n"
		+ "                            of outputted images\n"
		+ "    -bgcolor <color>        specifies the background color of the output\n"
		+ "    -exactfit               on image output, scales contents to fit exactly\n"
		+ "                            within movie bounds\n"
		+ "    -font <path>            specifies the location to search for \n"
		+ "                            Generator external font files.\n"
		+ "Filename:\n"
		+ "    Flash template file (.swt) to process.";
		
	/**
	 * This is the option list for the preview mode, stored under PreviewVerboseUsage. Unlike
	 * VerboseUsage, it names no template file and leaves out -swf, -gif, the projector outputs,
	 * -debug, -log, -bgcolor, -exactfit and -font. It adds -embed, whose message argument is given
	 * in quotes.
	 */
	private static final String strPreviewVerboseUsage = "\r\nUsage: [options]\r\n\r\n" +
		"Options:\r\n" +
		"    -help                   displays usage text\r\n" +
		"    -png <filename.png>     output a PNG image\r\n" +
		"    -qtm <filename.mov>     output a Quicktime 4.0 movie\r\n" +
		"    -jpg <filename.jpg>     output a JPEG image\r\n" +
		"    -txt <filename.txt>     output text within the movie\r\n" +
		"    -smap <filename.map>    output a server-side image map\r\n" +
		"    -cmap <filename.map>    output a client-side image map\r\n" +
		"    -cmapname <name>        set client-side image map tag name\r\n" +
		"    -param <name> <value>   specifies a named parameter\r\n" +
		"    -pngBitDepth <8|24|32>  specifies the bit depth with a PNG image should be rendered\n" +
		"    -defaultsize <w> <h>    specifies the default width and height of outputted images\n" +
		"    -embed \"<message>\"      inserts the specified message into the flash movie\n";

	/**
	 * These messages cover a flag given without its argument. The single-letter forms -f, -g, -s,
	 * -c, -n, -l, -p and -d are the older spellings, and the obsolete-switch warnings further down
	 * name their long replacements.
	 */
	private static final String strDashFRequiresArg = "-f requires a filename argument";
	private static final String strDashGRequiresArg = "-g requires a filename argument";
	private static final String strDashSRequiresArg = "-s requires a filename argument";
	private static final String strDashCRequiresArg = "-c requires a filename argument";
	private static final String strDashNRequiresArg = "-n requires a name argument";
	private static final String strDashLRequiresArg = "-l requires a filename argument";
	private static final String strDashPRequiresArg = "-p requires name and value arguments";
	/**
	 * -d and -debug follow the same numeric rule. A missing value and a value outside 1, 2 or 3
	 * get separate messages, so presence is reported before range.
	 */
	private static final String strDashDRequiresArg = "-d requires a numeric argument";
	private static final String strInvalidDashDArg = "-d argument must be 1, 2, or 3";
	private static final String strDashSwfRequiresArg = "-swf requires a filename argument";
	private static final String strDashGifRequiresArg = "-gif requires a filename argument";
	private static final String strDashTxtRequiresArg = "-txt requires a filename argument";
	private static final String strDashJpgRequiresArg = "-jpg requires a filename argument";
	private static final String strDashPngRequiresArg = "-png requires a filename argument";
	private static final String strDashQTMRequiresArg = "-qtm requires a filename argument";
	/**
	 * -xwin16, -xmacfat and -xmac68k have argument messages here, although VerboseUsage lists only
	 * -xwin32 and -xmacppc among the projector outputs.
	 */
	private static final String strDashWin32RequiresArg = "-xwin32 requires a filename argument";
	private static final String strDashWin16RequiresArg = "-xwin16 requires a filename argument";
	private static final String strDashMacFatRequiresArg = "-xmacfat requires a filename argument";
	private static final String strDashMac68KRequiresArg = "-xmac68k requires a filename argument";
	private static final String strDashMacPpcRequiresArg = "-xmacppc requires a filename argument";
	private static final String strDashSmapRequiresArg = "-smap requires a filename argument";
	private static final String strDashCmapRequiresArg = "-cmap requires a filename argument";
	private static final String strDashCmapnameRequiresArg = "-cmapname requires a name argument";
	private static final String strDashLogRequiresArg = "-log requires a filename argument";
	private static final String strDashDebugRequiresArg = "-debug requires a numeric argument";
	private static final String strInvalidDashDebugArg = "-debug argument must be 1, 2, or 3";
	private static final String strDashParamRequiresArg = "-param requires name and value arguments";
	private static final String strDashEmbedRequiresArg = "-embed requires a quoted string to insert";
	/**
	 * -defaultsize takes two values. The first message is for a missing width or height. The
	 * second is for values that are not positive integers, such as 0, -5 or abc.
	 */
	private static final String strDashDefaultSizeRequiresArg = "-defaultsize requires a width and a height";
	private static final String strDashDefaultSizeInvalidArg = "-defaultsize requires positive integer values";
	private static final String strDashBitDepthRequiresArg = "-pngBitDepth requires a numeric argument";
	/**
	 * The accepted depths match the <8|24|32> choice shown in both usage texts.
	 */
	private static final String strDashBitDepthInvalidArg = "-pngBitDepth has valid values of 8, 24, or 32";
	private static final String strDashBGColorRequiresArg = "-bgColor requires a color argument";
	/**
	 * Both invalid-color messages end in a colon and a space so the rejected color text can
	 * follow. One covers a malformed hex value and the other covers any other color text.
	 */
	private static final String strDashBGColorInvalidHex = "-bgColor: invalid hex color: ";
	private static final String strDashBGColorInvalidColor = "-bgColor: invalid color: ";
	/**
	 * From here through LogFileInvalid, every message except NothingToDo ends in a colon and a
	 * space. The caller appends the file name, flag or argument that failed, for example "invalid
	 * flag: " followed by -zz.
	 */
	private static final String strMultipleInputFiles = "multiple input files: ";
	private static final String strNothingToDo = "no output file specified";
	private static final String strInvalidFlag = "invalid flag: ";
	private static final String strInvalidArgs = "invalid argument: ";
	private static final String strInputFileError = "input file error: ";
	private static final String strOutputFileError = "output file error: ";
	private static final String strOutputFileInvalid = "invalid output file: ";
	private static final String strLogFileInvalid = "invalid log file: ";
	/**
	 * These are warnings rather than errors. Each one names an old single-letter switch and its
	 * long replacement, under keys of the form Dash<letter>Obsolete. -h appears only here and has
	 * no RequiresArg message.
	 */
	private static final String strDashHObsolete = "Warning: -h switch obsolete, use -help switch instead";			
	private static final String strDashDObsolete = "Warning: -d switch obsolete, use -debug switch instead";			
	private static final String strDashFObsolete = "Warning: -f switch obsolete, use -swf switch instead";			
	private static final String strDashSObsolete = "Warning: -s switch obsolete, use -smap switch instead";			
	private static final String strDashCObsolete = "Warning: -c switch obsolete, use -cmap switch instead";			
	private static final String strDashNObsolete = "Warning: -n switch obsolete, use -cmapname switch instead";			
	private static final String strDashGObsolete = "Warning: -g switch obsolete, use -gif switch instead";			
	private static final String strDashLObsolete = "Warning: -l switch obsolete, use -log switch instead";			
	private static final String strDashPObsolete = "Warning: -p switch obsolete, use -param switch instead";			
	
	/**
	 * These are lifecycle notices, stored under ServletInit and ServletDestroy, and are complete
	 * sentences with nothing appended.
	 */
	private static final String strServletInit = "Servlet initialized";		
	private static final String strServletDestroy = "Servlet destroyed";		
	/**
	 * Each setting notice ends in a colon and a space so the configured value follows. With a
	 * value of 10, the thread notice reads "Servlet maximum threads set to: 10".
	 */
	private static final String strServletLogLevel = "Servlet logging level set to: ";
	private static final String strServletMaxThreads = "Servlet maximum threads set to: ";
	private static final String strServletQueueSize = "Servlet thread queue size set to: ";
	private static final String strServletTimeout = "Servlet request timeout set to: ";
	/**
	 * The declaration is split over two lines, but it is still a single constant. The file name
	 * that failed is appended after the colon.
	 */
	private static final String strServletPropertyLoadError =
		"Unable to load properties from file: ";
	private static final String strServletSerializeLoadError =
		"Unable to load serialization information from file: ";
		
	/**
	 * There is one display name for each output type (GIF, the movie format, JPEG, PNG and QTM),
	 * each under a key of the form Servlet<Type>Generator.
	 */
	private static final String strServletGifGenerator = "Macromedia GIF Generator Servlet";
	private static final String strServletFlashGenerator = "Macromedia Flash Generator Servlet";
	private static final String strServletJpegGenerator = "Macromedia JPEG Generator Servlet";
	private static final String strServletPngGenerator = "Macromedia PNG Generator Servlet";
	private static final String strServletQTMGenerator = "Macromedia Quicktime Generator Servlet";
	
	/**
	 * These messages report configuration values that were rejected. Each ends in a colon and a
	 * space so the bad value or requested type can follow.
	 */
	private static final String strServletInvalidType = "Invalid file type requested: ";
	private static final String strServletInvalidMaxThreads = "Invalid maximum threads value: ";
	private static final String strServletInvalidQueueSize = "Invalid thread queue size value: ";
	private static final String strServletInvalidTimeout = "Invalid request timeout value: ";
	/**
	 * There are two separate property messages, one for the finalization switch and one for the
	 * garbage collection switch, stored under the ServletInvalid keys.
	 */
	private static final String strServletInvalidFinalizersProperty =
		"Invalid force finalization property: ";
	private static final String strServletInvalidGarbageCollectionProperty =
		"Invalid force garbage collection property: ";
	
	/**
	 * The FlashCommand prefix ends in a space, and TemplateNotFound and TemplateCast each begin
	 * with a colon. They read as pieces of one sentence, with the command text placed between the
	 * prefix and the ending.
	 */
	private static final String strEnvFlashCommand = "Flash command ";
	private static final String strEnvTemplateNotFound = ": template class not found exception.";
	private static final String strEnvTemplateCastErr = ": template class cast exception.";
	private static final String strEnvCommandProcess = "Error processing command string ";
	/**
	 * This is a complete sentence stored under InfiniteLoop. It states that template processing
	 * has stopped, so nothing is appended to it.
	 */
	private static final String strEnvInfiniteLoop = "Possible infinite recursion encountered. Template processing stopped!";
	/**
	 * The URL and template file messages end in a colon and a space so the reference or path can
	 * follow. The path and creation errors below are complete sentences.
	 */
	private static final String strEnvInvalidURL = "Invalid URL reference to Flash Generator template: ";
	private static final String strEnvInvalidCall = "Invalid call while processing a template.";
	private static final String strEnvLoadTempError = "Unable to load the template file: ";
	private static final String strEnvTempPathErr = "Unable to get path to template file.";
	private static final String strEnvTempCreateErr = "Unable to create template object.";
	/**
	 * ExtFontWarn is a notice, not an error. The two messages after it report a failure to load
	 * one font file, with its name appended, and a failure for the template as a whole.
	 */
	private static final String strEnvExtFontWarn = "Using external font files to generate this Flash movie.";
	private static final String strEnvExtFontErr = "Unable to load external font file: ";
	private static final String strEnvExtFontErrProcess = "Unable to process external fonts for template.";
	private static final String strEnvInsertMarkErr = "Unable to insert watermark.";
	private static final String strEnvMemWriteErr = "Unable to write the template to a memory buffer.";
	/**
	 * The serial number messages are stored under SerialExpired and SerialInvalid and keep two
	 * separate texts for the two conditions.
	 */
	private static final String strEnvSerialExpired = "Serial number has expired.";		
	private static final String strEnvSerialInvalid = "Serial number is invalid.";		
	private static final String strEnvEmbedStringErr = "Unable to embed the string into the Flash movie.";
	private static final String strEnvBGColorErr = "Unable to set the background color.";
	
	/**
	 * The text reports a fallback rather than a stop: a default path is used, and that path
	 * follows the colon.
	 */
	private static final String strGenInstallPathErr = "Install path not found, using default: ";
	/**
	 * These are plain words rather than messages, kept in the table under GenTrueValue and
	 * GenDefaultValue alongside the error text.
	 */
	private static final String strGenTrueValue = "true";
	private static final String strGenDefaultValue = "default";
	/**
	 * There are two messages for -p: one for a count of arguments that does not fit and one for
	 * too many arguments.
	 */
	private static final String strInvalidNumPArgs = "Invalid number of parameter for -p command line option.";
	private static final String strTooManyPArgs = "Too many parameter arguments for -p command line option.";
	/**
	 * Lookups must use the table key DefaultSymbolFileErr. Field names and keys do not always
	 * match. For example, strEnvTemplateCastErr is stored as TemplateCast, and every environment
	 * key drops the strEnv prefix.
	 */
	private static final String strDefaultSymbolFile = "Could not open Default Symbol File.";

	/**
	 * Each SQL message ends in "in URL: " so the URL text follows. A missing driver, url, userid,
	 * password or query each has its own message, so the first missing part can be named exactly.
	 */
	private static final String strSQLInvalidArgument = "Invalid SQL argument/value in URL: ";
	private static final String strSQLMissingDrv = "Missing SQL driver in URL: ";
	private static final String strSQLMissingURL = "Missing SQL url in URL: ";
	private static final String strSQLMissingUserID = "Missing SQL userid in URL: ";
	private static final String strSQLMissingPassword = "Missing SQL password in URL: ";
	private static final String strSQLMissingQuery = "Missing SQL query in URL: ";
	private static final String strSQLProcessError = "Error processing SQL query in URL: ";
	
	/**
	 * GIF, JPEG, PNG and QTM each have a NoTemplate and a WriteBuf message, each prefixed with the
	 * writer's name. There is no such pair for the movie format.
	 */
	private static final String strGIFNoTemplate = "GifGenerator: no template path";
	private static final String strGIFWriteBuf = "GifGenerator: unable to write buffer to stream";

	private static final String strJPEGNoTemplate = "JPEG Generator: no template path";
	private static final String strJPEGWriteBuf = "JPEG Generator: unable to write buffer to stream";

	private static final String strPNGNoTemplate = "PNG Generator: no template path";
	private static final String strPNGWriteBuf = "PNG Generator: unable to write buffer to stream";

	private static final String strQTMNoTemplate = "Quicktime Generator: no template path";
	private static final String strQTMWriteBuf = "Quicktime Generator: unable to write buffer to stream";

	/**
	 * These are the start and end markers around a block of statistics lines. Each label below
	 * ends in a space so a number can follow, for example "swfCount " followed by 42.
	 */
	private static final String strGenStats = ":GenStats:";
	private static final String strEndGenStats = ":EndGenStats:";
	/**
	 * These three labels are public, so other classes can use them directly as well as through the
	 * bundle. Their keys are GenStatsStartup, GenStatsCurTime and GenStatsStatTime, and changing
	 * the text here changes both routes.
	 */
	public static final String strGenStatsStartupTime = "startupTime ";
	public static final String strGenStatsCurTime = "currentTime ";
	public static final String strGenStatsStatTime = "statTime ";
	private static final String strGenStatsMaxReq = "MaxConcurrentReq ";

	/**
	 * Each output format has five labels (count, average size, average time, maximum size and
	 * maximum time), stored under keys of the form GenStats<Fmt>Cnt, AvgSz, AvgTime, MaxSz and
	 * MaxTime.
	 */
	private static final String strGenStatsSwfCnt = "swfCount ";
	private static final String strGenStatsSwfAvgSz = "swfAvgSize ";
	private static final String strGenStatsSwfAvgTime = "swfAvgTime ";
	private static final String strGenStatsSwfMaxSz = "swfMaxSize ";
	private static final String strGenStatsSwfMaxTime = "swfMaxTime ";

	/**
	 * GIF uses the same set of five labels as the swf group above, in the same order.
	 */
	private static final String strGenStatsGifCnt = "gifCount ";	
	private static final String strGenStatsGifAvgSz = "gifAvgSize ";
	private static final String strGenStatsGifAvgTime = "gifAvgTime ";
	private static final String strGenStatsGifMaxSz = "giMaxSize ";
	private static final String strGenStatsGifMaxTime = "gifMaxTime ";

	/**
	 * JPEG uses the same set of five labels, with keys in the GenStatsJpg form.
	 */
	private static final String strGenStatsJpgCnt = "jpgCount ";	
	private static final String strGenStatsJpgAvgSz = "jpgAvgSize ";
	private static final String strGenStatsJpgAvgTime = "jpgAvgTime ";
	private static final String strGenStatsJpgMaxSz = "jpgMaxSize ";
	private static final String strGenStatsJpgMaxTime = "jpgMaxTime ";

	/**
	 * PNG uses the same set of five labels, with keys in the GenStatsPng form.
	 */
	private static final String strGenStatsPngCnt = "pngCount ";	
	private static final String strGenStatsPngAvgSz = "pngAvgSize ";
	private static final String strGenStatsPngAvgTime = "pngAvgTime ";
	private static final String strGenStatsPngMaxSz = "pngMaxSize ";
	private static final String strGenStatsPngMaxTime = "pngMaxTime ";
	
	/**
	 * QTM uses the same set of five labels, with keys in the GenStatsQTM form. Its label text
	 * begins with capital letters.
	 */
	private static final String strGenStatsQTMCnt = "QTMCount ";		
	private static final String strGenStatsQTMAvgSz = "QTMAvSize ";
	private static final String strGenStatsQTMAvgTime = "QTMAvgTime ";
	private static final String strGenStatsQTMMaxSz = "QTMMaxSize ";
	private static final String strGenStatsQTMMaxTime = "QTMMaxTime ";
	
	/**
	 * This is stored under adminKeyError, the only key in the table that begins with a lowercase
	 * letter. ResourceBundle keys are case-sensitive, so lookups must use exactly that spelling.
	 */
	private static final String strAdminKeyError = "Invalid security key";
	
	// end static definitions
	
	static final Object[][] ResourceTable =
	{
			// language specific info
		{"Version", strVersion},
		{"Build", strBuild},
		{"DevBuild", strDevBuild},
		{"BuildDate", strBuildDate},
		{"Copyright", strCopyright},
		{"Title", strTitle},
		{"Usage", strUsage},
		{"VerboseUsage", strVerboseUsage},
		{"PreviewVerboseUsage", strPreviewVerboseUsage},
	
		// command line errors
		{"DashFRequiresArg", strDashFRequiresArg},
		{"DashGRequiresArg", strDashGRequiresArg},
		{"DashSRequiresArg", strDashSRequiresArg},
		{"DashCRequiresArg", strDashCRequiresArg},
		{"DashNRequiresArg", strDashNRequiresArg},
		{"DashLRequiresArg", strDashLRequiresArg},
		{"DashPRequiresArg", strDashPRequiresArg},
		{"DashDRequiresArg", strDashDRequiresArg},
		{"InvalidDashDArg",  strInvalidDashDArg},
		{"DashSwfRequiresArg", strDashSwfRequiresArg},
		{"DashGifRequiresArg", strDashGifRequiresArg},
		{"DashTxtRequiresArg", strDashTxtRequiresArg},
		{"DashJpgRequiresArg", strDashJpgRequiresArg},
		{"DashPngRequiresArg", strDashPngRequiresArg},
		{"DashQTMRequiresArg", strDashQTMRequiresArg},
		{"DashWin32RequiresArg", strDashWin32RequiresArg},
		{"DashWin16RequiresArg", strDashWin16RequiresArg},
		{"DashMacFatRequiresArg", strDashMacFatRequiresArg},
		{"DashMac68KRequiresArg", strDashMac68KRequiresArg},
		{"DashWinPpcRequiresArg", strDashMacPpcRequiresArg},
		{"DashSmapRequiresArg", strDashSmapRequiresArg},
		{"DashCmapRequiresArg", strDashCmapRequiresArg},
		{"DashCmapnameRequiresArg", strDashCmapnameRequiresArg},
		{"DashLogRequiresArg", strDashLogRequiresArg},
		{"DashDebugRequiresArg", strDashDebugRequiresArg},
		{"InvalidDashDebugArg", strInvalidDashDebugArg},
		{"DashParamRequiresArg", strDashParamRequiresArg},
		{"DashEmbedRequiresArg", strDashEmbedRequiresArg},
		{"DashDefaultSizeRequiresArg", strDashDefaultSizeRequiresArg},
		{"DashDefaultSizeInvalidArg", strDashDefaultSizeInvalidArg},
		{"DashBitDepthRequiresArg", strDashBitDepthRequiresArg},
		{"DashBitDepthInvalidArg", strDashBitDepthInvalidArg},
		{"DashBGColorRequiresArg", strDashBGColorRequiresArg},
		{"DashBGColorInvalidHex", strDashBGColorInvalidHex},
		{"DashBGColorInvalidColor", strDashBGColorInvalidColor},
		{"MultipleInputFiles", strMultipleInputFiles},
		{"NothingToDo", strNothingToDo},
		{"InvalidFlag", strInvalidFlag},
		{"InvalidArgs", strInvalidArgs},
		{"InputFileError", strInputFileError},
		{"OutputFileError", strOutputFileError},
		{"OutputFileInvalid", strOutputFileInvalid},
		{"LogFileInvalid", strLogFileInvalid},
		{"DashHObsolete", strDashHObsolete},
		{"DashDObsolete", strDashDObsolete},
		{"DashFObsolete", strDashFObsolete},
		{"DashSObsolete", strDashSObsolete},
		{"DashCObsolete", strDashCObsolete},
		{"DashNObsolete", strDashNObsolete},
		{"DashGObsolete", strDashGObsolete},
		{"DashLObsolete", strDashLObsolete},
		{"DashPObsolete", strDashPObsolete},
	
		// servlet diagnostics
		{"ServletInit", strServletInit},
		{"ServletDestroy", strServletDestroy},
		{"ServletLogLevel", strServletLogLevel},
		{"ServletMaxThreads", strServletMaxThreads},
		{"ServletQueueSize", strServletQueueSize},
		{"ServletTimeout", strServletTimeout},
		{"ServletPropertyLoadError", strServletPropertyLoadError},
		{"ServletSerializeLoadError", strServletSerializeLoadError},
		{"ServletGifGenerator", strServletGifGenerator},
		{"ServletFlashGenerator", strServletFlashGenerator},
		{"ServletJpegGenerator", strServletJpegGenerator},
		{"ServletPngGenerator", strServletPngGenerator},
		{"ServletQTMGenerator", strServletQTMGenerator},
		{"ServletInvalidType", strServletInvalidType},
		{"ServletInvalidMaxThreads", strServletInvalidMaxThreads},
		{"ServletInvalidQueueSize", strServletInvalidQueueSize},
		{"ServletInvalidTimeout", strServletInvalidTimeout},
		{"ServletInvalidFinalizersProperty", strServletInvalidFinalizersProperty},
		{"ServletInvalidGarbageCollectionProperty", strServletInvalidGarbageCollectionProperty},

		// environment 
		{"FlashCommand", strEnvFlashCommand},
		{"TemplateNotFound", strEnvTemplateNotFound},
		{"TemplateCast", strEnvTemplateCastErr},
		{"CommandProcess", strEnvCommandProcess},
		{"InfiniteLoop", strEnvInfiniteLoop},
		{"InvalidURL", strEnvInvalidURL},
		{"InvalidCall", strEnvInvalidCall},
		{"LoadTempError", strEnvLoadTempError},
		{"TempPathErr", strEnvTempPathErr},
		{"TempCreateErr", strEnvTempCreateErr},
		{"ExtFontWarn", strEnvExtFontWarn},
		{"ExtFontErr", strEnvExtFontErr},
		{"ExtFontErrProcess", strEnvExtFontErrProcess},
		{"InsertMarkErr", strEnvInsertMarkErr},
		{"MemWriteErr", strEnvMemWriteErr},
		{"SerialExpired", strEnvSerialExpired},
		{"SerialInvalid", strEnvSerialInvalid},
		{"EmbedStringErr", strEnvEmbedStringErr},
		{"BGColorErr", strEnvBGColorErr},
	
		// general
		{"GenInstallPathErr", strGenInstallPathErr},
		{"GenTrueValue", strGenTrueValue},
		{"GenDefaultValue", strGenDefaultValue},
		{"InvalidNumPArgs", strInvalidNumPArgs},
		{"TooManyPArgs", strTooManyPArgs},
		{"DefaultSymbolFileErr", strDefaultSymbolFile},
		
		// sql 
		{"SQLInvalidArgument", strSQLInvalidArgument},
		{"SQLMissingDrv", strSQLMissingDrv},
		{"SQLMissingURL", strSQLMissingURL},
		{"SQLMissingUserID", strSQLMissingUserID},
		{"SQLMissingPassword", strSQLMissingPassword},
		{"SQLMissingQuery", strSQLMissingQuery},
		{"SQLProcessError", strSQLProcessError},
		
		// gif
		{"GIFNoTemplate", strGIFNoTemplate},
		{"GIFWriteBuf", strGIFWriteBuf},
	
		// jpeg
		{"JPEGNoTemplate", strJPEGNoTemplate},
		{"JPEGWriteBuf", strJPEGWriteBuf},
	
		// png
		{"PNGNoTemplate", strPNGNoTemplate},
		{"PNGWriteBuf", strPNGWriteBuf},
	
		// qtm
		{"QTMNoTemplate", strQTMNoTemplate},
		{"QTMWriteBuf", strQTMWriteBuf},
		// statistics
		{"GenStats", strGenStats},
		{"EndGenStats", strEndGenStats},
		{"GenStatsStartup", strGenStatsStartupTime},
		{"GenStatsCurTime", strGenStatsCurTime},
		{"GenStatsStatTime", strGenStatsStatTime},
		{"GenStatsMaxReq",  strGenStatsMaxReq},
		{"GenStatsSwfCnt", strGenStatsSwfCnt},
		{"GenStatsSwfAvgSz", strGenStatsSwfAvgSz	},
		{"GenStatsSwfAvgTime", strGenStatsSwfAvgTime	},
		{"GenStatsSwfMaxSz", strGenStatsSwfMaxSz},
		{"GenStatsSwfMaxTime", strGenStatsSwfMaxTime},
		{"GenStatsGifCnt", strGenStatsGifCnt},
		{"GenStatsGifAvgSz", strGenStatsGifAvgSz	},
		{"GenStatsGifAvgTime", strGenStatsGifAvgTime	},
		{"GenStatsGifMaxSz", strGenStatsGifMaxSz},
		{"GenStatsGifMaxTime", strGenStatsGifMaxTime},
		{"GenStatsJpgCnt", strGenStatsJpgCnt},
		{"GenStatsJpgAvgSz", strGenStatsJpgAvgSz	},
		{"GenStatsJpgAvgTime", strGenStatsJpgAvgTime	},
		{"GenStatsJpgMaxSz", strGenStatsJpgMaxSz},
		{"GenStatsJpgMaxTime", strGenStatsJpgMaxTime},
		{"GenStatsPngCnt", strGenStatsPngCnt},
		{"GenStatsPngAvgSz", strGenStatsPngAvgSz	},
		{"GenStatsPngAvgTime", strGenStatsPngAvgTime	},
		{"GenStatsPngMaxSz", strGenStatsPngMaxSz},
		{"GenStatsPngMaxTime", strGenStatsPngMaxTime},
		{"GenStatsQTMCnt", strGenStatsQTMCnt},
		{"GenStatsQTMAvgSz", strGenStatsQTMAvgSz	},
		{"GenStatsQTMAvgTime", strGenStatsQTMAvgTime	},
		{"GenStatsQTMMaxSz", strGenStatsQTMMaxSz},
		{"GenStatsQTMMaxTime", strGenStatsQTMMaxTime},
		
		// admin
		{"adminKeyError", strAdminKeyError},

	};
}
