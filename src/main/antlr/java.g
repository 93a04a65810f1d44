/*
 * A Java 1.4 grammar for ANTLR 2. The parser builds no tree: its actions tell the Instrumenter
 * where types, methods, statements and conditions start and end, and the Instrumenter attaches
 * its counters to the tokens. The lexer keeps every character, so that FileInstrumenter can write
 * the file back token by token; whitespace and comments are the hidden types WS, SL_COMMENT and
 * ML_COMMENT.
 */
header {
package com.norralio.tools.clover;
}

class JavaRecognizer extends Parser;
options {
    k = 2;
    exportVocab = Java;
    defaultErrorHandler = false;
}

tokens {
    "package"; IDENT; DOT; SEMI; "import"; STAR; "private"; "public"; "protected"; "static";
    "transient"; "final"; "abstract"; "native"; "synchronized"; "volatile"; "strictfp"; "class";
    "extends"; "implements"; COMMA; "interface"; LCURLY; RCURLY; LPAREN; RPAREN; "this"; "super";
    "throws"; ASSIGN; LBRACK; RBRACK; "void"; "boolean"; "byte"; "char"; "short"; "int"; "float";
    "long"; "double"; COLON; "if"; "else"; "for"; "while"; "do"; "break"; "continue"; "return";
    "switch"; "throw"; "assert"; "case"; "default"; "try"; "finally"; "catch"; PLUS_ASSIGN;
    MINUS_ASSIGN; STAR_ASSIGN; DIV_ASSIGN; MOD_ASSIGN; SR_ASSIGN; BSR_ASSIGN; SL_ASSIGN;
    BAND_ASSIGN; BXOR_ASSIGN; BOR_ASSIGN; QUESTION; LOR; LAND; BOR; BXOR; BAND; NOT_EQUAL; EQUAL;
    LT; GT; LE; GE; "instanceof"; SL; SR; BSR; PLUS; MINUS; DIV; MOD; INC; DEC; BNOT; LNOT; NUM;
    CHAR_LITERAL; STRING_LITERAL; "true"; "false"; "null"; "new";
    WS; SL_COMMENT; ML_COMMENT;
}

{
    /** Receives the structure of the file as it is parsed. */
    Instrumenter inst;

    /** The last token consumed outside syntactic predicates. */
    Token last;

    public void consume() throws TokenStreamException {
        if (inputState.guessing == 0) {
            last = LT(1);
        }
        super.consume();
    }
}

compilationUnit
    :   ( packageDefinition )?
        ( importDefinition )*
        ( typeDefinition )*
        EOF
    ;

packageDefinition
    { StringBuffer name = new StringBuffer(); }
    :   "package" a:IDENT { name.append(a.getText()); }
        ( DOT b:IDENT { name.append('.').append(b.getText()); } )*
        SEMI
        { inst.setPackage(name.toString()); }
    ;

importDefinition
    :   "import" IDENT ( DOT ( IDENT | STAR ) )* SEMI
    ;

typeDefinition
    { Token start = null; boolean isStatic = false; }
    :   { start = LT(1); } isStatic=modifiers
        ( classDefinition[start, 0, isStatic]
        | interfaceDefinition[start, 0, isStatic]
        )
    |   SEMI
    ;

/** Returns whether the modifiers include static. */
modifiers returns [boolean isStatic]
    { isStatic = false; }
    :   (   "private" | "public" | "protected" | "static" { isStatic = true; } | "transient" | "final"
        |   "abstract" | "native" | "synchronized" | "volatile" | "strictfp"
        )*
    ;

/** kind: 0 top level, 1 member, 2 local. */
classDefinition[Token start, int kind, boolean isStatic]
    :   "class" id:IDENT { inst.beginType(start, id, kind, isStatic); }
        ( "extends" identifier )?
        ( "implements" identifier ( COMMA identifier )* )?
        classBlock[kind == 0]
        { inst.endType(); }
    ;

interfaceDefinition[Token start, int kind, boolean isStatic]
    :   "interface" id:IDENT { inst.beginType(start, id, kind, isStatic); }
        ( "extends" identifier ( COMMA identifier )* )?
        classBlock[kind == 0]
        { inst.endType(); }
    ;

classBlock[boolean top]
    :   lc:LCURLY { if (top) inst.typeBody(lc); }
        ( field | SEMI )*
        RCURLY
    ;

field
    { Token start = null; boolean isStatic = false; }
    :   "static" { inst.enterContext("static"); } compoundStatement { inst.leave(); }
    |   { inst.enterContext("instance"); } compoundStatement { inst.leave(); }
    |   { start = LT(1); } isStatic=modifiers
        (   classDefinition[start, 1, isStatic]
        |   interfaceDefinition[start, 1, isStatic]
        |   IDENT LPAREN parameterList RPAREN ( throwsClause )? constructorBody[start]
        |   typeSpec
            (   IDENT LPAREN parameterList RPAREN declaratorBrackets ( throwsClause )?
                ( methodBody[start] | SEMI )
            |   variableDeclarator ( COMMA variableDeclarator )* SEMI
            )
        )
    ;

constructorBody[Token start]
    :   LCURLY { inst.beginMethod(start, true); }
        ( ( explicitConstructorInvocation )=> explicitConstructorInvocation )?
        { inst.methodCounter(last); }
        ( blockStatement )*
        rc:RCURLY { inst.endMethod(rc); }
    ;

explicitConstructorInvocation
    :   ( "this" | "super" ) LPAREN argList RPAREN SEMI
    |   IDENT ( DOT IDENT )* DOT "super" LPAREN argList RPAREN SEMI
    ;

methodBody[Token start]
    :   lc:LCURLY { inst.beginMethod(start, false); inst.methodCounter(lc); }
        ( blockStatement )*
        rc:RCURLY { inst.endMethod(rc); }
    ;

parameterList
    :   ( parameter ( COMMA parameter )* )?
    ;

parameter
    :   ( "final" )? typeSpec IDENT declaratorBrackets
    ;

throwsClause
    :   "throws" identifier ( COMMA identifier )*
    ;

variableDeclarator
    :   IDENT declaratorBrackets ( ASSIGN initializer )?
    ;

declaratorBrackets
    :   ( LBRACK RBRACK )*
    ;

initializer
    :   expression
    |   arrayInitializer
    ;

arrayInitializer
    :   LCURLY
        (   initializer
            ( options { warnWhenFollowAmbig = false; } : COMMA initializer )*
            ( COMMA )?
        )?
        RCURLY
    ;

typeSpec
    :   classTypeSpec
    |   builtInTypeSpec
    ;

classTypeSpec
    :   identifier ( LBRACK RBRACK )*
    ;

builtInTypeSpec
    :   builtInType ( LBRACK RBRACK )*
    ;

type
    :   identifier
    |   builtInType
    ;

builtInType
    :   "void" | "boolean" | "byte" | "char" | "short" | "int" | "float" | "long" | "double"
    ;

identifier
    :   IDENT ( DOT IDENT )*
    ;

// statements

compoundStatement
    :   LCURLY ( blockStatement )* rc:RCURLY { inst.flushBefore(rc); }
    ;

blockStatement
    { Token start = null; }
    :   ( localModifiers "class" )=> { start = LT(1); } localModifiers classDefinition[start, 2, false]
    |   ( declarationStart )=> { inst.beginStatement(LT(1)); } declaration SEMI { inst.endStatement(last); }
    |   statement[true]
    ;

localModifiers
    :   ( "final" | "abstract" | "strictfp" )*
    ;

/** A type followed by a name starts a declaration, never an expression. */
declarationStart
    :   ( "final" )? typeSpec IDENT
    ;

declaration
    :   ( "final" )? typeSpec variableDeclarator ( COMMA variableDeclarator )*
    ;

/** count: whether the statement is counted; a labelled statement'start own statement is not. */
statement[boolean count]
    :   compoundStatement
    |   SEMI
    |   { if (count) inst.beginStatement(LT(1)); }
        (   IDENT COLON statement[false]
        |   expression SEMI
        |   "if" LPAREN condition RPAREN body["if"]
            ( options { warnWhenFollowAmbig = false; } : "else" body["else"] )?
        |   "for" LPAREN forInit SEMI ( condition )? SEMI ( expressionList )? RPAREN body["for"]
        |   "while" LPAREN condition RPAREN body["while"]
        |   "do" body["do"] "while" LPAREN condition RPAREN SEMI
        |   "break" ( IDENT )? SEMI
        |   "continue" ( IDENT )? SEMI
        |   "return" ( expression )? SEMI
        |   "switch" LPAREN expression RPAREN LCURLY
            { inst.enter("switch"); } ( casesGroup )* { inst.leave(); }
            sc:RCURLY { inst.flushBefore(sc); }
        |   tryBlock
        |   "throw" expression SEMI
        |   "synchronized" LPAREN expression RPAREN
            { inst.enter("sync"); } compoundStatement { inst.leave(); }
        |   "assert" expression ( COLON expression )? SEMI
        )
        { if (count) inst.endStatement(last); }
    ;

/** The statement controlled by an if, else, for, while or do. */
body[String keyword]
    { Token first = null; }
    :   { first = LT(1); inst.enter(keyword); } statement[true] { inst.leave(); inst.wrap(first, last); }
    ;

condition
    { Token first = null; }
    :   { first = LT(1); } expression { inst.condition(first, last); }
    ;

forInit
    :   ( ( declarationStart )=> declaration | expressionList )?
    ;

casesGroup
    :   ( options { greedy = true; } : aCase )+ ( blockStatement )*
    ;

aCase
    :   ( "case" expression | "default" ) COLON
    ;

tryBlock
    :   "try" { inst.enter("try"); } compoundStatement { inst.leave(); }
        ( handler )*
        ( "finally" { inst.enter("finally"); } compoundStatement { inst.leave(); } )?
    ;

handler
    :   "catch" LPAREN parameter RPAREN { inst.enter("catch"); } compoundStatement { inst.leave(); }
    ;

// expressions

expression
    :   assignmentExpression
    ;

expressionList
    :   expression ( COMMA expression )*
    ;

argList
    :   ( expressionList )?
    ;

assignmentExpression
    :   conditionalExpression
        (   (   ASSIGN | PLUS_ASSIGN | MINUS_ASSIGN | STAR_ASSIGN | DIV_ASSIGN | MOD_ASSIGN
            |   SR_ASSIGN | BSR_ASSIGN | SL_ASSIGN | BAND_ASSIGN | BXOR_ASSIGN | BOR_ASSIGN
            )
            assignmentExpression
        )?
    ;

conditionalExpression
    :   logicalOrExpression ( QUESTION assignmentExpression COLON conditionalExpression )?
    ;

logicalOrExpression
    :   logicalAndExpression ( LOR logicalAndExpression )*
    ;

logicalAndExpression
    :   inclusiveOrExpression ( LAND inclusiveOrExpression )*
    ;

inclusiveOrExpression
    :   exclusiveOrExpression ( BOR exclusiveOrExpression )*
    ;

exclusiveOrExpression
    :   andExpression ( BXOR andExpression )*
    ;

andExpression
    :   equalityExpression ( BAND equalityExpression )*
    ;

equalityExpression
    :   relationalExpression ( ( NOT_EQUAL | EQUAL ) relationalExpression )*
    ;

relationalExpression
    :   shiftExpression
        (   ( ( LT | GT | LE | GE ) shiftExpression )*
        |   "instanceof" typeSpec
        )
    ;

shiftExpression
    :   additiveExpression ( ( SL | SR | BSR ) additiveExpression )*
    ;

additiveExpression
    :   multiplicativeExpression ( ( PLUS | MINUS ) multiplicativeExpression )*
    ;

multiplicativeExpression
    :   unaryExpression ( ( STAR | DIV | MOD ) unaryExpression )*
    ;

unaryExpression
    :   INC unaryExpression
    |   DEC unaryExpression
    |   MINUS unaryExpression
    |   PLUS unaryExpression
    |   unaryExpressionNotPlusMinus
    ;

unaryExpressionNotPlusMinus
    :   BNOT unaryExpression
    |   LNOT unaryExpression
    |   ( LPAREN builtInTypeSpec RPAREN )=> LPAREN builtInTypeSpec RPAREN unaryExpression
    |   ( LPAREN classTypeSpec RPAREN unaryExpressionNotPlusMinus )=>
        LPAREN classTypeSpec RPAREN unaryExpressionNotPlusMinus
    |   postfixExpression
    ;

postfixExpression
    :   primaryExpression
        (   options { greedy = true; } :
            DOT ( IDENT | "this" | "class" | "super" | newExpression )
        |   ( LBRACK RBRACK )+ DOT "class"
        |   LBRACK expression RBRACK
        |   LPAREN argList RPAREN
        )*
        ( options { greedy = true; } : INC | DEC )?
    ;

primaryExpression
    :   IDENT
    |   NUM
    |   CHAR_LITERAL
    |   STRING_LITERAL
    |   "true"
    |   "false"
    |   "null"
    |   "this"
    |   "super"
    |   newExpression
    |   LPAREN assignmentExpression RPAREN
    |   builtInType ( LBRACK RBRACK )* DOT "class"
    ;

newExpression
    :   "new" type
        (   LPAREN argList RPAREN ( options { greedy = true; } : classBlock[false] )?
        |   ( options { greedy = true; } : LBRACK ( expression )? RBRACK )+
            ( options { greedy = true; } : arrayInitializer )?
        )
    ;


class JavaLexer extends Lexer;
options {
    importVocab = Java;
    testLiterals = false;
    k = 4;
    charVocabulary = '\u0003'..'\uFFFE';
    defaultErrorHandler = false;
}

{
    /** Whether assert is a keyword (source level 1.4); otherwise it is an identifier. */
    boolean assertKeyword;

    public int testLiteralsTable(int ttype) {
        int type = super.testLiteralsTable(ttype);
        return (type == LITERAL_assert && !assertKeyword) ? ttype : type;
    }
}

QUESTION        :   '?' ;
LPAREN          :   '(' ;
RPAREN          :   ')' ;
LBRACK          :   '[' ;
RBRACK          :   ']' ;
LCURLY          :   '{' ;
RCURLY          :   '}' ;
COLON           :   ':' ;
COMMA           :   ',' ;
ASSIGN          :   '=' ;
EQUAL           :   "==" ;
LNOT            :   '!' ;
BNOT            :   '~' ;
NOT_EQUAL       :   "!=" ;
DIV             :   '/' ;
DIV_ASSIGN      :   "/=" ;
PLUS            :   '+' ;
PLUS_ASSIGN     :   "+=" ;
INC             :   "++" ;
MINUS           :   '-' ;
MINUS_ASSIGN    :   "-=" ;
DEC             :   "--" ;
STAR            :   '*' ;
STAR_ASSIGN     :   "*=" ;
MOD             :   '%' ;
MOD_ASSIGN      :   "%=" ;
SR              :   ">>" ;
SR_ASSIGN       :   ">>=" ;
BSR             :   ">>>" ;
BSR_ASSIGN      :   ">>>=" ;
GE              :   ">=" ;
GT              :   ">" ;
SL              :   "<<" ;
SL_ASSIGN       :   "<<=" ;
LE              :   "<=" ;
LT              :   '<' ;
BXOR            :   '^' ;
BXOR_ASSIGN     :   "^=" ;
BOR             :   '|' ;
BOR_ASSIGN      :   "|=" ;
LOR             :   "||" ;
BAND            :   '&' ;
BAND_ASSIGN     :   "&=" ;
LAND            :   "&&" ;
SEMI            :   ';' ;

WS
    :   (   options { greedy = true; } :
            ' '
        |   '\t'
        |   '\f'
        |   ( options { generateAmbigWarnings = false; } : "\r\n" | '\r' | '\n' ) { newline(); }
        )+
    ;

SL_COMMENT
    :   "//" ( ~( '\n' | '\r' ) )*
        ( ( options { generateAmbigWarnings = false; } : "\r\n" | '\r' | '\n' ) { newline(); } )?
    ;

ML_COMMENT
    :   "/*"
        (   options { generateAmbigWarnings = false; } :
            { LA(2) != '/' }? '*'
        |   "\r\n" { newline(); }
        |   '\r' { newline(); }
        |   '\n' { newline(); }
        |   ~( '*' | '\n' | '\r' )
        )*
        "*/"
    ;

CHAR_LITERAL
    :   '\'' ( ESC | ~( '\'' | '\n' | '\r' | '\\' ) ) '\''
    ;

STRING_LITERAL
    :   '"' ( ESC | ~( '"' | '\\' | '\n' | '\r' ) )* '"'
    ;

protected
ESC
    :   '\\'
        (   'n' | 'r' | 't' | 'b' | 'f' | '"' | '\'' | '\\'
        |   ( 'u' )+ HEX_DIGIT HEX_DIGIT HEX_DIGIT HEX_DIGIT
        |   '0'..'3'
            ( options { greedy = true; } : '0'..'7' ( options { greedy = true; } : '0'..'7' )? )?
        |   '4'..'7' ( options { greedy = true; } : '0'..'7' )?
        )
    ;

protected
HEX_DIGIT
    :   '0'..'9' | 'a'..'f' | 'A'..'F'
    ;

protected
EXPONENT
    :   ( 'e' | 'E' ) ( '+' | '-' )? ( '0'..'9' )+
    ;

protected
FLOAT_SUFFIX
    :   'f' | 'F' | 'd' | 'D'
    ;

IDENT
    options { testLiterals = true; }
    :   ( 'a'..'z' | 'A'..'Z' | '_' | '$' | '\u0080'..'\uFFFE' )
        ( 'a'..'z' | 'A'..'Z' | '_' | '$' | '0'..'9' | '\u0080'..'\uFFFE' )*
    ;

/** A number, or a lone dot (DOT). */
NUM
    :   '.' { $setType(DOT); }
        ( ( '0'..'9' )+ ( EXPONENT )? ( FLOAT_SUFFIX )? { $setType(NUM); } )?
    |   '0'
        (   ( 'x' | 'X' ) ( options { greedy = true; } : HEX_DIGIT )+ ( 'l' | 'L' )?
        |   ( '0'..'9' )* ( '.' ( '0'..'9' )* )? ( EXPONENT )? ( FLOAT_SUFFIX | 'l' | 'L' )?
        )
    |   '1'..'9' ( '0'..'9' )* ( '.' ( '0'..'9' )* )? ( EXPONENT )? ( FLOAT_SUFFIX | 'l' | 'L' )?
    ;
