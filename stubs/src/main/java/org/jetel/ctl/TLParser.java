// Stand-in of the engine (the host): recursive-descent parser of the transform-language subset.
package org.jetel.ctl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetel.ctl.ASTnode.CLVFFunctionDeclaration;
import org.jetel.ctl.TLNode.Kind;
import org.jetel.ctl.TLTokenizer.Token;
import org.jetel.ctl.data.TLTypePrimitive;
import org.jetel.exception.ComponentNotReadyException;

/**
 * The subset stops with an error on for, foreach, while, do, switch, break and continue. The full
 * transform language supports these loop and branch statements.
 */
final class TLParser {

	/** Statements of the full language that the subset does not have. */
	private static final List<String> UNSUPPORTED_STATEMENTS = Arrays.asList("for", "foreach", "while", "do", "switch",
			"break", "continue", "try", "const", "import");

	private final List<Token> tokens;
	private int pos;

	final List<CLVFFunctionDeclaration> functions = new ArrayList<CLVFFunctionDeclaration>();
	/** The statements outside functions (for an expression: return expression). */
	TLNode topLevel;
	int globalCount;
	/** Every FIELD and FIELD_ALL node, for the callers' check against metadata. */
	final List<TLNode> fieldRefs = new ArrayList<TLNode>();

	private final List<TLNode> calls = new ArrayList<TLNode>();
	private final Deque<Map<String, TLNode>> scopes = new ArrayDeque<Map<String, TLNode>>();
	private boolean inFunction;
	private int localCount;

	private TLParser(String code) throws ComponentNotReadyException {
		tokens = TLTokenizer.tokenize(code);
		scopes.push(new HashMap<String, TLNode>());
	}

	/** Functions and statements. */
	static TLParser parseProgram(String code) throws ComponentNotReadyException {
		TLParser parser = new TLParser(code);
		List<TLNode> statements = new ArrayList<TLNode>();
		while (parser.peek().kind != TLTokenizer.Kind.EOF) {
			if (parser.peek().text.equals("function") && parser.peek().kind == TLTokenizer.Kind.IDENT) {
				parser.function();
			} else {
				statements.add(parser.statement());
			}
		}
		parser.topLevel = new TLNode(Kind.BLOCK, 1, statements.toArray(new TLNode[statements.size()]));
		parser.resolveCalls();
		return parser;
	}

	/** One expression, as a filter is. */
	static TLParser parseExpression(String code) throws ComponentNotReadyException {
		TLParser parser = new TLParser(code);
		TLNode expression = parser.noStar(parser.expression());
		if (parser.peek().kind != TLTokenizer.Kind.EOF) {
			throw parser.error(parser.peek(), "unexpected " + parser.peek() + " after the expression");
		}
		parser.topLevel = new TLNode(Kind.RETURN, expression.line, expression);
		parser.resolveCalls();
		return parser;
	}

	// functions and statements

	private void function() throws ComponentNotReadyException {
		Token start = next();
		TLTypePrimitive returnType = type(true);
		String name = identifier();
		expect("(");
		List<TLTypePrimitive> paramTypes = new ArrayList<TLTypePrimitive>();
		Map<String, TLNode> params = new HashMap<String, TLNode>();
		inFunction = true;
		localCount = 0;
		while (!peek().is(")")) {
			if (!paramTypes.isEmpty()) {
				expect(",");
			}
			TLNode param = new TLNode(Kind.DECLARE, peek().line);
			param.type = type(false);
			param.name = identifier();
			param.slot = localCount++;
			paramTypes.add(param.type);
			params.put(param.name, param);
		}
		next();
		if (findFunction(name, paramTypes.size()) != null) {
			throw error(start, "function " + name + " with " + paramTypes.size() + " parameter(s) is declared twice");
		}
		CLVFFunctionDeclaration function = new CLVFFunctionDeclaration(name, returnType,
				paramTypes.toArray(new TLTypePrimitive[paramTypes.size()]));
		functions.add(function);
		scopes.push(params);
		TLNode body = block();
		scopes.pop();
		inFunction = false;
		function.setBody(body, localCount);
	}

	private TLNode statement() throws ComponentNotReadyException {
		Token t = peek();
		if (t.is("{")) {
			return block();
		}
		if (t.is(";")) {
			next();
			return new TLNode(Kind.BLOCK, t.line);
		}
		if (t.kind == TLTokenizer.Kind.IDENT) {
			if (t.text.equals("if")) {
				next();
				expect("(");
				TLNode condition = noStar(expression());
				expect(")");
				TLNode then = statement();
				if (peek().kind == TLTokenizer.Kind.IDENT && peek().text.equals("else")) {
					next();
					return new TLNode(Kind.IF, t.line, condition, then, statement());
				}
				return new TLNode(Kind.IF, t.line, condition, then);
			}
			if (t.text.equals("return")) {
				next();
				TLNode result = peek().is(";") ? new TLNode(Kind.RETURN, t.line) : new TLNode(Kind.RETURN, t.line,
						noStar(expression()));
				expect(";");
				return result;
			}
			if (t.text.equals("function")) {
				throw error(t, "functions can be declared only at the top level");
			}
			if (UNSUPPORTED_STATEMENTS.contains(t.text)) {
				throw error(t, "statement '" + t.text + "' is not supported");
			}
			// Only the primitive types of TLTypePrimitive can start a declaration here. List and
			// map variables, which the full language has, always fail, because the tokenizer
			// already rejects their square brackets.
			TLTypePrimitive type = TLTypePrimitive.fromName(t.text);
			if (type != null && type != TLTypePrimitive.VOID) {
				return declaration();
			}
			if (tokens.get(pos + 1).kind == TLTokenizer.Kind.IDENT) {
				throw error(t, "type '" + t.text + "' is not supported");
			}
		}
		TLNode target = expression();
		TLNode result;
		if (accept("=")) {
			TLNode value = expression();
			if (target.kind == Kind.FIELD_ALL && target.output && value.kind == Kind.FIELD_ALL && !value.output) {
				result = new TLNode(Kind.COPY_ALL, t.line, target, value);
			} else if (target.kind == Kind.VARIABLE || target.kind == Kind.FIELD) {
				result = new TLNode(Kind.ASSIGN, t.line, target, noStar(value));
			} else {
				throw error(t, target.kind == Kind.FIELD_ALL ? "only $out.N.* = $in.M.* is supported"
						: "the left side of '=' must be a variable or a field");
			}
		} else {
			result = noStar(target);
		}
		expect(";");
		return result;
	}

	private TLNode block() throws ComponentNotReadyException {
		Token start = expect("{");
		scopes.push(new HashMap<String, TLNode>());
		List<TLNode> statements = new ArrayList<TLNode>();
		while (!peek().is("}")) {
			if (peek().kind == TLTokenizer.Kind.EOF) {
				throw error(peek(), "'}' expected");
			}
			statements.add(statement());
		}
		next();
		scopes.pop();
		return new TLNode(Kind.BLOCK, start.line, statements.toArray(new TLNode[statements.size()]));
	}

	private TLNode declaration() throws ComponentNotReadyException {
		Token start = peek();
		TLTypePrimitive type = type(false);
		String name = identifier();
		if (scopes.peek().containsKey(name)) {
			throw error(start, "variable " + name + " is declared twice");
		}
		TLNode declaration = accept("=") ? new TLNode(Kind.DECLARE, start.line, noStar(expression())) : new TLNode(
				Kind.DECLARE, start.line);
		expect(";");
		declaration.type = type;
		declaration.name = name;
		declaration.global = !inFunction;
		declaration.slot = inFunction ? localCount++ : globalCount++;
		scopes.peek().put(name, declaration);
		return declaration;
	}

	private TLTypePrimitive type(boolean voidAllowed) throws ComponentNotReadyException {
		Token t = next();
		TLTypePrimitive type = t.kind == TLTokenizer.Kind.IDENT ? TLTypePrimitive.fromName(t.text) : null;
		if (type == null || type == TLTypePrimitive.VOID && !voidAllowed) {
			throw error(t, t.kind == TLTokenizer.Kind.IDENT ? "type '" + t.text + "' is not supported" : "type expected, found " + t);
		}
		return type;
	}

	// expressions, lowest precedence first

	private TLNode expression() throws ComponentNotReadyException {
		TLNode left = and();
		while (peek().is("||")) {
			left = binary(next(), left, and());
		}
		return left;
	}

	private TLNode and() throws ComponentNotReadyException {
		TLNode left = equality();
		while (peek().is("&&")) {
			left = binary(next(), left, equality());
		}
		return left;
	}

	private TLNode equality() throws ComponentNotReadyException {
		TLNode left = relational();
		while (peek().is("==") || peek().is("!=")) {
			left = binary(next(), left, relational());
		}
		return left;
	}

	private TLNode relational() throws ComponentNotReadyException {
		TLNode left = additive();
		while (peek().is("<") || peek().is("<=") || peek().is(">") || peek().is(">=")) {
			left = binary(next(), left, additive());
		}
		return left;
	}

	private TLNode additive() throws ComponentNotReadyException {
		TLNode left = multiplicative();
		while (peek().is("+") || peek().is("-")) {
			left = binary(next(), left, multiplicative());
		}
		return left;
	}

	private TLNode multiplicative() throws ComponentNotReadyException {
		TLNode left = unary();
		while (peek().is("*") || peek().is("/") || peek().is("%")) {
			left = binary(next(), left, unary());
		}
		return left;
	}

	private TLNode unary() throws ComponentNotReadyException {
		if (peek().is("-") || peek().is("!")) {
			Token op = next();
			TLNode node = new TLNode(Kind.UNARY, op.line, noStar(unary()));
			node.value = op.text;
			return node;
		}
		return primary();
	}

	private TLNode binary(Token op, TLNode left, TLNode right) throws ComponentNotReadyException {
		TLNode node = new TLNode(Kind.BINARY, op.line, noStar(left), noStar(right));
		node.value = op.text;
		return node;
	}

	private TLNode primary() throws ComponentNotReadyException {
		Token t = next();
		if (t.kind == TLTokenizer.Kind.LITERAL) {
			return literal(t, t.value);
		}
		if (t.is("(")) {
			TLNode inner = expression();
			expect(")");
			return inner;
		}
		if (t.kind == TLTokenizer.Kind.FIELD) {
			return field(t);
		}
		if (t.kind != TLTokenizer.Kind.IDENT) {
			throw error(t, "unexpected " + t);
		}
		switch (t.text) {
		case "true":
			return literal(t, Boolean.TRUE);
		case "false":
			return literal(t, Boolean.FALSE);
		case "null":
			return literal(t, null);
		case "ALL":
			return literal(t, TransformLangExecutor.ALL);
		case "OK":
			return literal(t, TransformLangExecutor.OK);
		case "SKIP":
			return literal(t, TransformLangExecutor.SKIP);
		case "STOP":
			return literal(t, TransformLangExecutor.STOP);
		}
		if (peek().is("(")) {
			next();
			List<TLNode> args = new ArrayList<TLNode>();
			while (!peek().is(")")) {
				if (!args.isEmpty()) {
					expect(",");
				}
				args.add(noStar(expression()));
			}
			next();
			TLNode call = new TLNode(t.text.equals("isnull") ? Kind.ISNULL : Kind.CALL, t.line, args.toArray(new TLNode[args.size()]));
			call.name = t.text;
			if (call.kind == Kind.ISNULL && args.size() != 1) {
				throw error(t, "isnull takes one argument");
			}
			if (call.kind == Kind.CALL) {
				calls.add(call);
			}
			return call;
		}
		for (Map<String, TLNode> scope : scopes) {
			TLNode declaration = scope.get(t.text);
			if (declaration != null) {
				TLNode variable = new TLNode(Kind.VARIABLE, t.line);
				variable.name = declaration.name;
				variable.type = declaration.type;
				variable.slot = declaration.slot;
				variable.global = declaration.global;
				return variable;
			}
		}
		throw error(t, "variable " + t.text + " is not declared");
	}

	private TLNode literal(Token t, Object value) {
		TLNode node = new TLNode(Kind.LITERAL, t.line);
		node.value = value;
		return node;
	}

	/** $in.N.field, $out.N.field, $N.field (input N), $field (input 0); a field name * means all fields. */
	private TLNode field(Token t) throws ComponentNotReadyException {
		boolean output = t.text.equals("out");
		int record = 0;
		String name = t.text;
		if (output || t.text.equals("in") || Character.isDigit(t.text.charAt(0))) {
			if (!Character.isDigit(t.text.charAt(0))) {
				expect(".");
				Token number = next();
				if (!(number.value instanceof Integer)) {
					throw error(number, "record number expected after $" + t.text + ".");
				}
				name = number.text;
			}
			record = Integer.parseInt(name);
			expect(".");
			Token field = next();
			if (field.kind != TLTokenizer.Kind.IDENT && !field.is("*")) {
				throw error(field, "field name expected, found " + field);
			}
			name = field.text;
		}
		TLNode node = new TLNode(name.equals("*") ? Kind.FIELD_ALL : Kind.FIELD, t.line);
		node.output = output;
		node.slot = record;
		node.name = name;
		fieldRefs.add(node);
		return node;
	}

	private TLNode noStar(TLNode node) throws ComponentNotReadyException {
		if (node.kind == Kind.FIELD_ALL) {
			throw new ComponentNotReadyException("Line " + node.line + ": $" + (node.output ? "out." : "in.") + node.slot
					+ ".* is supported only in $out.N.* = $in.M.*");
		}
		return node;
	}

	private void resolveCalls() throws ComponentNotReadyException {
		for (TLNode call : calls) {
			call.function = findFunction(call.name, call.kids.length);
			// A call is accepted only when the code itself declares a function with that name and
			// argument count; isnull is parsed as its own node before this check. Any other name
			// fails as not supported, whereas the full language provides a library of built-in
			// functions.
			if (call.function == null) {
				boolean declared = false;
				for (CLVFFunctionDeclaration function : functions) {
					declared |= function.getName().equals(call.name);
				}
				throw new ComponentNotReadyException("Line " + call.line + ": " + (declared ? "function " + call.name
						+ " has no declaration with " + call.kids.length + " parameter(s)" : "function " + call.name
						+ " is not supported"));
			}
		}
	}

	private CLVFFunctionDeclaration findFunction(String name, int paramCount) {
		for (CLVFFunctionDeclaration function : functions) {
			if (function.getName().equals(name) && function.getParamTypes().length == paramCount) {
				return function;
			}
		}
		return null;
	}

	// tokens

	private Token peek() {
		return tokens.get(pos);
	}

	private Token next() {
		Token t = tokens.get(pos);
		if (t.kind != TLTokenizer.Kind.EOF) {
			pos++;
		}
		return t;
	}

	private boolean accept(String op) {
		if (peek().is(op)) {
			pos++;
			return true;
		}
		return false;
	}

	private Token expect(String op) throws ComponentNotReadyException {
		if (!peek().is(op)) {
			throw error(peek(), "'" + op + "' expected, found " + peek());
		}
		return next();
	}

	private String identifier() throws ComponentNotReadyException {
		Token t = next();
		if (t.kind != TLTokenizer.Kind.IDENT) {
			throw error(t, "name expected, found " + t);
		}
		return t.text;
	}

	private ComponentNotReadyException error(Token t, String message) {
		return new ComponentNotReadyException("Line " + t.line + ": " + message);
	}
}
