package DradaTix;

public class ExtendedFunction extends FunctionSupport implements SqlFunction {
}
