/*
 * Signals a copybook parse error, either with a plain message or with one composed from the parser
 * state. The three-argument form echoes the tokens after currentToken, with the line and column of
 * the first one. It then lists every token sequence that would have been accepted, each spelled
 * out through tokenImage.
 */
package com.welvatec.cloveretl.data.cobol;

@SuppressWarnings("all")
public class ParseException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * The message reports currentToken.next, so this is the last token read before the error.
   */
  public Token currentToken;

  /**
   * Each row is one acceptable sequence of token kinds, used as indexes into tokenImage.
   */
  public int[][] expectedTokenSequences;

  public String[] tokenImage;

  protected String eol = System.getProperty("line.separator", "\n");

  public ParseException(Token currentTokenVal,
                        int[][] expectedTokenSequencesVal,
                        String[] tokenImageVal) {
    super(formatMessage(currentTokenVal, expectedTokenSequencesVal, tokenImageVal));
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  public ParseException() {
  }

  public ParseException(String message) {
    super(message);
  }

  /**
   * maxSize is the length of the longest expected sequence. That many tokens are echoed after the
   * failure point, stopping early at kind 0, which is printed as tokenImage[0].
   */
  private static String formatMessage(Token currentToken,
                                      int[][] expectedTokenSequences,
                                      String[] tokenImage) {

    String eol = System.getProperty("line.separator", "\n");
    StringBuffer expected = new StringBuffer();
    int maxSize = 0;
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length) {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
      }
      // A sequence whose last kind is not 0 is followed by "...".
      if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        expected.append("...");
      }
      expected.append(eol).append("    ");
    }
    String retval = "Encountered \"";
    Token tok = currentToken.next;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) retval += " ";
      if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }
      retval += " " + tokenImage[tok.kind];
      retval += " \"";
      retval += escapeString(tok.image);
      retval += " \"";
      tok = tok.next; 
    }
    retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
    retval += "." + eol;
    if (expectedTokenSequences.length == 1) {
      retval += "Was expecting:" + eol + "    ";
    } else {
      retval += "Was expecting one of:" + eol + "    ";
    }
    retval += expected.toString();
    return retval;
  }

  static String escapeString(String str) {
    StringBuffer retval = new StringBuffer();
    char ch;
    for (int i = 0; i < str.length(); i++) {
      switch (str.charAt(i))
      {
        case 0 :
          continue;
        case '\b':
          retval.append("\\b");
          continue;
        case '\t':
          retval.append("\\t");
          continue;
        case '\n':
          retval.append("\\n");
          continue;
        case '\f':
          retval.append("\\f");
          continue;
        case '\r':
          retval.append("\\r");
          continue;
        case '\"':
          retval.append("\\\"");
          continue;
        case '\'':
          retval.append("\\\'");
          continue;
        case '\\':
          retval.append("\\\\");
          continue;
        default:
          if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
            // Pads with zeros, then keeps the last four hex digits.
            String s = "0000" + Integer.toString(ch, 16);
            retval.append("\\u" + s.substring(s.length() - 4, s.length()));
          } else {
            retval.append(ch);
          }
          continue;
      }
    }
    return retval.toString();
  }

}
