/*
 * Declares an empty interface; implementing it adds no methods or behaviour.
 */
package cn.com.ralvivan.sdkdefault.device;

public interface Deivce {
}
