/*
 * Holds two custom permission names as string constants that other code can reference.
 */
package kr.co.syviro.mobi.sospecial;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE="kr.co.syviro.mobi.sospecial.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="kr.co.syviro.mobi.sospecial.permission.MAPS_RECEIVE";
    }
}
