/*
 * Marker interface with no methods, implemented by Acc, Ag and Cat.
 */
package com.garlatro.homefinance.main.firebase.interfaces;

public interface ObjectSync {
}
