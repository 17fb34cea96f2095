/* Stand-in for the host platform. */
package kd.bos.framework.lifecycle;

public interface Service {
    String getName();

    boolean isStarted();

    void start();

    void stop();
}
