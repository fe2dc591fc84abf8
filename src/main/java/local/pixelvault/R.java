package local.pixelvault;

public final class R {
    private R() {}

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        private xml() {}
    }
}
