/*
 * Reads command-line options, opens a coverage database through a named factory class, and renders
 * its last stored revision as a tree of static HTML pages using Velocity templates. The revision
 * is optionally filtered by an ignore mask. main parses arguments into Options, initialises
 * Velocity, opens the store, then constructs the reporter and calls generate. generate writes the
 * index and stylesheet, the package list and summary, and then, for each package, the optional
 * source pages, the class list and the summary. It finishes with the all-classes page built from
 * classList, which fills during the package loop. Source pages merge statement, method and
 * conditional coverage per line and syntax-colour each line, carrying block-comment state from one
 * line to the next in inBlockComment.
 */
package com.norralio.tools.clover.reporters.html;

import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.CoverageDbFactory;
import com.norralio.tools.clover.CoverageQuery;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.KeywordFlags;
import com.norralio.tools.clover.LicenseConfig;
import com.norralio.tools.clover.LogSetup;
import com.norralio.tools.clover.Logger;
import com.norralio.tools.clover.ProjectRevision;
import com.norralio.tools.clover.SourceFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class HtmlReporter {

    /**
     * Holds the parsed command-line settings; the instance initializer applies defaults first,
     * parseOptions then overwrites individual fields, and isValid decides whether the result is
     * usable.
     */
    public static final class Options {
        public String orderBy;
        public String outputDirName;
        public String initString;
        public String title;
        public String factoryClass;
        public boolean showEmpty;
        public boolean showSrc;
        public boolean colorSyntax;
        public boolean showBars;
        public boolean noCache;
        public int ignoreMask;

        /**
         * Set only by isValid, to the first failing check, so it is empty until isValid has
         * returned false.
         */
        private String errorMessage = "";
        private boolean valid = true;
        private static String logPrefix = "clover.htmlreporter.";

        {
            // Runs on every construction before any field is touched by the parser, so each new
            // Options starts from the defaults in initDefaults.
            initDefaults();
        }

        /**
         * Turns a keyword list into the mask passed to getFilteredRevision; an empty or
         * separator-only list yields no tokens, leaves the mask at its start value and so ends at
         * 0, which main treats as no filtering.
         */
        public void parseIgnore(String ignoreList) {
            // The mask starts at 16383 and each named block's flag is subtracted from it; main
            // passes the result to getFilteredRevision.
            ignoreMask = 16383;

            try {
                // Both spaces and commas split tokens and runs of separators produce no empty
                // tokens, so "catch, finally" gives exactly "catch" and "finally".
                StringTokenizer st = new StringTokenizer(ignoreList," ,");

                while (st.hasMoreTokens()) {
                    // Each token's flag is subtracted as given, so the order of names does not
                    // matter but a name listed twice is subtracted twice.
                    ignoreMask -= KeywordFlags.getFlag(st.nextToken());
                }
            } catch (NoSuchElementException nsee) {
                log.warn("ignoring --ignore param - problems parsing");
                // Any parsing problem drops the whole ignore setting rather than keeping the names
                // read so far.
                ignoreMask = 0;
            }

            // if nothing was specified, set mask to zero and ignore
            if (ignoreMask == 16383) {
                ignoreMask = 0;
            }
        }

        /**
         * Checks run in a fixed order and stop at the first failure, so when both the output
         * directory and the initstring are missing only the output directory is reported.
         */
        public boolean isValid() {
            if (!valid) {
                return false;
            }

            if (outputDirName == null) {
                errorMessage = logPrefix + "outputdir not set";
                return false;
            }

            if (initString == null) {
                errorMessage = logPrefix + "initstring not set";
                return false;
            }

            return true;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        private void initDefaults() {
            // Default factory class name, used unless -f overrides it; main hands it to
            // CoverageDbFactory.openStore together with the initstring.
            factoryClass = "com.norralio.tools.clover.CloverDbFactory";
            showEmpty = true;
            showBars = true;
            showSrc = true;
            colorSyntax = true;
            noCache = false;
            // Zero means no filtering; main only asks for a filtered revision when the mask is
            // positive.
            ignoreMask = 0;
        }

    }

    private static final Logger log = Logger.getLogger(HtmlReporter.class.getName());

    /**
     * Query engine over the chosen revision; every package, class, file and project metric on the
     * pages comes from it.
     */
    private CoverageQuery query;
    private ProjectRevision revision;
    /**
     * Collects class stats from every package as processPackage runs, so it is complete only after
     * the package loop, when writeAllClasses sorts and renders it.
     */
    private List classList = new LinkedList();
    private File outputDir;
    /**
     * Used for the plain listing pages (all packages, per-package class lists, all classes); the
     * constructor always sets it to alphabetical order.
     */
    private Comparator listComparator;
    /**
     * Used for the summary pages; chosen from the --orderby option.
     */
    private Comparator summaryComparator;

    private Options options;
    private String title;
    private String reportTimestamp;

    /**
     * Single formatter instance shared by every page, exposed to templates as renderUtil.
     */
    private static final ReportFormatter renderUtil = new ReportFormatter();

    /**
     * Highlighter state carried between consecutive lines of one source file so a multi-line
     * comment stays coloured; renderSource resets it per file.
     */
    private boolean inBlockComment = false;
    private final static HashSet keywords = new HashSet();
    private final static HashSet javadocTags = new HashSet();

    /**
     * Shared format for both the report generation time and the revision's own timestamp.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss z");

    /**
     * Prepares the output directory, resolves the comparators and fixes the report timestamp once,
     * so every page of one run shows the same generation time.
     */
    public HtmlReporter(ProjectRevision revision, Options options) throws IOException {
        this.revision = revision;
        this.options = options;
        this.query = new CoverageQuery(this.revision);

        this.outputDir = new File(this.options.outputDirName);

        // make the output directory
        if (!outputDir.mkdirs()) {
            if (!outputDir.isDirectory()) {
                throw new IOException("Failed to create directory " + outputDir);
            }
        }

        log.info("Writing HTML report to '" + outputDir + "'");
        title = this.options.title != null ? this.options.title : "";

        final String compname = this.options.orderBy;

        // defaults
        listComparator = CoverageQuery.ALPHA_ORDER;
        summaryComparator = CoverageQuery.ASC_ORDER;

        // Matching is exact and case-sensitive; any other value, such as "ASC", silently keeps the
        // ascending default.
        if (compname != null) {
            if (compname.equals("alpha")) {
                summaryComparator = CoverageQuery.ALPHA_ORDER;
            } else if (compname.equals("desc")) {
                summaryComparator = CoverageQuery.DESC_ORDER;
            } else if (compname.equals("asc")) {
                summaryComparator = CoverageQuery.ASC_ORDER;
            }
        }

        // Taken once here rather than per page, so pages written seconds apart still agree.
        reportTimestamp = dateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Returns null after printing usage when parsing fails or required options are missing.
     * Value-taking flags consume the next argument through args[++i], so a flag at the end of the
     * list, as in "-o out -i", reads past the array; the resulting exception is caught below.
     * Unknown arguments are skipped without comment.
     */
    private static Options parseOptions(String[] args) {
        Options options = new Options();

        try {
            for (int i=0; i < args.length; i++) {
                if (args[i].equals("-o") || args[i].equals("--outputdir")) {
                    options.outputDirName = args[++i];
                } else if (args[i].equals("-i") || args[i].equals("--initstring")) {
                    options.initString = args[++i];
                } else if (args[i].equals("-t") || args[i].equals("--title")) {
                    options.title = args[++i];
                } else if (args[i].equals("-e") || args[i].equals("--showempty")) {
                    options.showEmpty = false;
                } else if (args[i].equals("-h") || args[i].equals("--hidesrc")) {
                    options.showSrc = false;
                } else if (args[i].equals("-bw")) {
                    options.colorSyntax = false;
                } else if (args[i].equals("-b") || args[i].equals("--hidebars")) {
                    options.showBars = false;
                } else if (args[i].equals("-f") || args[i].equals("--factoryclass")) {
                    options.factoryClass = args[++i];
                } else if (args[i].equals("-c") || args[i].equals("--orderby")) {
                    options.orderBy = args[++i];
                } else if (args[i].equals("-n") || args[i].equals("--nocache")) {
                    options.noCache = true;
                } else if (args[i].equals("-d") || args[i].equals("--debug")) {
                    // Debug and verbose switch the global logger immediately during parsing, so
                    // they stay in effect even if parsing later fails.
                    Logger.setDebug(true);
                } else if (args[i].equals("-v") || args[i].equals("--verbose")) {
                    Logger.setVerbose(true);
                } else if (args[i].equals("-l") || args[i].equals("--ignore")) {
                    options.parseIgnore(args[++i]);
                }
            }

            if (!options.isValid()) {
                printUsage(options.getErrorMessage());
                options = null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            printUsage("Missing a parameter.");
            options = null;
        }

        return options;
    }

    /**
     * Prints the optional message and then the fixed usage text to standard output.
     */
    private static void printUsage(String message) {
        if (message != null) {
            System.out.println(message);
        }

        System.out.println(
             "Usage: HtmlReporter OPTIONS\n"
            +"-o, --outputdir  <dir>\t\t output directory for generated html.\n"
            +"-i, --initstring  <string>\tclover initstring\n"
            +"-t, --title  <report title>\toptional: report title.\n"
            +"-bw\toptional: Don't colour syntax-hilight source - smaller html output.\n"
            +"-e, --showempty\toptional: show classes/packages even if they don't have any statements, methods or conditionals. default is false\n"
            +"-n, --nocache\toptional: insert no-cache browser directives in html output.\n"
            +"-h, --hidesrc\toptional: don't render source code. default is false.\n"
            +"-b, --hidebars\toptional: don't render coverage bars. default is false.\n"
            +"-d, --debug \toptional: switch logging level to debug\n"
            +"-v, --verbose \toptional: switch logging level to verbose\n"
            +"-l, --ignore <string>\toptional: comma or space separated list of blocks to ignore\n"
            +"\t\t\t when generating coverage reports. Most useful one is \"catch\".\n"
            +"\t\t\t valid values are \"static\",\"instance\",\"constructor\",\"method\",\"switch\",\"while\",\n"
            +"\t\t\t \"do\",\"for\",\"if\",\"else\",\"try\",\"catch\",\"finally\",\"sync\"\n"
            +"-c, --orderby <compname>\toptional: comparator to use when listing packages and classes.\n"
            +"\t\t\t valid values are \"alpha\" - alphabetic, \"desc\" - coverage descending,\n"
            +"\"asc\" - coverage ascending. default is \"asc\".\n"
        );

    }

    /**
     * Each setup stage returns early on failure: invalid options, Velocity initialisation, or an
     * unreadable database; only then is a reporter built and run.
     */
    public static void main(String[] args) {
        LogSetup.printLicense(log);

        final Options options = parseOptions(args);

        if (options == null) {
            return;
        }

        if (!initVelocity()) {
            return;
        }

        CoverageDatabase coverageDB = null;
        try {
            coverageDB = CoverageDbFactory.openStore(options.factoryClass,options.initString);
        } catch (IOException ex) {
            log.debugCause("Got IOException: ",ex);
            log.error("Error occured reading Coverage database '" + options.initString + "'");
            return;
        }

        ProjectRevision revision;

        // The mask is positive only when parseIgnore kept at least one name; otherwise the
        // unfiltered revision is used.
        if (options.ignoreMask > 0) {
            // Index getRevisionCount()-1 picks the last entry stored in the database.
            revision = coverageDB.getFilteredRevision(coverageDB.getRevisionCount()-1,options.ignoreMask);
        } else {
            // Index getRevisionCount()-1 is the most recently stored revision, the same one the
            // filtered branch picks.
            revision = coverageDB.getRevision(coverageDB.getRevisionCount()-1);
        }

        try {
            // An IOException here comes from the constructor's directory creation; generate
            // catches its own failures.
            new HtmlReporter(revision, options).generate();
        } catch (IOException ex) {
            log.debugCause("Got IOException: ",ex);
            log.error("IO Exception occured rendering report: "+ex.getMessage());
        }
    }

    /**
     * Configures the process-wide Velocity singleton to load templates through the classpath
     * loader class named here, with no macro library and logging routed to this class's logger.
     * Any failure prints a stack trace and returns false, so main stops before opening the
     * database.
     */
    private static boolean initVelocity() {
        try {
            Velocity.setProperty(Velocity.RESOURCE_LOADER, "class");
            Velocity.setProperty("velocimacro.library", "");
            Velocity.setProperty("class.resource.loader.class",
                "com.norralio.tools.clover.reporters.html.CloverVelocityResourceLoader");
            Velocity.setProperty("class.resource.loader.cache", "true");
            Velocity.setProperty(Velocity.RUNTIME_LOG_LOGSYSTEM, new VelocityLogSystem(log));
            Velocity.setProperty("runtime.log.invalid.references", "false");
            Velocity.init();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills the keys every template relies on; each page writer calls this on a fresh context
     * before adding its own page-specific keys.
     */
    private void putCommonContext(VelocityContext context) {
        context.put("pageTitle", title);
        context.put("titlePrefix", LicenseConfig.licenseType == 4 ? LicenseConfig.projectName : "");
        context.put("renderUtil", renderUtil);
        // The revision's own recording time, as distinct from reportTimestamp, which is when this
        // report was generated.
        context.put("startTimestamp", dateFormat.format(new Date(this.revision.getTimestamp())));
        context.put("cloverURL", "http://www.coverage-reports.example/clover?v=1.0");
        context.put("cloverReleaseNum", "1.0");

        context.put("reportTimestamp", this.reportTimestamp);
        context.put("showEmpty", new Boolean(!options.showEmpty));
        context.put("showSrc", new Boolean(options.showSrc));
        context.put("showBars", new Boolean(options.showBars));
        context.put("noCache", new Boolean(options.noCache));

        context.put("licenseMsg", LogSetup.licenseName);
        context.put("warningMsg", LogSetup.licenseNotice);
        context.put("expired", new Boolean(LogSetup.expired));
    }

    /**
     * Order matters: the package array is sorted in place by the first two writers, the loop fills
     * classList, and writeAllClasses reads it. Any exception is caught here and logged, so pages
     * after the failing step are not written and the caller sees no error.
     */
    public void generate() {
        try {
            CoverageStats[] packages = this.query.getPackages();

            // Writes index.html and style.css, which need only the common context.
            writeStaticPages();
            // Sorts packages with listComparator and then writePackageSummary re-sorts the same
            // array with summaryComparator, so the loop below visits packages in summary order.
            writeAllPackages(packages);
            writePackageSummary(packages);

            // the important bit
            for (int i=0; i < packages.length; i++) {
                log.verbose("Processing package "+ packages[i].getPackage());
                this.processPackage(this.query, packages[i]);
            }
            // Must follow the package loop because classList is filled there.
            this.writeAllClasses();

            // copy resources
            new File(this.outputDir,"img").mkdir();
            this.copyResource("html_res", "img/trans.gif");
            this.copyResource("html_res", "img/logo.gif");

            log.info("Done. Processed " + packages.length + " packages.");
        } catch (Exception e){
            log.errorCause("A problem was encountered while rendering the report", e);
        }
    }

    /**
     * Copies one classpath resource byte by byte into the output tree. For example, base
     * "html_res" and name "img/logo.gif" read resource "html_res/img/logo.gif" and write
     * outputDir/img/logo.gif, so the target subdirectory must already exist. The buffered streams
     * keep single-byte reads and writes cheap.
     */
    private void copyResource(String resourceBase, String filename)
        throws IOException {

        ClassLoader loader = getClass().getClassLoader();
        File outFile;
        InputStream srcIn;
        OutputStream out;

        outFile = new File(outputDir, filename);
        srcIn = new BufferedInputStream(loader
            .getResourceAsStream(resourceBase + "/" + filename));
        out = new BufferedOutputStream(new FileOutputStream(outFile));

        for (int ch = srcIn.read(); ch >= 0; ch = srcIn.read()) {
            out.write(ch);
        }

        srcIn.close();
        out.close();
    }

    /**
     * Writes one package's pages: source pages first when enabled, then the class list and the
     * summary. It adds the package's classes to classList for the all-classes page.
     */
    private void processPackage(CoverageQuery queryEngine, CoverageStats packageStats) throws Exception {
        SourceFile[] files = queryEngine.getFiles(packageStats);

        // write source
        if (options.showSrc) {
            for (int j=0; j<files.length; j++) {
                writeSourceFile(packageStats.getPackage(), files[j]);
            }
        }

        // write package summary page
        CoverageStats classes[] = queryEngine.getClasses(packageStats);
        // Both writers sort the same classes array in place, alphabetically and then by summary
        // order, so classList receives them in summary order; writeAllClasses re-sorts anyway.
        writePackageClassList(packageStats, classes);
        writePackageSummaryPage(packageStats, classes);

        classList.addAll(Arrays.asList(classes));
    }

    private void writeStaticPages() throws Exception {
        File outFile;
        VelocityContext context;
        BufferedWriter out;

        // write out the index.html page
        outFile = new File(this.outputDir, "index.html");
        // One context serves both static pages, since neither adds page-specific keys.
        context = new VelocityContext();
        this.putCommonContext(context);

        out = new BufferedWriter(new FileWriter(outFile));
        // "ASCII" is the encoding Velocity uses to read the template; the output goes to the
        // FileWriter in the platform's default encoding.
        Velocity.mergeTemplate("html_res/index.html", "ASCII", context, out);
        out.close();

        // write out the style.css page
        outFile = new File(this.outputDir, "style.css");
        out = new BufferedWriter(new FileWriter(outFile));
        Velocity.mergeTemplate("html_res/style.css", "ASCII", context, out);
        out.close();
    }

    /**
     * Renders all-pkgs.html listing every package in listComparator order; note the sort reorders
     * the caller's array.
     */
    private void writeAllPackages(CoverageStats packages[]) throws Exception {
        File allPkgFile;
        VelocityContext context;
        BufferedWriter out;

        allPkgFile = new File(this.outputDir, "all-pkgs.html");
        context = new VelocityContext();

        // sort the list
        Arrays.sort(packages, this.listComparator);

        // and leverage the velocity templating...
        this.putCommonContext(context);
        context.put("packages", packages);
        out = new BufferedWriter(new FileWriter(allPkgFile));
        Velocity.mergeTemplate("html_res/all-pkgs.vm", "ASCII", context, out);
        out.close();
    }

    /**
     * Renders pkgs-summary.html with project-wide header metrics, the total and the packages in
     * summaryComparator order.
     */
    private void writePackageSummary(CoverageStats packages[]) throws Exception {
        File pkgSummaryFile;
        VelocityContext context;
        BufferedWriter out;

        pkgSummaryFile = new File(this.outputDir, "pkgs-summary.html");
        context = new VelocityContext();

        // sort list
        Arrays.sort(packages, this.summaryComparator);

        this.putCommonContext(context);
        context.put("headerStats", this.query.getProjectMetrics());
        context.put("total", this.query.getTotal());
        context.put("packages", packages);

        out = new BufferedWriter(new FileWriter(pkgSummaryFile));
        Velocity.mergeTemplate("html_res/pkgs-summary.vm", "ASCII", context, out);
        out.close();
    }

    /**
     * Renders all-classes.html from every class collected across packages; topLevel TRUE
     * distinguishes it from the per-package use of the same classlist template.
     */
    private void writeAllClasses() throws Exception {
        File allClassesFile;
        VelocityContext context;
        BufferedWriter out;

        allClassesFile = new File(this.outputDir, "all-classes.html");
        context = new VelocityContext();

        // sort list
        Collections.sort(classList, this.listComparator);

        // write it out
        this.putCommonContext(context);
        context.put("classlist", classList);
        context.put("topLevel", Boolean.TRUE);
        context.put("title", "All Classes");

        out = new BufferedWriter(new FileWriter(allClassesFile));
        Velocity.mergeTemplate("html_res/classlist.vm", "ASCII", context, out);
        out.close();
    }

    /**
     * Renders pkg-classes.html inside the package's directory, e.g. package "a.b" goes under
     * outputDir/a/b/, creating it when needed.
     */
    private void writePackageClassList(CoverageStats pkg, CoverageStats[] classes) throws Exception {
        File outputDir;
        File pkgClassesFile;
        VelocityContext context;
        BufferedWriter out;

        outputDir = new File(this.outputDir, this.packageDir(pkg.getPackage()));
        if (!outputDir.mkdirs()) {
            if (!outputDir.isDirectory()) {
                throw new IOException("Failed to create directory " + outputDir);
            }
        }

        Arrays.sort(classes, this.listComparator);

        pkgClassesFile = new File(outputDir, "pkg-classes.html");
        context = new VelocityContext();

        this.putCommonContext(context);
        context.put("pkg", pkg);
        context.put("classlist", classes);
        context.put("topLevel", Boolean.FALSE);
        context.put("title", "Classes");

        out = new BufferedWriter(new FileWriter(pkgClassesFile));
        Velocity.mergeTemplate("html_res/classlist.vm", "ASCII", context, out);
        out.close();
    }

    /**
     * Renders pkg-summary.html beside pkg-classes.html, using package-level metrics as the header.
     */
    private void writePackageSummaryPage(CoverageStats pkg, CoverageStats[] classes) throws Exception {
        File outputDir;
        File pkgSummaryFile;
        VelocityContext context;
        BufferedWriter out;

        outputDir = new File(this.outputDir, this.packageDir(pkg.getPackage()));
        if (!outputDir.mkdirs()) {
            if (!outputDir.isDirectory()) {
                throw new IOException("Failed to create directory " + outputDir);
            }
        }

        Arrays.sort(classes, this.summaryComparator);

        pkgSummaryFile = new File(outputDir, "pkg-summary.html");
        context = new VelocityContext();

        this.putCommonContext(context);
        context.put("pkg", pkg);
        context.put("package", pkg.getPackage());
        context.put("headerStats", this.query.getPackageMetrics(pkg));
        context.put("classlist", classes);
        context.put("toplevel", Boolean.FALSE);
        context.put("title", "Classes");

        out = new BufferedWriter(new FileWriter(pkgSummaryFile));
        Velocity.mergeTemplate("html_res/pkg-summary.vm", "ASCII", context, out);
        out.close();
    }

    /**
     * Renders one source file as an HTML page in its package directory, using the file's metrics
     * and per-line render data.
     */
    private void writeSourceFile(String pkg, SourceFile srcFile) throws Exception {
        String filename;
        String baseName;
        String renderName;
        File outputDir;
        File outFile;
        VelocityContext context;
        BufferedWriter out;

        filename = srcFile.getFilename();
        // Derives the page name from the source path. For example "/src/a/Foo.java" gives baseName
        // "Foo.java" and renderName "Foo.html". A name without a dot such as "Makefile" gives
        // lastIndexOf -1, so the prefix is empty and the page is named just "html".
        baseName = filename.substring(filename.lastIndexOf(File.separator) + 1);
        renderName = baseName.substring(0, baseName.lastIndexOf(".") + 1) + "html";

        outputDir = new File(this.outputDir, this.packageDir(pkg));
        if (!outputDir.mkdirs()) {
            if (!outputDir.isDirectory()) {
                throw new IOException("Failed to create directory " + outputDir);
            }
        }

        outFile = new File(outputDir, renderName);
        context = new VelocityContext();

        this.putCommonContext(context);
        context.put("package", pkg);
        context.put("headerStats", this.query.getFileMetrics(srcFile));
        context.put("file", srcFile);
        context.put("basename", baseName);
        // A read failure does not stop the page: the template gets errormsg instead of renderInfo
        // and the file is still written.
        try {
            context.put("renderInfo", this.renderSource(srcFile));
        } catch (IOException ioe) {
            context.put("errormsg", "problem rendering source");
        }

        out = new BufferedWriter(new FileWriter(outFile));
        Velocity.mergeTemplate("html_res/src-file.vm", "ASCII", context, out);
        out.close();
    }

    /**
     * Builds one LineInfo per recorded line by reading the source from disk; the statementLines,
     * methodLines, conditionalLines and classes arrays are indexed by zero-based line number and
     * must have at least linecount entries.
     */
    private LineInfo[] renderSource(SourceFile srcFile) throws IOException {

        int linecount = srcFile.getLineCount();
        LineInfo[] renderInfo = new LineInfo[linecount];
        LineNumberReader br;
        String line, msg, coverageStr, classname;
        boolean hilight, hilightSrc, classStart;
        int hitcount;

        br = new LineNumberReader(new BufferedReader(new FileReader(srcFile.getFilename())));
        // Clears block-comment state so a comment left open at the end of a previous file does not
        // colour this one.
        this.inBlockComment = false;

        for (int i=0; i < linecount; i++) {
            // Returns null if the file on disk is shorter than linecount; highlight turns null
            // into an empty string.
            line = br.readLine();

            // find any coverage stats for this line
            hilight = false;
            hilightSrc = false;
            classStart = false;
            msg = "";
            // -1 means no coverage data for this line; any source below replaces it, and a count
            // of 0 still counts as data.
            hitcount = -1;
            coverageStr = "&nbsp;";
            classname = "";

            if (srcFile.statementLines[i] != null) {
                msg = srcFile.statementLines[i].getMessage();
                hitcount = srcFile.statementLines[i].getCount();
                hilightSrc = srcFile.statementLines[i].isCovered();
            }

            // if not covered, then see if we can get better coverage from a method
            if (!hilightSrc && srcFile.methodLines[i] != null) {

                // set values only if we don't have valid ones from the statements
                if (hitcount < 0 || srcFile.methodLines[i].isCovered()) {
                    msg = srcFile.methodLines[i].getMessage();
                    hitcount = srcFile.methodLines[i].getCount();
                    hilightSrc = srcFile.methodLines[i].isCovered();
                }
            }

            // same for conditionals - could a single line have both??
            if (!hilightSrc && srcFile.conditionalLines[i] != null) {

                // set values only if we don't have valid ones from the statements or methods
                if (hitcount < 0 || srcFile.conditionalLines[i].isCovered()) {
                    msg = srcFile.conditionalLines[i].getMessage();
                    hitcount = srcFile.conditionalLines[i].getCount();
                    hilightSrc = srcFile.conditionalLines[i].isCovered();

                    if (!srcFile.conditionalLines[i].isComplete()) {
                        // "?" marks an incomplete conditional and survives the hit-count step
                        // below, which only replaces the "&nbsp;" placeholder.
                        coverageStr = "?";
                    }
                }
            }

            // Any line with coverage data is highlighted, including count 0; the count is shown
            // unless an incomplete conditional already set "?".
            if (hitcount >= 0) {
                hilight = true;

                if (coverageStr.equals("&nbsp;")) {
                    coverageStr = "" + hitcount;
                }
            }

            if (srcFile.classes[i] != null) {
                classStart = true;
                classname = srcFile.classes[i].getName();
                // Keeps the text after the first dot: "a.b.Foo" becomes "b.Foo", and a name with
                // no dot stays whole because indexOf returns -1.
                classname = classname.substring(classname.indexOf(".")+1);
            }

            renderInfo[i] = new LineInfo();
            renderInfo[i].hilight = hilight;
            renderInfo[i].hilightSrc = hilightSrc;
            renderInfo[i].coverageStr = coverageStr;
            renderInfo[i].msg = msg;
            renderInfo[i].classStart = classStart;
            renderInfo[i].classname = classname;
            renderInfo[i].src = this.highlight(line);
        }
        br.close();

        return renderInfo;
    }

    /**
     * Per-line render data for the source template; the getters expose the public fields as bean
     * properties for template access.
     */
    public static final class LineInfo {
        public boolean hilight;
        public boolean hilightSrc;
        public boolean classStart;
        public String coverageStr;
        public String msg;
        public String classname;
        public String src;

        public boolean getHilight() {
            return hilight;
        }

        public boolean getHilightSrc() {
            return hilightSrc;
        }

        public String getCoverageStr() {
            return coverageStr;
        }

        public String getMsg() {
            return msg;
        }

        public boolean getClassStart() {
            return classStart;
        }

        public String getClassname() {
            return classname;
        }

        public String getSrc() {
            return src;
        }
    }

    /**
     * Returns one source line as HTML. It either only escapes it or, with colouring on, marks
     * comments, string literals, keywords and javadoc tags. It reads and updates inBlockComment,
     * so the lines of a file must be passed in order.
     */
    public String highlight(String line) {
        if (line == null) {
            return "";
        }

        if (!this.options.colorSyntax) {
            return escapeHtml(line);
        }

        boolean inString = false;
        StringBuffer sb = new StringBuffer(line.length() * 3);
        char ch, lookAhead = '\0';

        // Reopens the comment colour when a block comment started on an earlier line; the matching
        // close at the end keeps each line's HTML balanced.
        if (inBlockComment) {
            sb.append("<i><font color=\"#B22222\">");
        }

        for (int i=0; i < line.length(); i++) {
            ch = line.charAt(i);

            if (i+1 < line.length()) {
                lookAhead = line.charAt(i+1);
            } else {
                lookAhead = '\0';
            }

            // A line comment takes the escaped rest of the line inside one coloured span and ends
            // the scan.
            if (!inBlockComment && !inString && ch == '/') {
                // check next char for '/'
                if (lookAhead == '/') {
                    sb.append("<i><font color=\"#B22222\">");
                    sb.append(escapeHtml(line.substring(i)));
                    sb.append("</font></i>");
                    break; // nothing more to do
                } else if (lookAhead == '*') {
                    sb.append("<i><font color=\"#B22222\">/*");
                    inBlockComment = true;
                    i++;
                } else {
                    sb.append(ch);
                }
            } else if (!inBlockComment && ch == '\"') { // handle strings
                // Only the immediately preceding character is checked, so a quote after a
                // backslash is emitted without toggling the string state. Characters inside a
                // string fall through to the escaping switch below, since the word and comment
                // branches require not being in a string.
                if (i > 0 && line.charAt(i-1) == '\\') {
                    sb.append(ch);
                } else {
                    if (inString) {
                        sb.append("\"</font>");
                        inString = false;
                    } else {
                        inString = true;
                        sb.append("<font color=\"#BC8F8F\">\"");
                    }
                }
            } else if (inBlockComment && ch == '*' && lookAhead == '/') {
                inBlockComment = false;
                sb.append("*/</font></i>");
                i++;
            } else if (inBlockComment && ch == '@' && Character.isLetter(lookAhead)) {
                // a tag
                String tag = "" + ch + lookAhead;
                i += 2;
                while (i < line.length() && Character.isLetter(line.charAt(i))) {
                    tag += line.charAt(i++);
                }

                // The set stores names without '@', hence substring(1).
                if (javadocTags.contains(tag.substring(1))) {
                    sb.append("</i><font color=\"#6060FF\">");
                    sb.append(tag);
                    sb.append("</font><i>");
                } else {
                    sb.append(tag);
                }

                // readjust since we went too far while parsing the tag
                i--;
            } else if (!inString && !inBlockComment && Character.isLetter(ch) && Character.isLetter(lookAhead)) {
                // a word - check if its a keyword
                String word = "" + ch + lookAhead;
                i += 2;
                while (i < line.length() && Character.isLetter(line.charAt(i))) {
                    word += line.charAt(i++);
                }

                if (keywords.contains(word)) {
                    sb.append("<font color=\"#2020BF\">");
                    sb.append(word);
                    sb.append("</font>");
                } else {
                    sb.append(word);
                }

                i--;
            } else {
                // Same escaping as escapeHtml; tabs become four spaces.
                switch (ch) {
                    case ' ':
                        sb.append(" ");
                        break;
                    case '\t':
                        sb.append("    ");
                        break;
                    case '<':
                        sb.append("&lt;");
                        break;
                    case '>':
                        sb.append("&gt;");
                        break;
                    case '&':
                        sb.append("&amp;");
                        break;
                    default:
                        sb.append(ch);
                }
            }
        }

        if (this.inBlockComment) {
            sb.append("</font></i>");
        }

        return sb.toString();
    }

    /**
     * Escapes the characters that break HTML and expands tabs, e.g. "a<b & c" becomes "a&lt;b
     * &amp; c"; null gives an empty string.
     */
    private String escapeHtml(String s) {
        if (s == null) {
            return "";
        }

        StringBuffer stringBuffer = new StringBuffer(s.length() * 3);
        char ch;
        int n = s.length();

        for (int i = 0; i < n; i++) {
            ch = s.charAt(i);

            switch (ch) {
                case ' ':
                    stringBuffer.append(" ");
                    break;
                case '\t':
                    stringBuffer.append("    ");
                    break;
                case '<':
                    stringBuffer.append("&lt;");
                    break;

                case '>':
                    stringBuffer.append("&gt;");
                    break;

                case '&':
                    stringBuffer.append("&amp;");
                    break;

                default:
                    stringBuffer.append(ch);
            }
        }

        return stringBuffer.toString();
    }

    /**
     * Maps a package name to a relative directory ending in a separator, e.g. "com.x.y" becomes
     * "com/x/y/" where the separator is '/'.
     */
    private String packageDir(String pkgName) {
        return pkgName.replace('.',File.separatorChar) + File.separator;
    }

    static {
        // Fills the keyword and javadoc tag sets that highlight consults; lookups are
        // case-sensitive, so "inheritDoc" matches only with that exact casing, and the literals
        // true, false and null are coloured like keywords.
        keywords.add("package");
        keywords.add("import");
        keywords.add("void");
        keywords.add("boolean");
        keywords.add("byte");
        keywords.add("char");
        keywords.add("short");
        keywords.add("int");
        keywords.add("float");
        keywords.add("long");
        keywords.add("double");
        keywords.add("private");
        keywords.add("public");
        keywords.add("protected");
        keywords.add("static");
        keywords.add("transient");
        keywords.add("native");
        keywords.add("synchronized");
        keywords.add("volatile");
        keywords.add("class");
        keywords.add("extends");
        keywords.add("interface");
        keywords.add("implements");
        keywords.add("this");
        keywords.add("super");
        keywords.add("throws");
        keywords.add("assert");
        keywords.add("if");
        keywords.add("else");
        keywords.add("for");
        keywords.add("while");
        keywords.add("do");
        keywords.add("break");
        keywords.add("continue");
        keywords.add("return");
        keywords.add("switch");
        keywords.add("throw");
        keywords.add("case");
        keywords.add("default");
        keywords.add("try");
        keywords.add("finally");
        keywords.add("catch");
        keywords.add("instanceof");
        keywords.add("true");
        keywords.add("false");
        keywords.add("null");
        keywords.add("new");

        javadocTags.add("author");
        javadocTags.add("version");
        javadocTags.add("see");
        javadocTags.add("since");
        javadocTags.add("deprecated");

        javadocTags.add("param");
        javadocTags.add("return");
        javadocTags.add("exception");

        javadocTags.add("value");
        javadocTags.add("serial");
        javadocTags.add("inheritDoc");
        javadocTags.add("linkplain");
        javadocTags.add("docRoot");
        javadocTags.add("throws");
    }
}
