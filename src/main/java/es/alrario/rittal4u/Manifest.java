/*
 * Defines the C2D_MESSAGE permission name as a string constant.
 */
package es.alrario.rittal4u;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
