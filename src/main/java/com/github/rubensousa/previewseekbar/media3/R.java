package com.github.rubensousa.previewseekbar.media3;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int previewAnimationEnabled = 0x7f0402d0;
        public static final int previewAutoHide = 0x7f0402d1;
        public static final int previewEnabled = 0x7f0402d2;
        public static final int previewFrameLayout = 0x7f0402d3;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int[] PreviewTimeBar = {0x7f0402d0, 0x7f0402d1, 0x7f0402d2, 0x7f0402d3};
        public static final int PreviewTimeBar_previewAnimationEnabled = 0;
        public static final int PreviewTimeBar_previewAutoHide = 1;
        public static final int PreviewTimeBar_previewEnabled = 2;
        public static final int PreviewTimeBar_previewFrameLayout = 3;

        private styleable() {
        }
    }
}
