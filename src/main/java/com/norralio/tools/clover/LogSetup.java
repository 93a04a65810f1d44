/*
 * Chooses license texts from LicenseConfig.licenseType, logs them through the given Logger, and
 * stores them in public static fields for other code to read. Types 0, 2 or 3, and 4 get fixed
 * texts. Any other value, including the 1 set after a failed load, is handled as a 30-day
 * evaluation counted from LicenseConfig.installTime. expired is only ever set to true here, never
 * back to false.
 */
package com.norralio.tools.clover;

public class LogSetup {
    public static String licenseName = "";
    public static String licenseText = "";
    public static String licenseNotice = "";
    public static boolean expired = false;
    public static void printLicense(final Logger logger) {
        logger.info("Clover Version 1.0, built on September 24 2002");
        if(LicenseConfig.licenseType == 0) {
            licenseName = "Beta Evaluation License";
            licenseText = licenseName + " registered to " + LicenseConfig.licensee;
            logger.info(licenseText);
        }
        else if(LicenseConfig.licenseType == 2 || LicenseConfig.licenseType == 3) {
            // Type 2 names licensee and type 3 names ciLicensee; both append projectName.
            final boolean isTeam = LicenseConfig.licenseType == 2;
            licenseText = isTeam ? "Developer License" : "Continuous Integration License";
            licenseText +=
                    " registered to " +
                            (isTeam ? LicenseConfig.licensee : LicenseConfig.ciLicensee) +
                            ", " + LicenseConfig.projectName;
            licenseName = licenseText;
            logger.info(licenseText);
        }
        else if(LicenseConfig.licenseType == 4) {
            licenseText = "Continuous Integration License";
            licenseText += " registered to the " + LicenseConfig.projectName + " Project";
            licenseName = licenseText;
            // In this branch expired is set to true unconditionally, along with a notice limiting
            // use to the named project.
            expired = true;
            licenseNotice = "This license of Clover is provided to support the development of " + LicenseConfig.projectName + " only.";
            logger.info(licenseText);
        }
        else {
            final long currentTime = System.currentTimeMillis();
            licenseName = "30 day Evaluation License";
            licenseText = licenseName + " registered to " + LicenseConfig.licensee;
            logger.info(licenseText);
            // The window is 30 days = 2,592,000,000 ms, which exceeds int range, so the trailing L
            // makes the final multiply long. With the default installTime of 0, the elapsed time
            // is huge and the license counts as expired.
            if (currentTime - LicenseConfig.installTime >= 30 * 24 * 60 * 60 * 1000L) {
                expired = true;
                logger.info("");
                logger.info("************************************************");
                logger.info(" Your 30 day evaluation period has expired.");
                logger.info(" Please visit http://www.vendor.example/");
                logger.info(" to obtain a licensed version of Clover.");
                logger.info("************************************************");
                logger.info("");
                licenseNotice = "Your 30 day evaluation period has expired.";
            } else {
                // Integer division truncates whole days elapsed, so 10.5 days elapsed gives 30 -
                // 10 = 20. An installTime in the future can give more than 30.
                long days = 30 - (currentTime - LicenseConfig.installTime) / (24 * 60 * 60 * 1000L);
                // Adds a plural s unless days is exactly 1.
                licenseNotice = ("You have " + days + " day" + (days != 1 ? "s" : "") + " before your Evaluation License expires.");
                logger.info(licenseNotice);
            }
        }
    }
}
