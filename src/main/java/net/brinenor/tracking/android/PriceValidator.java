package net.brinenor.tracking.android;

final class PriceValidator {

    private PriceValidator() {
    }

    /**
     * A price is a finite number that is not negative.
     */
    static boolean isValid(double price) {
        // For example, 0 and -0.0 are valid, while -0.01, NaN and infinity are not.
        return !Double.isNaN(price) && !Double.isInfinite(price) && price >= 0;
    }
}
