package teltetix;

/** The edition of the teltetix components, shown in their About text. */
class EditionInfo {

    static String name() {
        return "Standard";
    }

    static int code() {
        return 0;
    }
}
