/*
 * Reversibly substitutes characters: each character found in in is replaced by the one at the same
 * index in a copy of out rotated by a random amount. That amount is written as two digits around
 * the result, so unscramble can rebuild the same rotated table and map back. Characters not in in
 * pass through unchanged.
 */
package nl.quarara.util;

public class Scrambler {
  final static String in     = "*.;,:-_~#0123456789 abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
  final static String out    = "ghSn12uWv:w3 OK.M9a_lb4txNTyzAEJFfj~GQRpoY0;mX7*8d-ekqB#CrH,ILcU6VZ5iPsD";

  private static  IBSRandom random = new IBSRandom();

  public static String scramble(String string) {

    int rotate = random.nextInt(in.length());
    // A rotation of 7 becomes a leading 0 and a trailing 7, and 37 becomes a leading 3 and a
    // trailing 7, so the output is two characters longer than the input while the rotation stays
    // below 100.
    if (rotate<10) {
        return "0" +
                scramble(
                        string,
                        Scrambler.in,
                        Scrambler.rotate(Scrambler.out, rotate)
                        ) +
                rotate;
    } else {
        int dec = rotate / 10;
        int remain = rotate - dec*10;
        return    dec +
                  scramble(
                        string,
                        Scrambler.in,
                        Scrambler.rotate(Scrambler.out, rotate)
                        ) +
                  remain;
    }
  }

  public static String unscramble(String s) {
    // the rotation is stored as the first and last digit
    String string = s.substring(0, 1) + s.substring(s.length()-1, s.length());
    // Input shorter than two characters, or with non-digit ends, throws here or in substring.
    int rotate = Integer.parseInt(string);

    return scramble(
        s.substring(1, s.length()-1),
        Scrambler.rotate(Scrambler.out, rotate),
        Scrambler.in);
  }

  private static String scramble(String s, String in, String out) {
    char[] c = s.toCharArray();
    int i;
    int x=0;

    for (i=0;i<c.length;i++){
      try {
        x=in.indexOf(c[i]);
        // If out is shorter than in, charAt throws; the error is printed and that character is
        // left as it was.
        if (x>-1) c[i]=out.charAt(x);
      } catch (Exception e) {
        System.out.println(new StringBuffer("Scrambler ERROR ").append(e.getMessage()).toString());
        System.out.println(new StringBuffer("  - var s = ").append(s).toString());
        System.out.println(new StringBuffer("  - var i = ").append(i).toString());
        System.out.println(new StringBuffer("  - var x = ").append(x).toString());
        System.out.println(new StringBuffer("  - var in.length = ").append(in.length()).toString());
        System.out.println(new StringBuffer("  - var c[i] = ").append(c[i]).toString());
        System.out.println(new StringBuffer("  - var out.length = ").append(out.length()).toString());
      }
    }
    return new String(c);
  }

  /**
   * Moves the first r characters to the end, so "abcde" with r 2 gives "cdeab"; r must be between
   * 0 and s.length().
   */
  private static String rotate(String s, int r) {
    return new StringBuffer(
        s.substring(r)).
        append(
        s.substring(0,r)).toString();
  }
}
