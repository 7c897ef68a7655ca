package standin;

/** The stand-in server's console. */
public final class Console {
    public static void main(String[] args) {
    }
}
