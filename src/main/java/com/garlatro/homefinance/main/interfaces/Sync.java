/*
 * Marker interface with no methods for implementers to provide.
 */
package com.garlatro.homefinance.main.interfaces;

public interface Sync {

}
