/*
 * Exposes the app's C2D_MESSAGE custom permission name as a string constant.
 */
package jp.lorvavo.nagisa.fourtynineshoujo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.lorvavo.nagisa.fourtynineshoujo.permission.C2D_MESSAGE";
    }
}
