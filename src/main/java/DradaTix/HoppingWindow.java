package DradaTix;

import java.util.List;

/**
 * Windows cover windowSize values and a new one starts every hopSize values. Overlapping windows
 * are chained through previous.
 */
class HoppingWindow extends AbstractWindow {

	private int windowSize = 1;
	private int hopSize = 1;
	private int offset = 0;
	private int argCount = 4;

	private static FunctionNode normalizeArgs(FunctionNode function, int argCount)
			throws Exception {

		ExpressionList args = function.getArguments();
		// Takes 1 to argc arguments. Any past argc are dropped when the arguments are rebuilt.
		if (args == null || args.size() > argCount || args.size() < 1)
			throw ErrorFactory.create(new MessageBuilder(393217,
											"Wrong parameters in function "+ function.getName()));

		Expression firstArg = (Expression) args.get(0);

		if (!(firstArg instanceof BaseExpression)) {
			throw ErrorFactory.create(new MessageBuilder(393217,
											"Wrong parameters in function "+ function.getName()));
		}

		String firstArgName = ((BaseExpression) firstArg).getName();

		// A Duration function as the first argument passes through unchanged. Any other first
		// argument becomes a string literal of its name and needs at least one more argument.
		if (firstArg instanceof FunctionNode) {
			if (!StringUtils.equalsIgnoreCase(firstArgName, "Duration")) {
				throw ErrorFactory.create(new MessageBuilder(393217,
											"Wrong parameters in function "+ function.getName()));
			}

			return function;
		} else {
			if (args.size() < 2) {
				throw ErrorFactory.create(new MessageBuilder(393217,
													"Wrong parameters in function "+ function.getName()));
			}

			ExpressionList newArgs = new ExpressionList<>();
			newArgs.add(new ValueNode(ValueType.STRING, firstArgName));

			for (int i = 1; i < argCount && i < args.size(); i++) {
				newArgs.add(args.get(i));
			}

			return new FunctionNode(function.getName(), newArgs);
		}
	}

	public HoppingWindow(FunctionNode function, WindowContext ctx)
			throws Exception {
		this(function, ctx, 4, "HoppingWindow");
	}

	protected HoppingWindow(FunctionNode function, WindowContext ctx,
			int argc, String name) throws Exception {
		super(normalizeArgs(function, argc), name, ctx);
		argCount = argc;
	}

	@Override
	protected ColumnMetadata validateParams(final ValidationContext vc)	throws Exception {

		ColumnMetadata ci = super.validateParams(vc);

		WindowParam size = getParams().get(1);

		if (!size.isLiteral() || size.isNull())
			throw ErrorFactory.create(new MessageBuilder(393217,
												"Wrong "+ getName() +" parameter value"));

		windowSize = (Integer) size.getValue();

		// With only two parameters the hop equals the size, so windows do not overlap: size 10
		// gives windows of 10 values, back to back.
		if (getParams().size() == 2) {
			hopSize = windowSize;
		} else {
			WindowParam hop = getParams().get(2);

			if (!hop.isLiteral() || hop.isNull())
				throw ErrorFactory.create(new MessageBuilder(393217,
												"Wrong "+ getName() +" parameter value"));

			hopSize = (Integer) hop.getValue();
		}
		
		// Requires 1 <= hop <= size. For example, size 10 and hop 3 starts a window every 3
		// values, and each one holds 10.
		if (windowSize <= 0 || hopSize > windowSize || hopSize < 1)
			throw ErrorFactory.create(new MessageBuilder(393217,
											"Wrong "+ getName() +" parameter value"));

		return ci;
	}

	////////////////////////////////////////////////////////////////////
	private WindowState window;

	@Override
	protected Window nextWindow(List<Window> windows, Object value) throws Exception {
		// A new window starts on the first value and again each time the current one reaches hop
		// values. The value that triggers it is not counted in the new window.
		if (window == null || window.add(value))
			window = new WindowState(null, windowSize, hopSize, window);
		return window;
	}

	@Override
	protected Window createState(List<Window> windows) throws Exception {
		return null;
	}

	public class WindowState extends BaseWindowState {
		
		private WindowState	previous;
		private Object 		value;
		private int 		size;
		private int 		hop;
		private int 		count = 0;
		private boolean 	full;

		public WindowState(Object value, int size, int hop,
				WindowState previous) {
			this.value = value;
			this.size = size;
			this.hop = hop;
			// A cleared predecessor is not linked.
			this.previous = previous != null
					&& !previous.isCleared() ? previous : null;
		}

		private boolean isFull(Object value) {
			return count >= size;
		}

		/**
		 * Returns true at most once per window, when count first reaches hop.
		 */
		private boolean tryEmit(Object value) {
			boolean result = !full && count >= hop;
			if (result)
				full = true;
			return result;
		}

		/**
		 * The direct predecessor started hop values earlier, so at size - hop it has reached size
		 * and cleared itself. With size 10 and hop 3, that happens at 7.
		 */
		private boolean shouldExpire(Object value) {
			return count >= size - hop;
		}

		@Override
		public int depth() {
			return previous == null ? 1 : previous.depth() + 1;
		}

		@Override
		public WindowView windowAt(int num) {
			return num == 0 ? this
					: previous == null ? null : previous.windowAt(num - 1);
		}

		public boolean add(Object value) {
			// Older windows are updated first, so they clear themselves before this one checks
			// whether to unlink them.
			count++;

			if (previous != null) {
				previous.add(value);
			}

			if (isFull(value))
				clear();

			if (shouldExpire(value))
				previous = null;

			return tryEmit(value);
		}

		@Override
		public void clear() {
			super.clear();
			if (previous != null)
				previous.clear();
			previous = null;
		}

	}

}
