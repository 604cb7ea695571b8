package com.welvatec.cloveretl.data.cobol;

/**
 * Thrown by the token manager when it cannot read a token: a character that starts no token
 * (a lexical error), or a request for a lexical state that does not exist. It is an Error, so it
 * passes through the parser without being declared.
 */
public class TokenMgrError extends Error {

	private static final long serialVersionUID = 1L;

	/**
	 * @param reason 0 for a lexical error, 2 for a lexical state that does not exist
	 */
	public TokenMgrError(String message, int reason) {
		super(message);
	}

	/**
	 * A lexical error at the given line and column: the offending character, the text read before
	 * it in the same token, and whether the input ended there. The token manager has a single
	 * lexical state, so lexState adds nothing to the message.
	 */
	public TokenMgrError(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter,
			char curChar, int reason) {
		this(lexicalError(eofSeen, errorLine, errorColumn, errorAfter, curChar), reason);
	}

	private static String lexicalError(boolean eofSeen, int errorLine, int errorColumn, String errorAfter,
			char curChar) {
		StringBuilder sb = new StringBuilder("Lexical error at line ").append(errorLine)
				.append(", column ").append(errorColumn).append(": ");
		if (eofSeen) {
			sb.append("unexpected end of input");
		} else {
			sb.append("unexpected character \"").append(ParseException.escapeString(String.valueOf(curChar)))
					.append("\" (code ").append((int) curChar).append(")");
		}
		if (errorAfter != null && errorAfter.length() > 0) {
			sb.append(" after \"").append(ParseException.escapeString(errorAfter)).append("\"");
		}
		return sb.toString();
	}
}
