package com.BRARARA.S_EXTPLUG;

public final class R {
    public static final class anim {
        public static final int layout_bottom_to_top_slide=0x7f040000;
        public static final int slide_right=0x7f040001;
        public static final int translate_close_enter=0x7f040002;
        public static final int translate_close_exit=0x7f040003;
        public static final int translate_open_enter=0x7f040004;
        public static final int translate_open_exit=0x7f040005;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int common_bground=0x7f060001;
        public static final int common_divide_line=0x7f060000;
        public static final int common_text=0x7f060002;
        public static final int focused=0x7f060008;
        public static final int pressed=0x7f060006;
        public static final int selected=0x7f060007;
        public static final int status=0x7f060003;
        public static final int ThemeGray=0x7f06000a;
        public static final int ThemeLightGray=0x7f06000b;
        public static final int TitleBlue=0x7f060009;
        public static final int unfocused=0x7f060005;
        public static final int white=0x7f060004;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_padding_zero=0x7f070002;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int btn_ok=0x7f020001;
        public static final int camera=0x7f020002;
        public static final int control_select_bg=0x7f020003;
        public static final int dev_edit_normal=0x7f020004;
        public static final int dev_edit_press=0x7f020005;
        public static final int dev_edit_sel=0x7f020006;
        public static final int device_bar=0x7f020007;
        public static final int device_list_bg_normal=0x7f020008;
        public static final int device_list_bg_press=0x7f020009;
        public static final int device_list_cell_press_sel=0x7f02000a;
        public static final int edit=0x7f02000b;
        public static final int foot=0x7f02000c;
        public static final int ground_on=0x7f02000d;
        public static final int grounded_status_sel=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int info=0x7f020010;
        public static final int info_strip_01=0x7f020011;
        public static final int info_strip_02=0x7f020012;
        public static final int info_strip_09=0x7f020013;
        public static final int info_strip_10=0x7f020014;
        public static final int info_wall_tap_01=0x7f020015;
        public static final int info_wall_tap_02=0x7f020016;
        public static final int info_wall_tap_04=0x7f020017;
        public static final int info_wall_tap_05=0x7f020018;
        public static final int info_wall_tap_06=0x7f020019;
        public static final int info_wall_tap_07=0x7f02001a;
        public static final int info_wall_tap_08=0x7f02001b;
        public static final int info_wall_tap_09=0x7f02001c;
        public static final int info_wall_tap_10=0x7f02001d;
        public static final int instant=0x7f02001e;
        public static final int instant_1=0x7f02001f;
        public static final int instant_mix_sel=0x7f020020;
        public static final int instant_nrc=0x7f020021;
        public static final int instant_nrc_1=0x7f020022;
        public static final int instant_nrc_sel=0x7f020023;
        public static final int instant_timer=0x7f020024;
        public static final int instant_timer_1=0x7f020025;
        public static final int instant_timer_sel=0x7f020026;
        public static final int led_bar_2=0x7f020027;
        public static final int list_selector=0x7f020028;
        public static final int logo=0x7f020029;
        public static final int nfc_selector=0x7f02002a;
        public static final int not_found=0x7f02002b;
        public static final int nrc=0x7f02002c;
        public static final int nrc_1=0x7f02002d;
        public static final int photo_frame=0x7f02002e;
        public static final int product_a=0x7f02002f;
        public static final int product_b=0x7f020030;
        public static final int protect_on=0x7f020031;
        public static final int protected_status_sel=0x7f020032;
        public static final int refresh_press=0x7f020033;
        public static final int relay_on=0x7f020034;
        public static final int relay_status_sel=0x7f020035;
        public static final int setting=0x7f020036;
        public static final int setting_1=0x7f020037;
        public static final int setting_selector=0x7f020038;
        public static final int show_product_a=0x7f020039;
        public static final int show_product_b=0x7f02003a;
        public static final int showdevicebg=0x7f02003b;
        public static final int showdeviceeditbg=0x7f02003c;
        public static final int timer=0x7f02003d;
        public static final int timer_1=0x7f02003e;
        public static final int timer_list_bg_normal=0x7f02003f;
        public static final int timer_list_bg_press=0x7f020040;
        public static final int timer_selector=0x7f020041;
        public static final int timer_setup_selector=0x7f020042;
        public static final int topper=0x7f020043;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0046;
        public static final int file_dialog=0x7f0a0034;
        public static final int monitor=0x7f0a0033;
        public static final int setting=0x7f0a0032;
        public static final int disconnect=0x7f0a0031;
        public static final int discoverable=0x7f0a0030;
        public static final int inquiry=0x7f0a002f;
        public static final int scan=0x7f0a002e;
        public static final int vPager=0x7f0a002d;
        public static final int btn_timer_enable=0x7f0a002c;
        public static final int ctrl_04=0x7f0a002b;
        public static final int btn_power=0x7f0a0027;
        public static final int btn_timer=0x7f0a0025;
        public static final int btn_nfc=0x7f0a0023;
        public static final int ctrl_01=0x7f0a0022;
        public static final int custom_Image=0x7f0a003b;
        public static final int buttonView=0x7f0a0021;
        public static final int iv_pid=0x7f0a001f;
        public static final int tv_power_status=0x7f0a0020;
        public static final int main=0x7f0a001e;
        public static final int accessoryView=0x7f0a001d;
        public static final int listitem=0x7f0a0018;
        public static final int iv_device=0x7f0a0019;
        public static final int tx_devicename=0x7f0a001a;
        public static final int tx_mac=0x7f0a001b;
        public static final int tx_status=0x7f0a001c;
        public static final int listviewApp=0x7f0a0017;
        public static final int centerView=0x7f0a0015;
        public static final int topView=0x7f0a0016;
        public static final int tx_end=0x7f0a0013;
        public static final int tx_start=0x7f0a0012;
        public static final int tx_week=0x7f0a0011;
        public static final int tx_name=0x7f0a0010;
        public static final int ck_en=0x7f0a0045;
        public static final int clock_onoff=0x7f0a000f;
        public static final int editButton=0x7f0a000d;
        public static final int addbutton=0x7f0a000e;
        public static final int Refreshbutton=0x7f0a000a;
        public static final int iv_ground=0x7f0a0028;
        public static final int titleitem=0x7f0a000b;
        public static final int righititem=0x7f0a000c;
        public static final int btn_delete=0x7f0a0014;
        public static final int leftitem=0x7f0a0009;
        public static final int titlebar=0x7f0a0008;
        public static final int btn_home=0x7f0a0007;
        public static final int iv_protect=0x7f0a0029;
        public static final int textView2=0x7f0a0006;
        public static final int textView=0x7f0a0005;
        public static final int imageView=0x7f0a0004;
        public static final int deviceList=0x7f0a0002;
        public static final int no_device=0x7f0a0003;
        public static final int have_device_view=0x7f0a0000;
        public static final int bottomView=0x7f0a0001;
        public static final int linearLayout1=0x7f0a0036;
        public static final int Add=0x7f0a0048;
        public static final int edit=0x7f0a0047;
        public static final int et_password=0x7f0a0038;
        public static final int btn_switch=0x7f0a0044;
        public static final int about=0x7f0a0035;
        public static final int tv_title=0x7f0a0037;
        public static final int pinCheckLayout=0x7f0a0039;
        public static final int pinEdit=0x7f0a003a;
        public static final int list2=0x7f0a003d;
        public static final int list1=0x7f0a003c;
        public static final int tx_title=0x7f0a003e;
        public static final int tv_2=0x7f0a0040;
        public static final int tv_1=0x7f0a003f;
        public static final int et_name=0x7f0a0041;
        public static final int list=0x7f0a0043;
        public static final int tx_content=0x7f0a0042;
        public static final int ctrl_02=0x7f0a0024;
        public static final int ctrl_03=0x7f0a0026;
        public static final int tv_timer_status=0x7f0a002a;
    }
    public static final class layout {
        public static final int activity_test_activity01=0x7f030000;
        public static final int activity_test_title_bar=0x7f030001;
        public static final int browse_app_item=0x7f030002;
        public static final int browse_app_list=0x7f030003;
        public static final int device_list=0x7f030004;
        public static final int grid_layout1=0x7f030005;
        public static final int grid_layout2=0x7f030006;
        public static final int info=0x7f030007;
        public static final int logo=0x7f030008;
        public static final int option_menu=0x7f030009;
        public static final int passw_layout=0x7f03000a;
        public static final int pincheck=0x7f03000b;
        public static final int setting=0x7f03000c;
        public static final int string_item=0x7f03000d;
        public static final int timer_name_edit=0x7f03000e;
        public static final int timer_setup_list=0x7f03000f;
        public static final int timersetup=0x7f030010;
        public static final int toggle_item=0x7f030011;
        public static final int week=0x7f030012;
        public static final int week_list=0x7f030013;
    }
    public static final class menu {
        public static final int test_activity01=0x7f090000;
        public static final int test_activity02=0x7f090001;
        public static final int test_activity1=0x7f090002;
        public static final int test_activity2=0x7f090003;
        public static final int test_title_bar=0x7f090004;
        public static final int timer_edit=0x7f090005;
    }
    public static final class string {
        public static final int action_bar=0x7f08000e;
        public static final int action_settings=0x7f080008;
        public static final int app_name=0x7f080000;
        public static final int bluetooth_disabled=0x7f080006;
        public static final int bluetooth_enabled=0x7f080005;
        public static final int bluetooth_status=0x7f080004;
        public static final int button_disable=0x7f080002;
        public static final int button_enable=0x7f080001;
        public static final int button_search=0x7f080003;
        public static final int camera_photo=0x7f080010;
        public static final int gallery_photo=0x7f08000f;
        public static final int hello_world=0x7f080009;
        public static final int title_activity_test_activity01=0x7f08000b;
        public static final int title_activity_test_activity02=0x7f08000c;
        public static final int title_activity_test_activity1=0x7f080007;
        public static final int title_activity_test_activity2=0x7f08000a;
        public static final int title_activity_test_title_bar=0x7f08000d;
        public static final int NoDevice=0x7f080011;
    }
    public static final class style {
        public static final int ActionBarTheme=0x7f050001;
        public static final int alarm_list_left_column=0x7f050003;
        public static final int clock=0x7f050002;
        public static final int myActionBar=0x7f050000;
        public static final int Translate_Effect=0x7f050004;
        public static final int TranslateEffect=0x7f050005;
        public static final int TitleBar=0x7f050006;
        public static final int TitleBarTheme=0x7f050007;
    }
}
