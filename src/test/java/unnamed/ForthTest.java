/*
 * Unit tests for ForthInterpreter that feed script text to interpret and check the printed output,
 * the stack, or the error text. capture sends System.out and System.err into byte buffers and
 * builds a fresh interpreter before each test, and restore puts the streams back afterwards. run
 * clears the output buffer first, so its result holds only that script's text. fails uses a new
 * interpreter, so stack contents left by earlier scripts cannot change the error.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ForthTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldOut;
    private PrintStream oldErr;
    private ForthInterpreter forth;
    private String got;

    @Before
    public void capture() {
        this.oldOut = System.out;
        this.oldErr = System.err;
        // Autoflush makes each print reach the buffer at once, before run or fails reads it.
        System.setOut(new PrintStream(this.out, true));
        System.setErr(new PrintStream(this.err, true));
        this.forth = new ForthInterpreter();
    }

    @After
    public void restore() {
        System.setOut(this.oldOut);
        System.setErr(this.oldErr);
    }

    private String run(final String code) {
        this.out.reset();
        this.forth.interpret(code);
        return this.out.toString();
    }

    private void fails(final String code, final String message) {
        this.forth = new ForthInterpreter();
        this.err.reset();
        this.forth.interpret(code);
        final String e = this.err.toString();
        // Each failure must begin with the line-numbered prefix and name the cause.
        assertTrue(code + " -> " + e, e.startsWith("Error line ") && e.contains(message));
    }

    @Test
    public void arithmeticAndStackWords() {
        this.forth.interpret("1 2 +");
        assertEquals(3, this.forth.popInt());
        // The stack is empty after popInt. Traced: 7 3 - gives 4; 7 2 /MOD gives 1 then 3
        // (remainder first); 7 3 MOD gives 1; 3 4 * gives 12; 8 2 / gives 4; 6 NEGATE gives -6; -6
        // ABS gives 6; the MIN and MAX give 2 and 9; and +5 reads as 5.
        assertEquals("[4, 1, 3, 1, 12, 4, -6, 6, 2, 9, 5]",
            run("7 3 - 7 2 /MOD 7 3 MOD 3 4 * 8 2 / 6 NEGATE -6 ABS 2 9 MIN 2 9 MAX +5 .S"));
        // 0SP clears the stack. 1 2 3 ROT gives 2 3 1, SWAP gives 2 1 3, OVER gives 2 1 3 1, and
        // DUP followed by DROP leaves that unchanged.
        assertEquals("[2, 1, 3, 1]", run("0SP 1 2 3 ROT SWAP OVER DUP DROP .S"));
        // n PICK copies the element n below the top: 1 PICK copies 20, and 0 PICK copies the 5
        // just pushed.
        assertEquals("[10, 20, 30, 20, 5, 5]", run("0SP 10 20 30 1 PICK 5 0 PICK .S"));
        // After the index is popped, one element remains, so index 1 is out of range, while 0 PICK
        // on an empty stack has nothing to copy.
        fails("5 1 PICK", "INTEGER out of range");
        fails("0 PICK", "not enough elements in stack");
        fails("12AB", "missing separator");
        fails("7 0 /", "division by zero");
        fails("7 0 MOD", "division by zero");
        fails("7 0 /MOD", "division by zero");
    }

    @Test
    public void comparisonsAndFlags() {
        // Comparisons push -1 or 0. The logical words count only -1 as true, so 1 -1 AND and 1 1
        // OR both give 0, 5 NOT gives -1, and -1 NOT gives 0.
        assertEquals("[-1, 0, -1, 0, -1, 0, -1, -1, 0]",
            run("3 5 < 3 5 > 4 4 = 1 -1 AND -1 -1 AND 1 1 OR 0 -1 OR 5 NOT -1 NOT .S"));
    }

    @Test
    public void outputWordsPrintTheTextAlone() {
        // ." prints its text without the separating space, while S" and C" keep it, hence " abc"
        // and " xy". 321 EMIT prints A, which is code 65 (321 - 256). S" abc" DROP 2 TYPE prints
        // the first two of its four characters, " a", and 5 TYPE asks for more characters than the
        // string holds.
        assertEquals("HiHi\n42 -3  abc xyA a", run(".\" Hi\" 72 EMIT 105 EMIT CR 42 . -3 . S\" abc\" TYPE"
            + " C\" xy\" COUNT TYPE 321 EMIT S\" abc\" DROP 2 TYPE"));
        assertTrue(this.forth.stack.empty());
        fails("S\" abc\" DROP 5 TYPE", "wrong string length");
    }

    @Test
    public void constantsAndVariables() {
        // The first X @ reads -1, the value a new variable holds (WORDS also lists V=-1), and the
        // second reads the 7 stored by !.
        assertEquals("[5, -1, 7]", run("5 CONSTANT FIVE FIVE VARIABLE X X @ 7 X ! X @ .S"));
        fails("VARIABLE Y 5 Y", "variable operator spected");
        fails("5 CONSTANT", "identifier spected");
    }

    @Test
    public void userWords() {
        // QUAD squares twice, so 2 gives 16. The ; inside HI's string does not end its definition.
        // popInt takes the top first, so 16 comes before 9.
        assertEquals("a;b", run(": SQ DUP * ; : QUAD SQ SQ ; : HI .\" a;b\" ; 3 SQ 2 QUAD HI"));
        assertEquals(16, this.forth.popInt());
        assertEquals(9, this.forth.popInt());
        fails(": A : B ; ;", "WORD definition inside WORD definition");
        fails("1 ;", "; found out of a WORD definition");
    }

    @Test
    public void controlFlow() {
        // The two IF...ELSE phrases leave 10 and then 20, and 0 IF 30 THEN skips its body.
        assertEquals("[10, 20]", run("1 IF 10 ELSE 20 THEN 0 IF 10 ELSE 20 THEN 0 IF 30 THEN .S"));
        run("0SP 1 IF 7 THEN");
        assertEquals("[7]", run(".S"));
        run("0SP 0 BEGIN 1 + DUP 3 = UNTIL");
        assertEquals("[3]", run(".S"));
        run("0SP 3 0 DO I LOOP");
        assertEquals("[0, 1, 2]", run(".S"));
        // DUP 1 = consumes its copy, so LEAVE exits right after I = 1 is pushed.
        run("0SP 10 0 DO I DUP 1 = IF LEAVE THEN LOOP");
        assertEquals("[0, 1]", run(".S"));
        run("0SP 2 0 DO 3 0 DO LOOP I LOOP");
        assertEquals("[0, 1]", run(".S"));
        // A backslash comment runs to the end of its line, so THEN on the next line still closes
        // the IF.
        run("0SP 1 IF \\ a comment\nTHEN 9");
        assertEquals("[9]", run(".S"));
        fails("LEAVE", "LEAVE without DO...LOOP");
        fails("I", "I without DO...LOOP");
    }

    @Test
    public void wordsListsTheDictionary() {
        final String s = run("1 CONSTANT ONE VARIABLE V WORDS");
        assertTrue(s, s.startsWith("System:\n") && s.contains("Constants:\n") && s.contains("ONE=1")
            && s.contains("Variables:\n") && s.contains("V=-1"));
    }

    @Test
    public void registeredWordReadsItsArguments() {
        // getString reads back the string whose address C" pushed, and returning true lets the
        // script go on.
        this.forth.registerWord("Load", new Word() {
            public boolean execute() {
                ForthTest.this.got = ForthTest.this.forth.getString(ForthTest.this.forth.popInt());
                return true;
            }
        });
        this.forth.registerWord("Stop", new Word() {
            public boolean execute() {
                return false;
            }
        });
        run("C\" /ymap.m3g\" Load");
        // The space after C" is part of the string.
        assertEquals(" /ymap.m3g", this.got);
        assertTrue(this.forth.stack.empty());
        run("Stop 9");
        // Stop returns false, so interpretation ends before 9 is pushed.
        assertTrue(this.forth.stack.empty());
    }

    @Test
    public void errorsAreReportedAndStopTheScript() {
        // The error stops the script, so the 1 after FOO is never pushed.
        fails("FOO 1", "unknown identifier 'FOO'");
        assertTrue(this.forth.stack.empty());
        fails("1\nDROP DROP", "stack empty");
        assertTrue(this.err.toString().startsWith("Error line 2 "));
        fails("1 +", "not enough elements in stack");
        fails(".\" abc", "missing end of string");
        fails("1 IF 2", "THEN spected but EOF found");
        fails("BEGIN 1", "UNTIL spected but EOF found");
        fails("1 0 DO", "LOOP spected but EOF found");
        fails(": A 1", "; spected but EOF found");
        fails(": A ; : A ;", "word already defined");
        // TRUE already exists as a built-in constant.
        fails("1 CONSTANT TRUE", "constant already defined");
    }
}
