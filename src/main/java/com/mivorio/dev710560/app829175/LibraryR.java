package com.mivorio.dev710560.app829175;

/**
 * The library's view of the resources it reads, pointing at the aapt-made R.
 */
final class LibraryR {
    private LibraryR() {
    }

    static final class Styleable {
        // Indexes 0 to 3: fit, heightRatio, parentId, widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
