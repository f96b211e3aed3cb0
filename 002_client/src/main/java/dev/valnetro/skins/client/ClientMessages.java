/*
 * Defines two exception types, a checked Failure and an unchecked Invalid, built only through the
 * failure() and invalid() factories because their constructors are private. Argument arrays are
 * cloned when stored and again on every read, so callers cannot change them.
 */
package dev.valnetro.skins.client;

/** Client messages carrying a translation key, a diagnostic text and format arguments. */
final class ClientMessages {
    private ClientMessages() {}

    /**
     * Lets a handler read the key and arguments without knowing which exception type it caught.
     */
    interface Translatable { String key(); Object[] arguments(); }

    static final class Failure extends Exception implements Translatable {
        private final String key; private final Object[] arguments;
        private Failure(String key, String diagnostic, Object[] arguments) {
            super(diagnostic); this.key = key; this.arguments = arguments.clone();
        }
        @Override public String key() { return key; }
        @Override public Object[] arguments() { return arguments.clone(); }
        /**
         * Returns this so it can be used inside a throw expression; initCause allows a cause to be
         * set only once.
         */
        Failure causedBy(Throwable cause) { initCause(cause); return this; }
    }

    /**
     * Extends IllegalArgumentException, so it can be thrown without a throws clause.
     */
    static final class Invalid extends IllegalArgumentException implements Translatable {
        private final String key; private final Object[] arguments;
        private Invalid(String key, String diagnostic, Object[] arguments) {
            super(diagnostic); this.key = key; this.arguments = arguments.clone();
        }
        @Override public String key() { return key; }
        @Override public Object[] arguments() { return arguments.clone(); }
    }

    /**
     * For example, call() passes the HTTP status here as the single format argument.
     */
    static Failure failure(String key, String diagnostic, Object... arguments) {
        return new Failure(key, diagnostic, arguments);
    }

    static Invalid invalid(String key, String diagnostic, Object... arguments) {
        return new Invalid(key, diagnostic, arguments);
    }
}
