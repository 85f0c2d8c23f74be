package com.lorvirio.alarmmobile.core;

public final class R {
    private R(){}

    public static final class attr {
        public static int rowGlyph=0x7f0303b6;

        public static int rowGlyphTint=0x7f0303b7;

        public static int rowText=0x7f0303b8;

        public static int showArrow=0x7f0303d5;

        public static int showBottomDivider=0x7f0303d7;

        public static int showTopDivider=0x7f0303de;

        private attr() {}
    }
    public static final class color {
        public static int black_20=0x7f050024;

        public static int black_40=0x7f050025;

        private color() {}
    }
    public static final class dimen {
        public static int glyph_size_small=0x7f060098;

        public static int text_size_small=0x7f060345;

        private dimen() {}
    }
    public static final class drawable {
        public static int icn_chevron_right=0x7f0700d3;

        private drawable() {}
    }
    public static final class id {
        public static int location_issue_battery=0x7f080165;

        public static int location_issue_battery_app_specific=0x7f080166;

        public static int location_issue_location_services=0x7f080167;

        public static int location_issue_wifi_off=0x7f080168;

        public static int location_issues_description=0x7f080169;

        public static int location_issues_row_divider_top=0x7f08016a;

        public static int row_arrow=0x7f0801f2;

        public static int row_divider_bottom=0x7f0801f3;

        public static int row_divider_top=0x7f0801f4;

        public static int row_glyph=0x7f0801f5;

        public static int row_text=0x7f0801f7;

        private id() {}
    }
    public static final class integer {
        public static int rtl_angle_rotation_y=0x7f090043;

        private integer() {}
    }
    public static final class layout {
        public static int alarm_text_row=0x7f0b001e;

        public static int location_issues_fragment=0x7f0b0283;

        private layout() {}
    }
    public static final class string {
        public static int close=0x7f10003f;

        public static int go_to_settings=0x7f10006a;

        public static int location_issue_battery=0x7f100082;

        public static int location_issue_battery_app_specific=0x7f100083;

        public static int location_issue_location_accuracy=0x7f100084;

        public static int location_issue_location_services_off=0x7f100085;

        public static int location_issue_wifi_off=0x7f100086;

        private string() {}
    }
    public static final class styleable {
        public static int[] AlarmRowView=null;

        /** <p>This symbol is the offset where the {@link R.attr#rowGlyph}
        attribute's value can be found.
        @see #AlarmRowView
         */
        public static int AlarmRowView_rowGlyph=0;

        /** <p>This symbol is the offset where the {@link R.attr#rowGlyphTint}
        attribute's value can be found.
        @see #AlarmRowView
         */
        public static int AlarmRowView_rowGlyphTint=1;

        /** <p>This symbol is the offset where the {@link R.attr#rowText}
        attribute's value can be found.
        @see #AlarmRowView
         */
        public static int AlarmRowView_rowText=2;

        /** <p>This symbol is the offset where the {@link R.attr#showArrow}
        attribute's value can be found.
        @see #AlarmRowView
         */
        public static int AlarmRowView_showArrow=3;

        /** <p>This symbol is the offset where the {@link R.attr#showBottomDivider}
        attribute's value can be found.
        @see #AlarmRowView
         */
        public static int AlarmRowView_showBottomDivider=4;

        /** <p>This symbol is the offset where the {@link R.attr#showTopDivider}
        attribute's value can be found.
        @see #AlarmRowView
         */
        public static int AlarmRowView_showTopDivider=5;

        static {
            AlarmRowView = new int[] {
                    0x7f0303b6, 0x7f0303b7, 0x7f0303b8, 0x7f0303d5,
                    0x7f0303d7, 0x7f0303de };
        }

        private styleable() {}
    }
}
