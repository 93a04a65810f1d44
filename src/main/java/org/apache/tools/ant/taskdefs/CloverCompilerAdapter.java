/*
 * Wraps another Ant compiler adapter so that the javac task's sources are instrumented for
 * coverage before they are compiled. setJavac reads the clover.* project properties, picks and
 * creates the wrapped adapter, makes a temp directory, opens a coverage session and writes an
 * instrumented copy of each file in the task's compile list. It then swaps those copies into
 * compileList in place, so the wrapped adapter compiles them instead of the originals. An unknown
 * compiler name is thrown at once; other setup errors are kept in failed and error and thrown
 * later by execute. When setup succeeds, execute delegates and then removes the temp tree unless
 * preservation is on, so setJavac must run before execute.
 */
package org.apache.tools.ant.taskdefs;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.norralio.tools.clover.Checks;
import com.norralio.tools.clover.CoverageDbFactory;
import com.norralio.tools.clover.CoverageSession;
import com.norralio.tools.clover.InstrumentationSettings;
import com.norralio.tools.clover.Instrumenter;
import com.norralio.tools.clover.LogSetup;
import com.norralio.tools.clover.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapterFactory;
import org.apache.tools.ant.types.PatternSet;

public class CloverCompilerAdapter implements CompilerAdapter
{
    /**
     * True when clover.useclass.includes is non-empty; files matching those patterns are
     * instrumented with settings.useClass set.
     */
    private boolean useClass = false;
    private boolean hasIncludes = false;
    /**
     * When true, every source is first copied unchanged and only files matching the include,
     * exclude and useclass patterns are instrumented afterwards.
     */
    private boolean usePatterns = false;
    private boolean forceRecompile = false;

    private String compilerType;
    private String initString;
    private String dbFactory;
    private boolean preserve;
    private boolean enabled;
    private String includes;
    private String excludes;
    private String useClassIncludes;
    private int instrumentCount = 0;

    private Javac        javac;
    private CompilerAdapter delegate;
    private CoverageSession session;
    private Instrumenter instrumenter;
    private File         tempDir;
    private Project      project;
    /**
     * Set together with failed = true; execute throws it, so it must never be null while failed is
     * true.
     */
    private BuildException error;
    private boolean failed = false;

    /**
     * Static, so it is shared by all instances and rebound to the current project and task on each
     * setJavac call.
     */
    private static Logger logger;

    /**
     * Source root paths from the task's srcdir, filled by instrumentAll and read by
     * stripSourceRoot.
     */
    private String[] srcDirNames;

    /**
     * Built while the class initialises, so if the default factory class cannot be loaded,
     * loadClass raises NoClassDefFoundError right then.
     */
    private static final String defaultDbFactory =
               CloverCompilerAdapter.getDefaultDbFactoryClass().getName();

    /**
     * setCloverTaskName overwrites this on every call, so set and restore must alternate; two sets
     * in a row would save "clover" as the task's real name.
     */
    private String savedTaskName;

    private void setCloverTaskName()
    {
      savedTaskName = javac.getTaskName();
      javac.setTaskName("clover");
    }

    private void restoreTaskName()
    {
        javac.setTaskName(savedTaskName);
    }

    /**
     * Reads Clover's settings from the project properties, instruments the
     * sources to compile into a temp directory and hands the javac task on
     * to the wrapped compiler adapter.
     **/

    public void setJavac( Javac javac )
    {
        // Precondition: every later step reads the task and its project.
        Checks.requireTrue( javac != null );

        // One settings object feeds both initInstrumentation and instrumentAll, and instrumentAll
        // changes its useClass flag for each file.
        InstrumentationSettings settings = new InstrumentationSettings();

        this.javac   = javac;
        project      = javac.getProject();

        // The binding must come before getLogger so the logger writes through this project and
        // task.
        Logger.bind(project, javac);
        logger = Logger.getLogger("");
        setCloverTaskName();

        LogSetup.printLicense(logger);

        String source = javac.getSource();
        // Only the exact string "1.4" sets the flag; null, "1.3" or "1.5" leave it false.
        settings.sourceLevel14 =   source != null
                          && source.equals("1.4");

        // The Ant property "clover.compiler" selects the compiler that does
        // the actual compilation. If it is not set, a default is chosen
        // from the running Java version.
        compilerType =  project.getProperty( "clover.compiler");

        // A forked compile always runs an external javac, so this overrides clover.compiler; for
        // example "modern" plus fork logs a warning and becomes "extJavac".
        if (javac.isForkedJavac()) {
            logger.info("Fork is set to true and will be respected (ignore any warnings from Ant).");
            // intentionally overrule a user setting. It's going to be a fork
            // with an external javac anyway. 
            if (compilerType != null && !"extJavac".equals(compilerType)) {
                logger.warn("Ignoring clover.compiler setting because fork is true. Using 'extJavac' compiler.");
            } 
            compilerType = "extJavac";
        }

        // For example, on Java 1.2 this picks "classic", and on any other version it picks
        // "modern".
        if (compilerType == null) {
            // no compiler selected: select default.
            if (Project.getJavaVersion() == Project.JAVA_1_1 ||
                Project.getJavaVersion() == Project.JAVA_1_2) {
                compilerType = "classic";
            } else {
                compilerType = "modern";
            }
        }

        // A missing init string does not throw here: requireProperty sets failed and error, so
        // instrumentation is skipped and execute throws later.
        initString = requireProperty( "clover.initstring" );

        dbFactory = getPropertyOrDefault("clover.dbfactory", defaultDbFactory);

        // Any value other than "interval", in any case, including the default, means directed
        // flushing.
        settings.intervalFlush = getPropertyOrDefault("clover.flushpolicy", "directed")
                        .equalsIgnoreCase("interval");
        if (settings.intervalFlush) {
            try {
                // "500" gives an interval of 500; "0", "-5", "abc" or the unparsable default "not
                // set" all reach the catch and fall back to directed.
                settings.flushInterval =
                        Integer.parseInt(
                                getPropertyOrDefault("clover.flushpolicy.interval", "not set"));
                if (settings.flushInterval <= 0) {
                    throw new NumberFormatException("shouldn't be negative");
                }
            } catch (NumberFormatException e) {
                logger.debugCause("problem parsing flush interval value: ", e);
                logger.warn("Flush policy is 'interval' but value of 'clover.flushpolicy.interval' isn't an integer value");
                logger.warn("Switching flush policy to 'directed'.");
                settings.intervalFlush = false;
            }
        }

        // Boolean.valueOf is true only for "true" in any case, so a value such as "yes" disables
        // instrumentation.
        enabled = Boolean.valueOf(
                        getPropertyOrDefault("clover.enable", "true")).booleanValue();

        preserve = Boolean.valueOf(
                        getPropertyOrDefault("clover.preserve", "false")).booleanValue();

        useClassIncludes =
                        getPropertyOrDefault("clover.useclass.includes", "");
        useClass = (useClassIncludes.length() > 0);

        includes = getPropertyOrDefault("clover.includes", "");
        hasIncludes = (includes.length() > 0);
        excludes = getPropertyOrDefault("clover.excludes", "");

        if ((excludes.length() > 0)) {
            if (!hasIncludes) {
                includes = "**/*.java";
            }
            hasIncludes = true;
        }

        usePatterns = hasIncludes || useClass;

        if (usePatterns) {
            logger.debug("clover.includes = " + includes);
            logger.debug("clover.excludes = " + excludes);
            logger.debug("clover.useclass.includes = " + useClassIncludes);
        }

        String tmpDir = getPropertyOrDefault("clover.tmpdir", "");

        Checks.assertTrue( compilerType != null);

        //Instantiate which ever compiler adapter we're going to wrap

        logger.debug("using underlying compiler '"+compilerType+"'");

        // An unknown compiler name is rethrown at once, after the task name is restored so the
        // task does not stay renamed to "clover".
        try {
            delegate = CompilerAdapterFactory.getCompiler(compilerType, javac);
        } catch (BuildException unknownCompiler) {
            restoreTaskName();
            throw unknownCompiler;
        }

        // When disabled, compileList is left alone and the wrapped adapter compiles the original
        // sources.
        if (enabled)
        {
            // Each step is guarded by failed, because requireProperty or initInstrumentation may
            // already have recorded an error; a count of -1 means instrumentAll recorded one.
            if (!failed) initInstrumentation(tmpDir, settings);
            if (!failed) {
                int count = instrumentAll(settings);
                if (count >= 0) {
                    logger.info("Clover all over. Instrumented " + count + " file" +
                                (count != 1 ? "s." : "."));
                }
            }

            if (failed)
            {
                 logger.error("** Error(s) occurred and the " +
                          "instrumentation process can't continue.");
            }
        }
        else
        {
            logger.info("** Clover is disabled. " +
                     "Delegating straight to the compiler.");
        }

        // Runs even after a failure, so the delegate is always set up; by now compileList points
        // at the instrumented copies when instrumentation ran.
        delegate.setJavac( javac );
        restoreTaskName();
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory; returns false at
     * the first entry that cannot be removed and leaves the rest in place.
     */
    private boolean deleteRecursively(File file)
    {
        //delete whole tmp dir
        if (file.isDirectory()) {
            String[] list = file.list();
            for (int i=0; i<list.length; i++) {
                if (!deleteRecursively(new File(file, list[i]))) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Stub. All the interesting bits arrive here and are then delegated to
     * the real compiler
     */

    public boolean execute() throws BuildException
    {
        setCloverTaskName();

        // A failure recorded in setJavac surfaces here, so the build fails when the task executes.
        if (failed)
        {
            Checks.assertTrue(error != null);
            restoreTaskName();
            // the copies of a failed instrumentation go too, unless "clover.preserve" is true
            if (tempDir != null && !preserve) deleteRecursively(tempDir);
            throw error;
        }

        try {
            logger.debug("delegating to compiler impl: " + delegate.getClass().getName());
            // The name is restored before delegating so the compiler's own output appears under
            // the task's usual name; the finally block then renames it again for the cleanup log.
            restoreTaskName();
            return delegate.execute();
        } finally {
            setCloverTaskName();
            // The temp tree is kept when clover.preserve is true, for example so the instrumented
            // sources can be inspected.
            if (enabled)
            {
                //delete whole tmp dir
                if (!preserve) {
                    if (!deleteRecursively(tempDir)) {
                       logger.warn("failed to delete tmp dir \"" + tempDir + "\"");
                    }
                }
            }
            restoreTaskName();
        }
    }

    /** Return the value of a mandatory Ant property, recording a suitable
     * BuildException if it is not set. */
    private String requireProperty(String property)
        throws BuildException
    {
        // Callers always pass a literal property name; a null name is a programming error.
        Checks.requireTrue(property != null);

        String value = project.getProperty(property);
        if (value == null)
        {
            failed = true;
            error = new BuildException("the property \"" +
                            property + "\" must be set.");
        }

        return value;
    }

    private String getPropertyOrDefault(String property, String defaultValue) {
        Checks.requireTrue(property != null);

        String value = project.getProperty(property);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }


    /**
     * Makes a unique working directory, then opens the coverage session and builds the
     * instrumenter, in that order. Any failure sets failed and error and returns early, leaving
     * the later fields null; setJavac checks failed before using them.
     */
    private void initInstrumentation(String tmpDir, InstrumentationSettings settings)
    {
        try
        {
            //get a tempDir to dump instrumented files in

            if (tmpDir.length() > 0)
            {
                File d = new File(tmpDir);
                // A configured clover.tmpdir must already exist; it is not created.
                if (!d.isDirectory())
                {
                    failed = true;
                    error = new BuildException(
                        "Failed to create temp directory: directory '"+d+"' does not exist");
                    return;
                }

                // createTempFile only reserves a unique name such as "clover123.tmp"; the file is
                // then deleted and a directory of the same name is created in its place.
                tempDir = File.createTempFile("clover", null, d);
            }
            else tempDir = File.createTempFile("clover", null);

            String message = "Writing instrumented source to '" + tempDir + "'";
            if (preserve) logger.info(message);
            else logger.debug(message);
        }
        catch(IOException e)
        {
            failed = true;
            error  = new BuildException("Failed to create temp directory");
            return;
        }

        tempDir.delete();
        boolean success = tempDir.mkdirs();

        // A false result from mkdirs still counts as success if the directory exists anyway.
        if (!success && !tempDir.isDirectory())
        {
            failed = true;
            error  = new BuildException("Failed to create temp directory");
            return;
        }

        try {
            session  = CoverageDbFactory.openSession(dbFactory, initString);
        } catch (IOException e) {
            failed = true;
            error = new BuildException(e);
            return;
        }

        instrumenter = new Instrumenter(dbFactory, initString, session);
    }

    /**
     * originalFile gives the canonical path and modification time registered with the session; in
     * is the file actually read, which may be a temporary copy, and out receives the instrumented
     * source. Returns false after recording the error, and logs parse errors as
     * file:line:column:message.
     */
    private boolean instrumentFile(File originalFile, File in, File out, InstrumentationSettings settings)
    {
        logger.debug("processing " + in + " to " + out);
        try {
            instrumenter.instrument(
                        session.addFile(originalFile.getCanonicalPath(),
                            originalFile.lastModified()),
                        new BufferedReader(new FileReader(in)),
                        new BufferedWriter(new FileWriter(out)),
                        settings);
            return true;
        } catch (RecognitionException parseError) {
            failed = true;
            error = new BuildException(parseError);
            logger.error(in +":" +parseError.getLine()+":" +parseError.getColumn()+":"+parseError.getMessage());
            return false;
        } catch (TokenStreamException antlrError) {
            failed = true;
            error = new BuildException(antlrError);
            logger.error("Error processing "+in);
            logger.error(antlrError.getMessage());
            return false;
        } catch (IOException e) {
            failed = true;
            error = new BuildException(e);
            logger.error("Error processing "+in);
            logger.error(e.getMessage());
            return false;
        }
    }

    /**
     * Returns the number of instrumented files, or -1 after recording an error in failed and
     * error.
     */
    private int instrumentAll(InstrumentationSettings settings)
    {
        srcDirNames = javac.getSrcdir().list();
        Map originals = new HashMap();
        int instrumentCount = 0;

        // This is the task's own array, so each entry is overwritten below with its copy's path,
        // and the wrapped compiler then compiles the copies.
        File[] in = javac.compileList;

        // instrument files in tempDir
        // and make compiler use the new files instead
        int len = in.length;
        // With an empty compile list, no source directory is made, the session is still saved and
        // the result is 0.
        if (len > 0)
        {
            try
            {
                File tempSrcDir = File.createTempFile("src", null, tempDir);

                //get rid of the temp file, replace with a directory
                tempSrcDir.delete ();
                boolean success = tempSrcDir.mkdir();

                if (!success)
                {
                    failed = true;
                    error = new BuildException("Failed to create temp directory");
                    return -1;
                }

                // Each copy keeps its path relative to its source root, so the package layout is
                // rebuilt under tempSrcDir.
                for (int i=0; i<len; i++)
                {
                    // Where do we put this file?
                    File newOut = new File(tempSrcDir,
                        stripSourceRoot(in[i].getAbsolutePath()));
                    // Do we need to create a new source tree?
                    File parentDirectory = newOut.getParentFile();
                    if (!parentDirectory.exists() && (! parentDirectory.mkdirs())) {
                        failed = true;
                        error = new BuildException("Failed to create a subdirectory for " + newOut);
                        return -1;
                    }

                    // All files are copied unchanged first so files the patterns skip still
                    // compile from the temp tree; originals maps each copy back to its source for
                    // session registration.
                    if (usePatterns) {
                        // instrument at a later stage...see below
                        copyFile(in[i], newOut);
                        originals.put(newOut, in[i]);
                    } else {
                        // instrument now
                        if (instrumentFile(in[i], in[i], newOut, settings)) {
                            instrumentCount++;
                        } else {
                            return -1;
                        }
                    }
                    in[i] = newOut;
                }

                if (usePatterns)
                {
                    logger.debug("applying patterns");
                    PatternSet ps = new PatternSet();
                    ps.setIncludes(includes);
                    ps.setExcludes(excludes);

                    // The scan runs over the copied tree, so include and exclude patterns match
                    // paths relative to the source roots.
                    DirectoryScanner ds = new DirectoryScanner();
                    ds.setBasedir(tempSrcDir);
                    ds.setIncludes(ps.getIncludePatterns(project));
                    ds.setExcludes(ps.getExcludePatterns(project));
                    ds.scan();

                    HashSet useClassFiles = null;

                    if (useClass) {
                        PatternSet psUseClass = new PatternSet();
                        psUseClass.setIncludes(useClassIncludes);
                        DirectoryScanner dsUseClass  = new DirectoryScanner();
                        dsUseClass.setBasedir(tempSrcDir);
                        dsUseClass.setIncludes(psUseClass.getIncludePatterns(project));
                        dsUseClass.scan();

                        // getIncludedFiles gives paths relative to the same base as ds, so they
                        // can be compared directly with files[i].
                        useClassFiles = new HashSet(Arrays.asList(dsUseClass.getIncludedFiles()));
                    }

                    String[] files = ds.getIncludedFiles();

                    for (int i=0; i<files.length; i++)
                    {
                        // The plain copy is duplicated to a .tmp file, which is read while the
                        // instrumented result overwrites preCopy, so input and output are
                        // different files.
                        File preCopy = new File(tempSrcDir, files[i]);
                        File tmpCopy = new File(tempSrcDir, files[i]+".tmp");
                        // The key is rebuilt from tempSrcDir and the relative path, the same way
                        // the copy loop built newOut, so every scanned file has an entry.
                        File original = (File)originals.get(preCopy);

                        Checks.assertTrue(original != null);
                        copyFile(preCopy, tmpCopy);

                        // Reset for every file because settings is shared; otherwise one useclass
                        // match would carry over to the files after it.
                        settings.useClass = false;
                        if (useClass) {
                            if (useClassFiles.contains(files[i])) {
                                logger.debug("using class for " + preCopy);
                                settings.useClass = true;
                            }
                        }

                        boolean result = true;
                        try {
                           result = instrumentFile(original, tmpCopy, preCopy, settings);
                        } finally {
                           // The temporary input is removed even when instrumentFile throws an
                           // unchecked exception.
                           tmpCopy.delete();
                        }
                        if (result) {
                            instrumentCount++;
                        } else {
                            return -1;
                        }
                    }
                }


            }
            catch (IOException e)
            {
              failed = true;
              error = new BuildException(e);
              return -1;
            }
        }
        // Saves the files registered through session.addFile, even when the count is 0.
        session.save();

        return instrumentCount;
    }

    /**
     * Copies one byte at a time through buffered streams, and closes the input before the output.
     */
    private void copyFile(File in, File out) throws IOException
    {
        InputStream  is = new BufferedInputStream (new FileInputStream(in));
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));

        for (int c = is.read(); c >= 0; c = is.read())
        {
            os.write(c);
        }

        is.close();
        os.close();
    }

    /**
     * Returns the path below the first source root it starts with; for root "/p/src",
     * "/p/src/a/B.java" gives "a/B.java". The appended separator stops "/p/src2/C.java" from
     * matching that root.
     */
    private String stripSourceRoot(String filename) {
       for (int i=0;i<srcDirNames.length; i++) {
          if ( filename.startsWith(srcDirNames[i] + File.separator) ) {
             return filename.substring(srcDirNames[i].length()+1); 
          }
       }
       Checks.assertTrue(false);
       return filename;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so this can be
     * called from a static initialiser without a throws clause.
     */
    static Class loadClass(String className) {
        try {
           return Class.forName(className);
        } catch ( ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }
    
	/**
	 * Null until getDefaultDbFactoryClass first loads the class, then cached.
	 */
	static Class defaultDbFactoryClass;

	/**
	 * Loaded lazily on first call. The static defaultDbFactory calls this during class
	 * initialisation, and its name is the default for "clover.dbfactory".
	 */
	static Class getDefaultDbFactoryClass() 
	{
		return (defaultDbFactoryClass == null) ? (defaultDbFactoryClass = CloverCompilerAdapter.loadClass("com.norralio.tools.clover.CoverageDatabase2")) : defaultDbFactoryClass;
	}

}
