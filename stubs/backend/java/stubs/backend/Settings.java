/* Part of the backend stand-in (stubs/): the path prefix the app's ApiUrls puts before every endpoint. */
package stubs.backend;

public final class Settings {
    private Settings() {
    }

    /** "/" + contextPath + "/", as the app builds baseUrl. */
    public static String base() {
        return "/" + System.getProperty("reservecar.contextPath", "wsbg") + "/";
    }
}
