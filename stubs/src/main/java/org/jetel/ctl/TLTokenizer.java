// Stand-in of the engine (the host): splits transform-language code into tokens.
package org.jetel.ctl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetel.exception.ComponentNotReadyException;

final class TLTokenizer {

	enum Kind {
		IDENT, FIELD, LITERAL, OP, EOF
	}

	static final class Token {
		final Kind kind;
		/** IDENT: the name; FIELD: the text after '$'; OP: the operator. */
		final String text;
		final Object value;
		final int line;

		Token(Kind kind, String text, Object value, int line) {
			this.kind = kind;
			this.text = text;
			this.value = value;
			this.line = line;
		}

		boolean is(String op) {
			return kind == Kind.OP && text.equals(op);
		}

		@Override
		public String toString() {
			return kind == Kind.EOF ? "end of code" : kind == Kind.FIELD ? "'$" + text + "'" : kind == Kind.LITERAL
					&& value instanceof String ? "string literal" : "'" + text + "'";
		}
	}

	private static final String[] OPERATORS = { "==", "!=", "<=", ">=", "&&", "||", "+", "-", "*", "/", "%", "<", ">",
			"!", "=", "(", ")", "{", "}", ";", ",", "." };
	/** Operators of the full language, named when they are met. */
	private static final String[] UNSUPPORTED = { "++", "--", "?", ":", "[", "]", "~" };

	private final String code;
	private int pos;
	private int line = 1;

	private TLTokenizer(String code) {
		this.code = code;
	}

	static List<Token> tokenize(String code) throws ComponentNotReadyException {
		return new TLTokenizer(code).tokens();
	}

	private List<Token> tokens() throws ComponentNotReadyException {
		List<Token> tokens = new ArrayList<Token>();
		while (true) {
			skipSpaceAndComments();
			if (pos >= code.length()) {
				tokens.add(new Token(Kind.EOF, "", null, line));
				return tokens;
			}
			char c = code.charAt(pos);
			if (Character.isLetter(c) || c == '_') {
				String word = word();
				tokens.add(new Token(Kind.IDENT, word, null, line));
			} else if (c == '$') {
				pos++;
				String name = word();
				if (name.isEmpty()) {
					throw error("'$' must be followed by a record or field name");
				}
				tokens.add(new Token(Kind.FIELD, name, null, line));
			} else if (Character.isDigit(c)) {
				tokens.add(number());
			} else if (c == '"') {
				tokens.add(string());
			} else {
				tokens.add(operator());
			}
		}
	}

	private void skipSpaceAndComments() throws ComponentNotReadyException {
		while (pos < code.length()) {
			char c = code.charAt(pos);
			if (c == '\n') {
				line++;
				pos++;
			} else if (Character.isWhitespace(c)) {
				pos++;
			} else if (code.startsWith("//", pos)) {
				while (pos < code.length() && code.charAt(pos) != '\n') {
					pos++;
				}
			} else if (code.startsWith("/*", pos)) {
				int end = code.indexOf("*/", pos + 2);
				if (end < 0) {
					throw error("unterminated comment");
				}
				for (int i = pos; i < end; i++) {
					line += code.charAt(i) == '\n' ? 1 : 0;
				}
				pos = end + 2;
			} else {
				return;
			}
		}
	}

	/** Letters, digits and underscores: a name, or the record number of $0. */
	private String word() {
		int start = pos;
		while (pos < code.length() && (Character.isLetterOrDigit(code.charAt(pos)) || code.charAt(pos) == '_')) {
			pos++;
		}
		return code.substring(start, pos);
	}

	private Token number() throws ComponentNotReadyException {
		int start = pos;
		while (pos < code.length() && Character.isDigit(code.charAt(pos))) {
			pos++;
		}
		// a dot belongs to the number only when a digit follows (so $in.0.name stays three parts)
		boolean decimal = pos + 1 < code.length() && code.charAt(pos) == '.' && Character.isDigit(code.charAt(pos + 1));
		if (decimal) {
			pos++;
			while (pos < code.length() && Character.isDigit(code.charAt(pos))) {
				pos++;
			}
		}
		String text = code.substring(start, pos);
		Object value;
		try {
			if (decimal) {
				value = new BigDecimal(text);
			} else if (pos < code.length() && (code.charAt(pos) == 'L' || code.charAt(pos) == 'l')) {
				pos++;
				value = Long.valueOf(text);
			} else {
				value = Integer.valueOf(text);
			}
		} catch (NumberFormatException e) {
			throw error("number " + text + " is out of range");
		}
		// Any letter right after the digits fails, apart from the L of a long. So a decimal
		// literal such as 1.5D is rejected here, though the full language reads it as a decimal.
		if (pos < code.length() && Character.isLetter(code.charAt(pos))) {
			throw error("number literal " + text + code.charAt(pos) + " is not supported");
		}
		return new Token(Kind.LITERAL, code.substring(start, pos), value, line);
	}

	private Token string() throws ComponentNotReadyException {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= code.length() || code.charAt(pos) == '\n') {
				throw error("unterminated string");
			}
			char c = code.charAt(pos++);
			if (c == '"') {
				return new Token(Kind.LITERAL, sb.toString(), sb.toString(), line);
			}
			if (c == '\\' && pos < code.length()) {
				char e = code.charAt(pos++);
				switch (e) {
				case 'n':
					c = '\n';
					break;
				case 't':
					c = '\t';
					break;
				case 'r':
					c = '\r';
					break;
				case '\\':
				case '"':
				case '\'':
					c = e;
					break;
				default:
					throw error("escape \\" + e + " is not supported");
				}
			}
			sb.append(c);
		}
	}

	/**
	 * Operators the full language has, such as ++, --, the ternary ?: and indexing with [ ], fail
	 * here as not supported.
	 */
	private Token operator() throws ComponentNotReadyException {
		for (String op : UNSUPPORTED) {
			if (code.startsWith(op, pos)) {
				throw error("'" + op + "' is not supported");
			}
		}
		for (String op : OPERATORS) {
			if (code.startsWith(op, pos)) {
				pos += op.length();
				return new Token(Kind.OP, op, null, line);
			}
		}
		throw error("character '" + code.charAt(pos) + "' is not supported");
	}

	private ComponentNotReadyException error(String message) {
		return new ComponentNotReadyException("Line " + line + ": " + message);
	}
}
