package util;

/**
 * An open registrar client; close it when done.
 */
public class RegistrarHandle {
    private final Object registrar;

    public RegistrarHandle(Object registrar) {
        this.registrar = registrar;
    }

    public Object getRegistrar() {
        return registrar;
    }

    /**
     * The registrar answers in this process, so there is no connection to release.
     */
    public void close() {
    }
}
