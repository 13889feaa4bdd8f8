// Stand-in for b.p.b_2, an obfuscated library base class of the Application that is not served
// here: a plain android.app.Application.
package b.p;

import android.app.Application;

public class b_2 extends Application {
}
