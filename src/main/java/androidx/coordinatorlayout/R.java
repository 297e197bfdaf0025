package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 0x7f030064;
        public static int keylines = 0x7f03009d;
        public static int layout_anchor = 0x7f0300a1;
        public static int layout_anchorGravity = 0x7f0300a2;
        public static int layout_behavior = 0x7f0300a3;
        public static int layout_dodgeInsetEdges = 0x7f0300a4;
        public static int layout_insetEdge = 0x7f0300a5;
        public static int layout_keyline = 0x7f0300a6;
        public static int statusBarBackground = 0x7f0300ec;

        private attr() {}
    }

    public static final class id {
        public static int bottom = 0x7f080042;
        public static int end = 0x7f080059;
        public static int left = 0x7f08007f;
        public static int none = 0x7f08008a;
        public static int right = 0x7f080097;
        public static int start = 0x7f0800b4;
        public static int top = 0x7f0800cf;

        private id() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 0x7f0e016c;

        private style() {}
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = { 0x7f03009d, 0x7f0300ec };
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {
            android.R.attr.layout_gravity,
            0x7f0300a1, 0x7f0300a2, 0x7f0300a3,
            0x7f0300a4, 0x7f0300a5, 0x7f0300a6
        };
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {}
    }
}
