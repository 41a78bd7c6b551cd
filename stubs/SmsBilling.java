// SMS billing is a service that is not rebuilt: this is a plain stand-in. It sends nothing and
// answers every purchase unpaid, unless a test has called setPaidForTest(true).
public final class SmsBilling {

    public static String priceText;

    private static boolean paid;

    private SmsBilling() {
    }

    public static void init() {
        priceText = "2元";
    }

    public static boolean purchase(int point) {
        return paid;
    }

    // For tests only.
    static void setPaidForTest(boolean value) {
        paid = value;
    }
}
