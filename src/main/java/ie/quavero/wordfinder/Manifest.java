package ie.quavero.wordfinder;

/**
 * Package copy of the flashlight permission name; OcrActivity's explicit android.Manifest import
 * shadows it.
 */
public final class Manifest {
    public final static class permission {
        /**
         * Allows access to the flashlight
         */
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
