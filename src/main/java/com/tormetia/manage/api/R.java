package com.tormetia.manage.api;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static int light_gray=0x7f040000;
        public static int very_light_gray=0x7f040001;
    }
    public static final class drawable {
        public static int disclosure_arrow=0x7f020000;
        public static int header_under_line=0x7f020001;
        public static int ic_launcher=0x7f020002;
        public static int settings_list_border=0x7f020003;
        public static int tab_button_background=0x7f020004;
        public static int tab_button_selected_background=0x7f020005;
        public static int tab_button_unselected_background=0x7f020006;
    }
    public static final class id {
        public static int app_settings_holder_fragment=0x7f070004;
        public static int group_list=0x7f070003;
        public static int group_list_layout=0x7f070005;
        public static int group_list_title=0x7f070002;
        public static int linear_layout=0x7f070006;
        public static int settings_list=0x7f070001;
        public static int sub_section_text_view=0x7f070000;
    }
    public static final class layout {
        public static int app_settings_fragment=0x7f030000;
        public static int app_settings_holder_fragment=0x7f030001;
        public static int group_list_cell=0x7f030002;
        public static int group_list_fragment=0x7f030003;
        public static int settings_holder_activity=0x7f030004;
        public static int settings_view=0x7f030005;
        public static int settings_view_portrait=0x7f030006;
    }
    public static final class string {
        public static int app_name=0x7f050000;
        public static int app_settings=0x7f050002;
        public static int back=0x7f050004;
        public static int menu_settings=0x7f050003;
        public static int title_activity_main=0x7f050001;
    }
    public static final class style {

        public static int AppTheme=0x7f060000;
    }
    public static final class styleable {
        public static final int[] CustomButton=new int[]{
            0x01010095, 0x01010098, 0x01010119, 0x0101014f
        };
        public static final int CustomButton_android_src=2;
        public static final int CustomButton_android_text=3;
        public static final int CustomButton_android_textColor=1;
        public static final int CustomButton_android_textSize=0;

    }
}
