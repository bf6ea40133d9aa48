package brisaren.ru.chessboard;

/**
 * Holds int constants for the board palettes (wood, green, metal, grey, light grey, blue, blue
 * board, brown, gradient grey, gradient blue, cadet grey, light blue), the analysis arrows, the
 * notation view and general theme colors. Every field except the five notation view ones is a
 * compile-time constant. Other classes that read such a constant store a copy of the value when
 * they are compiled, so after changing a number here every class that uses it must be rebuilt. The
 * wood, metal and blue board palettes have only border, coordinates and move highlight entries,
 * with no square start or finish values. Values are not assigned in declaration order: in each
 * palette the last move pair is two above the current move pair. For green, last move source is
 * 2131099796 and current move source is 2131099794. Never compute one entry from another by
 * offset.
 */
public final class BoardColorResources {

	/**
	 * Wood board border color.
	 */
	public final static int woodboard_border = 2131099925;

	/**
	 * Wood board coordinates color.
	 */
	public final static int woodboard_coordinates = 2131099926;

	/**
	 * Last move source square color for wood board.
	 */
	public final static int woodboard_last_move_source_square = 2131099929;

	/**
	 * Last move target square color for wood board.
	 */
	public final static int woodboard_last_move_target_square = 2131099930;

	/**
	 * Current move source square color for wood board.
	 */
	public final static int woodboard_current_move_source_square = 2131099927;

	/**
	 * Current move target square color for wood board.
	 */
	public final static int woodboard_current_move_target_square = 2131099928;

	/**
	 * Green border color.
	 */
	public final static int green_border = 2131099792;

	/**
	 * Green coordinates color.
	 */
	public final static int green_coordinates = 2131099793;

	/**
	 * Green last move source square color.
	 */
	public final static int green_last_move_source_square = 2131099796;

	/**
	 * Green last move target square color.
	 */
	public final static int green_last_move_target_square = 2131099797;

	/**
	 * Green current move source square color.
	 */
	public final static int green_current_move_source_square = 2131099794;

	/**
	 * Green current move target square color.
	 */
	public final static int green_current_move_target_square = 2131099795;

	/**
	 * Green black square start color.
	 */
	public final static int green_black_square_start = 2131099791;

	/**
	 * Green black square finish color.
	 */
	public final static int green_black_square_finish = 2131099790;

	/**
	 * Green white square start color.
	 */
	public final static int green_white_square_start = 2131099799;

	/**
	 * Green white square finish color.
	 */
	public final static int green_white_square_finish = 2131099798;

	/**
	 * Metal board border color.
	 */
	public final static int metalboard_border = 2131099846;

	/**
	 * Metal board coordinates color.
	 */
	public final static int metalboard_coordinates = 2131099847;

	/**
	 * Metal board last move source square color.
	 */
	public final static int metalboard_last_move_source_square = 2131099850;

	/**
	 * Metal board last move target square color.
	 */
	public final static int metalboard_last_move_target_square = 2131099851;

	/**
	 * Metal board current move source square color.
	 */
	public final static int metalboard_current_move_source_square = 2131099848;

	/**
	 * Metal board current move target square color.
	 */
	public final static int metalboard_current_move_target_square = 2131099849;
	
	/**
	 * Grey border color.
	 */
	public final static int grey_border = 2131099802;

	/**
	 * Grey coordinates color.
	 */
	public final static int grey_coordinates = 2131099803;

	/**
	 * Grey last move source square color.
	 */
	public final static int grey_last_move_source_square = 2131099806;

	/**
	 * Grey last move target square color.
	 */
	public final static int grey_last_move_target_square = 2131099807;

	/**
	 * Grey current move source square color.
	 */
	public final static int grey_current_move_source_square = 2131099804;

	/**
	 * Grey current move target square color.
	 */
	public final static int grey_current_move_target_square = 2131099805;

	/**
	 * Grey black square start color.
	 */
	public final static int grey_black_square_start = 2131099801;

	/**
	 * Grey black square finish color.
	 */
	public final static int grey_black_square_finish = 2131099800;

	/**
	 * Grey white square start color.
	 */
	public final static int grey_white_square_start = 2131099809;

	/**
	 * Grey white square finish color.
	 */
	public final static int grey_white_square_finish = 2131099808;

	/**
	 * Light grey border color.
	 */
	public final static int light_grey_border = 2131099825;

	/**
	 * Light grey coordinates color.
	 */
	public final static int light_grey_coordinates = 2131099826;

	/**
	 * Light grey last move source square color.
	 */
	public final static int light_grey_last_move_source_square = 2131099829;

	/**
	 * Light grey last move target square color.
	 */
	public final static int light_grey_last_move_target_square = 2131099830;

	/**
	 * Light grey current move source square color.
	 */
	public final static int light_grey_current_move_source_square = 2131099827;

	/**
	 * Light grey current move target square color.
	 */
	public final static int light_grey_current_move_target_square = 2131099828;

	/**
	 * Light grey black square start color.
	 */
	public final static int light_grey_black_square_start = 2131099824;

	/**
	 * Light grey black square finish color.
	 */
	public final static int light_grey_black_square_finish = 2131099823;

	/**
	 * Light grey white square start color.
	 */
	public final static int light_grey_white_square_start = 2131099832;

	/**
	 * Light grey white square finish color.
	 */
	public final static int light_grey_white_square_finish = 2131099831;
	
	/**
	 * Blue border color.
	 */
	public final static int blue_border = 2131099686;

	/**
	 * Blue coordinates color.
	 */
	public final static int blue_coordinates = 2131099687;

	/**
	 * Blue last move source square color.
	 */
	public final static int blue_last_move_source_square = 2131099690;

	/**
	 * Blue last move target square color.
	 */
	public final static int blue_last_move_target_square = 2131099691;

	/**
	 * Blue current move source square color.
	 */
	public final static int blue_current_move_source_square = 2131099688;

	/**
	 * Blue current move target square color.
	 */
	public final static int blue_current_move_target_square = 2131099689;

	/**
	 * Blue black square start color.
	 */
	public final static int blue_black_square_start = 2131099685;

	/**
	 * Blue black square finish color.
	 */
	public final static int blue_black_square_finish = 2131099684;

	/**
	 * Blue white square start color.
	 */
	public final static int blue_white_square_start = 2131099693;

	/**
	 * Blue white square finish color.
	 */
	public final static int blue_white_square_finish = 2131099692;
	
	/**
	 * Blue board border color.
	 */
	public static final int blueboard_border = 2131099694;

	/**
	 * Blue board coordinates color.
	 */
	public static final int blueboard_coordinates = 2131099695;

	/**
	 * Last move source square color for blue board.
	 */
	public static final int blueboard_last_move_source_square = 2131099698;

	/**
	 * Last move target square color for blue board.
	 */
	public static final int blueboard_last_move_target_square = 2131099699;

	/**
	 * Current move source square color for blue board.
	 */
	public static final int blueboard_current_move_source_square = 2131099696;

	/**
	 * Current move target square color for blue board.
	 */
	public static final int blueboard_current_move_target_square = 2131099697;
	
	/**
	 * Brown border color.
	 */
	public final static int brown_border = 2131099708;

	/**
	 * Brown coordinates color.
	 */
	public final static int brown_coordinates = 2131099709;

	/**
	 * Brown last move source square color.
	 */
	public final static int brown_last_move_source_square = 2131099712;

	/**
	 * Brown last move target square color.
	 */
	public final static int brown_last_move_target_square = 2131099713;

	/**
	 * Brown current move source square color.
	 */
	public final static int brown_current_move_source_square = 2131099710;

	/**
	 * Brown current move target square color.
	 */
	public final static int brown_current_move_target_square = 2131099711;

	/**
	 * Brown black square start color.
	 */
	public final static int brown_black_square_start = 2131099707;

	/**
	 * Brown black square finish color.
	 */
	public final static int brown_black_square_finish = 2131099706;

	/**
	 * Brown white square start color.
	 */
	public final static int brown_white_square_start = 2131099715;

	/**
	 * Brown white square finish color.
	 */
	public final static int brown_white_square_finish = 2131099714;
	
	/**
	 * First analysis arrow color.
	 */
	public final static int analysis_arrow1 = 2131099676;

	/**
	 * Second analysis arrow color.
	 */
	public final static int analysis_arrow2 = 2131099677;

	/**
	 * Third analysis arrow color.
	 */
	public final static int analysis_arrow3 = 2131099678;
	
	/**
	 * Gradient grey white square start color.
	 */
	public final static int gradient_grey_white_square_start = 2131099789;

	/**
	 * Gradient grey white square finish color.
	 */
	public final static int gradient_grey_white_square_finish = 2131099788;

	/**
	 * Gradient grey black square start color.
	 */
	public final static int gradient_grey_black_square_start = 2131099781;

	/**
	 * Gradient grey black square finish color.
	 */
	public final static int gradient_grey_black_square_finish = 2131099780;

	/**
	 * Gradient grey border color.
	 */
	public final static int gradient_grey_border = 2131099782;

	/**
	 * Gradient grey coordinates color.
	 */
	public final static int gradient_grey_coordinates = 2131099783;

	/**
	 * Gradient grey last move source square color.
	 */
	public final static int gradient_grey_last_move_source_square = 2131099786;

	/**
	 * Gradient grey last move target square color.
	 */
	public final static int gradient_grey_last_move_target_square = 2131099787;

	/**
	 * Gradient grey current move source square color.
	 */
	public final static int gradient_grey_current_move_source_square = 2131099784;

	/**
	 * Gradient grey current move target square color.
	 */
	public final static int gradient_grey_current_move_target_square = 2131099785;
	
	/**
	 * Gradient blue white square start color.
	 */
	public final static int gradient_blue_white_square_start = 2131099779;

	/**
	 * Gradient blue white square finish color.
	 */
	public final static int gradient_blue_white_square_finish = 2131099778;

	/**
	 * Gradient blue black square start color.
	 */
	public final static int gradient_blue_black_square_start = 2131099771;

	/**
	 * Gradient blue black square finish color.
	 */
	public final static int gradient_blue_black_square_finish = 2131099770;

	/**
	 * Gradient blue border color.
	 */
	public final static int gradient_blue_border = 2131099772;

	/**
	 * Gradient blue coordinates color.
	 */
	public final static int gradient_blue_coordinates = 2131099773;

	/**
	 * Gradient blue last move source square color.
	 */
	public final static int gradient_blue_last_move_source_square = 2131099776;

	/**
	 * Gradient blue last move target square color.
	 */
	public final static int gradient_blue_last_move_target_square = 2131099777;

	/**
	 * Gradient blue current move source square color.
	 */
	public final static int gradient_blue_current_move_source_square = 2131099774;

	/**
	 * Gradient blue current move target square color.
	 */
	public final static int gradient_blue_current_move_target_square = 2131099775;
	
	/**
	 * Cadet grey white square start color.
	 */
	public final static int cadet_grey_white_square_start = 2131099727;

	/**
	 * Cadet grey white square finish color.
	 */
	public final static int cadet_grey_white_square_finish = 2131099726;

	/**
	 * Cadet grey black square start color.
	 */
	public final static int cadet_grey_black_square_start = 2131099719;

	/**
	 * Cadet grey black square finish color.
	 */
	public final static int cadet_grey_black_square_finish = 2131099718;

	/**
	 * Cadet grey border color.
	 */
	public final static int cadet_grey_border = 2131099720;

	/**
	 * Cadet grey coordinates color.
	 */
	public final static int cadet_grey_coordinates = 2131099721;

	/**
	 * Cadet grey last move source square color.
	 */
	public final static int cadet_grey_last_move_source_square = 2131099724;

	/**
	 * Cadet grey last move target square color.
	 */
	public final static int cadet_grey_last_move_target_square = 2131099725;

	/**
	 * Cadet grey current move source square color.
	 */
	public final static int cadet_grey_current_move_source_square = 2131099722;

	/**
	 * Cadet grey current move target square color.
	 */
	public final static int cadet_grey_current_move_target_square = 2131099723;
	
	/**
	 * Light blue white square start color.
	 */
	public final static int light_blue_white_square_start = 2131099822;

	/**
	 * Light blue white square finish color.
	 */
	public final static int light_blue_white_square_finish = 2131099821;

	/**
	 * Light blue black square start color.
	 */
	public final static int light_blue_black_square_start = 2131099814;

	/**
	 * Light blue black square finish color.
	 */
	public final static int light_blue_black_square_finish = 2131099813;

	/**
	 * Light blue border color.
	 */
	public final static int light_blue_border = 2131099815;

	/**
	 * Light blue coordinates color.
	 */
	public final static int light_blue_coordinates = 2131099816;

	/**
	 * Light blue last move source square color.
	 */
	public final static int light_blue_last_move_source_square = 2131099819;

	/**
	 * Light blue last move target square color.
	 */
	public final static int light_blue_last_move_target_square = 2131099820;

	/**
	 * Light blue current move source square color.
	 */
	public final static int light_blue_current_move_source_square = 2131099817;

	/**
	 * Light blue current move target square color.
	 */
	public final static int light_blue_current_move_target_square = 2131099818;

	/**
	 * This is a blank final assigned in the static block below, so it is not a constant
	 * expression. Readers get the value at run time, not a copy made when they compile, and the
	 * field cannot be used as a switch case label.
	 */
	public static final int chessnotationview_background;

	/**
	 * Blank final, set once in the static block below.
	 */
	public static final int chessnotationview_text;

	/**
	 * Blank final, set once in the static block below.
	 */
	public static final int chessnotationview_lastmove;

	/**
	 * Blank final, set once in the static block below.
	 */
	public static final int chessnotationview_comment;

	/**
	 * Blank final, set once in the static block below.
	 */
	public static final int chessnotationview_move;

	static {
		// Each of the five blank finals must be assigned exactly once in this block; a missing or
		// repeated assignment does not compile. The assignment order differs from the declaration
		// order, which is harmless because no assignment reads another field.
		chessnotationview_background = 2131099732;
		chessnotationview_comment = 2131099733;
		chessnotationview_lastmove = 2131099734;
		chessnotationview_move = 2131099735;
		chessnotationview_text = 2131099736;
	}

	// Material blue grey

	public static final int material_blue_grey_800 = 2131099833;

	/**
	 * Shades are ascending here: 800, 900 and 950 map to 2131099833, 2131099834 and 2131099835.
	 */
	public static final int material_blue_grey_900 = 2131099834;

	public static final int material_blue_grey_950 = 2131099835;

	// Material deep teal

	public static final int material_deep_teal_200 = 2131099836;

	/**
	 * Only the 200 and 500 shades of deep teal are defined.
	 */
	public static final int material_deep_teal_500 = 2131099837;

	// Material grey

	public static final int material_grey_50 = 2131099841;

	/**
	 * Shade number and value do not rise together. material_grey_50 is 2131099841, which is above
	 * 100 at 2131099839 and 300 at 2131099840. Look shades up by name, never by arithmetic.
	 */
	public static final int material_grey_100 = 2131099839;

	public static final int material_grey_300 = 2131099840;

	public static final int material_grey_600 = 2131099842;

	public static final int material_grey_800 = 2131099843;

	public static final int material_grey_850 = 2131099844;

	public static final int material_grey_900 = 2131099845;

	/**
	 * Text colors.
	 */

	public static final int primary_text_default_material_dark = 2131099885;

	/**
	 * The entries below come in dark and light pairs, and the light value is always the dark value
	 * plus one. For example, 2131099885 is dark and 2131099886 is light. When adding or removing
	 * one theme variant, keep its partner.
	 */
	public static final int primary_text_default_material_light = 2131099886;

	public static final int secondary_text_default_material_dark = 2131099902;

	public static final int secondary_text_default_material_light = 2131099903;

	public static final int primary_text_disabled_material_dark = 2131099887;

	public static final int primary_text_disabled_material_light = 2131099888;

	public static final int secondary_text_disabled_material_dark = 2131099904;

	public static final int secondary_text_disabled_material_light = 2131099905;

	/**
	 * The abc_ names are used as they stand. Each dark and light pair still differs by one, as in
	 * 2131099656 and 2131099657.
	 */
	public static final int abc_primary_text_disable_only_material_dark = 2131099656;

	public static final int abc_primary_text_disable_only_material_light = 2131099657;

	public static final int abc_primary_text_material_dark = 2131099658;

	public static final int abc_primary_text_material_light = 2131099659;

	public static final int abc_secondary_text_material_dark = 2131099664;

	public static final int abc_secondary_text_material_light = 2131099665;

	public static final int background_material_dark = 2131099682;

	public static final int background_material_light = 2131099683;

	public static final int foreground_material_dark = 2131099768;

	public static final int foreground_material_light = 2131099769;

	public static final int primary_material_dark = 2131099883;

	public static final int primary_material_light = 2131099884;

	public static final int primary_dark_material_dark = 2131099881;

	public static final int primary_dark_material_light = 2131099882;

	public static final int accent_material_dark = 2131099673;

	public static final int accent_material_light = 2131099674;

	public static final int highlighted_text_material_dark = 2131099810;

	public static final int highlighted_text_material_light = 2131099811;

	public static final int button_material_dark = 2131099716;

	public static final int button_material_light = 2131099717;

	public static final int switch_thumb_normal_material_dark = 2131099910;

	public static final int switch_thumb_normal_material_light = 2131099911;

	public static final int switch_thumb_disabled_material_dark = 2131099906;

	public static final int switch_thumb_disabled_material_light = 2131099907;

	public static final int switch_thumb_material_dark = 2131099908;

	public static final int switch_thumb_material_light = 2131099909;

	public static final int bright_foreground_material_dark = 2131099704;

	public static final int bright_foreground_material_light = 2131099705;

	public static final int bright_foreground_disabled_material_dark = 2131099700;

	public static final int bright_foreground_disabled_material_light = 2131099701;

	public static final int bright_foreground_inverse_material_dark = 2131099702;

	public static final int bright_foreground_inverse_material_light = 2131099703;

	public static final int dim_foreground_disabled_material_dark = 2131099762;

	public static final int dim_foreground_disabled_material_light = 2131099763;

	public static final int dim_foreground_material_dark = 2131099764;

	public static final int dim_foreground_material_light = 2131099765;

	public static final int background_floating_material_dark = 2131099680;

	public static final int background_floating_material_light = 2131099681;

	public static final int abc_background_cache_hint_selector_material_dark = 2131099648;

	public static final int abc_background_cache_hint_selector_material_light = 2131099649;

	public static final int ripple_material_dark = 2131099900;

	public static final int ripple_material_light = 2131099901;

	/**
	 * These four search text values are consecutive, from 2131099660 to 2131099663.
	 */
	public static final int abc_search_url_text = 2131099660;

	public static final int abc_search_url_text_normal = 2131099661;

	public static final int abc_search_url_text_pressed = 2131099662;

	public static final int abc_search_url_text_selected = 2131099663;

	public static final int abc_color_highlight_material = 2131099652;

	public static final int abc_input_method_navigation_guard = 2131099655;

}
