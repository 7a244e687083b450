/*
 * Holds one permission name as a string constant.
 */
package com.bravador.dinhunter;

public final class Manifest {

	public static final class permission {
		/**
		 * A compile-time constant, so referencing code inlines this value.
		 */
		public static final String C2D_MESSAGE = "com.cyrador.iceage.permission.C2D_MESSAGE";
	};
}
