// Stand-in for the app's hidden string table: the app's own strings stay hidden, so g0(n) gives
// the placeholder "g0(n)" in place of the site's address or text number n.
package a.b.k;

public class p {
    public static String g0(int n) {
        return "g0(" + n + ")";
    }
}
