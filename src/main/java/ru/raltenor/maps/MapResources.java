/*
 * Re-exports the maps part's resource ids through one class shaped like R. Each nested class
 * stands for one resource type, and each field copies the field of the same name from R, so
 * MapResources.layout.x and R.layout.x hold the same int. That R is the class in this package,
 * since nothing imports another one. Apart from the styleable arrays, every value is an id that
 * Android resolves at runtime into the real layout, string, color or size. No field changes after
 * its class is initialized.
 */
package ru.raltenor.maps;

/**
 * The maps part's resource ids, each the generated R id of the same name.
 */
public final class MapResources {
    /**
     * Layout ids, the kind LayoutInflater.inflate and Activity.setContentView take. Each nested
     * class is initialized on its own, when one of its fields is first read. If its fields are
     * compile-time constants, reading them triggers no initialization at all, because Java copies
     * a constant's value into the class that reads it.
     */
    public static final class layout {
        /**
         * This field is a Java constant only when the R.layout field it copies is one. Only then
         * can it label a switch case, and only then is its value copied into readers, which must
         * be recompiled whenever resource ids are renumbered.
         */
        public static final int raltenor_maps_activity_geo_point_dashboard = R.layout.raltenor_maps_activity_geo_point_dashboard;
        public static final int raltenor_maps_custom_baloon_atm = R.layout.raltenor_maps_custom_baloon_atm;
        public static final int raltenor_maps_custom_baloon_atm_cashin = R.layout.raltenor_maps_custom_baloon_atm_cashin;
        public static final int raltenor_maps_custom_baloon_office = R.layout.raltenor_maps_custom_baloon_office;
        public static final int raltenor_maps_custom_baloons_list = R.layout.raltenor_maps_custom_baloons_list;
        public static final int raltenor_maps_fragment_atm_details = R.layout.raltenor_maps_fragment_atm_details;
        public static final int raltenor_maps_fragment_baserefresh = R.layout.raltenor_maps_fragment_baserefresh;
        public static final int raltenor_maps_fragment_dialog_fragmentholder = R.layout.raltenor_maps_fragment_dialog_fragmentholder;
        public static final int raltenor_maps_fragment_dialog_location = R.layout.raltenor_maps_fragment_dialog_location;
        public static final int raltenor_maps_fragment_geo_point_initialize = R.layout.raltenor_maps_fragment_geo_point_initialize;
        public static final int raltenor_maps_fragment_geo_point_list_container = R.layout.raltenor_maps_fragment_geo_point_list_container;
        public static final int raltenor_maps_fragment_geo_point_map_container = R.layout.raltenor_maps_fragment_geo_point_map_container;
        /**
         * This name and the next differ only by an underscore and copy two separate R fields, so
         * they name two layouts; changing one leaves the other as it was.
         */
        public static final int raltenor_maps_fragment_office_images = R.layout.raltenor_maps_fragment_office_images;
        public static final int raltenor_maps_fragment_officeimages = R.layout.raltenor_maps_fragment_officeimages;
        public static final int raltenor_maps_fragment_simpledialog = R.layout.raltenor_maps_fragment_simpledialog;
        public static final int raltenor_maps_fragment_simpledialogwithsrollview = R.layout.raltenor_maps_fragment_simpledialogwithsrollview;
        public static final int raltenor_maps_list_banknote = R.layout.raltenor_maps_list_banknote;
        public static final int raltenor_maps_list_geo_point = R.layout.raltenor_maps_list_geo_point;
        public static final int raltenor_maps_menu_delimiter_horizontal = R.layout.raltenor_maps_menu_delimiter_horizontal;
        public static final int raltenor_maps_menu_item = R.layout.raltenor_maps_menu_item;
        public static final int raltenor_maps_menu_item_checkable = R.layout.raltenor_maps_menu_item_checkable;
        public static final int raltenor_maps_menu_main_layout = R.layout.raltenor_maps_menu_main_layout;
    }

    /**
     * View ids. findViewById returns the first view in the searched tree that carries the id, and
     * the same id may appear in several layouts. Search from the root that owns the intended view.
     */
    public static final class id {
        public static final int bt_agree = R.id.bt_agree;
        public static final int bt_close = R.id.bt_close;
        public static final int bt_emptyReplay = R.id.bt_emptyReplay;
        public static final int bt_geoPointFindMe = R.id.bt_geoPointFindMe;
        public static final int bt_geoPointZoomIn = R.id.bt_geoPointZoomIn;
        public static final int bt_geoPointZoomOut = R.id.bt_geoPointZoomOut;
        public static final int cb_MenuCheckBox = R.id.cb_MenuCheckBox;
        public static final int cb_later = R.id.cb_later;
        public static final int cp_imagePagerIndicator = R.id.cp_imagePagerIndicator;
        public static final int cpb_progress = R.id.cpb_progress;
        public static final int delimeter_place = R.id.delimeter_place;
        public static final int delimeter_workTime = R.id.delimeter_workTime;
        public static final int ex_delimiter_banknotes = R.id.ex_delimiter_banknotes;
        public static final int ex_fl_banknotesBlock = R.id.ex_fl_banknotesBlock;
        public static final int ex_fl_workTime = R.id.ex_fl_workTime;
        public static final int ex_ll_banknotes = R.id.ex_ll_banknotes;
        public static final int ex_ll_banknotesBlock = R.id.ex_ll_banknotesBlock;
        public static final int fl_container = R.id.fl_container;
        public static final int fl_detailMap = R.id.fl_detailMap;
        public static final int fl_detailMapClickArea = R.id.fl_detailMapClickArea;
        public static final int fl_fragmentContent = R.id.fl_fragmentContent;
        public static final int fl_fragmentRoot = R.id.fl_fragmentRoot;
        public static final int fl_listFragmentContent = R.id.fl_listFragmentContent;
        public static final int fl_mainContent = R.id.fl_mainContent;
        public static final int fl_mapFragmentContent = R.id.fl_mapFragmentContent;
        public static final int fl_mapLayout = R.id.fl_mapLayout;
        public static final int fl_morePoints = R.id.fl_morePoints;
        public static final int fl_root = R.id.fl_root;
        public static final int fl_zoomBalloon = R.id.fl_zoomBalloon;
        public static final int ib_fragmentDialogClose = R.id.ib_fragmentDialogClose;
        public static final int imageView = R.id.imageView;
        public static final int iv_MenuIcon = R.id.iv_MenuIcon;
        public static final int iv_arrow = R.id.iv_arrow;
        public static final int iv_atmLogo = R.id.iv_atmLogo;
        public static final int iv_feedback = R.id.iv_feedback;
        public static final int iv_geoPointIndicator = R.id.iv_geoPointIndicator;
        public static final int iv_geoPointLogo = R.id.iv_geoPointLogo;
        public static final int iv_status = R.id.iv_status;
        public static final int ll_banknotes = R.id.ll_banknotes;
        public static final int ll_dialogContent = R.id.ll_dialogContent;
        public static final int ll_geoPointFilter = R.id.ll_geoPointFilter;
        public static final int ll_geoPointHeader = R.id.ll_geoPointHeader;
        public static final int ll_imageBlock = R.id.ll_imageBlock;
        public static final int ll_menuContent = R.id.ll_menuContent;
        public static final int ll_place = R.id.ll_place;
        public static final int ll_rootLayout = R.id.ll_rootLayout;
        public static final int ll_statusBlock = R.id.ll_statusBlock;
        public static final int ll_title = R.id.ll_title;
        public static final int ll_workTime = R.id.ll_workTime;
        public static final int mel_infoExpandable = R.id.mel_infoExpandable;
        public static final int menu_atmRoute = R.id.menu_atmRoute;
        public static final int menu_geoPointListMap = R.id.menu_geoPointListMap;
        public static final int menu_geoPointMap = R.id.menu_geoPointMap;
        public static final int menu_geo_point_search = R.id.menu_geo_point_search;
        public static final int menu_more = R.id.menu_more;
        public static final int pb_loadingImages = R.id.pb_loadingImages;
        public static final int pb_progressBankNotes = R.id.pb_progressBankNotes;
        public static final int pb_progressWorkTime = R.id.pb_progressWorkTime;
        public static final int pb_statusProgress = R.id.pb_statusProgress;
        public static final int sv_geoPointInfo = R.id.sv_geoPointInfo;
        public static final int tb_atmCacheIn = R.id.tb_atmCacheIn;
        public static final int tb_atmFilter = R.id.tb_atmFilter;
        public static final int tb_officeFilter = R.id.tb_officeFilter;
        /**
         * text1 and text2 are ids this package declares, separate from android.R.id.text1 and
         * android.R.id.text2. A view tagged with the framework id is not found through these, nor
         * the reverse.
         */
        public static final int text1 = R.id.text1;
        public static final int text2 = R.id.text2;
        public static final int tv_MenuText = R.id.tv_MenuText;
        public static final int tv_address = R.id.tv_address;
        public static final int tv_empty = R.id.tv_empty;
        public static final int tv_fragmentDialogClose = R.id.tv_fragmentDialogClose;
        public static final int tv_fragmentDialogTitle = R.id.tv_fragmentDialogTitle;
        public static final int tv_geoPointDistance = R.id.tv_geoPointDistance;
        public static final int tv_geoPointOrganization = R.id.tv_geoPointOrganization;
        public static final int tv_geoPointStreet = R.id.tv_geoPointStreet;
        public static final int tv_header = R.id.tv_header;
        public static final int tv_initInfo = R.id.tv_initInfo;
        public static final int tv_message = R.id.tv_message;
        public static final int tv_morePoints = R.id.tv_morePoints;
        public static final int tv_name = R.id.tv_name;
        public static final int tv_place = R.id.tv_place;
        public static final int tv_status = R.id.tv_status;
        public static final int tv_title = R.id.tv_title;
        public static final int tv_workTime = R.id.tv_workTime;
        public static final int vp_imagePager = R.id.vp_imagePager;
        public static final int vs_replayButton = R.id.vs_replayButton;
    }

    /**
     * String ids. Context.getString turns one into text in the current configuration's language. A
     * string with format placeholders needs its arguments passed to getString(id, args), or the
     * placeholders stay in the text.
     */
    public static final class string {
        public static final int address_x = R.string.address_x;
        /**
         * Each field must name an existing R.string entry. Deleting a string resource removes its
         * R field and makes the matching line here fail to compile, so delete both together.
         */
        public static final int atm_nerabotaet = R.string.atm_nerabotaet;
        public static final int atm_rabotaet = R.string.atm_rabotaet;
        public static final int bankomat = R.string.bankomat;
        public static final int cht = R.string.cht;
        public static final int error = R.string.error;
        public static final int feedback = R.string.feedback;
        public static final int inicializaciya_ofisov_i_bankomatov_x_is_x = R.string.inicializaciya_ofisov_i_bankomatov_x_is_x;
        public static final int location_permission = R.string.location_permission;
        public static final int location_permission_snackbar = R.string.location_permission_snackbar;
        public static final int nastroyki = R.string.nastroyki;
        public static final int net_dannyh_dlya_otobrazenia = R.string.net_dannyh_dlya_otobrazenia;
        public static final int obed = R.string.obed;
        public static final int obnovit_stranicu = R.string.obnovit_stranicu;
        public static final int office = R.string.office;
        public static final int ofisy_i_bankomaty = R.string.ofisy_i_bankomaty;
        public static final int ok = R.string.ok;
        public static final int oshibka_inicializacii_ofisov_i_bankomatov = R.string.oshibka_inicializacii_ofisov_i_bankomatov;
        public static final int otmena = R.string.otmena;
        public static final int pn = R.string.pn;
        public static final int pokazat_vse_x = R.string.pokazat_vse_x;
        public static final int pri_obmene_dannyh_proizoshla_oshibka = R.string.pri_obmene_dannyh_proizoshla_oshibka;
        public static final int prodoljit = R.string.prodoljit;
        public static final int pt = R.string.pt;
        public static final int sb = R.string.sb;
        public static final int sr = R.string.sr;
        public static final int vihodnoy = R.string.vihodnoy;
        public static final int vs = R.string.vs;
        public static final int vt = R.string.vt;
        public static final int vybor_prilojeniya = R.string.vybor_prilojeniya;
    }

    /**
     * Drawable ids, for ContextCompat.getDrawable, ImageView.setImageResource or
     * View.setBackgroundResource. The drawable is loaded only when asked for, in the variant that
     * matches the screen density.
     */
    public static final class drawable {
        public static final int bg_dialog_green_bottom_button = R.drawable.bg_dialog_green_bottom_button;
        public static final int bg_dialog_red_bottom_button = R.drawable.bg_dialog_red_bottom_button;
        public static final int bg_dialog_white_bottom_button = R.drawable.bg_dialog_white_bottom_button;
        public static final int bg_dialog_white_button = R.drawable.bg_dialog_white_button;
        public static final int bg_menu_more = R.drawable.bg_menu_more;
        public static final int bg_popupmenu = R.drawable.bg_popupmenu;
        public static final int ic_15_min = R.drawable.ic_15_min;
        public static final int ic_atm_marker_blue_orange = R.drawable.ic_atm_marker_blue_orange;
        public static final int ic_atm_marker_green_orange = R.drawable.ic_atm_marker_green_orange;
        public static final int ic_cash = R.drawable.ic_cash;
        public static final int ic_cash_in = R.drawable.ic_cash_in;
        public static final int ic_dont_work = R.drawable.ic_dont_work;
        /**
         * Resource ids carry no numeric order the code can rely on, so pick each money icon by its
         * own field rather than by arithmetic on another's id.
         */
        public static final int ic_money_1000_few = R.drawable.ic_money_1000_few;
        public static final int ic_money_1000_hz = R.drawable.ic_money_1000_hz;
        public static final int ic_money_1000_many = R.drawable.ic_money_1000_many;
        public static final int ic_money_1000_none = R.drawable.ic_money_1000_none;
        public static final int ic_money_100_few = R.drawable.ic_money_100_few;
        public static final int ic_money_100_hz = R.drawable.ic_money_100_hz;
        public static final int ic_money_100_many = R.drawable.ic_money_100_many;
        public static final int ic_money_100_none = R.drawable.ic_money_100_none;
        public static final int ic_money_5000_few = R.drawable.ic_money_5000_few;
        public static final int ic_money_5000_hz = R.drawable.ic_money_5000_hz;
        public static final int ic_money_5000_many = R.drawable.ic_money_5000_many;
        public static final int ic_money_5000_none = R.drawable.ic_money_5000_none;
        public static final int ic_money_500_few = R.drawable.ic_money_500_few;
        public static final int ic_money_500_hz = R.drawable.ic_money_500_hz;
        public static final int ic_money_500_many = R.drawable.ic_money_500_many;
        public static final int ic_money_500_none = R.drawable.ic_money_500_none;
        public static final int ic_office = R.drawable.ic_office;
        public static final int ic_pin_atm = R.drawable.ic_pin_atm;
        public static final int ic_pin_money = R.drawable.ic_pin_money;
        public static final int ic_pin_office = R.drawable.ic_pin_office;
        public static final int ic_up = R.drawable.ic_up;
        public static final int ic_work = R.drawable.ic_work;
    }

    /**
     * Color ids, not colors: setTextColor and setBackgroundColor take an ARGB int, so pass the id
     * through ContextCompat.getColor first. Passed directly, the id's own bits would be painted as
     * a color.
     */
    public static final class color {
        public static final int black = R.color.black;
        public static final int blue = R.color.blue;
        public static final int green = R.color.green;
        public static final int green_00 = R.color.green_00;
        public static final int green_cash = R.color.green_cash;
        public static final int grey = R.color.grey;
        public static final int orange = R.color.orange;
        public static final int white = R.color.white;
    }

    /**
     * Dimension ids: Resources.getDimensionPixelSize or getDimension gives the size in pixels for
     * the current screen. The same id can therefore yield different pixel values on screens of
     * different density.
     */
    public static final class dimen {
        public static final int min_recommend_size = R.dimen.min_recommend_size;
        public static final int swipe_end_position = R.dimen.swipe_end_position;
        public static final int swipe_start_position = R.dimen.swipe_start_position;
    }

    /**
     * Style ids, for places that take a style or theme resource, such as a dialog's theme or a
     * view's defStyleRes. They are not attribute ids and do not go where an attr is expected.
     */
    public static final class style {
        public static final int SchoolMealsDialog = R.style.SchoolMealsDialog;
        public static final int dialog_fragment = R.style.dialog_fragment;
        public static final int dialog_fragment_transparent_full_screen = R.style.dialog_fragment_transparent_full_screen;
        public static final int null_animation = R.style.null_animation;
    }

    /**
     * An attribute id, not a value. Theme.resolveAttribute reads what the current theme sets for
     * it, and obtainStyledAttributes accepts it as the defStyleAttr that points at a default
     * style.
     */
    public static final class attr {
        public static final int imageToggleButton = R.attr.imageToggleButton;
    }

    /**
     * Styleable entries come in pairs: the int[] names a set of attributes for
     * obtainStyledAttributes, and each int after an underscore is an index into that set's
     * TypedArray, not an attribute id. The arrays here are the same objects R holds, so writing
     * into one changes R.styleable as well.
     */
    public static final class styleable {
        /**
         * Read these with context.obtainStyledAttributes(attrs, ClearableEditText), then call a
         * TypedArray getter at index ClearableEditText_icClearButton, and recycle the TypedArray
         * afterwards.
         */
        public static final int[] ClearableEditText = R.styleable.ClearableEditText;
        public static final int ClearableEditText_icClearButton = R.styleable.ClearableEditText_icClearButton;
        /**
         * The ExpandableLayout indexes below are positions within this array alone; an index from
         * one set used on another set's TypedArray reads the wrong attribute.
         */
        public static final int[] ExpandableLayout = R.styleable.ExpandableLayout;
        public static final int ExpandableLayout_collapsedHeight = R.styleable.ExpandableLayout_collapsedHeight;
        public static final int ExpandableLayout_duration = R.styleable.ExpandableLayout_duration;
        public static final int ExpandableLayout_expandableButtonCollapseBackground = R.styleable.ExpandableLayout_expandableButtonCollapseBackground;
        public static final int ExpandableLayout_expandableButtonExpandBackground = R.styleable.ExpandableLayout_expandableButtonExpandBackground;
        public static final int ExpandableLayout_expandableButtonId = R.styleable.ExpandableLayout_expandableButtonId;
        public static final int ExpandableLayout_expandableExpandIconId = R.styleable.ExpandableLayout_expandableExpandIconId;
        /**
         * This array and attr.imageToggleButton are separate resources: one is a set of
         * attributes, the other a single attribute id.
         */
        public static final int[] ImageToggleButton = R.styleable.ImageToggleButton;
        public static final int ImageToggleButton_checked = R.styleable.ImageToggleButton_checked;
        public static final int ImageToggleButton_toggledAlpha = R.styleable.ImageToggleButton_toggledAlpha;
    }

    /**
     * Menu ids for MenuInflater.inflate(id, menu), which adds the items to the menu it is given
     * rather than replacing its contents.
     */
    public static final class menu {
        public static final int legal_main_menu = R.menu.legal_main_menu;
        public static final int legal_menu_atm_details = R.menu.legal_menu_atm_details;
        public static final int legal_menu_geo_points_list = R.menu.legal_menu_geo_points_list;
        public static final int legal_menu_geo_points_map = R.menu.legal_menu_geo_points_map;
    }

    /**
     * Animation ids, the kind FragmentTransaction.setCustomAnimations and
     * Activity.overridePendingTransition take.
     */
    public static final class anim {
        public static final int slide_in_right = R.anim.slide_in_right;
        public static final int slide_out_left = R.anim.slide_out_left;
    }

    /**
     * A raw resource is packaged unchanged. Resources.openRawResource returns an InputStream over
     * its bytes, which the caller must close.
     */
    public static final class raw {
        public static final int objects_banks_all = R.raw.objects_banks_all;
    }
}
