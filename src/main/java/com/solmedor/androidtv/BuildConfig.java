package com.solmedor.androidtv;

/**
 * Constantes de configuración de la aplicación, como el tipo de build,
 * el token de autorización, el versionCode y versionName.
 */
public final class BuildConfig {

    /** Indica si la compilación es de depuración (true) o de release (false). */
    public static final boolean DEBUG = Boolean.parseBoolean("false");

    /** ID del paquete de la aplicación. */
    public static final String APPLICATION_ID = "com.solmedor.androidtv";

    /** Tipo de build (ej: "debug", "release"). */
    public static final String BUILD_TYPE = "release";

    /** Token de autorización personalizado. */
    public static final String X_Token = "X_TOKEN_PLACEHOLDER";

    /** Código de versión de la app. */
    public static final int VERSION_CODE = 9;

    /** Nombre de versión legible. */
    public static final String VERSION_NAME = "3.1";

}
