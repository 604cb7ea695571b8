// Stand-in of the engine (the host): runs code of the transform-language subset over records.
package org.jetel.ctl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Set;

import org.jetel.ctl.ASTnode.CLVFFunctionDeclaration;
import org.jetel.ctl.data.TLType;
import org.jetel.ctl.data.TLTypePrimitive;
import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.data.primitive.Decimal;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Code is parsed once (syntax errors and code outside the subset fail here), then run any number of times:
 * {@link #execute} runs the statements outside functions (or the expression), {@link #executeFunction} one
 * function. Values are Integer, Long, Double, BigDecimal, String, Boolean, Date or null.
 */
public class TransformLangExecutor {

	/** The constants of the language: all outputs, the first output, skip the record, stop with an error. */
	public static final int ALL = Integer.MAX_VALUE;
	public static final int OK = 0;
	public static final int SKIP = -1;
	public static final int STOP = -2;

	private final TLParser program;
	private final Object[] globals;
	private DataRecord[] inputs;
	private DataRecord[] outputs;
	/** Output fields the code assigned since the last entry. */
	private final Set<DataField> assigned = Collections.newSetFromMap(new IdentityHashMap<DataField, Boolean>());

	private TransformLangExecutor(TLParser program) {
		this.program = program;
		this.globals = new Object[program.globalCount];
	}

	/** Code of functions and statements, as in a mapping or a transform. */
	public static TransformLangExecutor parseProgram(String code) throws ComponentNotReadyException {
		return new TransformLangExecutor(TLParser.parseProgram(code));
	}

	/** One expression, as a filter is; {@link #execute} returns its value. */
	public static TransformLangExecutor parseExpression(String code) throws ComponentNotReadyException {
		return new TransformLangExecutor(TLParser.parseExpression(code));
	}

	/** The function with this name and parameter types; null when the code declares none. */
	public CLVFFunctionDeclaration getFunction(String name, TLType[] params) {
		for (CLVFFunctionDeclaration function : program.functions) {
			if (function.getName().equals(name) && Arrays.equals(function.getParamTypes(), params)) {
				return function;
			}
		}
		return null;
	}

	/** The first function with this name, whatever its parameters; null when the code declares none. */
	public CLVFFunctionDeclaration getFunction(String name) {
		for (CLVFFunctionDeclaration function : program.functions) {
			if (function.getName().equals(name)) {
				return function;
			}
		}
		return null;
	}

	/** A field reference of the code: $in.N.field or $out.N.field; the field is "*" for all fields. */
	public static final class FieldRef {
		public final boolean output;
		public final int record;
		public final String field;

		FieldRef(TLNode ref) {
			this.output = ref.output;
			this.record = ref.slot;
			this.field = ref.name;
		}

		@Override
		public String toString() {
			return (output ? "$out." : "$in.") + record + "." + field;
		}
	}

	/** Fails when the code refers to a field that records with this metadata do not have. */
	public void checkFields(DataRecordMetadata[] inputMetadata, DataRecordMetadata[] outputMetadata) throws ComponentNotReadyException {
		FieldRef unknown = findUnknownField(inputMetadata, outputMetadata);
		if (unknown != null) {
			throw new ComponentNotReadyException("Unknown field " + unknown + " in "
					+ Arrays.asList(unknown.output ? outputMetadata : inputMetadata));
		}
	}

	/** Runs the code's global statements, as a transformation's init does. */
	public void initGlobalScope() throws ComponentNotReadyException {
		try {
			execute(new DataRecord[0], new DataRecord[0]);
		} catch (RuntimeException e) {
			throw new ComponentNotReadyException("Transformation code failed in its global scope: " + e.getMessage(), e);
		}
	}

	/**
	 * The first field reference that records with this metadata do not have (a null metadata has no fields, an
	 * index past the end or a null array no record); null when all exist.
	 */
	public FieldRef findUnknownField(DataRecordMetadata[] inputMetadata, DataRecordMetadata[] outputMetadata) {
		for (TLNode ref : program.fieldRefs) {
			DataRecordMetadata[] metadata = ref.output ? outputMetadata : inputMetadata;
			DataRecordMetadata record = metadata != null && ref.slot < metadata.length ? metadata[ref.slot] : null;
			if (record == null || ref.kind == TLNode.Kind.FIELD && record.getField(ref.name) == null) {
				return new FieldRef(ref);
			}
		}
		return null;
	}

	/** Runs the statements outside functions; returns the value of a return among them, or null. */
	public Object execute(DataRecord[] inputs, DataRecord[] outputs) {
		enter(inputs, outputs);
		Frame frame = new Frame(0);
		exec(program.topLevel, frame);
		return frame.result;
	}

	public Object executeFunction(CLVFFunctionDeclaration function, Object[] args, DataRecord[] inputs, DataRecord[] outputs) {
		enter(inputs, outputs);
		return call(function, args, 0);
	}

	/** Whether the code assigned this output field since the last call of execute or executeFunction. */
	public boolean isAssigned(DataField field) {
		return assigned.contains(field);
	}

	private void enter(DataRecord[] inputs, DataRecord[] outputs) {
		this.inputs = inputs;
		this.outputs = outputs;
		assigned.clear();
	}

	private static final class Frame {
		final Object[] locals;
		boolean returned;
		Object result;

		Frame(int size) {
			locals = new Object[size];
		}
	}

	private Object call(CLVFFunctionDeclaration function, Object[] args, int line) {
		Frame frame = new Frame(function.getFrameSize());
		TLTypePrimitive[] types = function.getParamTypes();
		for (int i = 0; i < types.length; i++) {
			frame.locals[i] = convert(args[i], types[i], line);
		}
		exec(function.getBody(), frame);
		return function.getReturnType() == TLTypePrimitive.VOID ? null : convert(frame.result, function.getReturnType(), line);
	}

	// statements

	private void exec(TLNode node, Frame frame) {
		switch (node.kind) {
		case BLOCK:
			for (TLNode statement : node.kids) {
				exec(statement, frame);
				if (frame.returned) {
					return;
				}
			}
			return;
		case IF:
			if (bool(eval(node.kids[0], frame), node)) {
				exec(node.kids[1], frame);
			} else if (node.kids.length > 2) {
				exec(node.kids[2], frame);
			}
			return;
		case RETURN:
			frame.result = node.kids.length > 0 ? eval(node.kids[0], frame) : null;
			frame.returned = true;
			return;
		case DECLARE:
			store(node, frame, node.kids.length > 0 ? eval(node.kids[0], frame) : null);
			return;
		case ASSIGN:
			TLNode target = node.kids[0];
			Object value = eval(node.kids[1], frame);
			if (target.kind == TLNode.Kind.VARIABLE) {
				store(target, frame, value);
			} else {
				DataField field = field(target);
				try {
					field.setValue(value);
				} catch (RuntimeException e) {
					throw error(node, "cannot assign " + value + " to field " + target.name + ": " + e.getMessage(), e);
				}
				assigned.add(field);
			}
			return;
		case COPY_ALL:
			DataRecord to = record(node.kids[0]);
			DataRecord from = record(node.kids[1]);
			for (DataField field : to) {
				DataField source = from.getField(field.getMetadata().getName());
				if (source != null) {
					field.setValue(source);
					assigned.add(field);
				}
			}
			return;
		default:
			eval(node, frame);
		}
	}

	private void store(TLNode variable, Frame frame, Object value) {
		(variable.global ? globals : frame.locals)[variable.slot] = convert(value, variable.type, variable.line);
	}

	// expressions

	private Object eval(TLNode node, Frame frame) {
		switch (node.kind) {
		case LITERAL:
			return node.value;
		case VARIABLE:
			return (node.global ? globals : frame.locals)[node.slot];
		case FIELD:
			return plain(field(node).getValue());
		case ISNULL:
			return eval(node.kids[0], frame) == null;
		case CALL:
			Object[] args = new Object[node.kids.length];
			for (int i = 0; i < args.length; i++) {
				args[i] = eval(node.kids[i], frame);
			}
			return call(node.function, args, node.line);
		case UNARY:
			Object operand = eval(node.kids[0], frame);
			if (node.value.equals("!")) {
				return !bool(operand, node);
			}
			Number n = number(operand, node);
			return n instanceof BigDecimal ? ((BigDecimal) n).negate() : n instanceof Double ? (Object) (-n.doubleValue())
					: n instanceof Long ? (Object) (-n.longValue()) : (Object) (-n.intValue());
		default:
			return binary(node, frame);
		}
	}

	private Object binary(TLNode node, Frame frame) {
		String op = (String) node.value;
		Object left = eval(node.kids[0], frame);
		if (op.equals("&&") || op.equals("||")) {
			boolean l = bool(left, node);
			return op.equals("&&") ? l && bool(eval(node.kids[1], frame), node) : l || bool(eval(node.kids[1], frame), node);
		}
		Object right = eval(node.kids[1], frame);
		switch (op) {
		case "==":
			return equal(left, right, node);
		case "!=":
			return !equal(left, right, node);
		case "<":
			return compare(left, right, node) < 0;
		case "<=":
			return compare(left, right, node) <= 0;
		case ">":
			return compare(left, right, node) > 0;
		case ">=":
			return compare(left, right, node) >= 0;
		}
		if (op.equals("+") && (left instanceof String || right instanceof String)) {
			return text(left) + text(right);
		}
		return arithmetic(op, number(left, node), number(right, node), node);
	}

	private Object arithmetic(String op, Number l, Number r, TLNode node) {
		try {
			if (l instanceof BigDecimal || r instanceof BigDecimal) {
				BigDecimal a = decimal(l);
				BigDecimal b = decimal(r);
				switch (op) {
				case "+":
					return a.add(b);
				case "-":
					return a.subtract(b);
				case "*":
					return a.multiply(b);
				case "/":
					return a.divide(b, MathContext.DECIMAL64);
				default:
					return a.remainder(b);
				}
			} else if (l instanceof Double || r instanceof Double) {
				double a = l.doubleValue();
				double b = r.doubleValue();
				return op.equals("+") ? a + b : op.equals("-") ? a - b : op.equals("*") ? a * b : op.equals("/") ? a / b : a % b;
			} else if (l instanceof Long || r instanceof Long) {
				long a = l.longValue();
				long b = r.longValue();
				return op.equals("+") ? a + b : op.equals("-") ? a - b : op.equals("*") ? a * b : op.equals("/") ? a / b : a % b;
			}
			int a = l.intValue();
			int b = r.intValue();
			return op.equals("+") ? a + b : op.equals("-") ? a - b : op.equals("*") ? a * b : op.equals("/") ? a / b : a % b;
		} catch (ArithmeticException e) {
			throw error(node, e.getMessage(), e);
		}
	}

	private boolean equal(Object left, Object right, TLNode node) {
		if (left == null || right == null) {
			return left == right;
		}
		if (left instanceof Number && right instanceof Number) {
			return compare(left, right, node) == 0;
		}
		return left.equals(right);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compare(Object left, Object right, TLNode node) {
		if (left instanceof Number && right instanceof Number) {
			Number l = (Number) left;
			Number r = (Number) right;
			if (l instanceof BigDecimal || r instanceof BigDecimal) {
				return decimal(l).compareTo(decimal(r));
			} else if (l instanceof Double || r instanceof Double) {
				return Double.compare(l.doubleValue(), r.doubleValue());
			}
			return Long.compare(l.longValue(), r.longValue());
		}
		if (left == null || right == null || left.getClass() != right.getClass() || !(left instanceof Comparable)) {
			throw error(node, "cannot compare " + text(left) + " with " + text(right), null);
		}
		return ((Comparable) left).compareTo(right);
	}

	// records and values

	private DataRecord record(TLNode ref) {
		DataRecord[] records = ref.output ? outputs : inputs;
		if (records == null || ref.slot >= records.length || records[ref.slot] == null) {
			throw error(ref, "no " + (ref.output ? "output" : "input") + " record " + ref.slot, null);
		}
		return records[ref.slot];
	}

	private DataField field(TLNode ref) {
		DataField field = record(ref).getField(ref.name);
		if (field == null) {
			throw error(ref, "no field " + ref.name + " in " + (ref.output ? "output" : "input") + " record " + ref.slot, null);
		}
		return field;
	}

	/** A field value as the language sees it. */
	private static Object plain(Object value) {
		return value instanceof CharSequence ? value.toString() : value instanceof Decimal ? ((Decimal) value).getBigDecimal()
				: value;
	}

	/**
	 * Types are checked only here, when a value is stored or returned at run time. So a
	 * declaration like string s = 5; parses and fails only when that statement runs, whereas the
	 * full language is statically typed and rejects it when the code is compiled.
	 */
	private static Object convert(Object value, TLTypePrimitive type, int line) {
		if (value == null) {
			return null;
		}
		switch (type) {
		case INTEGER:
		case LONG:
		case NUMBER:
		case DECIMAL:
			if (value instanceof Number) {
				Number n = (Number) value;
				return type == TLTypePrimitive.INTEGER ? n.intValue() : type == TLTypePrimitive.LONG ? n
						.longValue() : type == TLTypePrimitive.NUMBER ? n.doubleValue() : decimal(n);
			}
			break;
		case STRING:
			if (value instanceof String) {
				return value;
			}
			break;
		case BOOLEAN:
			if (value instanceof Boolean) {
				return value;
			}
			break;
		case DATE:
			if (value instanceof Date) {
				return value;
			}
			break;
		default:
		}
		throw new TransformLangExecutorRuntimeException("Line " + line + ": " + text(value) + " is not a value of type "
				+ type.getName());
	}

	private static BigDecimal decimal(Number n) {
		return n instanceof BigDecimal ? (BigDecimal) n : n instanceof Double ? BigDecimal.valueOf(n.doubleValue())
				: BigDecimal.valueOf(n.longValue());
	}

	private Number number(Object value, TLNode node) {
		if (value instanceof Number) {
			return (Number) value;
		}
		throw error(node, "operator " + node.value + " needs numbers, found " + text(value), null);
	}

	private boolean bool(Object value, TLNode node) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		throw error(node, "a boolean is needed, found " + text(value), null);
	}

	private static String text(Object value) {
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
	}

	private static TransformLangExecutorRuntimeException error(TLNode node, String message, Throwable cause) {
		return new TransformLangExecutorRuntimeException("Line " + node.line + ": " + message, cause);
	}
}
