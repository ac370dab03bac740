package com.midario.sft;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int circular_progress=0x7f020000;
        public static final int load2=0x7f020001;
        public static final int loadbg=0x7f020002;
        public static final int logo=0x7f020003;
        public static final int x2=0x7f020004;
    }
    public static final class layout {
        public static final int cprogressbar=0x7f030000;
        public static final int dialoglisttxt=0x7f030001;
        public static final int handpaylist=0x7f030002;
        public static final int hpprogressbar=0x7f030003;
        public static final int listtext1=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int applabel=0x7f040008;
        public static final int body=0x7f040005;
        public static final int confirm=0x7f040006;
        public static final int edit_note=0x7f040007;
        public static final int menu_delete=0x7f040003;
        public static final int menu_insert=0x7f040002;
        public static final int no_notes=0x7f040001;
        public static final int title=0x7f040004;
    }
    public static final class style {
        public static final int progressBarc=0x7f050000;
    }
}
