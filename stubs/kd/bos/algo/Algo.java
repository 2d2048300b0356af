/*
 * Stand-in for the host platform's calculation engine: only the context the project opens.
 */
package kd.bos.algo;

public class Algo {

    private Algo() {
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
