/* Stand-in for the host platform. */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
}
