/* Stand-in for the host platform. */
package kd.bos.script.annotations;

public @interface KSObject {
}
