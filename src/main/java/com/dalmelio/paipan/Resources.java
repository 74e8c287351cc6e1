package com.dalmelio.paipan;

/**
 * Plain int resource IDs, grouped by resource kind. The fields are static but not final, so they
 * are not compile-time constants: they cannot be switch case labels, and readers see whatever
 * value is stored at run time.
 */
public final class Resources {
    public static final class Attr {
        public static int attr1 = 2130772005;
        public static int attr2 = 2130772006;
    }

    public static final class Bool {
        public static int bool1 = 2131099807;
    }

    public static final class Color {
        public static int color1 = 2131034262;
        public static int color2 = 2131034263;
        public static int color3 = 2131034264;
        public static int color4 = 2131034265;
        public static int color5 = 2131034266;
        public static int color6 = 2131034267;
        public static int color7 = 2131034268;
        public static int color8 = 2131034269;
        public static int color9 = 2131034270;
    }

    public static final class Dimen {
        /**
         * Numbering within a group is not contiguous, as the step from dimen4 to dimen5 shows.
         * Never derive one ID from another by arithmetic; refer to each field by name.
         */
        public static int dimen1 = 2131165265;
        public static int dimen2 = 2131165266;
        public static int dimen3 = 2131165267;
        public static int dimen4 = 2131165268;
        public static int dimen5 = 2131165277;
        public static int dimen6 = 2131165278;
        public static int dimen7 = 2131165338;
        public static int dimen8 = 2131165339;
        public static int dimen9 = 2131165340;
        public static int dimen10 = 2131165341;
        public static int dimen11 = 2131165343;
        public static int dimen12 = 2131165344;
        public static int dimen13 = 2131165345;
        public static int dimen14 = 2131165407;
        public static int dimen15 = 2131165408;
        public static int dimen16 = 2131165409;
        public static int dimen17 = 2131165410;
        public static int dimen18 = 2131165411;
        public static int dimen19 = 2131165412;
        public static int dimen20 = 2131165413;
        public static int dimen21 = 2131165414;
        public static int dimen22 = 2131165415;
        public static int dimen23 = 2131165416;
    }

    public static final class Drawable {
        public static int drawable1 = 2131230804;
        public static int drawable2 = 2131230949;
        public static int drawable3 = 2131230950;
        public static int drawable4 = 2131230951;
        public static int drawable5 = 2131230974;
        public static int drawable6 = 2131230986;
        public static int drawable7 = 2131230987;
        public static int drawable8 = 2131231084;
        public static int drawable9 = 2131231094;
        public static int drawable10 = 2131231095;
    }

    public static final class Id {
        public static int id1 = 2131427357;
        public static int id2 = 2131427358;
        public static int id3 = 2131427561;
        public static int id4 = 2131427970;
        public static int id5 = 2131427971;
        public static int id6 = 2131428563;
        public static int id7 = 2131428565;
        public static int id8 = 2131428566;
        public static int id9 = 2131428567;
    }

    public static final class Layout2 {
        public static int layout1 = 2131558400;
    }

    public static final class Str {
        public static int str1 = 2131689557;
        public static int str2 = 2131689558;
        public static int str3 = 2131689559;
        public static int str4 = 2131689560;
        public static int str5 = 2131689561;
        public static int str6 = 2131689562;
        public static int str7 = 2131689563;
        public static int str8 = 2131689564;
        public static int str9 = 2131689565;
        public static int str10 = 2131689566;
        public static int str11 = 2131689567;
        public static int str12 = 2131689568;
        public static int str13 = 2131689569;
        public static int str14 = 2131689570;
        public static int str15 = 2131689571;
        public static int str16 = 2131689572;
        public static int str17 = 2131689573;
        public static int str18 = 2131689574;
    }

    /**
     * Only the numeric IDs are held here. The resources themselves are looked up through a Context
     * when they are used.
     */
    public static final class Raw {
        public static int raw1 = 2131755206;
        public static int raw2 = 2131755207;
    }

    public static final class Style {
        public static int style1 = 2131886080;
        public static int style2 = 2131886081;
        public static int style3 = 2131886082;
        public static int style4 = 2131886089;
        public static int style5 = 2131886090;
        public static int style6 = 2131886092;
        public static int style7 = 2131886093;
        public static int style8 = 2131886095;
    }
}
