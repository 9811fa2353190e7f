// Stand-in for the app's withheld activity base class (obfuscated name a.b.k.f): a plain Activity.
package a.b.k;

import android.app.Activity;

public class f extends Activity {}
