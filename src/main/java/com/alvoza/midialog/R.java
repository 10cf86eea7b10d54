package com.alvoza.midialog;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int blue = 2131099692;
        public static final int color_lenovo_primary_text = 2131099709;
        public static final int color_mi_bg_button_pressed = 2131099710;
        public static final int color_mi_edittext_border = 2131099711;
        public static final int color_mi_edittext_hint = 2131099712;
        public static final int color_mi_list_divider = 2131099713;
        public static final int color_mi_primary_text = 2131099714;
        public static final int color_mi_second_text = 2131099715;
        public static final int color_primary_30 = 2131099716;
        public static final int color_text_black = 2131099717;
        public static final int gray_disabled = 2131099806;
        public static final int light_gray = 2131099811;
        public static final int orange = 2131100471;
        public static final int selector_blue_to_white = 2131100492;
        public static final int selector_button_text_black = 2131100493;
        public static final int selector_button_text_white = 2131100494;
        public static final int trans = 2131100516;
        public static final int white = 2131100525;

        private color() {
        }
    }

    public static final class style {
        public static final int LenovoDialogTheme = 2131951946;
        public static final int MiDialogTheme = 2131951968;
        public static final int MyEditText = 2131951969;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886131;
        public static final int hint_please_confirm_password = 2131887124;
        public static final int hint_samba_input_password = 2131887126;
        public static final int mi_default_text_negative = 2131887200;
        public static final int mi_default_text_neutral = 2131887201;
        public static final int mi_default_text_positive = 2131887202;
        public static final int tv_confirm_password = 2131887611;
        public static final int tv_not_show_again = 2131887612;
        public static final int tv_password = 2131887613;
        public static final int txt_please_input_content = 2131887631;

        private string() {
        }
    }

    public static final class layout {
        public static final int activity_dialog_demo = 2131558467;
        public static final int layout_dialog = 2131558631;
        public static final int layout_item_dialog_list = 2131558634;
        public static final int layout_item_dialog_list_new = 2131558635;
        public static final int layout_lenovo_dialog = 2131558636;
        public static final int layout_lenovo_dialog_rocket = 2131558637;

        private layout() {
        }
    }

    public static final class id {
        public static final int btn_dialog_left = 2131361990;
        public static final int btn_dialog_mid = 2131361991;
        public static final int btn_dialog_right = 2131361992;
        public static final int button_confirm = 2131362025;
        public static final int button_confirm_input = 2131362026;
        public static final int button_confirm_input_lenovo = 2131362027;
        public static final int button_confirm_lenovo = 2131362028;
        public static final int button_input = 2131362030;
        public static final int button_input_lenovo = 2131362031;
        public static final int button_list = 2131362032;
        public static final int button_list_lenovo = 2131362033;
        public static final int button_modify_password = 2131362035;
        public static final int button_modify_password_lenovo = 2131362036;
        public static final int cb_select = 2131362046;
        public static final int edit_input_one = 2131362130;
        public static final int edit_input_two = 2131362131;
        public static final int et_dialog_input = 2131362152;
        public static final int icon_into = 2131362265;
        public static final int layout_button = 2131362391;
        public static final int layout_check = 2131362393;
        public static final int layout_dialog = 2131362426;
        public static final int layout_input = 2131362436;
        public static final int layout_list = 2131362439;
        public static final int layout_root = 2131362467;
        public static final int pin_view = 2131362673;
        public static final int recycler_view = 2131362711;
        public static final int recycler_view_line = 2131362714;
        public static final int tv_cb = 2131362918;
        public static final int tv_dialog_one = 2131362943;
        public static final int tv_dialog_two = 2131362946;
        public static final int tv_input_one = 2131362969;
        public static final int tv_input_two = 2131362970;
        public static final int txt_dialog_content = 2131363084;
        public static final int txt_dialog_prompt = 2131363085;
        public static final int txt_dialog_title = 2131363086;
        public static final int txt_title = 2131363093;
        public static final int txt_title_info = 2131363094;

        private id() {
        }
    }

    public static final class dimen {
        public static final int mi_dialog_button_border = 2131165868;
        public static final int mi_dialog_button_border_negative = 2131165869;
        public static final int mi_dialog_button_height = 2131165870;
        public static final int mi_dialog_button_radius = 2131165871;
        public static final int mi_dialog_confirm_edittext_size = 2131165872;
        public static final int mi_dialog_edittext_border = 2131165873;
        public static final int mi_dialog_edittext_height = 2131165874;
        public static final int mi_dialog_edittext_radius = 2131165875;
        public static final int mi_dialog_list_divider_height = 2131165876;
        public static final int mi_dialog_list_item_height = 2131165877;
        public static final int mi_dialog_margin = 2131165878;
        public static final int mi_widget_margin = 2131165879;
        public static final int text_size_12 = 2131166102;
        public static final int text_size_14 = 2131166104;
        public static final int text_size_15 = 2131166105;
        public static final int text_size_16 = 2131166106;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int bg_camera_video_list = 2131230867;
        public static final int bg_dialog_button = 2131230868;
        public static final int bg_dialog_button_left = 2131230869;
        public static final int bg_dialog_button_left_pressed = 2131230870;
        public static final int bg_dialog_button_pressed = 2131230871;
        public static final int bg_dialog_button_right = 2131230872;
        public static final int bg_dialog_button_right_pressed = 2131230873;
        public static final int bg_dialog_edittext = 2131230874;
        public static final int bg_gray_4 = 2131230878;
        public static final int bg_lenovo_dialog_button_disable = 2131230892;
        public static final int bg_lenovo_dialog_button_left = 2131230893;
        public static final int bg_lenovo_dialog_button_left_blue = 2131230894;
        public static final int bg_lenovo_dialog_button_left_pressed = 2131230895;
        public static final int bg_lenovo_dialog_button_right = 2131230896;
        public static final int bg_lenovo_dialog_button_right_pressed = 2131230897;
        public static final int bg_mi_dialog = 2131230898;
        public static final int bg_mi_dialog_pressed = 2131230899;
        public static final int bg_upgrade = 2131230907;
        public static final int bg_white_4 = 2131230910;
        public static final int bg_white_6 = 2131230911;
        public static final int bg_white_8 = 2131230912;
        public static final int icon_selct_n = 2131231272;
        public static final int icon_selct_s = 2131231273;
        public static final int icon_turn = 2131231312;
        public static final int selector_bg_lenovo_dialog_button_left = 2131231412;
        public static final int selector_bg_lenovo_dialog_button_left_orange = 2131231413;
        public static final int selector_bg_lenovo_dialog_button_right = 2131231414;
        public static final int selector_bg_list_item = 2131231415;
        public static final int selector_bg_mi_dialog = 2131231416;
        public static final int selector_bg_mi_dialog_button = 2131231417;
        public static final int selector_bg_mi_dialog_button_left = 2131231418;
        public static final int selector_bg_mi_dialog_button_right = 2131231419;
        public static final int selector_check_box_radio = 2131231422;
        public static final int solid_shape_bottom_line = 2131231428;

        private drawable() {
        }
    }
}
