package co.rennozo;

/**
 * Same simple name as android.Manifest. Inside co.rennozo this class wins, so platform
 * permissions must be fully qualified.
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
    }
}
