package com.welvatec.cloveretl.data.cobol;

/**
 * One token read from a copybook by the token manager: its kind (an index into
 * {@link CobolTokenConstants#tokenImage}), its text and where it stands in the input. The parser
 * links the tokens it has read, and those its lookahead has read ahead, through {@link #next}.
 */
public class Token {

	/** Kind of the token, one of the constants of CobolTokenConstants; 0 is the end of input. */
	public int kind;

	/** Line and column (both from 1) of the token's first and last characters. */
	public int beginLine;
	public int beginColumn;
	public int endLine;
	public int endColumn;

	/** The token's text. */
	public String image;

	/** The token read after this one, or null while it has not been read yet. */
	public Token next;

	public Token() {
	}

	/**
	 * Makes a token of the given kind and text; the token manager sets its position.
	 */
	public static Token newToken(int kind, String image) {
		Token token = new Token();
		token.kind = kind;
		token.image = image;
		return token;
	}

	/**
	 * Returns the token's text, so a token can stand in a message as it was written.
	 */
	@Override
	public String toString() {
		return image;
	}
}
