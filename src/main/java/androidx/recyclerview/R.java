package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 2130772488;
        public static int fastScrollHorizontalThumbDrawable = 2130772489;
        public static int fastScrollHorizontalTrackDrawable = 2130772490;
        public static int fastScrollVerticalThumbDrawable = 2130772491;
        public static int fastScrollVerticalTrackDrawable = 2130772492;
        public static int layoutManager = 2130772658;
        public static int recyclerViewStyle = 2130772988;
        public static int reverseLayout = 2130772994;
        public static int spanCount = 2130773066;
        public static int stackFromEnd = 2130773087;

        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165990;
        public static int fastscroll_margin = 2131165991;
        public static int fastscroll_minimum_range = 2131165992;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131166000;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131166001;
        public static int item_touch_helper_swipe_escape_velocity = 2131166002;

        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131296621;

        private id() {}
    }

    public static final class styleable {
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
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130772488, 2130772489, 2130772490, 2130772491, 2130772492, 2130772658, 2130772994, 2130773066, 2130773087};

        private styleable() {}
    }
}
