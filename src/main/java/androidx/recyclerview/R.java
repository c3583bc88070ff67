package androidx.recyclerview;

public final class R {

    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 2130772446;
        public static int fastScrollHorizontalThumbDrawable = 2130772447;
        public static int fastScrollHorizontalTrackDrawable = 2130772448;
        public static int fastScrollVerticalThumbDrawable = 2130772449;
        public static int fastScrollVerticalTrackDrawable = 2130772450;
        public static int layoutManager = 2130772603;
        public static int recyclerViewStyle = 2130772920;
        public static int reverseLayout = 2130772928;
        public static int spanCount = 2130772999;
        public static int stackFromEnd = 2130773010;

        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165364;
        public static int fastscroll_margin = 2131165365;
        public static int fastscroll_minimum_range = 2131165366;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165374;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165375;
        public static int item_touch_helper_swipe_escape_velocity = 2131165376;

        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131362145;

        private id() {}
    }

    public static final class styleable {
        public static int[] RecyclerView = {
            16842948, 16842987, 16842993,
            2130772446, 2130772447,
            2130772448, 2130772449,
            2130772450, 2130772603, 2130772928,
            2130772999, 2130773010
        };

        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {}
    }
}
