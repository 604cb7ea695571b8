/*
 * Parses COBOL copybook text into a tree of CobolData nodes. Input repeatedly reads a line made of
 * a level number, a name and optional clauses, ending in EOL. Lines judged to be plain fields hang
 * under the innermost open group. Other lines become new groups that later lines may nest under.
 * Level-1 groups are also kept as roots in dataBlocks. The current group in currentData is the
 * shared state that ties successive lines together, so lines must be parsed strictly in order.
 */
package com.welvatec.cloveretl.data.cobol;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CopyBookParser implements CobolTokenConstants {
    /**
     * Every level-1 group, in the order its line appears; all other nodes are reached from these
     * roots.
     */
    private List<CobolData> dataBlocks = new LinkedList<>();
    /**
     * Innermost open group. Each new line pops it toward the root until its level is below the new
     * line's level number.
     */
    private CobolData currentData;
    public PictureTokenManager   token_source;
    LineTrackingCharStream     jj_input_stream;
    public Token                jj_token;
    public Token            jj_nt;
    /**
     * Kind of the next token, or -1 when it must be peeked again; every consume resets it so a
     * stale kind is never reused.
     */
    private int              jj_ntk;
    /**
     * Token a speculative scan is examining; jj_lastpos is the furthest token the current
     * lookahead has reached, and each new step past it costs one unit of jj_la.
     */
    private Token            jj_scanpos;
    private Token            jj_lastpos;
    /**
     * Remaining token budget of the running lookahead; a match that uses the last unit ends the
     * scan with success.
     */
    private int              jj_la = 0;
    /**
     * Tokens consumed so far. Choice points and cached lookaheads record it, so an error can tell
     * which of them failed at the current token.
     */
    private int              consumedCount = 0;
    /**
     * One slot per choice point, set to consumedCount whenever its default branch runs; index i
     * lines up with entry i of expectedMasks0 and expectedMasks1.
     */
    private final int[]     tokenPositions = new int[29];
    private static int[]    expectedMasks0;
    private static int[]    expectedMasks1;
    /**
     * One entry chain for each of jj_2_1, jj_2_2 and jj_2_3, replayed while an error message is
     * built.
     */
    private final LookaheadEntry[] lookaheadCache = new LookaheadEntry[3];
    /**
     * While true, jj_scan_token records each token it examines as part of a candidate expected
     * sequence.
     */
    private boolean          rescanning = false;
    /**
     * Counts successful consumes; after more than 100 the cache drops token references behind the
     * current position.
     */
    private int              cacheCounter = 0;
    /**
     * Single preallocated instance thrown to end a lookahead as soon as its budget is met,
     * avoiding a new object per scan.
     */
    private final LookaheadSuccess lookaheadSignal = new LookaheadSuccess();
    /**
     * Token-kind sequences collected for the next ParseException.
     */
    private List<int[]>      expectedSequences = new ArrayList<int[]>();
    private int[]            currentSequence;
    /**
     * Kind requested by the last failed jj_consume_token, or -1; generateParseException adds it to
     * the expected set and clears it.
     */
    private int              expectedKind = -1;

    // Error report fields
    private int[]            errorTokens = new int[100];
    /**
     * errorTokens holds kinds met during a rescan, indexed by distance from the current token; its
     * capacity of 100 caps the sequence length.
     */
    private int              errorTokenCount = 0;

    static {
        // Runs once at class load, so every parser instance shares the same mask tables.
        jj_la1_init_0();
        jj_la1_init_1();
    }

    /**
     * Null when no level-1 group has been parsed.
     */
    public CobolData getCobolData() {
        return dataBlocks.size() > 0 ? dataBlocks.get(0) : null;
    }

    /**
     * Returns the same list the parser appends to, not a snapshot; ReInit does not clear it, so
     * later parses add to it.
     */
    public List<CobolData> getCobolDataList() {
        return dataBlocks;
    }

    /**
     * Entry point: one or more lines, then end of input (kind 0). Afterwards currentData is left
     * on the root of the last tree built.
     */
    final public void Input() throws ParseException {
      label_1:
      while (true) {
          line();
        // Only an INTEGER, read as the next level number, starts another line; any other token
        // ends the loop and must be end of input.
        switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
        case INTEGER:{
          ;
          break;
          }
        default:
          tokenPositions[0] = consumedCount;
          break label_1;
        }
      }
      jj_consume_token(0);
      // Example: after "01 A", "05 B" (group) and "10 C" (field), currentData is B, and this
      // climbs to A.
      while (currentData.parent != null) {
          currentData = currentData.parent;
      }
    }

  /**
   * Consumes one TYPE token, whose upper-cased image is the picture text. A following usage clause
   * sets the type; without one the type stays STRING.
   */
  final public CobolData.PicDefinition format() throws ParseException {
      CobolDataType type = CobolDataType.STRING;
    Token token = jj_consume_token(TYPE);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case USAGE:
    case COMP:
    case COMP_1:
    case COMP_2:
    case COMP_3:
    case COMPUTATIONAL_1:
    case COMPUTATIONAL_2:
    case COMPUTATIONAL_3:
    case BINARY:
    case PACKED_DECIMAL:
    case DISPLAY:{
      type = DataUsageClause();
      break;
      }
    default:
      tokenPositions[1] = consumedCount;
    }
    return new CobolData.PicDefinition(token.image.toUpperCase(), type);
  }

  /**
   * USAGE and IS are both optional, so "USAGE IS COMP", "USAGE COMP" and "COMP" all reach
   * MemoryUsage the same way.
   */
  final public CobolDataType DataUsageClause() throws ParseException {
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case USAGE:{
      jj_consume_token(USAGE);
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case IS:{
        jj_consume_token(IS);
        break;
        }
      default:
        tokenPositions[2] = consumedCount;
      }
      break;
      }
    default:
      tokenPositions[3] = consumedCount;
    }
    return MemoryUsage();
  }

  /**
   * Maps usage tokens to storage types. COMP and DISPLAY give NUM_DISPLAY; COMP_1 or
   * COMPUTATIONAL_1 give NUM_FLOAT. COMP_2 or COMPUTATIONAL_2 give NUM_DOUBLE; COMP_3,
   * COMPUTATIONAL_3 or PACKED_DECIMAL give NUM_PACKED. BINARY gives NUM_BINARY.
   */
  final public CobolDataType MemoryUsage() throws ParseException {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case COMP:
      case DISPLAY:{
        switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
        case COMP:{
          jj_consume_token(COMP);
          break;
          }
        case DISPLAY:{
          jj_consume_token(DISPLAY);
          break;
          }
        default:
          tokenPositions[7] = consumedCount;
          // Kind -1 is passed only to report the failure. generateParseException ignores negative
          // kinds, so the expected set comes from tokenPositions alone.
          jj_consume_token(-1);
          throw new ParseException();
        }
                return CobolDataType.NUM_DISPLAY;
        }
      case COMP_1:
      case COMPUTATIONAL_1:{
        switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
        case COMP_1:{
          jj_consume_token(COMP_1);
          break;
          }
        case COMPUTATIONAL_1:{
          jj_consume_token(COMPUTATIONAL_1);
          break;
          }
        default:
          tokenPositions[5] = consumedCount;
          jj_consume_token(-1);
          throw new ParseException();
        }
                return CobolDataType.NUM_FLOAT;
        }
      case COMP_2:
      case COMPUTATIONAL_2:{
        switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
        case COMP_2:{
          jj_consume_token(COMP_2);
          break;
          }
        case COMPUTATIONAL_2:{
          jj_consume_token(COMPUTATIONAL_2);
          break;
          }
        default:
          tokenPositions[6] = consumedCount;
          jj_consume_token(-1);
          throw new ParseException();
        }
                return CobolDataType.NUM_DOUBLE;
        }
      case COMP_3:
      case COMPUTATIONAL_3:
      case PACKED_DECIMAL:{
        switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
        case COMP_3:{
          jj_consume_token(COMP_3);
          break;
          }
        case COMPUTATIONAL_3:{
          jj_consume_token(COMPUTATIONAL_3);
          break;
          }
        case PACKED_DECIMAL:{
          jj_consume_token(PACKED_DECIMAL);
          break;
          }
        default:
          tokenPositions[4] = consumedCount;
          jj_consume_token(-1);
          throw new ParseException();
        }
                return CobolDataType.NUM_PACKED;
        }
      case BINARY:{
        jj_consume_token(BINARY);
                return CobolDataType.NUM_BINARY;
        }
      default:
        tokenPositions[8] = consumedCount;
        jj_consume_token(-1);
        throw new ParseException();
      }
  }

  /**
   * An unbounded lookahead tests whether a TYPE piece is followed by at least one more. If so, the
   * pieces are parsed recursively and their pictures concatenated. Example: images "S9(5)" and
   * "V99" give "S9(5)V99". The type of the first piece is kept, and the type of every later piece
   * is dropped.
   */
  final public CobolData.PicDefinition formats() throws ParseException {
    if (jj_2_1(Integer.MAX_VALUE)) {
      CobolData.PicDefinition firstPic = format();
      CobolData.PicDefinition nextPic = formats();
        // Appending to firstPic keeps its type.
        firstPic.picture += nextPic.picture;
        return firstPic;
    } else {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case TYPE:{
        return format();
        }
      default:
        tokenPositions[9] = consumedCount;
        jj_consume_token(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * The lookahead of 2 tokens looks past the first value, up to a separator or a second value.
   * Values may be separated by COMMA or THRU or nothing, and THRU is treated like a comma, not
   * expanded to a range.
   */
  final public List<Object> values() throws ParseException {
    if (jj_2_2(2)) {
      Object value = value();
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case COMMA:
      case THRU:{
        switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
        case COMMA:{
          jj_consume_token(COMMA);
          break;
          }
        case THRU:{
          jj_consume_token(THRU);
          break;
          }
        default:
          tokenPositions[10] = consumedCount;
          jj_consume_token(-1);
          throw new ParseException();
        }
        break;
        }
      default:
        tokenPositions[11] = consumedCount;
      }
      List<Object> next = values();
                // Adding after the recursive call reverses the order. For "1, 2, 3" the innermost
                // call returns [3], then 2 and 1 are added, giving [3, 2, 1].
                next.add(value);
                return next;
    } else {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case INTEGER:
      case STRING:{
        Object lastValue = value();
                List<Object> list = new ArrayList<Object>();
                list.add(lastValue);
                return list;
        }
      default:
        tokenPositions[12] = consumedCount;
        jj_consume_token(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Returns an Integer for INTEGER and the raw token image for STRING.
   */
  final public Object value() throws ParseException {
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case INTEGER:{
      return integer();
      }
    case STRING:{
      return string();
      }
    default:
      tokenPositions[13] = consumedCount;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   * Reads the level number, then chooses field or group with an unbounded scan. Example: "05 NAME
   * PIC X(10)" or "05 B REDEFINES A PIC X" become fields. "01 REC", "05 ARR OCCURS 3 TIMES" and
   * "05 B REDEFINES A" (no PIC) become groups.
   */
  final public void line() throws ParseException {
  int number;
    number = integer();
    if (jj_2_3(Integer.MAX_VALUE)) {
      field(number);
    } else {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case IDENTIFIER:{
        datablock(number);
        break;
        }
      default:
        tokenPositions[14] = consumedCount;
        jj_consume_token(-1);
        throw new ParseException();
      }
    }
    // Every line must end with EOL or a ParseException is thrown.
    jj_consume_token(EOL);
  }

  /**
   * Builds a group node. The OCCURS clause sets count and maxCount, and an optional DEPENDING ON
   * names a counter. A picture is only accepted after INDEXED BY. REDEFINES names the overlaid
   * item.
   */
  final public void datablock(int level) throws ParseException {
    Token nameToken;
    Token countDependsOn = null;
    Token redefines = null;
    int count = 1;
    int maxCount = 1;
    CobolData.PicDefinition pic = null;
    nameToken = jj_consume_token(IDENTIFIER);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case OCCURS:{
      jj_consume_token(OCCURS);
      count = integer();
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case TO:{
        jj_consume_token(TO);
        maxCount = integer();
        break;
        }
      default:
        tokenPositions[15] = consumedCount;
      }
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case TIMES:{
        jj_consume_token(TIMES);
        break;
        }
      default:
        tokenPositions[16] = consumedCount;
      }
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case DEPENDING_ON:{
        jj_consume_token(DEPENDING_ON);
        countDependsOn = jj_consume_token(IDENTIFIER);
        break;
        }
      default:
        tokenPositions[17] = consumedCount;
      }
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case INDEXED:{
        jj_consume_token(INDEXED);
        jj_consume_token(BY);
        jj_consume_token(IDENTIFIER);
        switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
        case PIC:{
          jj_consume_token(PIC);
          pic = formats();
          break;
          }
        default:
          tokenPositions[18] = consumedCount;
        }
        break;
        }
      default:
        tokenPositions[19] = consumedCount;
      }
      break;
      }
    default:
      tokenPositions[20] = consumedCount;
    }
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case REDEFINES:{
      jj_consume_token(REDEFINES);
      redefines = jj_consume_token(IDENTIFIER);
      break;
      }
    default:
      tokenPositions[21] = consumedCount;
    }
      while (currentData != null && currentData.level >= level) currentData = currentData.parent;
      CobolData data = new CobolData(currentData, level, true);
      // Only level-1 groups become roots in dataBlocks.
      if (level == 1) dataBlocks.add(data);
      data.name = nameToken.image;
      data.count = count;
      // "OCCURS 1 TO 10" gives count 1 and countMax 10; a plain "OCCURS 5" leaves maxCount 1, so
      // countMax becomes 5.
      data.countMax = Math.max(maxCount, count);
      if (pic != null) data.init(pic);
      if (countDependsOn != null) data.setCountDependsOn(countDependsOn);
      if (redefines != null) {
        // REDEFINES is rejected on a group that has no parent.
        if (data.parent == null) throw new ParseException("A field was declared before a top level data block was found. Token: " + nameToken + " Line: " + nameToken.beginLine);
        data.setRedefines(redefines);
        // A FILLER that redefines A is named "A_REDEFINED". If data.hasSibling reports that name
        // taken, the redefined token's line is appended, e.g. "A_REDEFINED_14".
        if ("FILLER".equals(nameToken.image)) {
          String fillerName = redefines.image + "_REDEFINED";
          if (data.hasSibling(fillerName)) {
              fillerName += "_" + redefines.beginLine;
          }
          data.name = fillerName;
        }
      }
      // The new group becomes current, so the following deeper lines nest under it.
      currentData  = data;
  }

  /**
   * Builds a leaf node, or reads a value list. A leaf node is either an optional OCCURS clause
   * followed by PIC, or REDEFINES followed by PIC. Unlike datablock, the node is stored in the
   * parent's membersByName and never becomes currentData.
   */
  final public void field(int level) throws ParseException {
    Token countDependsOn = null;
    Token nameToken;
    int count = 1;
    int maxCount = 1;
    List<Object> values = null;
      CobolData.PicDefinition pic;
        nameToken = jj_consume_token(IDENTIFIER);
        switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
        case PIC:
        case OCCURS:{
          switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
          case OCCURS:{
            jj_consume_token(OCCURS);
            count = integer();
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case TO:{
              jj_consume_token(TO);
              maxCount = integer();
              break;
              }
            default:
              tokenPositions[22] = consumedCount;
            }
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case TIMES:{
              jj_consume_token(TIMES);
              break;
              }
            default:
              tokenPositions[23] = consumedCount;
            }
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case DEPENDING_ON:{
              jj_consume_token(DEPENDING_ON);
              countDependsOn = jj_consume_token(IDENTIFIER);
              break;
              }
            default:
              tokenPositions[24] = consumedCount;
            }
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case INDEXED:{
              jj_consume_token(INDEXED);
              jj_consume_token(BY);
              jj_consume_token(IDENTIFIER);
              break;
              }
            default:
              tokenPositions[25] = consumedCount;
            }
            break;
            }
          default:
            tokenPositions[26] = consumedCount;
          }
          jj_consume_token(PIC);
            pic = formats();
            while (currentData != null && currentData.level >= level) currentData = currentData.parent;
            String name = nameToken.image;
            if (currentData == null) {
              throw new ParseException("A field was declared before a top level data block was found. Token: " + nameToken + " Line: " + nameToken.beginLine);
          }
            if (currentData.membersByName.containsKey(name)) name += nameToken.beginLine;
            CobolData data = new CobolData(currentData, level, false);
            data.init(pic);
            data.count = count;
            data.countMax = Math.max(maxCount, count);
            data.name = name;
            data.values = values;
            currentData.membersByName.put(name, data);
            if (countDependsOn != null) data.setCountDependsOn(countDependsOn);
          break;
          }
        // The REDEFINES form takes no OCCURS clause. A FILLER here becomes "<name>_REDEFINED",
        // with no check for an existing sibling of that name.
        case REDEFINES:{
                          jj_consume_token(REDEFINES);
          Token redefines = jj_consume_token(IDENTIFIER);
          jj_consume_token(PIC);
            pic = formats();
            while (currentData != null && currentData.level >= level) currentData = currentData.parent;
            String name = nameToken.image;
            if (currentData == null) {
              throw new ParseException("A field was declared before a top level data block was found. Token: " + nameToken + " Line: " + nameToken.beginLine);
          }
            if (currentData.membersByName.containsKey(name)) name += nameToken.beginLine;
            CobolData data = new CobolData(currentData, level, false);
            data.init(pic);
            data.setRedefines(redefines);
            data.name = name;
            if ("FILLER".equals(nameToken.image)) {
              data.name = redefines.image + "_REDEFINED";
            }
            currentData.membersByName.put(data.name, data);
          break;
          }
        // A VALUE or VALUES line consumes its value list and creates no CobolData node.
        case VALUE:
        case VALUES:{
          switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
          case VALUE:{
            jj_consume_token(VALUE);
            break;
            }
          case VALUES:{
            jj_consume_token(VALUES);
            break;
            }
          default:
            tokenPositions[27] = consumedCount;
            jj_consume_token(-1);
            throw new ParseException();
          }
          values();
          break;
          }
        default:
          tokenPositions[28] = consumedCount;
          jj_consume_token(-1);
          throw new ParseException();
        }
  }

  /**
   * Integer.parseInt throws NumberFormatException, not ParseException, for digits beyond the int
   * range.
   */
  final public int integer() throws ParseException {
    Token intToken = jj_consume_token(INTEGER);
    return Integer.parseInt(intToken.image);
  }

  final public String string() throws ParseException {
      Token token = jj_consume_token(STRING);
    return token.image;
  }

  /**
   * Runs a speculative scan from the current token with a budget of xla tokens. The result is true
   * when the scan matches or its budget runs out on a match. Either way, jj_save records the
   * attempt for error reporting.
   */
  private boolean jj_2_1(int xla)
 {
    jj_la = xla; jj_lastpos = jj_scanpos = jj_token;
    try { return !jj_3_1(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { jj_save(0, xla); }
  }

  private boolean jj_2_2(int xla)
 {
    jj_la = xla; jj_lastpos = jj_scanpos = jj_token;
    try { return !jj_3_2(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { jj_save(1, xla); }
  }

  private boolean jj_2_3(int xla)
 {
    jj_la = xla; jj_lastpos = jj_scanpos = jj_token;
    try { return !jj_3_3(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { jj_save(2, xla); }
  }

  /**
   * Each scan method mirrors a parsing rule but returns true on mismatch and consumes nothing.
   * This one matches COMP_3, COMPUTATIONAL_3 or PACKED_DECIMAL, rewinding jj_scanpos before each
   * alternative.
   */
  private boolean jj_3R_26()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_scan_token(COMP_3)) {
    jj_scanpos = xsp;
    if (jj_scan_token(COMPUTATIONAL_3)) {
    jj_scanpos = xsp;
    if (jj_scan_token(PACKED_DECIMAL)) return true;
    }
    }
    return false;
  }

  /**
   * Decides between field and datablock in line(): an identifier followed by a field form.
   */
  private boolean jj_3_3()
 {
    if (jj_3R_7()) return true;
    return false;
  }

  /**
   * Any usage token, tried in the same groups that MemoryUsage returns.
   */
  private boolean jj_3R_22()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_3R_26()) {
    jj_scanpos = xsp;
    if (jj_3R_27()) {
    jj_scanpos = xsp;
    if (jj_3R_28()) {
    jj_scanpos = xsp;
    if (jj_3R_29()) {
    jj_scanpos = xsp;
    if (jj_3R_30()) return true;
    }
    }
    }
    }
    return false;
  }

  private boolean jj_3R_18()
 {
    if (jj_scan_token(INTEGER)) return true;
    return false;
  }

  /**
   * Succeeds only if there are at least two picture pieces, which is what makes formats recurse.
   */
  private boolean jj_3_1()
 {
    if (jj_3R_2()) return true;
    if (jj_3R_3()) return true;
    return false;
  }

  private boolean jj_3R_10()
 {
    if (jj_3R_2()) return true;
    return false;
  }

  /**
   * The pattern "save, scan, rewind on failure" makes IS optional.
   */
  private boolean jj_3R_21()
 {
    if (jj_scan_token(USAGE)) return true;
    Token xsp;
    xsp = jj_scanpos;
    if (jj_scan_token(IS)) jj_scanpos = xsp;
    return false;
  }

  /**
   * Scan for the OCCURS clause, with TO, TIMES, DEPENDING ON and INDEXED BY each optional.
   */
  private boolean jj_3R_20()
 {
    if (jj_scan_token(OCCURS)) return true;
    if (jj_3R_18()) return true;
    Token xsp;
    xsp = jj_scanpos;
    if (jj_3R_23()) jj_scanpos = xsp;
    xsp = jj_scanpos;
    if (jj_scan_token(TIMES)) jj_scanpos = xsp;
    xsp = jj_scanpos;
    if (jj_3R_24()) jj_scanpos = xsp;
    xsp = jj_scanpos;
    if (jj_3R_25()) jj_scanpos = xsp;
    return false;
  }

  /**
   * Field form with an optional OCCURS clause that must be followed by PIC and pictures.
   */
  private boolean jj_3R_14()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_3R_20()) jj_scanpos = xsp;
    if (jj_scan_token(PIC)) return true;
    if (jj_3R_3()) return true;
    return false;
  }

  private boolean jj_3R_8()
 {
    if (jj_3R_17()) return true;
    return false;
  }

  /**
   * An identifier followed by the OCCURS/PIC form, the VALUE form or the REDEFINES form, tried in
   * that order.
   */
  private boolean jj_3R_7()
 {
    if (jj_scan_token(IDENTIFIER)) return true;
    Token xsp;
    xsp = jj_scanpos;
    if (jj_3R_14()) {
    jj_scanpos = xsp;
    if (jj_3R_15()) {
    jj_scanpos = xsp;
    if (jj_3R_16()) return true;
    }
    }
    return false;
  }

  /**
   * Scan for DataUsageClause: optional USAGE [IS], then a required usage token.
   */
  private boolean jj_3R_17()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_3R_21()) jj_scanpos = xsp;
    if (jj_3R_22()) return true;
    return false;
  }

  /**
   * Scan for one or more picture pieces, trying the longer match first.
   */
  private boolean jj_3R_3()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_3R_9()) {
    jj_scanpos = xsp;
    if (jj_3R_10()) return true;
    }
    return false;
  }

  private boolean jj_3R_9()
 {
    if (jj_3R_2()) return true;
    if (jj_3R_3()) return true;
    return false;
  }

  /**
   * Scan for either separator, COMMA or THRU.
   */
  private boolean jj_3R_5()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_scan_token(COMMA)) {
    jj_scanpos = xsp;
    if (jj_scan_token(THRU)) return true;
    }
    return false;
  }

  private boolean jj_3R_23()
 {
    if (jj_scan_token(TO)) return true;
    if (jj_3R_18()) return true;
    return false;
  }

  private boolean jj_3R_4()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_3R_11()) {
    jj_scanpos = xsp;
    if (jj_3R_12()) return true;
    }
    return false;
  }

  private boolean jj_3R_11()
 {
    if (jj_3R_18()) return true;
    return false;
  }

  private boolean jj_3R_12()
 {
    if (jj_3R_19()) return true;
    return false;
  }

  private boolean jj_3R_24()
 {
    if (jj_scan_token(DEPENDING_ON)) return true;
    if (jj_scan_token(IDENTIFIER)) return true;
    return false;
  }

  /**
   * Scan for format: TYPE plus an optional usage clause.
   */
  private boolean jj_3R_2()
 {
    if (jj_scan_token(TYPE)) return true;
    Token xsp;
    xsp = jj_scanpos;
    if (jj_3R_8()) jj_scanpos = xsp;
    return false;
  }

  private boolean jj_3R_25()
 {
    if (jj_scan_token(INDEXED)) return true;
    if (jj_scan_token(BY)) return true;
    if (jj_scan_token(IDENTIFIER)) return true;
    return false;
  }

  /**
   * Scan for a REDEFINES field, which must carry PIC; without it line() falls back to datablock.
   */
  private boolean jj_3R_16()
 {
    if (jj_scan_token(REDEFINES)) return true;
    if (jj_scan_token(IDENTIFIER)) return true;
    if (jj_scan_token(PIC)) return true;
    if (jj_3R_3()) return true;
    return false;
  }

  /**
   * Scan for a VALUE or VALUES line with at least one value.
   */
  private boolean jj_3R_15()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_scan_token(VALUE)) {
    jj_scanpos = xsp;
    if (jj_scan_token(VALUES)) return true;
    }
    if (jj_3R_6()) return true;
    return false;
  }

  private boolean jj_3R_30()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_scan_token(COMP)) {
    jj_scanpos = xsp;
    if (jj_scan_token(DISPLAY)) return true;
    }
    return false;
  }

  private boolean jj_3R_29()
 {
    if (jj_scan_token(BINARY)) return true;
    return false;
  }

  private boolean jj_3R_13()
 {
    if (jj_3R_4()) return true;
    return false;
  }

  private boolean jj_3R_19()
 {
    if (jj_scan_token(STRING)) return true;
    return false;
  }

  private boolean jj_3R_28()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_scan_token(COMP_2)) {
    jj_scanpos = xsp;
    if (jj_scan_token(COMPUTATIONAL_2)) return true;
    }
    return false;
  }

  private boolean jj_3R_27()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_scan_token(COMP_1)) {
    jj_scanpos = xsp;
    if (jj_scan_token(COMPUTATIONAL_1)) return true;
    }
    return false;
  }

  /**
   * Scan for values: several values first, else a single one.
   */
  private boolean jj_3R_6()
 {
    Token xsp;
    xsp = jj_scanpos;
    if (jj_3_2()) {
    jj_scanpos = xsp;
    if (jj_3R_13()) return true;
    }
    return false;
  }

  /**
   * Scan for a value, an optional separator and further values, as in values().
   */
  private boolean jj_3_2()
 {
    if (jj_3R_4()) return true;
    Token xsp;
    xsp = jj_scanpos;
    if (jj_3R_5()) jj_scanpos = xsp;
    if (jj_3R_6()) return true;
    return false;
  }

  // Bit masks of the token kinds 0-31 expected at each choice point
  private static void jj_la1_init_0()
  {
     // Entry i flags, as bit j, each token kind j below 32 that may follow choice point i.
     expectedMasks0 = new int[]{0x40000,0xe7a00000,0x400000,0x200000,0x84000000,0x21000000,
                                0x42000000,0x800000,0xe7800000,0x800,0x18000,0x18000,
                                0xc0000,0xc0000,0x0,0x400,0x40,0x20,0x2,0x80,0x10,0x100,
                                0x400,0x40,0x20,0x80,0x10,0xc,0x11e};
  }

  // Bit masks of the token kinds 32 and above expected at each choice point
  private static void jj_la1_init_1()
  {
     // Same as expectedMasks0, for kind 32 + j.
     expectedMasks1 = new int[]{0x0,0xe,0x0,0x0,0x4,0x0,0x0,0x8,0xe,0x0,0x0,
                                0x0,0x0,0x0,0x10,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
                                0x0,0x0,0x0,0x0,0x0,0x0,0x0,};
  }

  public CopyBookParser(InputStream stream) {
     this(stream, null);
  }
  public CopyBookParser(InputStream stream, String encoding) {
    // An unsupported encoding is rethrown unchecked.
    try { jj_input_stream = new LineTrackingCharStream(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source = new PictureTokenManager(jj_input_stream);
    jj_token = new Token();
    jj_ntk = -1;
    consumedCount = 0;
    // Starting every slot at -1 keeps it from matching consumedCount 0 before its choice point
    // runs.
    for (int i = 0; i < 29; i++) tokenPositions[i] = -1;
    for (int i = 0; i < lookaheadCache.length; i++) lookaheadCache[i] = new LookaheadEntry();
  }

  public void ReInit(InputStream stream) {
     ReInit(stream, null);
  }
  /**
   * Resets token and error state only; dataBlocks and currentData keep what earlier parses built.
   */
  public void ReInit(InputStream stream, String encoding) {
    try { jj_input_stream.reInit(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source.reInit(jj_input_stream);
    jj_token = new Token();
    jj_ntk = -1;
    consumedCount = 0;
    for (int i = 0; i < 29; i++) tokenPositions[i] = -1;
    for (int i = 0; i < lookaheadCache.length; i++) lookaheadCache[i] = new LookaheadEntry();
  }

  public CopyBookParser(Reader stream) {
    jj_input_stream = new LineTrackingCharStream(stream, 1, 1);
    token_source = new PictureTokenManager(jj_input_stream);
    jj_token = new Token();
    jj_ntk = -1;
    consumedCount = 0;
    for (int i = 0; i < 29; i++) tokenPositions[i] = -1;
    for (int i = 0; i < lookaheadCache.length; i++) lookaheadCache[i] = new LookaheadEntry();
  }

  public void ReInit(Reader stream) {
    jj_input_stream.reInit(stream, 1, 1);
    token_source.reInit(jj_input_stream);
    jj_token = new Token();
    jj_ntk = -1;
    consumedCount = 0;
    for (int i = 0; i < 29; i++) tokenPositions[i] = -1;
    for (int i = 0; i < lookaheadCache.length; i++) lookaheadCache[i] = new LookaheadEntry();
  }

  /**
   * Reads tokens straight from the given token manager; no character stream is created.
   */
  public CopyBookParser(PictureTokenManager tm) {
    token_source = tm;
    jj_token = new Token();
    jj_ntk = -1;
    consumedCount = 0;
    for (int i = 0; i < 29; i++) tokenPositions[i] = -1;
    for (int i = 0; i < lookaheadCache.length; i++) lookaheadCache[i] = new LookaheadEntry();
  }

  public void ReInit(PictureTokenManager tm) {
    token_source = tm;
    jj_token = new Token();
    jj_ntk = -1;
    consumedCount = 0;
    for (int i = 0; i < 29; i++) tokenPositions[i] = -1;
    for (int i = 0; i < lookaheadCache.length; i++) lookaheadCache[i] = new LookaheadEntry();
  }

  /**
   * Advances to the next token, reusing a token already fetched by lookahead. If its kind matches,
   * the token is counted and returned. Otherwise the position is restored, and the requested kind
   * is kept for the error message.
   */
  private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = jj_token).next != null) jj_token = jj_token.next;
    else jj_token = jj_token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (jj_token.kind == kind) {
      consumedCount++;
      // After more than 100 consumes, entries behind the current position drop their token so the
      // list of consumed tokens is not kept alive.
      if (++cacheCounter > 100) {
        cacheCounter = 0;
        for (int i = 0; i < lookaheadCache.length; i++) {
          LookaheadEntry entry = lookaheadCache[i];
          while (entry != null) {
            if (entry.position < consumedCount) entry.token = null;
            entry = entry.next;
          }
        }
      }
      return jj_token;
    }
    // Restoring oldToken leaves jj_token at the last good token, which the exception reports.
    jj_token = oldToken;
    expectedKind = kind;
    throw generateParseException();
  }

  @SuppressWarnings("serial")
  static private final class LookaheadSuccess extends Error {
  }

  /**
   * Steps the scan one token forward, fetching from token_source and spending one budget unit when
   * it passes jj_lastpos. Returns true on mismatch.
   */
  private boolean jj_scan_token(int kind) {
    if (jj_scanpos == jj_lastpos) {
      jj_la--;
      if (jj_scanpos.next == null) {
        jj_lastpos = jj_scanpos = jj_scanpos.next = token_source.getNextToken();
      } else {
        jj_lastpos = jj_scanpos = jj_scanpos.next;
      }
    } else {
      jj_scanpos = jj_scanpos.next;
    }
    // During a rescan, the token's distance from jj_token becomes its index in the candidate
    // sequence.
    if (rescanning) {
      int i = 0; Token tok = jj_token;
      while (tok != null && tok != jj_scanpos) { i++; tok = tok.next; }
      if (tok != null) jj_add_error_token(kind, i);
    }
    if (jj_scanpos.kind != kind) return true;
    // A match that spends the last budget unit at the frontier ends the whole scan at once by
    // throwing.
    if (jj_la == 0 && jj_scanpos == jj_lastpos) throw lookaheadSignal;
    return false;
  }

  /**
   * Advances one token, counting it like a consume, without any kind check.
   */
  public final Token getNextToken() {
    if (jj_token.next != null) jj_token = jj_token.next;
    else jj_token = jj_token.next = token_source.getNextToken();
    jj_ntk = -1;
    consumedCount++;
    return jj_token;
  }

  /**
   * Peeks ahead without moving jj_token; index 0 is the current token, 1 the next, fetching and
   * linking tokens as needed.
   */
  public final Token getToken(int index) {
    Token t = jj_token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks the next token's kind, fetching it if needed, and caches the kind in jj_ntk.
   */
  private int jj_ntk() {
    if ((jj_nt=jj_token.next) == null)
      return (jj_ntk = (jj_token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

    private void jj_add_error_token(int kind, int pos) {
        // Distances of 100 or more are ignored, since errorTokens holds 100 kinds.
        if (pos >= 100) return;
        // A token one step past the current sequence extends it.
        if (pos == errorTokenCount + 1) {
            errorTokens[errorTokenCount++] = kind;
        } else if (errorTokenCount != 0) {
      currentSequence = new int[errorTokenCount];
      for (int i = 0; i < errorTokenCount; i++) currentSequence[i] = errorTokens[i];
      entries:
      for (int[] s : expectedSequences) {
        if (s.length != currentSequence.length) {
          continue;
        }
        for (int i = 0; i < currentSequence.length; i++) {
          if (s[i] != currentSequence[i]) {
            continue entries;
          }
        }
        expectedSequences.add(currentSequence);
        break;
      }
      // A token at an earlier distance truncates the sequence to that length and overwrites its
      // last kind; pos 0, used only to flush, leaves it untouched.
      if (pos != 0) {
        errorTokens[(errorTokenCount = pos) - 1] = kind;
      }
        }
    }

  /**
   * Collects what could have come next and wraps it in a ParseException. Expected kinds come from
   * the failed consume and from each choice point whose slot equals consumedCount. Example: with 3
   * tokens consumed, only choice points whose default ran at count 3 contribute their mask bits.
   */
  public ParseException generateParseException() {
    expectedSequences.clear();
    // Covers kinds 0 to 40, the range the two mask words can mark.
    boolean[] la1tokens = new boolean[41];
    if (expectedKind >= 0) { la1tokens[expectedKind] = true; expectedKind = -1; }
    for (int i = 0; i < 29; i++) {
      if (tokenPositions[i] == consumedCount) {
        for (int j = 0; j < 32; j++) {
          if ((expectedMasks0[i] & (1<<j)) != 0) la1tokens[j] = true;
          if ((expectedMasks1[i] & (1<<j)) != 0) la1tokens[32+j] = true;
        }
      }
    }
    for (int i = 0; i < 41; i++) {
      if (la1tokens[i]) {
        currentSequence = new int[1]; currentSequence[0] = i;
        expectedSequences.add(currentSequence);
      }
    }
    errorTokenCount = 0;
    // Replays cached lookaheads to add longer sequences; the call with kind 0 at distance 0 then
    // flushes the last one.
    jj_rescan_token();
    jj_add_error_token(0, 0);
    int[][] exptokseq = new int[expectedSequences.size()][];
    for (int i = 0; i < expectedSequences.size(); i++) {
      exptokseq[i] = expectedSequences.get(i);
    }
    // Reports the last consumed token, the expected sequences and the implemented constants' token
    // image table.
    return new ParseException(jj_token, exptokseq, tokenImage);
  }

  /**
   * Tracing is not kept; these calls have no effect.
   */
  public final void enable_tracing() {
  }

  public final void disable_tracing() {
  }

  /**
   * Replays each cached lookahead that reached past the current token, starting from its saved
   * token with its saved budget. jj_scan_token records what each replay meets.
   */
  private void jj_rescan_token() {
    rescanning = true;
    for (int i = 0; i < 3; i++) {
      try {
        LookaheadEntry entry = lookaheadCache[i];
        // A LookaheadSuccess ends the replay of the current chain only; the loop then moves to the
        // next lookahead.
        while (entry != null) {
          if (entry.position > consumedCount) {
            jj_la = entry.count;
            jj_lastpos = jj_scanpos = entry.token;
            switch (i) {
              case 0: jj_3_1(); break;
              case 1: jj_3_2(); break;
              case 2: jj_3_3(); break;
            }
          }
          entry = entry.next;
        }
      } catch (LookaheadSuccess ls) {
      }
    }
    rescanning = false;
  }

  // Cached state of a syntactic lookahead, used when building error messages
  final static class LookaheadEntry {
    /**
     * consumedCount when the scan started plus the tokens it reached.
     */
    int position;
    /**
     * Token the scan started from, or null once purged by jj_consume_token.
     */
    Token token;
    /**
     * Token budget the lookahead was given.
     */
    int count;
    LookaheadEntry next;
  }

  /**
   * Reuses the first entry in the chain that does not reach past the current token, appending a
   * new one when all do. It then stores where this lookahead started, how far it reached and its
   * budget.
   */
  private void jj_save(int index, int xla) {
    LookaheadEntry entry = lookaheadCache[index];
    while (entry.position > consumedCount) {
      if (entry.next == null) { entry = entry.next = new LookaheadEntry(); break; }
      entry = entry.next;
    }
    // Example: consumedCount 5 and xla 2 with jj_la spent to 0 give 7. With xla Integer.MAX_VALUE
    // the sum wraps, but subtracting jj_la wraps it back to consumedCount plus the tokens scanned.
    entry.position = consumedCount + xla - jj_la;
    entry.token = jj_token;
    entry.count = xla;
  }

}
