/*
 * Expansion version and size constants, both set to zero.
 */
package com.bravador.dinhunter;

public interface ResourcesConstants {
	int EXPANSION_VERSION = 0;
	long EXPANSION_SIZE = 0;
}
