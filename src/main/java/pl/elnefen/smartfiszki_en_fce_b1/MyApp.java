/*
 * Specializes the shared application class by passing two fixed string arguments to its
 * constructor.
 */
package pl.elnefen.smartfiszki_en_fce_b1;

public class MyApp extends com.elnefen.smartfiszki.MyApp {

    public MyApp() {
        super("en_fce", "SMARTfiszki: 1000 angielskich słów (B1)");
    }

}
