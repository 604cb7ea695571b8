/*
 * Turns the characters of a LineTrackingCharStream into tokens, each a Token with a kind number,
 * its text and its line and column span. The kinds include the keywords and punctuation listed in
 * tokenImages and other kinds found by a state machine. getNextToken skips blanks and calls
 * matchInitialChar, which dispatches on the first char. For a keyword start, a chain of
 * matchKeywordChar1 to matchKeywordChar14 steps follows a bitmask of candidate kinds one char at a
 * time, then hands over to runNfa, which walks NFA states 0 to 16 and keeps the longest match. All
 * of these methods report through the shared fields matchedKind and matchedLength, which
 * getNextToken then uses to back up surplus chars and to build the token with makeToken.
 */
package com.welvatec.cloveretl.data.cobol;

import java.io.PrintStream;

/**
 * The class reads from charStream, which the constructors or reInit must set before getNextToken
 * is called.
 */
public class PictureTokenManager implements CobolTokenConstants{
public PrintStream debugStream = System.out;
/**
 * Bit tables read by inCharClass: highByteMasks is indexed by hiWord, the 64-bit word that holds
 * the bit for the char's high byte.
 */
static final long[] highByteMasks = {
0xfffffffffffffffeL,0xffffffffffffffffL,0xffffffffffffffffL,0xffffffffffffffffL,};

/**
 * Indexed by loWord, and consulted only for chars whose high byte is 0.
 */
static final long[] lowByteMasks = {
0x0L,0x0L,0xffffffffffffffffL,0xffffffffffffffffL,};

/**
 * Flat list of NFA state numbers, read by addStates and addStatesRange over an inclusive index
 * span: addStatesRange(0, 4) adds 1, 2, 5, 6 and 10, (5, 7) adds 5, 6 and 10, (8, 10) adds 6, 7
 * and 10, and addStates(11, 12) adds 13 and 14.
 */
static final int[] stateLists = {
1, 2, 5, 6, 10, 5, 6, 10, 6, 7, 10, 13, 14, };
public void setDebugStream(java.io.PrintStream ds) { debugStream = ds; }
/**
 * Chooses the NFA state to continue from once keyword matching stops after the char at index,
 * given the kinds still possible in active0. It returns 16, the state that extends a kind 36
 * match, or -1 when no state applies. For most indexes one mask returns 16 without recording
 * anything, while the other records kind 36 with matchedLength equal to index.
 */
private final int matchStateStep(int index, long active0)
{
   switch (index)
   {
      case 0:
         // Sets only the kind; on this path matchedLength is still the 0 that getNextToken stored.
         // Example: "V" at end of input reaches here with active0 12, bits 2 and 3, and becomes a
         // one-char kind 36 match.
         if ((active0 & 0xfffe107feL) != 0L)
         {
            matchedKind = 36;
            return 16;
         }
         return -1;
      case 1:
         if ((active0 & 0x400600L) != 0L)
            return 16;
         if ((active0 & 0xfffa101feL) != 0L)
         {
            matchedKind = 36;
            matchedLength = 1;
            return 16;
         }
         return -1;
      case 2:
         if ((active0 & 0x2L) != 0L)
            return 16;
         if ((active0 & 0xfffa101fcL) != 0L)
         {
            matchedKind = 36;
            matchedLength = 2;
            return 16;
         }
         return -1;
      case 3:
         if ((active0 & 0x1ff810000L) != 0L)
            return 16;
         if ((active0 & 0xe002001fcL) != 0L)
         {
            // Leaves the record alone when a match of this length was already stored, such as COMP
            // at index 3.
            if (matchedLength != 3)
            {
               matchedKind = 36;
               matchedLength = 3;
            }
            return 16;
         }
         return -1;
      case 4:
         if ((active0 & 0x20004cL) != 0L)
            return 16;
         if ((active0 & 0xfff0001b0L) != 0L)
         {
            if (matchedLength != 4)
            {
               matchedKind = 36;
               matchedLength = 4;
            }
            return 16;
         }
         return -1;
      case 5:
         if ((active0 & 0x20f000018L) != 0L)
            return 16;
         if ((active0 & 0xdf00001a0L) != 0L)
         {
            matchedKind = 36;
            matchedLength = 5;
            return 16;
         }
         return -1;
      case 6:
         if ((active0 & 0x5f0000120L) != 0L)
         {
            matchedKind = 36;
            matchedLength = 6;
            return 16;
         }
         if ((active0 & 0x800000080L) != 0L)
            return 16;
         return -1;
      case 7:
         if ((active0 & 0x5f0000120L) != 0L)
         {
            matchedKind = 36;
            matchedLength = 7;
            return 16;
         }
         return -1;
      case 8:
         if ((active0 & 0x100L) != 0L)
            return 16;
         if ((active0 & 0x5f0000020L) != 0L)
         {
            matchedKind = 36;
            matchedLength = 8;
            return 16;
         }
         return -1;
      case 9:
         if ((active0 & 0x5f0000000L) != 0L)
         {
            matchedKind = 36;
            matchedLength = 9;
            return 16;
         }
         if ((active0 & 0x20L) != 0L)
         {
            // Keeps any longer match already stored and ends the NFA run with -1. Example:
            // "DEPENDING X" fails at index 10 with only bit 5 left, records kind 36 at index 8,
            // and getNextToken backs up 2 chars, leaving a 9-char token.
            if (matchedLength < 8)
            {
               matchedKind = 36;
               matchedLength = 8;
            }
            return -1;
         }
         return -1;
      case 10:
         if ((active0 & 0x5f0000000L) != 0L)
         {
            matchedKind = 36;
            matchedLength = 10;
            return 16;
         }
         if ((active0 & 0x20L) != 0L)
         {
            if (matchedLength < 8)
            {
               matchedKind = 36;
               matchedLength = 8;
            }
            return -1;
         }
         return -1;
      case 11:
         if ((active0 & 0x5f0000000L) != 0L)
         {
            matchedKind = 36;
            matchedLength = 11;
            return 16;
         }
         if ((active0 & 0x20L) != 0L)
         {
            if (matchedLength < 8)
            {
               matchedKind = 36;
               matchedLength = 8;
            }
            return -1;
         }
         return -1;
      case 12:
         if ((active0 & 0x1f0000000L) != 0L)
            return 16;
         if ((active0 & 0x400000000L) != 0L)
         {
            if (matchedLength != 12)
            {
               matchedKind = 36;
               matchedLength = 12;
            }
            return 16;
         }
         return -1;
      case 13:
         if ((active0 & 0x1e0000000L) != 0L)
         {
            matchedKind = 36;
            matchedLength = 13;
            return 16;
         }
         if ((active0 & 0x400000000L) != 0L)
            return 16;
         return -1;
      default :
         return -1;
   }
}
/**
 * currentChar is the char at index pos + 1, the one the keyword step rejected. runNfa processes it
 * as its first char, starting from the state that matchStateStep picks.
 */
private final int advanceState(int pos, long active0)
{
   return runNfa(matchStateStep(pos, active0), pos + 1);
}
/**
 * Records a match whose last char is at zero-based index length and returns length + 1, the count
 * of chars consumed, without reading further.
 */
private int recordMatch(int length, int kind)
{
   matchedKind = kind;
   matchedLength = length;
   return length + 1;
}
/**
 * Codes 40, 41, 44 and 46 are '(', ')', ',' and '.', matched outright as one-char kinds 12, 13, 15
 * and 20, matching their images in tokenImages. A letter or '@' that starts a keyword passes the
 * set of keyword kinds beginning with it, with bit k standing for kind k. Example: 'P' (80) passes
 * 17179869186, bits 1 and 34, which are the kinds of PIC and PACKED-DECIMAL.
 */
private int matchInitialChar()
{
   switch (currentChar)
   {
      case 40:
         return recordMatch(0, 12);
      case 41:
         return recordMatch(0, 13);
      case 44:
         return recordMatch(0, 15);
      case 46:
         return recordMatch(0, 20);
      case 64:
         return matchKeywordChar1(16384L);
      case 66:
         return matchKeywordChar1(8589935104L);
      case 67:
         return matchKeywordChar1(8581545984L);
      case 68:
         return matchKeywordChar1(34359738400L);
      case 73:
         return matchKeywordChar1(4194432L);
      case 79:
         return matchKeywordChar1(16L);
      case 80:
         return matchKeywordChar1(17179869186L);
      case 82:
         return matchKeywordChar1(256L);
      case 84:
         return matchKeywordChar1(66624L);
      case 85:
         return matchKeywordChar1(2097152L);
      case 86:
         return matchKeywordChar1(12L);
      default :
         // The char fits no keyword, so the NFA starts at state 0 with that char at index 0.
         return runNfa(0, 0);
   }
}
/**
 * Each matchKeywordCharN step reads the char at index N and narrows active0, the set of keyword
 * kinds still possible, to those that char allows. When the set becomes empty, the previous set
 * goes to the NFA. A read failure records the fallback through matchStateStep and returns the
 * number of chars read so far.
 */
private int matchKeywordChar1(long active0)
{
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(0, active0); return 1;}
   switch (currentChar)
   {
      case 65:
         return matchKeywordChar2(active0, 17179869196L);
      case 67:
         return matchKeywordChar2(active0, 16L);
      case 69:
         return matchKeywordChar2(active0, 16672L);
      case 72:
         return matchKeywordChar2(active0, 65536L);
      case 73:
         return matchKeywordChar2(active0, 42949673026L);
      case 78:
         return matchKeywordChar2(active0, 128L);
      case 79:
         // Bit 10 is kind 10, TO. It is complete at index 1, but recordMatchAndAdvance still lets
         // a longer kind 36 run replace it.
         if ((active0 & 0x400L) != 0L)
            return recordMatchAndAdvance(1, 10, 16);
         return matchKeywordChar2(active0, 8581545984L);
      case 83:
         if ((active0 & 0x400000L) != 0L)
            return recordMatchAndAdvance(1, 22, 16);
         return matchKeywordChar2(active0, 2097152L);
      case 89:
         if ((active0 & 0x200L) != 0L)
            return recordMatchAndAdvance(1, 9, 16);
         break;
      default :
         break;
   }
   // No case continued any candidate, so the NFA judges the first char with the full set from
   // matchInitialChar.
   return advanceState(0, active0);
}
private int matchKeywordChar2(long old0, long active0)
{
   // When no candidate survives, matchStateStep judges the previous index with the set from before
   // this narrowing, and the NFA resumes on the char just rejected.
   if ((active0 &= old0) == 0L)
      return advanceState(0, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(1, active0); return 2;}
   switch (currentChar)
   {
      case 65:
         return matchKeywordChar3(active0, 2097152L);
      case 67:
         // Bit 1 is PIC, complete on its third char.
         if ((active0 & 0x2L) != 0L)
            return recordMatchAndAdvance(2, 1, 16);
         return matchKeywordChar3(active0, 17179869200L);
      case 68:
         return matchKeywordChar3(active0, 384L);
      case 76:
         return matchKeywordChar3(active0, 12L);
      case 77:
         return matchKeywordChar3(active0, 8581546048L);
      case 78:
         return matchKeywordChar3(active0, 8589934592L);
      case 79:
         return matchKeywordChar3(active0, 16384L);
      case 80:
         return matchKeywordChar3(active0, 32L);
      case 82:
         return matchKeywordChar3(active0, 65536L);
      case 83:
         return matchKeywordChar3(active0, 34359738368L);
      default :
         break;
   }
   return advanceState(1, active0);
}
private int matchKeywordChar3(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(1, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(2, active0); return 3;}
   switch (currentChar)
   {
      case 65:
         return matchKeywordChar4(active0, 8589934592L);
      case 69:
         return matchKeywordChar4(active0, 480L);
      case 71:
         return matchKeywordChar4(active0, 2097152L);
      case 75:
         return matchKeywordChar4(active0, 17179869184L);
      case 76:
         return matchKeywordChar4(active0, 16384L);
      case 80:
         // COMP, kind 23, is recorded without returning so COMP-1 or a longer keyword can still
         // win. Example: for "COMP " the space fails the next step, matchStateStep(3, ...) returns
         // 16 without recording, state 16 rejects the space, and the token stays kind 23 with 4
         // chars.
         if ((active0 & 0x800000L) != 0L)
         {
            matchedKind = 23;
            matchedLength = 3;
         }
         return matchKeywordChar4(active0, 42932895744L);
      case 85:
         if ((active0 & 0x10000L) != 0L)
            return recordMatchAndAdvance(3, 16, 16);
         return matchKeywordChar4(active0, 28L);
      default :
         break;
   }
   return advanceState(2, active0);
}
private int matchKeywordChar4(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(2, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(3, active0); return 4;}
   switch (currentChar)
   {
      case 45:
         // 45 is '-', and 251658240 keeps bits 24 to 27, the kinds COMP-1 to COMP-4.
         return matchKeywordChar5(active0, 251658240L);
      case 64:
         // Kind 14, "@EOL@", ends on its closing '@', so nothing further is read.
         if ((active0 & 0x4000L) != 0L)
            return recordMatch(4, 14);
         break;
      case 69:
         // VALUE, kind 2, is recorded, and the match goes on in case an 'S' follows to make
         // VALUES, kind 3.
         if ((active0 & 0x4L) != 0L)
         {
            matchedKind = 2;
            matchedLength = 4;
         }
         else if ((active0 & 0x200000L) != 0L)
            return recordMatchAndAdvance(4, 21, 16);
         return matchKeywordChar5(active0, 17179869192L);
      case 70:
         return matchKeywordChar5(active0, 256L);
      case 76:
         return matchKeywordChar5(active0, 34359738368L);
      case 78:
         return matchKeywordChar5(active0, 32L);
      case 82:
         return matchKeywordChar5(active0, 8589934608L);
      case 83:
         if ((active0 & 0x40L) != 0L)
            return recordMatchAndAdvance(4, 6, 16);
         break;
      case 85:
         return matchKeywordChar5(active0, 8321499136L);
      case 88:
         return matchKeywordChar5(active0, 128L);
      default :
         break;
   }
   return advanceState(3, active0);
}
private int matchKeywordChar5(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(3, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(4, active0); return 5;}
   switch (currentChar)
   {
      // Digits 1 to 4 after "COMP-" complete kinds 24 to 27.
      case 49:
         if ((active0 & 0x1000000L) != 0L)
            return recordMatchAndAdvance(5, 24, 16);
         break;
      case 50:
         if ((active0 & 0x2000000L) != 0L)
            return recordMatchAndAdvance(5, 25, 16);
         break;
      case 51:
         if ((active0 & 0x4000000L) != 0L)
            return recordMatchAndAdvance(5, 26, 16);
         break;
      case 52:
         if ((active0 & 0x8000000L) != 0L)
            return recordMatchAndAdvance(5, 27, 16);
         break;
      case 65:
         return matchKeywordChar6(active0, 34359738368L);
      case 68:
         return matchKeywordChar6(active0, 17179869216L);
      case 69:
         return matchKeywordChar6(active0, 128L);
      case 73:
         return matchKeywordChar6(active0, 256L);
      case 83:
         // 'S' completes either VALUES, kind 3, or OCCURS, kind 4, whichever is still possible.
         if ((active0 & 0x8L) != 0L)
            return recordMatchAndAdvance(5, 3, 16);
         else if ((active0 & 0x10L) != 0L)
            return recordMatchAndAdvance(5, 4, 16);
         break;
      case 84:
         return matchKeywordChar6(active0, 8321499136L);
      case 89:
         if ((active0 & 0x200000000L) != 0L)
            return recordMatchAndAdvance(5, 33, 16);
         break;
      default :
         break;
   }
   return advanceState(4, active0);
}
private int matchKeywordChar6(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(4, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(5, active0); return 6;}
   switch (currentChar)
   {
      case 45:
         return matchKeywordChar7(active0, 17179869184L);
      case 65:
         return matchKeywordChar7(active0, 8321499136L);
      case 68:
         if ((active0 & 0x80L) != 0L)
            return recordMatchAndAdvance(6, 7, 16);
         break;
      case 73:
         return matchKeywordChar7(active0, 32L);
      case 78:
         return matchKeywordChar7(active0, 256L);
      case 89:
         if ((active0 & 0x800000000L) != 0L)
            return recordMatchAndAdvance(6, 35, 16);
         break;
      default :
         break;
   }
   return advanceState(5, active0);
}
private int matchKeywordChar7(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(5, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(6, active0); return 7;}
   switch (currentChar)
   {
      case 68:
         return matchKeywordChar8(active0, 17179869184L);
      case 69:
         return matchKeywordChar8(active0, 256L);
      case 78:
         return matchKeywordChar8(active0, 32L);
      case 84:
         return matchKeywordChar8(active0, 8321499136L);
      default :
         break;
   }
   return advanceState(6, active0);
}
private int matchKeywordChar8(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(6, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(7, active0); return 8;}
   switch (currentChar)
   {
      case 69:
         return matchKeywordChar9(active0, 17179869184L);
      case 71:
         return matchKeywordChar9(active0, 32L);
      case 73:
         return matchKeywordChar9(active0, 8321499136L);
      case 83:
         if ((active0 & 0x100L) != 0L)
            return recordMatchAndAdvance(8, 8, 16);
         break;
      default :
         break;
   }
   return advanceState(7, active0);
}
private int matchKeywordChar9(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(7, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(8, active0); return 9;}
   switch (currentChar)
   {
      // The space inside "DEPENDING ON", kind 5, is matched here like any other char of the
      // literal.
      case 32:
         return matchKeywordChar10(active0, 32L);
      case 67:
         return matchKeywordChar10(active0, 17179869184L);
      case 79:
         return matchKeywordChar10(active0, 8321499136L);
      default :
         break;
   }
   return advanceState(8, active0);
}
private int matchKeywordChar10(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(8, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(9, active0); return 10;}
   switch (currentChar)
   {
      case 73:
         return matchKeywordChar11(active0, 17179869184L);
      case 78:
         return matchKeywordChar11(active0, 8321499136L);
      case 79:
         return matchKeywordChar11(active0, 32L);
      default :
         break;
   }
   return advanceState(9, active0);
}
private int matchKeywordChar11(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(9, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(10, active0); return 11;}
   switch (currentChar)
   {
      case 65:
         return matchKeywordChar12(active0, 8321499136L);
      case 77:
         return matchKeywordChar12(active0, 17179869184L);
      case 78:
         // 'N' completes "DEPENDING ON", which is kept without reading on, so no kind 36 run can
         // extend it.
         if ((active0 & 0x20L) != 0L)
            return recordMatch(11, 5);
         break;
      default :
         break;
   }
   return advanceState(10, active0);
}
private int matchKeywordChar12(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(10, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(11, active0); return 12;}
   switch (currentChar)
   {
      case 65:
         return matchKeywordChar13(active0, 17179869184L);
      case 76:
         // COMPUTATIONAL, kind 28, is recorded at index 12 while the suffixes -1 to -4 are tried.
         if ((active0 & 0x10000000L) != 0L)
         {
            matchedKind = 28;
            matchedLength = 12;
         }
         return matchKeywordChar13(active0, 8053063680L);
      default :
         break;
   }
   return advanceState(11, active0);
}
private int matchKeywordChar13(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(11, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(12, active0); return 13;}
   switch (currentChar)
   {
      case 45:
         return matchKeywordChar14(active0, 8053063680L);
      case 76:
         // 'L' at index 13 completes PACKED-DECIMAL, kind 34.
         if ((active0 & 0x400000000L) != 0L)
            return recordMatchAndAdvance(13, 34, 16);
         break;
      default :
         break;
   }
   return advanceState(12, active0);
}
private int matchKeywordChar14(long old0, long active0)
{
   if ((active0 &= old0) == 0L)
      return advanceState(12, old0);
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { matchStateStep(13, active0); return 14;}
   switch (currentChar)
   {
      // Digits 1 to 4 after "COMPUTATIONAL-" give kinds 29 to 32.
      case 49:
         if ((active0 & 0x20000000L) != 0L)
            return recordMatchAndAdvance(14, 29, 16);
         break;
      case 50:
         if ((active0 & 0x40000000L) != 0L)
            return recordMatchAndAdvance(14, 30, 16);
         break;
      case 51:
         if ((active0 & 0x80000000L) != 0L)
            return recordMatchAndAdvance(14, 31, 16);
         break;
      case 52:
         if ((active0 & 0x100000000L) != 0L)
            return recordMatchAndAdvance(14, 32, 16);
         break;
      default :
         break;
   }
   return advanceState(13, active0);
}
/**
 * Records a complete keyword ending at index length, reads one more char and runs the NFA from
 * nextState, so a longer kind 36 match overwrites the keyword. Example: "BYTE " records BY, kind
 * 9, at index 1; state 16 then accepts 'T' and 'E', so the match becomes kind 36 ending at index
 * 3. At end of input the keyword stands and length + 1 is returned.
 */
private int recordMatchAndAdvance(int length, int kind, int nextState)
{
   matchedKind = kind;
   matchedLength = length;
   try { currentChar = charStream.readUnicodeAwareChar(); }
   catch(java.io.IOException e) { return length + 1; }
   return runNfa(nextState, length + 1);
}
// Runs the NFA from the given state; the state queue alternates between its two halves of 17 slots.
private int runNfa(int index, int matchLength)
{
   // queueStart marks the half being read. curPos counts down through it from its top, while new
   // states go in at stateSetSize in the other half.
   int queueStart = 0;
   stateSetSize = 17;
   int curPos = 1;
   stateQueue[0] = index;
   // Lowest kind accepted by any state for the current char, so when two kinds match the same
   // length, the lower number wins.
   int kind = Integer.MAX_VALUE;
   for (;;)
   {
      // A fresh generation per char lets addState skip a state already queued in this step. Before
      // the counter would reach Integer.MAX_VALUE, clearStateCache resets it together with all the
      // stamps.
      if (++generation == Integer.MAX_VALUE)
         clearStateCache();
      // A char below 64 tests its own bit in each 64-bit mask, and chars from 128 up go through
      // inCharClass.
      if (currentChar < 64)
      {
         long l = 1L << currentChar;
         do
         {
            switch (stateQueue[--curPos])
            {
               case 0:
                  // 0x3ff000000000000L sets bits 48 to 57, the codes of '0' to '9'.
                  if ((0x3ff000000000000L & l) != 0L)
                  {
                     if (kind > 18)
                        kind = 18;
                     addState(11);
                  }
                  else if (currentChar == 39)
                     addState(13);
                  if (currentChar == 57)
                  {
                     if (kind > 11)
                        kind = 11;
                     addStatesRange(0, 4);
                  }
                  break;
               case 16:
                  if ((0x3ff200000000000L & l) == 0L)
                     break;
                  if (kind > 36)
                     kind = 36;
                  // Appends itself directly, without the generation check that addState makes.
                  stateQueue[stateSetSize++] = 16;
                  break;
               case 3:
                  if ((0x3ff000000000000L & l) != 0L)
                     addTwoStates(3, 4);
                  break;
               case 9:
                  if (currentChar != 41)
                     break;
                  if (kind > 11)
                     kind = 11;
                  addState(10);
                  break;
               case 11:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 18)
                     kind = 18;
                  addState(11);
                  break;
               case 12:
                  if (currentChar == 39)
                     addState(13);
                  break;
               case 13:
                  // Every bit except 39, the apostrophe, so any other char below 64 keeps state 13
                  // and offers state 14.
                  if ((0xffffff7fffffffffL & l) != 0L)
                     addTwoStates(13, 14);
                  break;
               case 14:
                  // State 14 accepts the apostrophe as kind 19 and queues no further state.
                  if (currentChar == 39 && kind > 19)
                     kind = 19;
                  break;
               case 1:
                  if (currentChar != 57)
                     break;
                  if (kind > 11)
                     kind = 11;
                  addStatesRange(0, 4);
                  break;
               case 2:
                  if (currentChar == 40)
                     addState(3);
                  break;
               case 4:
                  if (currentChar != 41)
                     break;
                  if (kind > 11)
                     kind = 11;
                  addStatesRange(5, 7);
                  break;
               case 5:
                  if (currentChar != 46)
                     break;
                  if (kind > 11)
                     kind = 11;
                  addTwoStates(6, 10);
                  break;
               case 6:
                  if (currentChar != 57)
                     break;
                  if (kind > 11)
                     kind = 11;
                  addStatesRange(8, 10);
                  break;
               case 7:
                  if (currentChar == 40)
                     addState(8);
                  break;
               case 8:
                  if ((0x3ff000000000000L & l) != 0L)
                     addTwoStates(8, 9);
                  break;
               case 10:
                  if (currentChar == 45)
                  {
                     if (kind > 11)
                        kind = 11;
                  }
                  break;
               default : break;
            }
         } while (curPos != queueStart);
      }
      else if (currentChar < 128)
      {
         // Codes 64 to 127 use bit c - 64, so the masks in this branch index chars by that offset.
         long l = 1L << (currentChar & 63);
         do
         {
            switch (stateQueue[--curPos])
            {
               case 13:
                  addStates(11, 12);
                  break;
               case 5:
                  if ((0x40000000400000L & l) == 0L)
                     break;
                  if (kind > 11)
                     kind = 11;
                  addTwoStates(6, 10);
                  break;
               case 0:
                  if ((0x7fffffe07fffffeL & l) != 0L)
                  {
                     if (kind > 36)
                        kind = 36;
                     addState(16);
                  }
                  if ((0x100000005000000L & l) != 0L)
                  {
                     if (kind > 11)
                        kind = 11;
                     addStatesRange(0, 4);
                  }
                  else if (currentChar == 83)
                     addState(1);
                  break;
               case 1:
                  if ((0x100000005000000L & l) == 0L)
                     break;
                  if (kind > 11)
                     kind = 11;
                  addStatesRange(0, 4);
                  break;
               case 6:
                  if (currentChar != 90)
                     break;
                  if (kind > 11)
                     kind = 11;
                  addStatesRange(8, 10);
                  break;
               case 15:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 36)
                     kind = 36;
                  addState(16);
                  break;
               case 16:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 36)
                     kind = 36;
                  addState(16);
                  break;
               default : break;
            }
         } while (curPos != queueStart);
      }
      else
      {
         // Splits the char for inCharClass. Example: 0x4E2D gives hiByte 78, hiWord 1 and hiBit 1L
         // << 14, plus loWord 0 and loBit 1L << 45.
         int hiByte = (int)(currentChar >> 8);
         int hiWord = hiByte >> 6;
         long hiBit = 1L << (hiByte & 63);
         int loWord = (currentChar & 0xff) >> 6;
         long loBit = 1L << (currentChar & 63);
         do
         {
            switch (stateQueue[--curPos])
            {
               case 13:
                  // State 13 is the only state with a transition for chars at or above 128.
                  if (inCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                     addStates(11, 12);
                  break;
               default : break;
            }
         } while (curPos != queueStart);
      }
      // Stores the best kind of this step at the current char's index, so a later accepting step
      // overwrites an earlier one and the longest match wins.
      if (kind != Integer.MAX_VALUE)
      {
         matchedKind = kind;
         matchedLength = matchLength;
         kind = Integer.MAX_VALUE;
      }
      ++matchLength;
      // Swaps halves: the states just added become the next range to read. If none were added,
      // newStateCount equals the new queueStart and the run ends, returning the count of chars
      // consumed.
      int newStateCount = curPos = stateSetSize;
      stateSetSize = queueStart;
      if (newStateCount == (queueStart = 17 - queueStart))
         return matchLength;
      // At end of input the count so far is returned, and getNextToken backs up any chars past
      // matchedLength.
      try { currentChar = charStream.readUnicodeAwareChar(); }
      catch(java.io.IOException e) { return matchLength; }
   }
}
/**
 * For chars 128 to 255, lowByteMasks words 2 and 3 are all ones, so all of them pass.
 * Example: 233 gives loWord 3 and bit 41, which is set. Other chars test hiByte against
 * highByteMasks, which leaves only high byte 0 unset.
 */
private static final boolean inCharClass(int hiByte, int hiWord, int loWord, long hiBit, long loBit)
{
   switch(hiByte)
   {
      case 0:
         return ((lowByteMasks[loWord] & loBit) != 0L);
      default : 
         if ((highByteMasks[hiWord] & hiBit) != 0L)
            return true;
         return false;
   }
}

    /**
     * Indexed by kind. A null entry makes makeToken take the image from the stream, and kind 0
     * with its empty image is the end-of-input token.
     */
    public static final String[] tokenImages = {
        "", "PIC", "VALUE", "VALUES", "OCCURS", "DEPENDING ON", "TIMES", "INDEXED",
        "REDEFINES", "BY", "TO", null, "(", ")", "@EOL@", ",", "THRU", null, null, null, ".", "USAGE", "IS", "COMP",
        "COMP-1", "COMP-2", "COMP-3", "COMP-4", "COMPUTATIONAL", "COMPUTATIONAL-1", "COMPUTATIONAL-2",
        "COMPUTATIONAL-3", "COMPUTATIONAL-4", "BINARY", "PACKED-DECIMAL", "DISPLAY", null, null, null, null, null,
    };

    /**
     * Only lexical state 0 exists, which matches the range that setLexicalState accepts.
     */
    public static final String[] lexicalStateNames = {
        "DEFAULT", 
    };

    /**
     * Bit k & 63 of word k >> 6 is set for each kind that getNextToken returns. A match of any
     * other kind is dropped, and scanning goes on.
     */
    static final long[] returnTokenKinds = {137438822399L};

    static final long[] skipTokenKinds = {2061584302080L};
public PictureTokenManager(LineTrackingCharStream stream){
   charStream = stream;
}
/**
 * lexState must be 0, or setLexicalState throws TokenMgrError.
 */
public PictureTokenManager(LineTrackingCharStream stream, int lexState){
   this(stream);
   setLexicalState(lexState);
}
/**
 * Prepares for a new stream. clearStateCache runs so that no stamp left in stateGenerations equals
 * the generation used next.
 */
public void reInit(LineTrackingCharStream stream)
{
   stateSetSize = 0;
   matchedLength = 0;
   lexicalState = defaultLexicalState;
   charStream = stream;
   clearStateCache();
}
private void clearStateCache()
{
   // One above Integer.MIN_VALUE. runNfa raises it before queueing anything, so no state counts as
   // queued until addState stamps it again.
   generation = -2147483647;
   int i = 17;
   while (i-- > 0)
      stateGenerations[i] = Integer.MIN_VALUE;
}
public void reInit(LineTrackingCharStream stream, int lexState)
{
   reInit(stream);
   setLexicalState(lexState);
}
public void setLexicalState(int newState)
{
   // Only 0 passes. Anything else throws with error code 2 and leaves lexicalState as it was.
   if (newState < 1 && newState >= 0)
   {
      lexicalState = newState;
      return;
   }
   throw new TokenMgrError("Error: Ignoring invalid lexical state : " + newState + ". State unchanged.",
                           2);
}
/**
 * Builds a Token of matchedKind, with the fixed image from tokenImages when there is one and the
 * stream's getImage() text otherwise, plus the stream's begin and end line and column.
 */
protected Token makeToken()
{
   String imgStr = tokenImages[matchedKind];
   String currentImage = (imgStr == null) ? charStream.getImage() : imgStr;
   int beginLine;
   int beginColumn;
   int endLine;
   int endColumn;
   beginLine = charStream.getBeginLine();
   beginColumn = charStream.getBeginColumn();
   endLine = charStream.getEndLine();
   endColumn = charStream.getEndColumn();
   Token t;
   t = Token.newToken(matchedKind, currentImage);
   t.beginLine = beginLine;
   t.endLine = endLine;
   t.beginColumn = beginColumn;
   t.endColumn = endColumn;
   return t;
}
protected LineTrackingCharStream charStream;
protected char currentChar;
/**
 * Per-state stamp of the generation in which addState last queued that state, one slot for each of
 * states 0 to 16.
 */
private final int[] stateGenerations = new int[17];
int lexicalState = 0;
int defaultLexicalState = 0;
/**
 * Two halves of 17 slots: one holds the states for the current char and the other collects those
 * for the next.
 */
private final int[] stateQueue = new int[34];
/**
 * Kind of the best match so far, or Integer.MAX_VALUE while nothing has matched.
 */
int matchedKind;
/**
 * Zero-based index of the last char of that match, so the token spans matchedLength + 1 chars.
 */
int matchedLength;
int generation;
int stateSetSize;
/**
 * Loops until a matched kind is allowed by returnTokenKinds. It returns the kind 0 token when no
 * char can be read first, and throws TokenMgrError when no rule matches at the current position.
 */
public Token getNextToken() 
{
  int curPos;

  for (;;)
  {
try { currentChar = charStream.nextChar(); } catch(java.io.IOException e) { 
        matchedKind = 0; 
        return makeToken();
    }

   try
   {
      charStream.backup(0);
      // skip spaces, tabs and line breaks
      while (currentChar <= 32 && (0x100002600L & (1L << currentChar)) != 0L)
         currentChar = charStream.nextChar();
   }
   catch (java.io.IOException e1) { continue; }
   // The reset lets the test below tell whether matchInitialChar or its callees recorded any
   // match.
   matchedKind = Integer.MAX_VALUE;
   matchedLength = 0;
   curPos = matchInitialChar();
   if (matchedKind == Integer.MAX_VALUE)
      break;
   // curPos counts the chars read and the token keeps matchedLength + 1 of them, so the surplus
   // goes back to the stream. Example: "COMP " reads 5 chars with matchedLength 3, so 1 is backed
   // up.
   if (matchedLength + 1 < curPos)
      charStream.backup(curPos - matchedLength - 1);
   if ((returnTokenKinds[matchedKind >> 6] & (1L << (matchedKind & 0x3f))) != 0L)
      return makeToken();
  }
      int error_line = charStream.getEndLine();
      int error_column = charStream.getEndColumn();
      String error_after = null;
      boolean EOFSeen = false;
      // Probes one char ahead to tell end of input apart from an unmatched char, then undoes the
      // read.
      try { charStream.readUnicodeAwareChar(); charStream.backup(1); }
      catch (java.io.IOException e1) {
         EOFSeen = true;
         error_after = (curPos <= 1) ? "" : charStream.getImage();
         // At end of input the reported column moves past the last char, or to column 0 of the
         // next line when that char is a line break.
         if (currentChar == '\n' || currentChar == '\r') {
            error_line++;
            error_column = 0;
         }
         else
            error_column++;
      }
      if (!EOFSeen) {
         charStream.backup(1);
         // curPos <= 1 means only the failing char was read, so no preceding text is reported.
         error_after = (curPos <= 1) ? "" : charStream.getImage();
      }
      throw new TokenMgrError(EOFSeen, lexicalState, error_line, error_column, error_after, currentChar, 0);
}
/**
 * Queues state only if its stamp differs from the current generation, which drops duplicates
 * within one step.
 */
private void addState(int state)
{
   if (stateGenerations[state] != generation)
   {
      stateQueue[stateSetSize++] = state;
      stateGenerations[state] = generation;
   }
}
/**
 * Appends stateLists[start] through stateLists[end] inclusive, without the stamp check.
 */
private void addStates(int start, int end)
{
   do
   {
      stateQueue[stateSetSize++] = stateLists[start];
   } while (start++ != end);
}
private void addTwoStates(int state1, int state2)
{
   addState(state1);
   addState(state2);
}
/**
 * Same span as addStates, but each state goes through addState, so states already queued in this
 * step are skipped.
 */
private void addStatesRange(int start, int end)
{
   do { addState(stateLists[start]); } while (start++ != end);
}
}
