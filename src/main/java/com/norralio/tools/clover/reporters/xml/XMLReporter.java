/*
 * Writes the coverage of a project's latest revision to an XML file. main parses the command line
 * into ReporterOptions, opens the store through the named factory and hands the newest revision to
 * a reporter. generate builds a tree of XmlElement nodes: a coverage root holding a timestamp and
 * a project, packages inside the project, files inside each package and classes inside each file.
 * Each level carries a metrics child, and all figures come from a CoverageQuery over the revision.
 * The finished tree is written to the output file in one pass.
 */
package com.norralio.tools.clover.reporters.xml;

import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.CoverageDbFactory;
import com.norralio.tools.clover.CoverageQuery;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.LogSetup;
import com.norralio.tools.clover.Logger;
import com.norralio.tools.clover.Metrics;
import com.norralio.tools.clover.ProjectRevision;
import com.norralio.tools.clover.SourceFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class XMLReporter {

	private static final Logger log = Logger.getLogger(
			XMLReporter.class.getName());

	private CoverageQuery query;

	private ProjectRevision revision;

	private ReporterOptions options;

	private List pending = new LinkedList();

	private String generatedAt;

	/**
	 * Formats both the revision timestamp and the generation time.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat(
			"yyyy MM dd HH:mm:ss z");

	public XMLReporter(ProjectRevision revision, ReporterOptions options)
			throws IOException {
		this.revision = revision;
		this.options = options;
		// Every metric read later goes through this query, so it must be built before generate
		// runs.
		query = new CoverageQuery(this.revision);
		generatedAt = dateFormat.format(new Date(System.currentTimeMillis()));
	}

	public static void main(String[] args) throws IOException {
		LogSetup.printLicense(log);
		// null means the arguments were rejected and the usage text has already been printed.
		ReporterOptions options = parseArgs(args);

		if (options == null) {
			return;
		}

		// The factory class comes from the options default unless changed, and the init string is
		// required by validate.
		CoverageDatabase db = CoverageDbFactory.openStore(
				options.factoryClass, options.initString);
		// Revisions are indexed from 0, so count - 1 selects the newest one.
		ProjectRevision revision = db.getRevision(db.getRevisionCount() - 1);
		new XMLReporter(revision, options).generate();
	}

	public void generate() {
		XmlElement root = new XmlElement("coverage");
		// The revision timestamp is in milliseconds and is written in the reporter's date format.
		root.addChild(createElement("timestamp",
				dateFormat.format(new Date(revision.getTimestamp()))));
		// The name and clover attributes are added only when a title was given.
		if (options.getTitle() != null) {
			root.setAttribute("name", options.getTitle());
			root.setAttribute("clover", "1.0");
		}

		addProject(root);

		try {
			// A write failure is logged and not rethrown, so generate returns normally even when
			// no file was written.
			writeFile(root);
		} catch (IOException e) {
			log.errorCause("Error trying to write the output file.  Please" +
					" check configuration", e);
		}
	}

	private void writeFile(XmlElement root) throws IOException {
		File outFile = new File(options.getOutFile());
		PrintWriter out = new PrintWriter(new FileWriter(outFile));
		// An empty indent leaves the root tag at the start of the line; every nested level adds
		// two spaces.
		root.write(out, "");
		out.close();
	}

	private void addProject(XmlElement root) {
		XmlElement projectElement = new XmlElement("project");

		List packageElements = new LinkedList();
		CoverageStats[] cStats = query.getPackages();

		// With no packages the project element is never added, and the root holds only the
		// timestamp.
		if (cStats == null || cStats.length == 0) { return; }

		CoverageStats projectStats = null;
		CoverageStats pkg = null;
		XmlElement packageElement = null;
		List fileElements = null;

		for (int i = 0; i < cStats.length; i++) {
			pkg = cStats[i];
			packageElement = new XmlElement("package");
			packageElement.setAttribute("name", pkg.getPackage());
			query.getPackageMetrics(pkg);
			// The package's metrics are turned into attribute strings here, before its stats
			// object can be used as the project total below.
			packageElement.addChild(buildPackageMetrics(pkg));
			fileElements = buildFileElements(pkg);
			addChildren(packageElement, fileElements);

			packageElements.add(packageElement);

			// The first package's stats object becomes the project total, and each later package
			// is passed to its plus method.
			if (i == 0) {
				projectStats = pkg;
			} else {
				projectStats.plus(pkg);
			}
		}

		// Counts come from the query's project metrics, and coverage comes from the total gathered
		// in the loop.
		projectElement.addChild(buildProjectMetrics(projectStats));

		addChildren(projectElement, packageElements);

		root.addChild(projectElement);
	}

	private List buildFileElements(CoverageStats pkg) {
		SourceFile[] fCov = query.getFiles(pkg);
		List elements = new LinkedList();

		if (fCov == null || fCov.length == 0) { return elements; }

		XmlElement fileElement = null;
		SourceFile file = null;
		List classElements = null;

		for (int i = 0; i < fCov.length; i++) {
			file = fCov[i];
			fileElement = new XmlElement("file");
			fileElement.setAttribute("name", file.getFilename());
			// The class elements are added before the file's metrics element, so they come first
			// in the output.
			classElements = buildClassElements(file.getClasses());
			addChildren(fileElement, classElements);
			fileElement.addChild(buildFileMetrics(file));
			elements.add(fileElement);
		}

		return elements;
	}

	private List buildClassElements(CoverageStats[] cls) {
		List elements = new LinkedList();

		if (cls == null || cls.length == 0) { return elements; }

		XmlElement classElement = null;
		CoverageStats clss = null;

		for (int i = 0; i < cls.length; i++) {
			classElement = new XmlElement("class");
			clss = cls[i];
			classElement.setAttribute("name", clss.getName());
			classElement.addChild(buildClassMetrics(clss));
			elements.add(classElement);
		}

		return elements;
	}

	private XmlElement buildProjectMetrics(CoverageStats cov) {
		XmlElement metrics = new XmlElement("metrics");
		// Packages, files and classes are counts only; their coverage attributes come from cov.
		Metrics r = query.getProjectMetrics();

		// these have no coverage stats associated with them
		metrics.setAttribute("packages", formatInt(r.getNumPackages()));
		metrics.setAttribute("files", formatInt(r.getNumFiles()));
		metrics.setAttribute("classes", formatInt(r.getNumClasses()));
		addLineMetrics(metrics, r);
		addCoverageMetrics(metrics, cov);

		return metrics;
	}

	private XmlElement buildPackageMetrics(CoverageStats pkg) {
		XmlElement metrics = new XmlElement("metrics");
		Metrics r = query.getPackageMetrics(pkg);
		metrics.setAttribute("files", formatInt(r.getNumFiles()));
		metrics.setAttribute("classes", formatInt(r.getNumClasses()));
		addLineMetrics(metrics, r);
		addCoverageMetrics(metrics, pkg);

		return metrics;
	}

	private XmlElement buildFileMetrics(SourceFile file) {
		XmlElement metrics = new XmlElement("metrics");
		// Coverage is taken from the file's own stats, while line counts come from the query.
		CoverageStats fileCoverage = file.getFileCoverage();
		Metrics r = query.getFileMetrics(file);
		metrics.setAttribute("classes", formatInt(file.getNumClasses()));
		addLineMetrics(metrics, r);
		addCoverageMetrics(metrics, fileCoverage);

		return metrics;
	}

	private void addLineMetrics(XmlElement root, Metrics r) {
		root.setAttribute("loc", formatInt(r.getLOC()));
		root.setAttribute("ncloc", formatInt(r.getNCLOC()));
	}

	private XmlElement buildClassMetrics(CoverageStats cls) {
		XmlElement metrics = new XmlElement("metrics");
		addCoverageMetrics(metrics, cls);
		return metrics;
	}

	/**
	 * The order of these calls does not matter, because attributes are written sorted by name.
	 */
	private void addCoverageMetrics(XmlElement root, CoverageStats cov) {
		root.setAttribute("methods", formatInt(cov.getTotalMethods()));
		root.setAttribute("elements", formatInt(cov.getTotalElements()));
		root.setAttribute("statements", formatInt(cov.getTotalStmts()));
		root.setAttribute("conditionals", formatInt(cov.getTotalConds()));
		root.setAttribute("coveredmethods",
				formatInt(cov.getMethodsCovered()));
		root.setAttribute("coveredelements",
				formatInt(cov.getElementsCovered()));
		root.setAttribute("coveredstatements",
				formatInt(cov.getStmtsCovered()));
		root.setAttribute("coveredconditionals",
				formatInt(cov.getCondsCovered()));
	}

	/**
	 * Gives a plain decimal string with no grouping, so 1234 becomes "1234".
	 */
	private String formatInt(int i) {
		return new Integer(i).toString();
	}

	private XmlElement createElement(String name, String text) {
		XmlElement e = new XmlElement(name);
		e.addText(text);
		return e;
	}

	/**
	 * Children are appended in list order, and an empty or null list adds nothing.
	 */
	private void addChildren(XmlElement root, List list) {
		if (list == null || list.size() == 0) { return; }

		for (Iterator it = list.iterator(); it.hasNext();) {
			root.addChild((XmlElement) it.next());
		}
	}

	private static ReporterOptions parseArgs(String[] args) {
		ReporterOptions options = new ReporterOptions();
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-o") || args[i].equals("--outfile")) {
					// Options that take a value read the next argument with ++i, so a flag left
					// last on the line throws ArrayIndexOutOfBoundsException, which is caught
					// below. Unknown arguments are skipped.
					options.outFile = args[++i];
				} else if (args[i].equals("-i")
						|| args[i].equals("--initstring")) {
					options.initString = args[++i];
				} else if (args[i].equals("-t") || args[i].equals("--title")) {
					options.title = args[++i];
				} else if (args[i].equals("-d") || args[i].equals("--debug")) {
					Logger.setDebug(true);
				} else if (args[i].equals("-v") || args[i].equals("--verbose")) {
					Logger.setVerbose(true);
				}
			}

			// Fails when the output file or the init string is missing, and the message names the
			// missing setting.
			if (!options.validate()) {
				printUsage(options.getMessage());
				options = null;
			}
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			printUsage("Missing a parameter.");
			options = null;
		}

		return options;
	}

	private static void printUsage(String message) {
		// A null message prints only the usage lines.
		if (message != null) {
			System.out.println(message);
		}
		System.out.println(
				"Usage: HtmlReporter OPTIONS\n"
				+ "-o, --outfile  <dir>\t\t the file to write XML output to.\n"
				+ "-i, --initstring  <string>\tclover initstring\n"
				+ "-t, --title  <report title>\toptional: report title.\n"
				+ "-d, --debug \toptional: switch logging level to debug\n"
				+ "-v, --verbose \toptional: switch logging level to verbose\n");
	}
}
