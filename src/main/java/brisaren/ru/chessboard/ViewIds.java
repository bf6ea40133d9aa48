/*
 * Holds a fixed table of named int constants and no behavior, so other code can refer to each
 * number by name. No two constants share a value.
 */
package brisaren.ru.chessboard;

/**
 * Only static fields are declared, and no constructor, so the compiler supplies an implicit public
 * one.
 */
public final class ViewIds {
    
    /**
     * Each field is a compile-time constant, so javac copies its value into every class that reads
     * it; changing a number here reaches those classes only after they are recompiled too.
     */
    public static final int wrap_content = 2131296598;
    
    /**
     * Within this group the values rise in the same order as the names sort alphabetically, from
     * action0 at 2131296263 to topPanel at 2131296521.
     */
    public static final int action0 = 2131296263;
    public static final int action_bar = 2131296265;
    public static final int action_bar_activity_content = 2131296266;
    public static final int action_bar_container = 2131296267;
    public static final int action_bar_root = 2131296268;
    public static final int action_bar_spinner = 2131296269;
    public static final int action_bar_subtitle = 2131296270;
    public static final int action_bar_title = 2131296271;
    public static final int action_context_bar = 2131296273;
    public static final int action_divider = 2131296275;
    public static final int action_menu_divider = 2131296278;
    public static final int action_menu_presenter = 2131296279;
    public static final int action_mode_bar = 2131296280;
    public static final int action_mode_bar_stub = 2131296281;
    public static final int action_mode_close_button = 2131296282;
    public static final int activity_chooser_view_content = 2131296286;
    public static final int alertTitle = 2131296288;
    public static final int buttonPanel = 2131296298;
    public static final int contentPanel = 2131296313;
    public static final int customPanel = 2131296316;
    public static final int decor_content_parent = 2131296317;
    public static final int default_activity_button = 2131296318;
    public static final int edit_query = 2131296327;
    public static final int expand_activities_button = 2131296333;
    public static final int expanded_menu = 2131296334;
    public static final int icon = 2131296369;
    public static final int image = 2131296372;
    public static final int info = 2131296374;
    public static final int line1 = 2131296383;
    public static final int line3 = 2131296384;
    public static final int list_item = 2131296386;
    public static final int media_actions = 2131296409;
    public static final int parentPanel = 2131296428;
    public static final int progress_circular = 2131296436;
    public static final int progress_horizontal = 2131296437;
    public static final int radio = 2131296438;
    public static final int scrollIndicatorDown = 2131296450;
    public static final int scrollIndicatorUp = 2131296451;
    public static final int scrollView = 2131296452;
    public static final int search_badge = 2131296454;
    public static final int search_bar = 2131296455;
    public static final int search_button = 2131296456;
    public static final int search_close_btn = 2131296457;
    public static final int search_edit_frame = 2131296458;
    public static final int search_go_btn = 2131296459;
    public static final int search_mag_icon = 2131296460;
    public static final int search_plate = 2131296461;
    public static final int search_src_text = 2131296462;
    public static final int search_voice_btn = 2131296463;
    public static final int select_dialog_listview = 2131296464;
    public static final int shortcut = 2131296466;
    public static final int spacer = 2131296475;
    public static final int split_action_bar = 2131296476;
    public static final int status_bar_latest_event_content = 2131296489;
    public static final int submit_area = 2131296492;
    public static final int text = 2131296499;
    public static final int text2 = 2131296500;
    public static final int textSpacerNoButtons = 2131296501;
    public static final int time = 2131296515;
    public static final int title = 2131296516;
    public static final int title_template = 2131296518;
    public static final int topPanel = 2131296521;

    /**
     * These six also rise with their names, from end_padder at 2131296329 to src_over at
     * 2131296481.
     */
    public static final int end_padder = 2131296329;
    public static final int multiply = 2131296415;
    public static final int screen = 2131296448;
    public static final int src_atop = 2131296479;
    public static final int src_in = 2131296480;
    public static final int src_over = 2131296481;
    
    /**
     * Up to never the values rise with the declaration order.
     */
    public static final int always = 2131296290;
    public static final int beginning = 2131296294;
    public static final int collapseActionView = 2131296310;
    public static final int disableHome = 2131296326;
    public static final int end = 2131296328;
    public static final int home = 2131296361;
    public static final int homeAsUp = 2131296362;
    public static final int ifRoom = 2131296371;
    public static final int listMode = 2131296385;
    public static final int middle = 2131296411;
	/**
	 * From here declaration order no longer follows value: custom (2131296315) lies below never
	 * (2131296417), and none sits one below normal.
	 */
	public static final int never = 2131296417;
	public static final int custom = 2131296315;
	public static final int showCustom = 2131296467;
	public static final int showHome = 2131296468;
	public static final int showTitle = 2131296469;
	public static final int tabMode = 2131296494;
	public static final int up = 2131296592;
	public static final int useLogo = 2131296593;
	public static final int withText = 2131296596;
	public static final int normal = 2131296419;
	public static final int none = 2131296418;
	
	/**
	 * Its value falls right between action_context_bar (2131296273) and action_divider
	 * (2131296275).
	 */
	public static final int action_copy_fen = 2131296274;
	
	/**
	 * cancel_action is declared last of these three but holds the lowest value.
	 */
	public static final int checkbox = 2131296305;
	public static final int chronometer = 2131296306;
	public static final int cancel_action = 2131296299;
	
	/**
	 * Each ib name has an ll counterpart with the same suffix (Analysis, CancelAnalysis, Rollback,
	 * Rollup); the four ib values run consecutively from 2131296363 to 2131296366, while the ll
	 * values leave gaps.
	 */
	public static final int ibAnalysis = 2131296363;
	public static final int ibCancelAnalysis = 2131296364;
	public static final int ibRollback = 2131296365;
	public static final int ibRollup = 2131296366;
	public static final int llAnalysis = 2131296388;
	public static final int llCancelAnalysis = 2131296391;
	public static final int llRollback = 2131296403;
	public static final int llRollup = 2131296404;
	/**
	 * The only constant with the rl prefix, and the largest value in this last group.
	 */
	public static final int rlBoardControl = 2131296443;
}
