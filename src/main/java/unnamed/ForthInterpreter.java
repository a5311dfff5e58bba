/*
 * Interprets a small Forth-style language: interpret stores the source text and execute walks it
 * token by token, with classifyToken picking an action from built-in names, the four name tables
 * and number syntax. Data moves through one shared stack of Integer objects, while pos, line and
 * lineStart form a single cursor that every helper and nested call reads and moves, and that error
 * reports from. IF, BEGIN and DO first scan ahead for their matching end word, then call execute
 * again on the body with flag bits naming which end word may stop it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public
final class ForthInterpreter
{
/**
 * The program text being run, set by interpret; word body positions and string pointers are
 * indexes into it.
 */
private String source = null;
/**
 * Operand stack shared by every word; it holds Integer values, including string pointers and
 * lengths.
 */
Stack stack = null;
/**
 * Name to Integer value; seeded with TRUE and FALSE in the constructor.
 */
private Hashtable constants = null;
/**
 * Name to current Integer value, read with @ and written with !.
 */
private Hashtable variables = null;
/**
 * String table keyed by the source index of the S" or C" that made the string; that index is the
 * pointer pushed on the stack.
 */
private Hashtable strings =  null;
/**
 * User word name to a Vector of three Integers: body start, line and lineStart at that start.
 */
private Hashtable words = null;
/**
 * Names registered through registerWord, mapped to their Word implementation.
 */
private Hashtable customWords = null;

/**
 * Cursor shared by execute and its helpers: line counts from 1, lineStart is the index of the
 * newline that began the current line, and pos is the current index. error reads all three, so
 * nested calls save and restore them.
 */
private int line;
private int lineStart;
private int pos;

/**
 * Set by LEAVE to stop the innermost DO loop before its next pass; the DO case clears it after its
 * loop.
 */
private boolean leaving = false;
/**
 * Index of the innermost running DO loop, pushed by I.
 */
private int loopIndex = 0;

// boolean values on the stack
private static final int TRUE = -1;
/**
 * FALSE is zero and TRUE has every bit set; comparisons push these, while IF and UNTIL test only
 * for zero.
 */
private static final int FALSE = 0;

// token codes returned by classifyToken
private static final int UNKNOWN = 0;
/**
 * classifyToken is the only producer of these codes and the switch in execute the only consumer,
 * so a new word needs an entry in both.
 */
private static final int EMBEDDED_COMMENT = 1;
private static final int SINGLE_LINE_COMMENT = 2;
private static final int CONSTANT_DECLARATION = 3;
private static final int CONSTANT_RECALL = 4;
private static final int VARIABLE_DECLARATION = 5;
private static final int VARIABLE_OPERATION = 6;
private static final int USER_WORD_BEGIN = 7;
private static final int USER_WORD = 8;
private static final int USER_WORD_END = 9;
private static final int INTEGER = 10;
private static final int PRINTED_STRING = 11;
private static final int STORED_STRING = 12;
private static final int COUNTED_STRING = 13;
private static final int CR = 14;
private static final int EMIT = 15;
private static final int TYPE = 16;
private static final int COUNT = 17;
private static final int PLUS = 20;
private static final int MINUS = 21;
private static final int MULTIPLY = 22;
private static final int DIVIDE = 23;
private static final int MODULO = 24;
private static final int DIVMOD = 25;
private static final int MAX = 26;
private static final int MIN = 27;
private static final int NEGATE = 28;
private static final int ABS = 29;
private static final int INIT_STACK = 30;
private static final int PRINT_TOP_STACK = 31;
private static final int DUPLICATE = 32;
private static final int SWAP = 33;
private static final int OVER = 34;
private static final int DROP = 35;
private static final int ROT = 36;
private static final int PICK = 37;
private static final int EQUAL = 40;
private static final int GREATER_THAN = 41;
private static final int LESS_THAN = 42;
private static final int AND = 43;
private static final int OR = 44;
private static final int INVERT = 45;
private static final int INFO_COMMAND = 50;
private static final int IF = 60;
private static final int ELSE = 61;
private static final int THEN = 62;
private static final int BEGIN = 70;
private static final int UNTIL = 71;
private static final int DO = 72;
private static final int LOOP = 73;
private static final int LEAVE = 74;
private static final int I = 75;
private static final int CUSTOM_WORD = 80;

// flags telling execute() which word ends the block being run
private static final int TOP_LEVEL = 0;
private static final int ENDS_AT_SEMICOLON = 1;
private static final int ENDS_AT_ELSE = 2;
private static final int ENDS_AT_THEN = 4;
private static final int ENDS_AT_UNTIL = 8;
private static final int ENDS_AT_LOOP = 0x10;

public
ForthInterpreter()
{
	stack = new Stack();
	constants = new Hashtable();
	variables = new Hashtable();
	strings = new Hashtable();
	words = new Hashtable();
	customWords = new Hashtable();

	// TRUE and FALSE are ordinary constants, so the names push -1 and 0, and a later CONSTANT TRUE
	// fails as already defined.
	constants.put("TRUE", new Integer(TRUE));
	constants.put("FALSE", new Integer(FALSE));
}

/**
 * Runs tokens from pos until an end word allowed by options returns true; any error is printed and
 * returns false. The cursor fields are reset from the arguments because a nested call starts
 * elsewhere in the text. Callers pass a false result straight up, so one error unwinds every
 * nested block.
 */
private boolean
execute(int pos, int line, int lineStart, int options)
{
	String identifier;

	this.line = line;
	this.lineStart = lineStart;
	this.pos = pos;
	while (this.pos < source.length()) {
		// Skipping blanks may count newlines into line and lineStart; -1 means only blanks were
		// left.
		this.pos = skipWhitespace(this.pos);
		if (this.pos == -1)
			return false;

		switch (classifyToken(this.pos)) {

			case UNKNOWN:{
				// classifyToken found nothing it knows, so the token is read again only to name it
				// in the message.
				identifier = readToken(this.pos, false);
				if (identifier != null)
					error("unknown identifier '" + identifier + "'");
				else
					error("unknown identifier (EOF)");
				return false;
				}

			case EMBEDDED_COMMENT:{
				// Runs to the next ')' with no nesting; the ')' itself is stepped over below.
				while (this.pos < source.length()
				&&     source.charAt(this.pos) != ')')
					this.pos++;
				if (this.pos == source.length()) {
					error("missing end of comment");
					return false;
					}
				this.pos++;
				break;
				}

			case SINGLE_LINE_COMMENT:{
				// A backslash comment needs a newline to end it; that newline is counted here,
				// since pos moves past it without skipWhitespace seeing it.
				while (this.pos < source.length()
				&&    (source.charAt(this.pos) != '\n'))
					this.pos++;
				if (this.pos == source.length()) {
					error("missing end of comment");
					return false;
					}
				this.line++;
				this.lineStart = this.pos;
				this.pos++;
				break;
				}

			case CONSTANT_DECLARATION:{
				if (stack.empty()) {
					error("stack empty");
					return false;
					}
				// The value is popped before the name is checked, so it is consumed even when the
				// declaration fails.
				Integer i = (Integer)stack.pop();

				// CONSTANT is eight characters, so the name is read from just after it; the same
				// offset is used to move past it below.
				identifier = readToken(this.pos + 8, false);
				if (identifier == null) {
					error("identifier spected");
					return false;
					}
				else if (constants.containsKey(identifier)) {
					error("constant already defined");
					return false;
					}
				else if (variables.containsKey(identifier)
				     ||  words.containsKey(identifier)
				     ||  customWords.containsKey(identifier)) {
					error("identifier already in use");
					return false;
					}

				constants.put(identifier, i);
				// Moves past the blanks to the name, then past the name itself, leaving pos on the
				// separator.
				this.pos = skipWhitespace(this.pos + 8);
				this.pos += identifier.length();

				break;
				}

			case CONSTANT_RECALL:{
				identifier = readToken(this.pos, false);
				// This case is chosen only when the name is in constants, so get finds a value.
				stack.push(constants.get(identifier));
				this.pos += identifier.length();
				break;
				}

			case VARIABLE_DECLARATION:{
				// VARIABLE is also eight characters long.
				identifier = readToken(this.pos + 8, false);
				if (identifier == null) {
					error("identifier spected");
					return false;
					}
				else if (variables.containsKey(identifier)) {
					error("variable already defined");
					return false;
					}
				else if (constants.containsKey(identifier)
				     ||  words.containsKey(identifier)
				     ||  customWords.containsKey(identifier)) {
					error("identifier already in use");
					return false;
					}

				// A new variable starts at -1.
				variables.put(identifier, new Integer(-1));
				this.pos = skipWhitespace(this.pos + 8);
				this.pos += identifier.length();

				break;
				}

			case VARIABLE_OPERATION:{
				identifier = readToken(this.pos, false);
				// Only the first character after the name is checked: '@' pushes the value and '!'
				// pops into it, so "5 X !" then "X @" leaves 5. The pos++ at the end steps over
				// that one character.
				this.pos += identifier.length();
				this.pos = skipWhitespace(this.pos);
				// read the value
				if (this.pos != -1 && source.charAt(this.pos) == '@') { // read @
					stack.push(variables.get(identifier));
					}
				// save the value
				else { // read !
					if (stack.empty()) {
						error("stack empty");
						return false;
						}
					if (this.pos == -1 || source.charAt(this.pos) != '!') {
						error("variable operator spected");
						return false;
						}
					variables.put(identifier, stack.pop());
					}
				this.pos++;
				break;
				}

			case USER_WORD_BEGIN:{
				// Steps over the ':' before reading the name.
				this.pos++;
				// get the name
				identifier = readToken(this.pos, false);
				if (identifier == null) {
					error("identifier spected");
					return false;
					}
				else if (words.containsKey(identifier)) {
					error("word already defined");
					return false;
					}
				else if (constants.containsKey(identifier)
				     ||  variables.containsKey(identifier)
				     ||  customWords.containsKey(identifier)) {
					error("identifier already in use");
					return false;
					}
				// store body position
				this.pos = skipWhitespace(this.pos);
				this.pos += identifier.length();
				// Slots 0, 1 and 2 hold pos, line and lineStart, read back in that order by
				// executeUserWord.
				Vector fp = new Vector();
				fp.insertElementAt(new Integer(this.pos), 0);
				fp.insertElementAt(new Integer(this.line), 1);
				fp.insertElementAt(new Integer(this.lineStart), 2);
				words.put(identifier, fp);
				// skip the body
				while (   this.pos < source.length()
				       && source.charAt(this.pos) != ';') {
					// check for a ':'
					identifier = readToken(this.pos, true);
					if (identifier != null
					&& identifier.compareTo(":") == 0) {
						this.pos = skipWhitespace(this.pos);
						error("WORD definition inside WORD definition");
						return false;
						}
					// check for strings
					else if (source.charAt(this.pos) == '"') {
						this.pos = skipString(this.pos);
						if (this.pos == -1) {
							error("\" spected but EOF found");
							return false;
							}
						}
					// check for comments
					else if (  source.charAt(this.pos) == '\\'
					|| source.charAt(this.pos) == '(') {
						this.pos = skipComment(this.pos);
						if (this.pos == -1) {
							error("end of comment spected but EOF found");
							return false;
							}
						}
					// check for line ends
					else if (source.charAt(this.pos) == '\n') {
						this.line++;
						this.lineStart = this.pos;
						}
					this.pos++;
					}
				if (this.pos == source.length()) {
					error("; spected but EOF found");
					return false;
					}
				// Steps over the ';'.
				this.pos++;
				break;
				}

			case USER_WORD:{
				// jump to user word position
				identifier = readToken(this.pos, false);
				// executeUserWord puts pos back at the start of the name, so the step over the
				// name below lands after it.
				if (!executeUserWord(identifier))
					return false;

				this.pos += identifier.length();
				break;
				}

			case USER_WORD_END:{
				// ';' ends a block only when this call was made by executeUserWord.
				if ((options & ENDS_AT_SEMICOLON) != 0) {
					return true;
					}
				else {
					error("; found out of a WORD definition");
					return false;
					}
				}

			case INTEGER:{
				// skip the sign
				if( source.charAt( this.pos ) == '+' )
					this.pos++;

				// A leading '-' stays in the token and parseInt handles it, so "-42" pushes -42,
				// while "+7" drops the '+' above and pushes 7.
				int end = findTokenEnd(this.pos);

				if (end == -1) {
					error("missing separator");
					return false;
					}
				// The token up to the next blank must parse as a whole int; "12abc" or a value
				// outside int range fails here.
				identifier = source.substring(this.pos, end);
				// Test to see if the string is a correct number
				try {
					Integer.parseInt(identifier);
					}
				catch( Exception e ) {
					error("missing separator");
					return false;
					}

				// Get the number from the source
				Integer number = new Integer(Integer.parseInt(identifier));

				// Save the number on the stack and continue
				stack.push(number);
				this.pos = end;
				break;
				}

			case PRINTED_STRING:{
				// The blank after the opening word separates it from the text: ." Hi" prints "Hi".
				// The string must close on the same line.
				int j;

				// scan the string
				for (j = this.pos + 2; j < source.length(); j++) {
					// check for errors
					if (source.charAt(j) == '"') {
						break;
						}
					else if (source.charAt(j) == '\n') {
						error("missing end of string");
						return false;
						}
					}
				// j equals the length only when no closing quote came before the end.
				if (j == source.length()) {
					error("missing end of string");
					return false;
					}
				// Get the string between the delimiters
				String strng = source.substring(this.pos + (isTokenStart(this.pos+3) ? 3 : 2), j);

				// print the string
				print(strng);

				this.pos = j+1;
				break;
				}

			case STORED_STRING:{
				int j;

				// scan the string
				for (j = this.pos + 2; j < source.length(); j++) {
					// check for errors
					if (source.charAt(j) == '"') {
						break;
						}
					else if (source.charAt(j) == '\n') {
						error("missing end of string");
						return false;
						}
					}
				if (j == source.length()) {
					error("missing end of string");
					return false;
					}
				// Get the string between the delimiters
				String strg = source.substring(this.pos+2, j);
				// Unlike .", no blank is dropped: S" Hi" stores " Hi" with length 3. The pointer
				// is the index of the S, so running the same S" again, as in a loop, rewrites the
				// same key.
				Integer len = new Integer(strg.length());
				Integer pnt = new Integer(this.pos);

				// add the string to the array and put its pointer and length on stack
				strings.put(pnt, strg);
				// Pointer goes first and length on top; TYPE pops them in reverse order.
				stack.push(pnt);
				stack.push(len);

				this.pos = j+1;
				break;
				}

			case COUNTED_STRING:{
				int j;

				// scan the string
				for (j = this.pos + 2; j < source.length(); j++) {
					// check for errors
					if (source.charAt(j) == '"') {
						break;
						}
					else if (source.charAt(j) == '\n') {
						error("missing end of string");
						return false;
						}
					}
				if (j == source.length()) {
					error("missing end of string");
					return false;
					}
				// Get the string between the delimiters
				String strng = source.substring(this.pos+2, j);

				// add the string to the array and put its pointer on stack
				Integer pnt = new Integer(this.pos);

				// Only the pointer is pushed; COUNT later derives the length from the stored text.
				// C" and S" share the strings table.
				strings.put(pnt, strng);
				stack.push(pnt);

				this.pos = j+1;
				break;
				}

			case CR:{
				// pos moves by the length of the word, as in the other fixed-name words below.
				print("\n");
				this.pos+=2;
				break;
				}

			case EMIT:{
				if (stack.empty()) {
					error("stack empty");
					return false;
					}
				int charCode = ((Integer)stack.pop()).intValue();

				// Only the low 8 bits pick the character: 321 & 0xFF is 65, printing 'A'.
				print(String.valueOf((char)(charCode & 0xFF)));
				this.pos+=4;
				break;
				}

			case TYPE:{
				if (stack.size() < 2) {
					error("wrong string, not enough elements in stack");
					return false;
					}

				// Length is on top and the pointer under it, as S" left them: S" Hello" DROP 3
				// TYPE replaces the length 6 with 3 and prints " He".
				Integer len = (Integer)stack.pop();
				Integer pnt = (Integer)stack.pop();
				String strng = (String)strings.get(pnt);

				// A pointer not made by S" or C" finds no entry.
				if (strng == null) {
					error("wrong string address");
					return false;
					}
				// Verify the string length. It should be >= 1 and <= to the string's length
				if (strng.length() < len.intValue() || len.intValue() < 1) {
					error("wrong string length");
					return false;
					}
				// print the string
				print(strng.substring(0, len.intValue()));

				this.pos+=4;
				break;
				}

			case COUNT:{
				if (stack.empty()) {
					error("stack empty");
					return false;
					}
				//get counted string pointer
				Integer pnt = (Integer)stack.elementAt(stack.size()-1);
				String strng = (String)strings.get(pnt);
				if (strng == null) {
					error("wrong string address");
					return false;
					}
				// get counted string's length, and add to the stack
				stack.push(new Integer(strng.length()));

				this.pos+=5;
				break;
				}

			case PRINT_TOP_STACK:{
				//skip "."
				this.pos++;

				// "." and ".S" share one token code and are told apart by the character after the
				// dot. ".S" prints the whole stack in Vector's bracketed form without popping; "."
				// pops and prints the top followed by a space.
				if (this.pos < source.length() && source.charAt(this.pos) == 'S') {
					print(stack.toString());

					this.pos++;
					}
				else {
					if (stack.empty()) {
						error("stack empty");
						return false;
						}
					Object obj = stack.pop();
					print(obj.toString() + " ");
					}
				break;
				}

			case PLUS:{
				if( stack.size() < 2 ){
					error( "not enough elements in stack" );
					return false;
					}

				// i is the top and j the item under it, so each binary word computes j op i; the
				// sum wraps on int overflow.
				Integer i = (Integer)stack.pop();
				Integer j = (Integer)stack.pop();

				stack.push(new Integer(j.intValue() + i.intValue()));

				this.pos++;
				break;
				}

			case MINUS:{
				if( stack.size() < 2 ){
					error( "not enough elements in stack" );
					return false;
					}

				Integer i = (Integer)stack.pop();
				Integer j = (Integer)stack.pop();

				// "10 3 -" leaves 7, since the top is subtracted from the item under it.
				stack.push(new Integer(j.intValue() - i.intValue()));

				this.pos++;
				break;
				}

			case MULTIPLY:{
				if( stack.size() < 2 ){
					error( "not enough elements in stack" );
					return false;
					}

				Integer i = (Integer)stack.pop();
				Integer j = (Integer)stack.pop();

				// The product wraps on int overflow.
				stack.push(new Integer(j.intValue() * i.intValue()));

				this.pos++;
				break;
				}

			case DIVIDE:{
				if( stack.size() < 2 ){
					error( "not enough elements in stack" );
					return false;
					}

				Integer i = (Integer)stack.pop();
				Integer j = (Integer)stack.pop();
				if (i.intValue() == 0) {
					error("division by zero");
					return false;
					}

				// Java division truncates toward zero: "-7 2 /" leaves -3.
				stack.push(new Integer(j.intValue() / i.intValue()));

				this.pos++;
				break;
				}

			case MODULO:{
				if( stack.size() < 2 ){
					error( "not enough elements in stack" );
					return false;
					}

				Integer i = (Integer)stack.pop();
				Integer j = (Integer)stack.pop();
				if (i.intValue() == 0) {
					error("division by zero");
					return false;
					}

				// The remainder takes the sign of the dividend: "-7 2 MOD" leaves -1.
				stack.push(new Integer(j.intValue() % i.intValue()));

				this.pos += 3;
				break;
				}

			case DIVMOD:{
				if( stack.size() < 2 ){
					error( "not enough elements in stack" );
					return false;
					}

				Integer i = (Integer)stack.pop();
				Integer j = (Integer)stack.pop();
				if (i.intValue() == 0) {
					error("division by zero");
					return false;
					}

				// The remainder is pushed first and the quotient ends on top: "7 2 /MOD" leaves 1,
				// then 3.
				stack.push(new Integer(j.intValue() % i.intValue()));
				stack.push(new Integer(j.intValue() / i.intValue()));

				this.pos += 4;
				break;
				}

			case MAX:{
				if( stack.size() < 2 ){
					error( "not enough elements in stack" );
					return false;
					}

				Integer i = (Integer)stack.pop();
				Integer j = (Integer)stack.pop();

				// Only one of the two is pushed back, so the stack shrinks by one.
				if (j.intValue() > i.intValue()) {
					stack.push(j);
					}
				else {
					stack.push(i);
					}
				this.pos += 3;
				break;
				}

			case MIN:{
				if( stack.size() < 2 ){
					error( "not enough elements in stack" );
					return false;
					}

				Integer i = (Integer)stack.pop();
				Integer j = (Integer)stack.pop();

				if (j.intValue() < i.intValue()) {
					stack.push(j);
					}
				else {
					stack.push(i);
					}
				this.pos += 3;
				break;
				}

			case NEGATE:{
				if( stack.empty() ){
					error( "stack empty" );
					return false;
					}

				Integer i = (Integer)stack.pop();
				// Integer.MIN_VALUE negates to itself under int wraparound.
				stack.push(new Integer(-i.intValue()));

				this.pos += 6;
				break;
				}

			case ABS:{
				if( stack.empty() ){
					error( "stack empty" );
					return false;
					}

				Integer i = (Integer)stack.pop();
				// Zero takes the else branch and stays 0.
				if (i.intValue() > 0) {
					stack.push(i);
					}
				else {
					stack.push(new Integer(-(i.intValue())));
					}

				this.pos += 3;
				break;
				}

			case INIT_STACK:{
				// 0SP empties the stack in place with no size check, so it cannot fail.
				stack.removeAllElements();

				this.pos += 3;
				break;
				}

			case DUPLICATE:{
				if( stack.empty() ){
					error( "stack empty" );
					return false;
					}

				// peek leaves the top in place and the same Integer object is pushed again.
				stack.push(stack.peek());

				this.pos += 3;
				break;
				}

			case SWAP:{
				if (stack.size() < 2) {
					error( "not enough elements in stack" );
					return false;
					}

				// Swaps the two top slots in place rather than popping and pushing.
				Object top = stack.elementAt(stack.size() - 1);
				Object bot = stack.elementAt(stack.size() - 2);

				stack.setElementAt(bot, stack.size() - 1);
				stack.setElementAt(top, stack.size() - 2);

				this.pos += 4;
				break;
				}

			case OVER:{
				if (stack.size() < 2) {
					error( "not enough elements in stack" );
					return false;
					}

				// Copies the second item onto the top: "1 2 OVER" gives 1 2 1.
				Object bot = stack.elementAt(stack.size() - 2);
				stack.push(bot);

				this.pos += 4;
				break;
				}

			case DROP:{
				if( stack.empty() ){
					error( "stack empty" );
					return false;
					}

				stack.pop();

				this.pos += 4;
				break;
				}

			case ROT:{
				if (stack.size() < 3) {
					error( "not enough elements in stack" );
					return false;
					}

				// Rotates the third item to the top: "1 2 3 ROT" gives 2 3 1.
				Object top = stack.elementAt(stack.size() - 1);
				Object mid = stack.elementAt(stack.size() - 2);
				Object bot = stack.elementAt(stack.size() - 3);

				stack.setElementAt(bot, stack.size() - 1);
				stack.setElementAt(top, stack.size() - 2);
				stack.setElementAt(mid, stack.size() - 3);

				this.pos += 3;
				break;
				}

			case PICK:{
				// At least two items are needed, the index and one below it.
				if (stack.size() < 2) {
					error( "not enough elements in stack" );
					return false;
					}

				Integer i = (Integer)stack.pop();

				// After popping, the index must name an existing item, and 0 copies the item just
				// under it, like DUP. "10 20 30 1 PICK" pops 1 and copies the element at size-2,
				// leaving 20 on top.
				if( i.intValue() < 0 || i.intValue() >= stack.size() ) {
					error( "INTEGER out of range" );
					return false;
					}

				Object obj = stack.elementAt(stack.size() - (i.intValue() + 1));
				stack.push(obj);

				this.pos += 4;
				break;
				}

			case EQUAL:{
				if (stack.size() < 2) {
					error( "not enough elements in stack" );
					return false;
					}
				Integer op1 = (Integer)stack.pop();
				Integer op2 = (Integer)stack.pop();
				stack.push(new Integer(op2.intValue() == op1.intValue() ? TRUE: FALSE));

				this.pos++;
				break;
				}

			case GREATER_THAN:{
				if (stack.size() < 2) {
					error( "not enough elements in stack" );
					return false;
					}
				// op1 is the top, so each comparison reads op2 op op1: "5 3 >" pushes -1.
				Integer op1 = (Integer)stack.pop();
				Integer op2 = (Integer)stack.pop();
				stack.push(new Integer(op2.intValue() > op1.intValue() ? TRUE: FALSE));

				this.pos++;
				break;
				}

			case LESS_THAN:{
				if (stack.size() < 2) {
					error( "not enough elements in stack" );
					return false;
					}
				Integer op1 = (Integer)stack.pop();
				Integer op2 = (Integer)stack.pop();
				stack.push(new Integer(op2.intValue() < op1.intValue() ? TRUE: FALSE));

				this.pos++;
				break;
				}

			case AND:{
				if (stack.size() < 2) {
					error( "not enough elements in stack" );
					return false;
					}
				Integer op1 = (Integer)stack.pop();
				Integer op2 = (Integer)stack.pop();
				// Only -1 counts as true here: "-1 -1 AND" pushes -1 and "1 1 AND" pushes 0.
				stack.push(new Integer(   op1.intValue() == TRUE
				&& op2.intValue() == TRUE ? TRUE: FALSE));

				this.pos+=3;
				break;
				}

			case OR:{
				if (stack.size() < 2) {
					error( "not enough elements in stack" );
					return false;
					}
				Integer op1 = (Integer)stack.pop();
				Integer op2 = (Integer)stack.pop();
				// The result is TRUE when either operand is exactly -1.
				stack.push(new Integer(   op1.intValue() != TRUE
				&& op2.intValue() != TRUE ? FALSE: TRUE));

				this.pos+=2;
				break;
				}

			case INVERT:{
				if (stack.empty()) {
					error( "stack empty" );
					return false;
					}
				Integer i = (Integer)stack.pop();
				// NOT maps -1 to 0 and every other value to -1, so "5 NOT" pushes -1.
				stack.push(new Integer(i.intValue() == TRUE ? FALSE: TRUE));

				this.pos+=3;
				break;
				}

			case INFO_COMMAND:{
				print("System:\n" +
				      "0SP DUP SWAP OVER DROP ROT PICK .S" +
				      " + - * / MOD /MOD MAX MIN NEGATE ABS" +
				      " S\" C\" . .\" CR EMIT TYPE COUNT" +
				      " CONSTANT VARIABLE @ ! = < > AND OR NOT" +
					  " IF ELSE THEN BEGIN UNTIL" +
				      " LOOP DO LEAVE I WORDS \n");
				print("\n");

				print("User:\n");
				print("\n");

				// Constants and variables are printed through Hashtable's own toString.
				print("Constants:\n" + constants + "\n");
				print("Variables:\n" + variables + "\n");

				this.pos+=5;
				break;
				}

			// IF first scans forward to its matching THEN without running anything, then runs one
			// branch through a nested execute and resumes after THEN.
			case IF:{
				int i;
				int position = -1;
				int elseLine = 0;
				int elseLineStart = 0;
				int count = 0;
				int oldLine = this.line;
				int oldLineStart = this.lineStart;
				boolean found = false;

				// Verify for errors
				if (stack.empty()) {
					error("stack empty");
					return false;
					}

				// Get ELSE's position (if exists)
				this.pos+=2;
				// The scan counts nested IFs so only an ELSE or THEN at depth 0 belongs to this
				// IF, and it examines only tokens starting with I, T or E. Quoted text and
				// comments are jumped over so words inside them are not counted.
				i = this.pos;
				while (i < source.length() && !found) {
					if (  isTokenStart( i )
					   && (  source.charAt( i ) == 'I'
					      || source.charAt( i ) == 'T'
					      || source.charAt( i ) == 'E')) {
						// read the identifier
 						int j = findTokenEnd(i);
						if (j == -1) {
							this.pos = i;
							error("missing separator (EOF)");
							return false;
							}
						identifier = source.substring(i, j);
						// Verify if its "IF"
						if (identifier.compareTo("IF") == 0) {
							count++;
							// This step and the one at the end of the loop move i past the word;
							// for THEN, i ends just after it, where pos resumes.
							i++;
							}
						// Verify if its "ELSE"
						if (identifier.compareTo("ELSE") == 0) {
							if (count == 0) {
								if (position != -1) {
									this.pos = i;
									error("ELSE without IF");
									return false;
									}
								// The else branch starts right after the four letters of ELSE; its
								// line is recorded so errors in that branch report the right line.
								position = i + 4;
								elseLine = this.line;
								elseLineStart = this.lineStart;
								i+=3;
								}
 							}
						// Verify if its "THEN"
						if (identifier.compareTo("THEN") == 0) {
							count--;
							if (count < 0) {
								found = true;
								}
							i+=3;
							}
						}
					else if (source.charAt( i ) == '"') {
						i = skipString( i );
						if (i == -1) {
							error("\" spected but EOF found");
							return false;
							}
						}
					else if ( source.charAt( i ) == '\\'
					|| source.charAt( i ) == '(' ) {
						i = skipComment( i );
						if (i == -1) {
							error("end of comment spected but EOF found");
							return false;
							}
						}
					else if( source.charAt( i ) == '\n' ) {
						// The scan counts newlines into the shared cursor, so afterwards line and
						// lineStart describe the line of THEN; they are put back on failure and
						// kept as newLine for after the branch.
						this.line++;
						this.lineStart = i;
						}
					i++;
					}

				if (!found) {
					this.line = oldLine;
					this.lineStart = oldLineStart;
					error("THEN spected but EOF found");
					return false;
					}
				int newLine = this.line;
				int newLineStart = this.lineStart;
				// Get the stack element
				Integer t = (Integer)stack.pop();
				// Zero runs the else branch, if any, up to THEN, and with no ELSE nothing runs.
				// Any other value runs from just after IF, stopping at ELSE when one exists, else
				// at THEN. "0 IF 1 ELSE 2 THEN" pushes 2.
				if (t.intValue() == 0) {
					// Execute the false condition
					if (position != -1) {
						if (!execute(position, elseLine, elseLineStart, options | ENDS_AT_THEN)) {
							return false;
							}
						}
					}
				else {
					// Execute the true condition
					if (!execute(this.pos, oldLine, oldLineStart, position == -1 ? options | ENDS_AT_THEN : options | ENDS_AT_ELSE)) {
						return false;
						}
					}
				// Restore the old status before recursion
				this.lineStart = newLineStart;
				this.line = newLine;
				// Go to where we were leaving
				this.pos = i;
				break;
				}

			case ELSE:{
				// ELSE ends a block only when the enclosing IF asked for it, which it does only
				// for its true branch.
				if ((options & ENDS_AT_ELSE) != 0) {
					return true;
					}
				else {
					error("ELSE without IF");
					return false;
					}
				}

			case THEN:{
				if ((options & ENDS_AT_THEN) != 0) {
					return true;
					}
				else {
					error("THEN without IF");
					return false;
					}
				}

			case BEGIN:{
				int i;
				int count = 0;
				int oldLine = this.line;
				int oldLineStart = this.lineStart;

				boolean found = false;

				// Steps over the five letters of BEGIN; k keeps the body start for every pass, and
				// the scan below finds the matching UNTIL the same way IF does.
				this.pos+=5;
				int k = this.pos;
				i = this.pos;
				while (i < source.length() && !found) {
					if (isTokenStart( i ) && (source.charAt( i ) == 'B' || source.charAt( i ) == 'U')) {
						// read the identifier
 						int j = findTokenEnd(i);
						if (j == -1) {
							this.pos = i;
							error("missing separator (EOF)");
							return false;
							}
						identifier = source.substring( i, j);
						// Verify if its "BEGIN"
						if (identifier.compareTo("BEGIN") == 0) {
							count++;
							i+=4;
							}
						// Verify if its "UNTIL"
						if (identifier.compareTo("UNTIL") == 0) {
							count--;
							if (count < 0) {
								found = true;
								}
							i+=4;
							}
						}
					else if (source.charAt( i ) == '"') {
						i = skipString( i );
						if (i == -1) {
							error("\" spected but EOF found");
							return false;
							}
						}
					else if ( source.charAt( i ) == '\\' || source.charAt( i ) == '(' ) {
						i = skipComment( i );
						if (i == -1) {
							error("end of comment spected but EOF found");
							return false;
							}
						}
					else if( source.charAt( i ) == '\n' ) {
						this.line++;
						this.lineStart = i;
						}
					i++;
					}

				if (!found) {
					this.line = oldLine;
					this.lineStart = oldLineStart;
					error("UNTIL spected but EOF found");
					return false;
					}
				// Save the line state after UNTIL
				int newLine = this.line;
				int newLineStart = this.lineStart;

				boolean breakF = false;
				// Repeat the body until it leaves a non-zero flag
				while( !breakF ){
					// Every pass restarts at the same line state, so line numbers in errors stay
					// right on later passes.
					if (!execute(k, oldLine, oldLineStart, options | ENDS_AT_UNTIL)) {
						return false;
						}

					if (stack.empty()) {
						error( "stack empty" );
						return false;
						}

					// Each pass must leave a flag: zero repeats and any other value stops. "0
					// BEGIN 1 + DUP 3 = UNTIL" runs three passes and leaves 3.
					Integer t = (Integer)stack.pop();
					if (t.intValue() == 0) {
						breakF = false;
						}
					else {
						breakF = true;
						}
					}

				// Restore last values
				this.lineStart = newLineStart;
				this.line = newLine;
				// Got to where we were leaving
				this.pos = i;
				break;
				}

			case UNTIL:{
				if ((options & ENDS_AT_UNTIL) != 0) {
					return true;
					}
				else {
					error("UNTIL without BEGIN");
					return false;
					}
				}

			case DO:{
				int i;
				int count = 0;
				int oldLine = this.line;
				int oldLineStart = this.lineStart;

				// Verify for errors
				if (stack.size() < 2) {
					error( "not enough elements in stack" );
					return false;
					}
				boolean found = false;

				// Steps over DO; the scan for LOOP below works like the one in IF, counting nested
				// DOs.
				this.pos+=2;
				int k = this.pos;
				i = this.pos;
				while (i < source.length() && !found) {
					if (isTokenStart( i ) && (source.charAt(i) == 'D' || source.charAt(i) == 'L')) {
						// read the identifier
 						int j = findTokenEnd(i);
						if (j == -1) {
							this.pos = i;
							error("missing separator (EOF)");
							return false;
							}
						identifier = source.substring(i, j);
						// verify if its "DO"
						if (identifier.compareTo("DO") == 0) {
							count++;
							i++;
							}
						// Verify if its "LOOP"
						if (identifier.compareTo("LOOP") == 0) {
							count--;
							if (count < 0)
								found = true;
							i+=3;
							}
						}
					else if (source.charAt( i ) == '"') {
						i = skipString( i );
						if (i == -1) {
							error("\" spected but EOF found");
							return false;
							}
						}
					else if ( source.charAt( i ) == '\\' || source.charAt( i ) == '(' ) {
						i = skipComment( i );
						if (i == -1) {
							error("end of comment spected bu EOF found");
							return false;
							}
						}
					else if( source.charAt( i ) == '\n' ) {
						this.line++;
						this.lineStart = i;
						}
					i++;
					}

				if (!found) {
					this.line = oldLine;
					this.lineStart = oldLineStart;
					error("LOOP spected but EOF found");
					return false;
					}
				// Save the line state after LOOP
				int newLine = this.line;
				int newLineStart = this.lineStart;
				// Cycle FOR-NEXT does the work
				Integer beginLoop = (Integer)stack.pop();
				Integer finalLoop = (Integer)stack.pop();
				// An enclosing loop's I reads its own index again after this loop ends.
				int outerIndex = loopIndex;
				for( int j = beginLoop.intValue(); j < finalLoop.intValue(); j++ ){
					// break with LEAVE
					if (leaving)
						break;
					// get the index
					loopIndex=j;

					if (!execute(k, oldLine, oldLineStart, options | ENDS_AT_LOOP)) {
						return false;
						}
					}
				// Resets leaving if leaving should be
				leaving = false;
				loopIndex = outerIndex;
				// Restore last values
				this.lineStart = newLineStart;
				this.line = newLine;
				// Got to where we were leaving
				this.pos = i;
				break;
				}

			case LOOP:{
				// LOOP ends one pass; the DO case decides whether another follows.
				if( (options & ENDS_AT_LOOP) != 0 ){
					return true;
					}
				else {
					error("LOOP without DO");
					return false;
					}
				}

			case LEAVE:{
				if( (options & ENDS_AT_LOOP) != 0 ){
					// LEAVE ends the current pass at once; the DO case sees the flag before the
					// next pass and stops.
					leaving = true;
					return true;
					}
				else {
					error( "LEAVE without DO...LOOP" );
					return false;
					}
				}

			case I:{
				// The flag test only proves a loop body is running; loopIndex holds the index of
				// the innermost loop.
				if( (options & ENDS_AT_LOOP) == 0 ){
					error( "I without DO...LOOP" );
					return false;
					}
				else {
					Integer idx = new Integer(loopIndex);
					stack.push(idx);
					}

				this.pos++;
				break;
				}

			case CUSTOM_WORD:{
				// run the registered word
				identifier = readToken(this.pos, false);
				// This case is chosen only when the name is in customWords. A false result from
				// the implementation stops this call like any error.
				Word word = (Word)customWords.get(identifier);
				if (!word.execute())
					return false;

				this.pos += identifier.length();
				break;
				}
			}
		}

	// Reached when the source runs out: at top level this is the normal end, and in a nested call
	// it means the end word never came.
	return false;
}

/**
 * Returns the first non-blank index, adding newlines to line and lineStart on the way; -1 when
 * pos is at the end or blanks run to it.
 */
private int
skipWhitespace(int pos)
{
	if (pos >= source.length())
		return -1;
	while (source.charAt(pos) == '\n' || source.charAt(pos) == '\t' || source.charAt(pos) == ' ') {
		// end of source
		if (pos + 1 >= source.length())
			return -1;

		// lineStart records the newline's own index, the base error uses for columns.
		if (source.charAt(pos) == '\n') {
			line++;
			lineStart = pos;
			}
		pos++;
		}

	return pos;
}

/**
 * Returns the token at the first non-blank at or after p, or null when only blanks remain.
 * Skipping blanks counts newlines into the cursor; with softJump the old line and lineStart are
 * put back, so a look-ahead such as the one in classifyToken does not count them a second time.
 */
private String
readToken(int p, boolean softJump)
{
	String buff;
	int end;

	// save old position
	int oldLine = line;
	int oldLineStart = lineStart;

	if ((p = skipWhitespace(p)) != -1) {
		end = findTokenEnd(p);
		// restore old position if necessary
		if( softJump ){
			line = oldLine;
			lineStart = oldLineStart;
			}
		if (end != -1) {
			buff = this.source.substring(p, end);
			return buff;
			}
		}

	if( softJump ){
		line = oldLine;
		lineStart = oldLineStart;
		}
	return null;
}

/**
 * Returns the index of the space, tab or newline after the token, or the source's length when the
 * token is the last.
 */
private int
findTokenEnd(int pos)
{
	// Only space, tab and newline separate tokens, so "1+2" is a single token.
	while( pos < source.length() && source.charAt( pos ) != '\n' && source.charAt( pos ) != '\t' && source.charAt( pos ) != ' ' ){
		pos++;
		}

	return pos;
}

/**
 * True when the character before pos is a space, tab or newline, so a token starts at pos.
 */
private boolean
isTokenStart(int pos)
{
	// pos must be at least 1, since the character before it is read.
	return source.charAt(pos - 1) == '\n' || source.charAt(pos - 1) == '\t' || source.charAt(pos - 1) == ' ';
}

/**
 * Returns the index of the closing ')' or newline, which the caller steps past, or -1 at the end
 * of the source.
 */
private int
skipComment(int pos)
{
	// Callers check for '\\' or '(' at pos before calling; the default branch reports any other
	// character.
	switch( source.charAt( pos ) ) {

		case '\\':{
			while (pos < source.length() && source.charAt(pos) != '\n') {
				pos++;
				}
			break;
			}

		case '(':{
			while (pos < source.length() && source.charAt(pos) != ')') {
				pos++;
				}
			break;
			}

		default:{
			error("INTERNAL ERROR: This is not a comment");
			return -1;
			}
		}

	if (pos == source.length()){
		return -1;
		}

	return pos;
}

/**
 * Takes pos on an opening quote and returns the index just past the closing one, or -1 when none
 * follows: a quoted ab starting at 10 gives 14. There are no escapes, so the first quote found
 * closes it.
 */
private int
skipString(int pos)
{
	pos++;
	while (pos < source.length() && source.charAt(pos) != '"') {
		pos++;
		}

	if (pos == source.length()) {
		return -1;
		}

	pos++;
	return pos;
}

/**
 * Maps the text at pos to a token code without moving the cursor. String openers and comments are
 * matched by prefix first, so ."Hi" is recognized with no blank; anything else is read as a whole
 * token and tested in order: built-in names, then constants, variables, user words and registered
 * words, then number syntax. The first match wins.
 */
private int
classifyToken(int pos)
{
	if (source.startsWith(".\"", pos)) {
		return PRINTED_STRING;
		}
	else if (source.startsWith("S\"", pos)) {
		return STORED_STRING;
		}
	else if (source.startsWith("C\"", pos)) {
		return COUNTED_STRING;
		}
	else if (source.charAt(pos) == '(') {
		return EMBEDDED_COMMENT;
		}
	else if (source.charAt(pos) == '\\') {
		return SINGLE_LINE_COMMENT;
		}

	String identifier = readToken(pos, true);
	if (identifier == null)
		return UNKNOWN;
	if (identifier.compareTo(".") == 0) {
		return PRINT_TOP_STACK;
		}
	if (identifier.compareTo(".S") == 0) {
		return PRINT_TOP_STACK;
		}
	else if (identifier.compareTo("+") == 0) {
		return PLUS;
		}
	else if (identifier.compareTo("-") == 0) {
		return MINUS;
		}
	else if (identifier.compareTo("*") == 0) {
		return MULTIPLY;
		}
	else if (identifier.compareTo("/") == 0) {
		return DIVIDE;
		}
	else if (identifier.compareTo("=") == 0) {
		return EQUAL;
		}
	else if (identifier.compareTo(">") == 0) {
		return GREATER_THAN;
		}
	else if (identifier.compareTo("AND") == 0) {
		return AND;
		}
	else if (identifier.compareTo("OR") == 0) {
		return OR;
		}
	else if (identifier.compareTo("NOT") == 0) {
		return INVERT;
		}
	else if (identifier.compareTo("<") == 0) {
		return LESS_THAN;
		}
	else if (identifier.compareTo("CR") == 0) {
		return CR;
		}
	else if (identifier.compareTo("EMIT") == 0) {
		return EMIT;
		}
	else if (identifier.compareTo("MOD") == 0) {
		return MODULO;
		}
	else if (identifier.compareTo("/MOD") == 0) {
		return DIVMOD;
		}
	else if (identifier.compareTo("MAX") == 0) {
		return MAX;
		}
	else if (identifier.compareTo("MIN") == 0) {
		return MIN;
		}
	else if (identifier.compareTo("NEGATE") == 0) {
		return NEGATE;
		}
	else if (identifier.compareTo("ABS") == 0) {
		return ABS;
		}
	else if (identifier.compareTo("DUP") == 0) {
		return DUPLICATE;
		}
	else if (identifier.compareTo("SWAP") == 0) {
		return SWAP;
		}
	else if (identifier.compareTo("OVER") == 0) {
		return OVER;
		}
	else if (identifier.compareTo("DROP") == 0) {
		return DROP;
		}
	else if (identifier.compareTo("ROT") == 0) {
		return ROT;
		}
	else if (identifier.compareTo("PICK") == 0) {
		return PICK;
		}
	else if (identifier.compareTo("CONSTANT") == 0) {
		return CONSTANT_DECLARATION;
		}
	else if (identifier.compareTo("VARIABLE") == 0) {
		return VARIABLE_DECLARATION;
		}
	else if (identifier.compareTo("0SP") == 0) {
		return INIT_STACK;
		}
	else if( identifier.compareTo( "TYPE" ) == 0 ){
		return TYPE;
		}
	else if( identifier.compareTo( "COUNT" ) == 0 ){
		return COUNT;
		}
	else if( identifier.compareTo( "WORDS" ) == 0 ){
		return INFO_COMMAND;
		}
	else if( identifier.compareTo( ":" ) == 0 ){
		return USER_WORD_BEGIN;
		}
	else if( identifier.compareTo( ";" ) == 0 ){
		return USER_WORD_END;
		}
	else if( identifier.compareTo( "IF" ) == 0 ){
		return IF;
		}
	else if( identifier.compareTo( "ELSE" ) == 0 ){
		return ELSE;
		}
	else if( identifier.compareTo( "THEN" ) == 0 ){
		return THEN;
		}
	else if( identifier.compareTo( "BEGIN" ) == 0 ){
		return BEGIN;
		}
	else if( identifier.compareTo( "UNTIL" ) == 0 ){
		return UNTIL;
		}
	else if( identifier.compareTo( "DO" ) == 0 ){
		return DO;
		}
	else if( identifier.compareTo( "LOOP" ) == 0 ){
		return LOOP;
		}
	else if( identifier.compareTo( "LEAVE" ) == 0 ){
		return LEAVE;
		}
	else if( identifier.compareTo( "I" ) == 0 ){
		return I;
		}
	else if (constants.containsKey(identifier)) {
		return CONSTANT_RECALL;
		}
	else if (variables.containsKey(identifier)) {
		return VARIABLE_OPERATION;
		}
	else if (words.containsKey(identifier)) {
		return USER_WORD;
		}
	else if (customWords.containsKey(identifier)) {
		return CUSTOM_WORD;
		}
	else if( source.charAt( pos ) >= '0' && source.charAt( pos ) <= '9' ){
		return INTEGER;
		}
	else if( source.length() > pos + 1 && ( source.charAt( pos ) == '-' || source.charAt( pos ) == '+' )
	&&( source.charAt( pos + 1 ) >= '0' && source.charAt( pos + 1 ) <= '9' ) ){
		return INTEGER;
		}

	return UNKNOWN;
}

private boolean
executeUserWord(String identifier)
{
	// save old status
	int oldPos = this.pos;
	int oldLine = this.line;
	int oldLineStart = this.lineStart;

	Vector fp = (Vector)words.get(identifier);
	if( fp == null ){
		error("uknown user defined word '" + identifier + "'");
		return false;
		}
	Integer p = (Integer)fp.elementAt(0);
	Integer line = (Integer)fp.elementAt(1);
	Integer lineStart = (Integer)fp.elementAt(2);
	// On failure the cursor is left where the error happened.
	if (!execute(p.intValue(), line.intValue(), lineStart.intValue(), ENDS_AT_SEMICOLON)) {
		return false;
		}
	// restore old status
	this.pos = oldPos;
	this.line = oldLine;
	this.lineStart = oldLineStart;

	return true;
}

/**
 * Looks up a string by the pointer S" or C" left on the stack, the source index of that word; an
 * unknown pointer gives null.
 */
public final String
getString(int pointer)
{
	return (String)strings.get(new Integer( pointer));
}

/**
 * Pops the top as an int; an empty stack prints an error and gives 0, a value the caller cannot
 * tell from a real 0.
 */
public final int
popInt()
{
	if (stack.empty()) {
		error("stackPop: the stack is empty");
		return 0;
		}
	return ((Integer)stack.pop()).intValue();
}

/**
 * A later call with the same name replaces the earlier implementation. The name is not checked
 * against the other tables, and classifyToken tests built-ins, constants, variables and user words
 * before registered words.
 */
public final void
registerWord(String word, Word implementation)
{
	customWords.put(word, implementation);
}

/**
 * The stack and all name tables keep their contents across calls; only the source is replaced. The
 * result of execute is not checked, so errors show only on standard error.
 */
public final void interpret( String code )
{
	//store the source
	source = code;
	execute(0, 1, -1, TOP_LEVEL);
}

/**
 * Reports at the current cursor, which is why callers move pos to the offending token before
 * calling.
 */
private void
error(String s)
{
	// lineStart holds the index of the newline itself (-1 on the first line), so the first
	// character of a line is column 1.
	System.err.println("Error line " + line + " (col. " + (pos - lineStart) + ") : " + s);
}

/**
 * Program output goes to standard output, while error messages go to standard error.
 */
private static void
print(String s)
{
	System.out.print(s);
}

} //end of class
