package jp.valdavel.absolutesocks;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Indicates that the object holds state, and can thus persist it.
 */
public interface StateHolder {
    /**
     * Save state - as much as possible.
     * @param oos Object output stream.
     * @throws IOException Thrown if the state cannot be saved.
     */
    public void saveState(final ObjectOutputStream oos) throws IOException;

    /**
     * Restore state in the order written.
     * @param ois Object input stream.
     * @throws IOException Thrown if the state cannot be restored.
     * @throws ClassNotFoundException Thrown if the state cannot be restored.
     */
    public void restoreState(final ObjectInputStream ois) throws IOException, ClassNotFoundException;
}
