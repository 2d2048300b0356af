/*
 * Stand-in for the host platform: the context of a calculation run; closing it does nothing.
 */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
