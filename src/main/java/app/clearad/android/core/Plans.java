/*
 * A fixed list of four purchasable plans, each with a duration in days and display strings for
 * name, price and note.
 */
package app.clearad.android.core;

/** Plans and prices in PKR. */
public final class Plans {
    public static final class Plan {
        public final String id;
        public final String name;
        public final int days;
        public final String price;
        public final String note;

        /**
         * Package-private, so only this package creates plans.
         */
        Plan(String id, String name, int days, String price, String note) {
            this.id = id;
            this.name = name;
            this.days = days;
            this.price = price;
            this.note = note;
        }
    }

    /**
     * Prices are display text, so nothing here does arithmetic on them.
     */
    public static final Plan[] ALL = {
            new Plan("DAY", "Day pass", 1, "PKR 49", "24 hours"),
            new Plan("WEEK", "Weekly", 7, "PKR 149", "7 days"),
            new Plan("MONTH", "Monthly", 30, "PKR 399", "30 days, most popular"),
            new Plan("YEAR", "Yearly", 365, "PKR 2,999", "365 days, best value"),
    };

    private Plans() {
    }
}
