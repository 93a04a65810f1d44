package com.norralio.tools.clover.reporters.xml;

/**
 * Options for running the XMLReporter.
 */
public class ReporterOptions {
	public String outFile;

	public String initString;

	public String title;

	public String factoryClass;

	private String message = "";

	private boolean valid = true;

	private static String PREFIX = "clover.xmlreporter.";

	{
		// initialize the default values
		setDefaults();
	}

	/**
	 * Gets the outFile.
	 * @return Returns a String
	 */
	public String getOutFile() {
		return outFile;
	}

	/**
	 * Gets the title.
	 * @return Returns a String
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * outFile is checked before initString, so only the first missing option is reported. Once
	 * valid is false this returns false without setting a message.
	 */
	public boolean validate() {
		if (!valid) {
			return false;
		}

		if (outFile == null) {
			// The message is the option prefix plus the reason, e.g. "clover.xmlreporter.outfile
			// not set".
			message = PREFIX + "outfile not set";
			return false;
		}

		if (initString == null) {
			message = PREFIX + "initstring not set";
			return false;
		}

		return true;
	}

	public String getMessage() {
		return message;
	}

	private void setDefaults() {
		factoryClass = "com.norralio.tools.clover.CloverDbFactory";
	}
}
