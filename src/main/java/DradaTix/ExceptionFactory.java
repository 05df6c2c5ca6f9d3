package DradaTix;

/** Wraps an error in the FunctionException of its kind. */
final class ExceptionFactory {
    private ExceptionFactory() {
    }

    static FunctionException create(Throwable error, SqlState state) {
        return new FunctionException(state.name(), StringUtils.getErrorMessage(error), error);
    }
}
