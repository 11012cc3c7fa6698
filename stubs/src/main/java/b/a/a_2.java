/*
 * Stand-in (stubs/) for the obfuscated resource class the pingan SDK's R reads: g.app_name is the app's
 * own R.string.app_name.
 */
package b.a;

public final class a_2 {
    private a_2() {
    }

    public static final class g {
        public static final int app_name = com.lanvelin.reservecar.R.string.app_name;

        private g() {
        }
    }
}
