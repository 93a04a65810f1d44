package com.norralio.tools.clover;

import antlr.CharScanner;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Instruments one source file at a time. JavaRecognizer parses the file and calls back here as it
 * meets types, methods, statements and conditions; each of them gets a part (a counter, a wrapper)
 * attached to its tokens. Once the file is parsed, the parts are registered with the session in
 * the order they were met, which gives each counter its global index, and FileInstrumenter writes
 * the tokens out with the parts around them. No part holds a newline, so each line of the output is
 * the same line of the input.
 */
public class Instrumenter {
    /**
     * Names written into the instrumented source: the recorder field, and the nested class that
     * holds it when a holder is used.
     */
    private static final String RECORDER = "__CLR";
    private static final String HOLDER = "__CLR_H";

    /**
     * RECORDER_FIELD is the default case of Part.toString.
     */
    private static final int METHOD = 1;
    private static final int STATEMENT = 2;
    private static final int CONDITION = 3;
    private static final int FLUSH = 4;
    private static final int RECORDER_FIELD = 5;

    private final String dbFactory;
    private final String initString;
    private final CoverageSession session;

    // the state of the file being instrumented
    private int fileId;
    private InstrumentationSettings settings;
    private Source source;
    private String packageName;
    /** the recorder as the counters name it, set by the first top-level type */
    private String recorderRef;
    /** types and counted elements in the order they were met */
    private List elements;
    private LinkedList types;
    private LinkedList methods;
    private LinkedList statements;
    private LinkedList contexts;
    private int context;
    private int flushesDone;
    private boolean counted;
    private boolean recorderPlaced;

    public Instrumenter(String dbFactory, String initString, CoverageSession session) {
        this.dbFactory = dbFactory;
        this.initString = initString;
        this.session = session;
    }

    /**
     * Reads the file from in, registers its structure with the session and writes the instrumented
     * file to out, which is closed in all cases.
     */
    public void instrument(int fileId, BufferedReader in, BufferedWriter out, InstrumentationSettings settings)
        throws RecognitionException, TokenStreamException, IOException {
        try {
            StringBuffer text = new StringBuffer();
            char[] buf = new char[4096];
            // The whole text is read first because it is needed twice, by the lexer and by
            // countLines.
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                text.append(buf, 0, n);
            }
            in.close();

            // All per-file state is reset, so one Instrumenter can instrument successive files.
            this.fileId = fileId;
            this.settings = settings;
            packageName = "";
            recorderRef = null;
            elements = new ArrayList();
            types = new LinkedList();
            methods = new LinkedList();
            statements = new LinkedList();
            contexts = new LinkedList();
            context = 0;
            flushesDone = 0;
            counted = false;
            recorderPlaced = false;

            JavaLexer lexer = new JavaLexer(new StringReader(text.toString()));
            // assert is lexed as a keyword only at source level 1.4.
            lexer.assertKeyword = settings.sourceLevel14;
            source = new Source(lexer);
            JavaRecognizer parser = new JavaRecognizer(source);
            parser.inst = this;
            try {
                parser.compilationUnit();
            } catch (TokenStreamException e) {
                // Prefixes the lexer's line and column, as in "12:5: message".
                throw new TokenStreamException(lexer.getLine() + ":" + lexer.getColumn() + ": " + e.getMessage());
            }

            // Must run before writeInstrumented: counters print the index that registration gives
            // them, and counted decides whether the recorder field is written.
            register();
            session.setLoc(fileId, countLines(text));
            session.setNcloc(fileId, countCodeLines());
            source.writeInstrumented(out);
        } finally {
            out.close();
        }
    }

    /**
     * Elements go to the session in the order they were met, so counter indices follow their order
     * in the file.
     */
    private void register() {
        for (Iterator i = elements.iterator(); i.hasNext();) {
            Object element = i.next();
            if (element instanceof Type) {
                ((Type) element).register();
            } else {
                Part part = (Part) element;
                // A type declared where instrumentation is off is registered here, with its first
                // counted element; register returns the same id every time after that.
                int classId = part.type.register();
                if (part.kind == METHOD) {
                    part.index = session.addMethod(fileId, classId, part.line, part.endLine);
                } else if (part.kind == STATEMENT) {
                    part.index = session.addStatement(fileId, classId, part.line, part.column, part.endLine);
                } else {
                    // Conditionals are always registered with inverted false.
                    part.index = session.addConditional(fileId, classId, part.line, part.column, part.endLine, false);
                }
                counted = true;
            }
        }
    }

    /**
     * "\n", "\r\n" and a lone "\r" each end a line, and a last line without a terminator still
     * counts: "a\r\nb" gives 2, "a\n" gives 1, "" gives 0.
     */
    private static int countLines(StringBuffer text) {
        int lines = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\n' || (c == '\r' && (i + 1 == length || text.charAt(i + 1) != '\n'))) {
                lines++;
            }
        }
        if (length > 0 && text.charAt(length - 1) != '\n' && text.charAt(length - 1) != '\r') {
            lines++;
        }
        return lines;
    }

    /** The lines that hold at least one token that is not whitespace or a comment. */
    private int countCodeLines() {
        // Keyed on the line a token starts on, so a token that spans lines counts only for its
        // first line.
        HashSet lines = new HashSet();
        for (Iterator i = source.tokens.iterator(); i.hasNext();) {
            Token tok = (Token) i.next();
            if (tok.getType() != Token.EOF_TYPE) {
                lines.add(new Integer(tok.getLine()));
            }
        }
        return lines.size();
    }

    // callbacks of JavaRecognizer

    void setPackage(String name) {
        packageName = name;
    }

    /**
     * kind: 0 top level, 1 member, 2 local. start is the type's first token, its modifiers
     * included.
     */
    void beginType(Token start, Token name, int kind, boolean isStatic) {
        // Top-level types get context 0, member types the static or instance flag, and local types
        // the context they are declared in; nested names are built from the enclosing type, as in
        // "Outer.Inner".
        int typeContext;
        String typeName;
        if (kind == 0) {
            typeContext = 0;
            typeName = name.getText();
        } else {
            typeContext = kind == 1 ? KeywordFlags.getFlag(isStatic ? "static" : "instance") : context;
            typeName = ((Type) types.getFirst()).name + "." + name.getText();
        }
        // The first type met fixes the reference every counter in the file uses, such as
        // "Foo.__CLR" or "Foo.__CLR_H.__CLR".
        if (recorderRef == null) {
            source.classDeclared = true;
            recorderRef = typeName + "."
                + ((settings.useClass || source.innerHolderClass) ? HOLDER + "." : "") + RECORDER;
        }
        Type type = new Type(typeName, typeContext, start.getLine());
        types.addFirst(type);
        // A type whose first token lies where instrumentation is off is left out here and
        // registered later, if at all.
        if (((InstrumentedToken) start).instrumented) {
            elements.add(type);
        }
    }

    /** The opening brace of a top-level type's body: the first one gets the recorder. */
    void typeBody(Token lcurly) {
        // Only the first type body gets the field; other types in the file reach it through the
        // first type's name.
        if (!recorderPlaced) {
            recorderPlaced = true;
            ((InstrumentedToken) lcurly).append(new Part(RECORDER_FIELD, 0, null));
        }
    }

    void endType() {
        types.removeFirst();
    }

    /** Enters code whose context is the keyword's flag alone (a method, an initialiser). */
    void enterContext(String keyword) {
        // Every enterContext and enter must be matched by one leave, or later contexts come out
        // wrong.
        contexts.addFirst(new Integer(context));
        context = KeywordFlags.getFlag(keyword);
    }

    /** Enters a block of a statement, whose keyword's flag adds to the context. */
    void enter(String keyword) {
        contexts.addFirst(new Integer(context));
        context |= KeywordFlags.getFlag(keyword);
    }

    void leave() {
        context = ((Integer) contexts.removeFirst()).intValue();
    }

    void beginMethod(Token start, boolean constructor) {
        enterContext(constructor ? "constructor" : "method");
        // A null is pushed where instrumentation is off, so that endMethod's removeFirst stays
        // paired with this push.
        methods.addFirst(count(METHOD, start));
    }

    /** The method's counter goes after this token: its opening brace, or a this(...) or super(...) call. */
    void methodCounter(Token at) {
        Part part = (Part) methods.getFirst();
        if (part != null) {
            ((InstrumentedToken) at).append(part);
        }
    }

    void endMethod(Token rcurly) {
        // A FLUSH directive after a method's last statement is written before its closing brace.
        flushBefore(rcurly);
        Part part = (Part) methods.removeFirst();
        if (part != null) {
            part.endLine = rcurly.getLine();
        }
        leave();
    }

    void beginStatement(Token first) {
        InstrumentedToken tok = (InstrumentedToken) first;
        Part part = count(STATEMENT, first);
        statements.addFirst(part);
        if (part != null) {
            // Any flush and any brace added afterwards go in front of this counter, as in
            // "{__CLR.flush();Foo.__CLR.statementHits[3]++;stmt}".
            tok.prepend(part);
        }
        flushBefore(first);
    }

    /**
     * A FLUSH asked for before this token, the next statement or the closing brace of a block, is
     * written before it.
     */
    void flushBefore(Token next) {
        InstrumentedToken tok = (InstrumentedToken) next;
        // flushesDone is the highest directive count already written, so several directives
        // between two statements give a single flush, written once.
        if (tok.flushes > flushesDone) {
            flushesDone = tok.flushes;
            tok.prepend(new Part(FLUSH, 0, null));
        }
    }

    void endStatement(Token last) {
        Part part = (Part) statements.removeFirst();
        if (part != null) {
            part.endLine = last.getLine();
        }
    }

    /** Puts braces around a lone statement that is the body of an if, else, for, while or do and got a counter. */
    void wrap(Token first, Token last) {
        InstrumentedToken tok = (InstrumentedToken) first;
        // The braces keep the counter and the statement together as one body; without them, "if
        // (c) counter; stmt;" would leave stmt outside the if. A statement without a prefix stays
        // as it is.
        if (tok.getType() != JavaTokenTypes.LCURLY && tok.hasPrefix()) {
            tok.prepend("{");
            ((InstrumentedToken) last).append("}");
        }
    }

    /** The condition of an if, while, do or for, unless it is the literal true. */
    void condition(Token first, Token last) {
        // Left alone so that a literal true keeps its meaning as a constant condition, as in while
        // (true).
        if (first == last && first.getType() == JavaTokenTypes.LITERAL_true) {
            return;
        }
        Part part = count(CONDITION, first);
        if (part != null) {
            part.endLine = last.getLine();
            ((InstrumentedToken) first).prepend(part);
            ((InstrumentedToken) last).append(")");
        }
    }

    /** A new counted element starting at first, or null where instrumentation is off. */
    private Part count(int kind, Token first) {
        // Nothing is recorded for code where instrumentation is off.
        if (!((InstrumentedToken) first).instrumented) {
            return null;
        }
        // The element belongs to the innermost type being declared.
        Part part = new Part(kind, first.getLine(), (Type) types.getFirst());
        part.column = first.getColumn();
        elements.add(part);
        return part;
    }

    /**
     * A named type. It is registered where it is declared, or, when it is declared where
     * instrumentation is off, with the first element counted in it.
     */
    private class Type {
        final String name;
        final int context;
        final int line;
        int id = -1;

        Type(String name, int context, int line) {
            this.name = name;
            this.context = context;
            this.line = line;
        }

        int register() {
            if (id < 0) {
                id = session.addClass(fileId, context, packageName, name, line);
            }
            return id;
        }
    }

    /** A text the instrumenter inserts, made when the file is written. */
    private class Part {
        final int kind;
        final int line;
        final Type type;
        int column;
        int endLine;
        int index;

        Part(int kind, int line, Type type) {
            this.kind = kind;
            this.line = line;
            this.type = type;
        }

        /**
         * Example texts: "Foo.__CLR.methodHits[2]++;" and "Foo.__CLR.branch(4, ".
         */
        public String toString() {
            switch (kind) {
            case METHOD:
                return recorderRef + ".methodHits[" + index + "]++;";
            case STATEMENT:
                return recorderRef + ".statementHits[" + index + "]++;";
            case CONDITION:
                return recorderRef + ".branch(" + index + ", ";
            case FLUSH:
                return recorderRef + ".flush();";
            default:
                // The recorder is declared only when a counter or a flush refers to it; otherwise
                // nothing is written.
                return counted || flushesDone > 0 ? recorderDeclaration() : "";
            }
        }
    }

    /** The recorder field (or its holder class), initialised from the database path as a char[]. */
    private String recorderDeclaration() {
        // The init string is written as char codes, "ab" giving 97,98, so no character needs
        // escaping in the generated source.
        StringBuffer chars = new StringBuffer();
        for (int i = 0; i < initString.length(); i++) {
            chars.append(i > 0 ? "," : "").append((int) initString.charAt(i));
        }
        String field = "public static final com.norralio.tools.clover.CoverageRecorder " + RECORDER + " = "
            + dbFactory + ".getRecorder(new char[] {" + chars + "}, "
            + (settings.intervalFlush ? settings.flushInterval : -1) + ");";
        // The holder class is used when useClass or the source's innerHolderClass put HOLDER into
        // the reference.
        if (recorderRef.indexOf(HOLDER) >= 0) {
            return "public static class " + HOLDER + " {" + field + "}";
        }
        return field;
    }

    /**
     * The token stream of one file. Each token it hands the parser carries the directive state
     * FileInstrumenter tracks: whether instrumentation is on, and how many flushes were asked for
     * before it.
     */
    private static class Source extends FileInstrumenter {
        private int flushes;

        Source(CharScanner lexer) {
            super(lexer);
        }

        /**
         * A pending flush is counted before the next token is fetched, so it applies to that token
         * and to every token after it.
         */
        public Token nextToken() throws TokenStreamException {
            if (flushPending) {
                flushes++;
                flushPending = false;
            }
            InstrumentedToken tok = (InstrumentedToken) super.nextToken();
            // Each token keeps the directive state in force when it was read.
            tok.instrumented = fileInstrumented;
            tok.flushes = flushes;
            return tok;
        }
    }
}
